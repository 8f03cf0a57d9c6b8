/*
 * Opens the reader through the same taps a user makes. It checks how an empty and a filled chapter
 * are shown and how prev/next move between chapters. It also checks which earlier digests a
 * generation request carries, how its result is saved and how a failed request offers a retry.
 * Each network test queues its reply before the tap, then uses idleUntil to wait for the
 * background callback to land on the main thread.
 */
package cn.garnelor.novel

import android.view.View
import android.widget.Button
import cn.garnelor.novel.store.BookStore
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {
    private val server = backend()

    @After fun stop() = server.shutdown()

    /** Main list, the book's row, then the chapter's row, as the user goes. */
    private fun openChapter(index: Int): ReaderActivity {
        val main = startMain()
        main.rows(R.id.bookList)[0].performClick()
        val outline = main.follow(OutlineActivity::class.java)
        // Chapter indexes are 1-based, while rows are counted from 0.
        outline.rows(R.id.chapterList)[index - 1].performClick()
        return outline.follow(ReaderActivity::class.java)
    }

    private fun ReaderActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun showsTheChapterAndMovesBetweenChapters() {
        val id = storeBook("书", chapters = 3)
        fillChapter(id, 3, "第三章的正文")
        val reader = openChapter(1)
        val root = reader.window.decorView

        assertEquals("第1章 标题1", root.text(R.id.tvChapterTitle))
        // An empty chapter shows a placeholder that starts with 本章尚未生成。 and ends with the
        // chapter's brief.
        assertTrue(root.text(R.id.tvContent).startsWith("本章尚未生成。"))
        assertTrue(root.text(R.id.tvContent).endsWith("概要：概要1"))
        // On chapter 1 the previous button is INVISIBLE, keeping its space, while next and
        // generate are visible.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.btnPrev, R.id.btnNext, R.id.btnGenerate).map { reader.visibility(it) })

        reader.findViewById<Button>(R.id.btnNext).performClick()
        assertEquals("第2章 标题2", root.text(R.id.tvChapterTitle))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.btnPrev, R.id.btnNext).map { reader.visibility(it) })

        reader.findViewById<Button>(R.id.btnNext).performClick()
        assertEquals("第三章的正文", root.text(R.id.tvContent))
        // On the last chapter next is hidden, and generate is GONE because the chapter already has
        // content.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.GONE),
            listOf(R.id.btnPrev, R.id.btnNext, R.id.btnGenerate).map { reader.visibility(it) })
    }

    @Test
    fun generatesWithTheLastFiveDigestsAndSavesTheChapter() {
        val id = storeBook("书", "概要", chapters = 7)
        // Chapters 1 to 6 get digests 摘要1 to 摘要6, and chapter 7 is left empty to be generated.
        for (i in 1..6) fillChapter(id, i, "正文$i", "摘要$i")
        val text = "新".repeat(250)
        server.enqueue(MockResponse().setBody(JSONObject().put("content", text).toString()))
        val reader = openChapter(7)
        reader.findViewById<Button>(R.id.btnGenerate).performClick()
        // The generate button disappears only after the chapter has been saved and shown.
        idleUntil { reader.findViewById<Button>(R.id.btnGenerate).visibility == View.GONE }

        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(7, sent.getInt("targetIndex"))
        // Only the five digests before the target are sent, oldest first, so 摘要1 is dropped.
        assertEquals("""["摘要2","摘要3","摘要4","摘要5","摘要6"]""", sent.getJSONArray("prevSummaries").toString())
        val saved = BookStore.chapterAt(BookStore.load(reader, id)!!, 7)!!
        assertEquals(text, saved.getString("content"))
        // The reply has no summary, so the stored chapterSummary is the first 200 of the 250
        // characters.
        assertEquals(text.take(200), saved.getString("chapterSummary"))
        assertEquals(text, reader.window.decorView.text(R.id.tvContent))
        assertEquals("本章完成 ✓", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedGenerationOffersARetry() {
        storeBook("书", chapters = 1)
        // A 502 reply maps to the retry message that NovelApiTest also checks.
        server.enqueue(MockResponse().setResponseCode(502))
        val reader = openChapter(1)
        val button = reader.findViewById<Button>(R.id.btnGenerate)
        button.performClick()
        // Waits until the failure callback re-enables the button.
        idleUntil { button.isEnabled }

        assertTrue(reader.window.decorView.text(R.id.tvContent).startsWith("生成失败：生成超时或服务异常，请重试"))
        assertEquals(View.VISIBLE, button.visibility)
        // The button's label goes back to its idle text so the user can tap it again.
        assertEquals("生成本章", button.text)
    }
}
