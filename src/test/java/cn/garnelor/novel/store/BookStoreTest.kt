/*
 * Checks BookStore's reading rules: an unreadable file is set aside while the other books still
 * list, chapters are looked up by their stored index, and a chapter's digest falls back from its
 * summary to its content.
 */
package cn.garnelor.novel.store

import cn.garnelor.novel.app
import cn.garnelor.novel.fillChapter
import cn.garnelor.novel.storeBook
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookStoreTest {
    @Test
    fun corruptFileIsSetAsideAndTheRestList() {
        storeBook("好书")
        val novels = File(app.filesDir, "novels")
        // Written beside the valid book as a file that cannot be parsed.
        File(novels, "1.json").writeText("{broken")

        assertEquals(listOf("好书"), BookStore.list(app).map { it.getString("title") })
        // The bad file is renamed with a .corrupt suffix, so later listings no longer try to read
        // it.
        assertTrue(File(novels, "1.json.corrupt").exists())
    }

    @Test
    fun chapterAtMatchesTheStoredIndex() {
        // The chapters are stored out of order, so the lookup must use the "index" field rather
        // than the position.
        val book = JSONObject("""{"chapters":[{"index":2,"title":"二"},{"index":1,"title":"一"}]}""")
        assertEquals("一", BookStore.chapterAt(book, 1)!!.getString("title"))
        assertNull(BookStore.chapterAt(book, 3))
    }

    @Test
    fun digestPrefersSummaryThenContent() {
        val id = storeBook("书")
        fillChapter(id, 1, "正文", "摘要")
        fillChapter(id, 2, "文".repeat(300))
        val book = BookStore.load(app, id)!!

        assertEquals("摘要", BookStore.chapterDigest(book, 1))
        // With no summary the digest is the first 200 of 300 characters; chapter 3 was never
        // filled and yields null.
        assertEquals("文".repeat(200), BookStore.chapterDigest(book, 2))
        assertNull(BookStore.chapterDigest(book, 3))
    }
}
