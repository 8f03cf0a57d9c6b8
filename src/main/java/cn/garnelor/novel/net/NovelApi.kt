/*
 * Client for the generation backend. Each public call turns Kotlin values into a JSON request
 * body, posts it through the shared send, and maps the JSON reply back. send runs the call
 * synchronously on one shared OkHttpClient, so callers block until a reply arrives or the
 * 320-second read timeout passes. Non-2xx replies become NovelApiException with a user-facing
 * message, while missing or malformed JSON surfaces as JSONException.
 */
package cn.garnelor.novel.net

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * 后端 API 客户端。
 *   POST /api/outline  -> { title, summary, chapters:[{index,title,brief}] }
 *   POST /api/chapter  -> { content }
 */
object NovelApi {

    /**
     * Used only when the novel.api.base system property is unset.
     */
    private const val BASE = "https://api.example"

    /** 后端地址：JVM 系统属性 novel.api.base，缺省为 BASE；每次组装请求时读取 */
    val base: String get() = System.getProperty("novel.api.base", BASE)

    data class Chapter(val index: Int, val title: String, val brief: String)

    data class OutlineResult(
        val title: String,
        val summary: String,
        val chapters: List<Chapter>
    )

    private val json = "application/json; charset=utf-8".toMediaType()

    // 生成耗时较长，读超时设为 320 秒
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(320, TimeUnit.SECONDS)
        .build()

    /** 生成大纲 */
    fun generateOutline(prompt: String): OutlineResult {
        val body = JSONObject().put("prompt", prompt).toString().toRequestBody(json)
        val req = Request.Builder().url("$base/api/outline").post(body).build()
        val obj = send(req)
        // chapters and title are required and throw if absent; brief and summary fall back to
        // empty strings.
        val arr = obj.getJSONArray("chapters")
        val chapters = (0 until arr.length()).map {
            val c = arr.getJSONObject(it)
            Chapter(c.getInt("index"), c.getString("title"), c.optString("brief", ""))
        }
        return OutlineResult(
            title = obj.getString("title"),
            summary = obj.optString("summary", ""),
            chapters = chapters
        )
    }

    /** 生成单章正文 */
    fun generateChapter(
        title: String, summary: String, chapters: List<Chapter>,
        targetIndex: Int, prevSummaries: List<String>
    ): String {
        // Every chapter request resends the whole outline, so the server gets the full plan along
        // with targetIndex and the earlier chapters' summaries.
        val chaptersArr = JSONArray()
        chapters.forEach {
            chaptersArr.put(JSONObject().apply {
                put("index", it.index); put("title", it.title); put("brief", it.brief)
            })
        }
        val body = JSONObject().apply {
            put("title", title)
            put("summary", summary)
            put("chapters", chaptersArr)
            put("targetIndex", targetIndex)
            put("prevSummaries", JSONArray(prevSummaries))
        }.toString().toRequestBody(json)
        val req = Request.Builder().url("$base/api/chapter").post(body).build()
        return send(req).getString("content")
    }

    internal fun send(req: Request): JSONObject =
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // 服务端节流返回 503，提示稍后重试
                val msg = when (resp.code) {
                    503 -> "服务器繁忙（请求过于频繁），请稍等一分钟再试"
                    502, 504 -> "生成超时或服务异常，请重试"
                    else -> "HTTP ${resp.code}"
                }
                throw NovelApiException(msg)
            }
            // A missing or non-object body on a successful reply throws JSONException here.
            JSONObject(text)
        }
}
