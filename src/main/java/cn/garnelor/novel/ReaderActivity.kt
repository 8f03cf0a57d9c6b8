/*
 * Shows one chapter of a stored book at a time and lets the user generate a missing chapter's
 * text. onResume reloads the book JSON from BookStore, and loadChapter draws the chapter at
 * chapterIndex, closing the screen if there is none. generate sends the book outline and earlier
 * chapter digests to NovelApi off the main thread, then reloads the saved book, writes the new
 * text into it, saves it and redraws. While a request runs, the generating flag and the disabled
 * buttons block navigation and a second generation.
 */
package cn.garnelor.novel

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.garnelor.novel.net.NovelApi
import cn.garnelor.novel.store.BookStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 阅读：按章阅读，未生成的章节可按需生成正文 */
class ReaderActivity : AppCompatActivity() {
    private var bookId = ""
    /**
     * One-based chapter number. Prev and Next change it before calling loadChapter.
     */
    private var chapterIndex = 1
    /**
     * Stays null until onResume loads the book. Prev, Next and generate do nothing while it is
     * null.
     */
    private var book: JSONObject? = null
    /**
     * Set and cleared on the main thread by generate. It is checked before any button acts.
     */
    private var generating = false

    private lateinit var tvTitle: TextView
    private lateinit var tvContent: TextView
    private lateinit var btnGenerate: Button
    private lateinit var btnPrev: Button
    private lateinit var btnNext: Button
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        // Without a bookId the screen closes, and return skips the view setup.
        bookId = intent.getStringExtra("bookId") ?: run { finish(); return }
        chapterIndex = intent.getIntExtra("chapterIndex", 1)

        tvContent = findViewById(R.id.tvContent)
        tvTitle = findViewById(R.id.tvChapterTitle)
        btnGenerate = findViewById(R.id.btnGenerate)
        btnPrev = findViewById(R.id.btnPrev)
        btnNext = findViewById(R.id.btnNext)
        scroll = findViewById(R.id.scroll)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        btnGenerate.setOnClickListener { if (!generating) generate() }
        btnPrev.setOnClickListener {
            if (generating) return@setOnClickListener
            val b = book ?: return@setOnClickListener
            chapterIndex -= 1
            loadChapter(b)
        }
        btnNext.setOnClickListener {
            if (generating) return@setOnClickListener
            val b = book ?: return@setOnClickListener
            chapterIndex += 1
            loadChapter(b)
        }
    }

    override fun onResume() {
        super.onResume()
        // The book is reloaded on every resume, so text saved while the user was away shows on
        // return. A missing book closes the screen.
        val b = BookStore.load(this, bookId) ?: run { finish(); return }
        book = b
        loadChapter(b)
    }

    private fun loadChapter(b: JSONObject) {
        // An index with no chapter ends the activity rather than showing an empty page.
        val ch = BookStore.chapterAt(b, chapterIndex) ?: run { finish(); return }
        tvTitle.text = "第${ch.optInt("index")}章 ${ch.optString("title")}"
        val content = ch.optString("content")
        tvContent.text = if (content.isEmpty())
            "本章尚未生成。\n\n点击下方「生成本章」，AI 将根据本章概要撰写正文（约2000-3000字，需1-3分钟）。\n\n概要：${ch.optString("brief")}"
        else content
        // With 10 chapters, index 10 hides Next and index 1 hides Prev. INVISIBLE keeps the layout
        // spacing.
        val total = BookStore.chapters(b).length()
        btnPrev.visibility = if (chapterIndex > 1) View.VISIBLE else View.INVISIBLE
        btnNext.visibility = if (chapterIndex < total) View.VISIBLE else View.INVISIBLE
        btnGenerate.visibility = if (content.isEmpty()) View.VISIBLE else View.GONE
        // Posting defers the scroll until the new text has been laid out.
        scroll.post { scroll.scrollTo(0, 0) }
    }

    private fun generate() {
        val b = book ?: return
        // The index is captured, so the result is written to the chapter that was requested.
        val idx = chapterIndex
        val ch = BookStore.chapterAt(b, idx) ?: return
        generating = true
        btnGenerate.isEnabled = false; btnPrev.isEnabled = false; btnNext.isEnabled = false
        btnGenerate.text = "生成中…（1-3分钟）"
        tvContent.text = "正在撰写第${idx}章…\n\n${ch.optString("brief")}"
        lifecycleScope.launch {
            try {
                val content = withContext(Dispatchers.IO) {
                    // Every chapter's index, title and brief is sent as the outline.
                    val chapters = (0 until BookStore.chapters(b).length()).mapNotNull { i ->
                        BookStore.chapters(b).optJSONObject(i)?.let { cj ->
                            NovelApi.Chapter(cj.optInt("index"), cj.optString("title"), cj.optString("brief"))
                        }
                    }
                    // 前文记忆：该章之前各章的摘要，取最近5章
                    val prevDigests = (1 until idx).mapNotNull { BookStore.chapterDigest(b, it) }.takeLast(5)
                    NovelApi.generateChapter(b.optString("title"), b.optString("summary"),
                        chapters, idx, prevDigests)
                }
                withContext(Dispatchers.IO) {
                    // 重新读取最新存档再写入，避免覆盖其它改动
                    val cur = BookStore.load(this@ReaderActivity, bookId) ?: b
                    val chObj = BookStore.chapterAt(cur, idx)
                    chObj?.put("content", content)
                    // The first 200 characters of the text become the chapter summary.
                    chObj?.put("chapterSummary", content.take(200))
                    BookStore.save(this@ReaderActivity, cur)
                    book = cur
                }
                // Skips redrawing and the toast if the activity is closing.
                if (!isFinishing && !isDestroyed) {
                    loadChapter(book!!)
                    Toast.makeText(this@ReaderActivity, "本章完成 ✓", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (!isFinishing && !isDestroyed) {
                    // The error message replaces the placeholder, and the button stays visible for
                    // a retry.
                    tvContent.text = "生成失败：${e.message}\n\n点击下方按钮重试。"
                    btnGenerate.visibility = View.VISIBLE
                }
            } finally {
                // Runs on both success and failure, so the buttons are re-enabled either way.
                generating = false
                btnGenerate.isEnabled = true; btnPrev.isEnabled = true; btnNext.isEnabled = true
                btnGenerate.text = "生成本章"
            }
        }
    }
}
