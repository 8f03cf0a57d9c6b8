package cn.garnelor.novel.store

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 多本书的持久化存储。每本书一个 JSON 文件:
 * { id, prompt, title, summary, createdAt, chapters:[{index,title,brief,content,chapterSummary}] }
 */
object BookStore {

    /**
     * Every other method reaches the novels folder through this helper, so the folder is created
     * on first use.
     */
    private fun dir(context: Context): File {
        val d = File(context.filesDir, "novels")
        if (!d.exists()) d.mkdirs()
        return d
    }

    /** 创建一本书(大纲已定)，返回 bookId */
    fun create(context: Context, prompt: String, title: String, summary: String, chapters: List<Pair<String, String>>): String {
        // The same millisecond string serves as file name, id and createdAt, and list orders books
        // by it.
        val id = System.currentTimeMillis().toString()
        val book = JSONObject()
        book.put("id", id)
        book.put("prompt", prompt)
        book.put("title", title)
        book.put("summary", summary)
        book.put("createdAt", id)
        val arr = JSONArray()
        chapters.forEachIndexed { i, (t, b) ->
            val c = JSONObject()
            // Index is 1-based and stored in the chapter, and chapterAt matches on this field
            // rather than on array position.
            c.put("index", i + 1)
            c.put("title", t)
            c.put("brief", b)
            // An empty content marks a chapter as not yet generated, which is what generatedCount
            // checks.
            c.put("content", "")
            c.put("chapterSummary", "")   // 本章生成后提取的摘要，供后续章节延续上下文
            arr.put(c)
        }
        book.put("chapters", arr)
        File(dir(context), "$id.json").writeText(book.toString())
        return id
    }

    /**
     * Books come back newest first: while ids have the same number of digits, string order matches
     * numeric time order.
     */
    fun list(context: Context): List<JSONObject> {
        // 逐个解析，单本损坏只跳过该本并备份，不影响其余书目
        return (dir(context).listFiles { f -> f.name.endsWith(".json") }?.mapNotNull { f ->
            try { JSONObject(f.readText()) } catch (_: Exception) {
                // Renaming to .corrupt keeps the bad file but stops it matching the .json filter
                // on later calls.
                try { f.renameTo(File(f.parentFile, "${f.name}.corrupt")) } catch (_: Exception) {}
                null
            }
        } ?: emptyList()).sortedByDescending { it.optString("id") }
    }

    fun load(context: Context, id: String): JSONObject? {
        val f = File(dir(context), "$id.json")
        // A missing file and an unparseable file both give null.
        return if (f.exists()) try { JSONObject(f.readText()) } catch (_: Exception) { null } else null
    }

    /** 原子落盘(先写临时文件再重命名)，避免中途崩溃留下半截 JSON */
    fun save(context: Context, obj: JSONObject) {
        val f = File(dir(context), "${obj.optString("id")}.json")
        // The .tmp suffix keeps the half-written file out of list.
        val tmp = File(dir(context), "${obj.optString("id")}.tmp")
        tmp.writeText(obj.toString())
        // If the rename fails, the same JSON is written straight to the target and the temp file
        // is removed.
        if (!tmp.renameTo(f)) { f.writeText(obj.toString()); tmp.delete() }
    }

    fun delete(context: Context, id: String) {
        File(dir(context), "$id.json").delete()
    }

    fun generatedCount(book: JSONObject): Int {
        val ch = chapters(book)
        var n = 0
        for (i in 0 until ch.length()) {
            if (ch.optJSONObject(i)?.optString("content")?.isNotEmpty() == true) n++
        }
        return n
    }

    fun chapters(book: JSONObject): JSONArray = book.optJSONArray("chapters") ?: JSONArray()

    fun chapterAt(book: JSONObject, index: Int): JSONObject? {
        val ch = chapters(book)
        for (i in 0 until ch.length()) {
            val c = ch.optJSONObject(i) ?: continue
            if (c.optInt("index") == index) return c
        }
        return null
    }

    /** 某章用于续写上下文的摘要(优先本章摘要,退化取正文开头200字) */
    fun chapterDigest(book: JSONObject, index: Int): String? {
        val c = chapterAt(book, index) ?: return null
        var s = c.optString("chapterSummary")
        // For example, with an empty chapterSummary and 500 characters of content, the first 200
        // characters are used, and if both are empty the result is null.
        if (s.isEmpty()) s = c.optString("content").take(200)
        return s.ifEmpty { null }
    }
}
