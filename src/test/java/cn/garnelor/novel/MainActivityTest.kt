/*
 * Covers the main book list and the screens reached from it: row order and text, opening the
 * outline and then the reader, and long-press deletion behind a confirm dialog. Books are written
 * straight through BookStore helpers before startMain, so the list shows them as soon as the
 * activity is set up.
 */
package cn.garnelor.novel

import android.app.AlertDialog
import cn.garnelor.novel.store.BookStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun listsStoredBooksNewestFirst() {
        // Stored first; the millisecond sleep in storeBook gives the later book a larger id, which
        // is listed ahead of this one.
        val old = storeBook("旧书", "旧的概要", chapters = 1)
        storeBook("新书", "新".repeat(50), chapters = 2)
        fillChapter(old, 1, "正文")

        val rows = startMain().rows(R.id.bookList).map { it.text(R.id.tvTitle) to it.text(R.id.tvMeta) }

        // The meta line reads "filled/total 章 · summary". The 50-character summary is cut to 40
        // characters, and the old book has 1 of its 1 chapters filled.
        assertEquals(listOf("新书" to "0/2 章 · " + "新".repeat(40), "旧书" to "1/1 章 · 旧的概要"), rows)
    }

    @Test
    fun rowOpensOutlineAndChapterOpensReader() {
        val id = storeBook("书", chapters = 2)
        fillChapter(id, 2, "正文")
        val main = startMain()
        main.rows(R.id.bookList)[0].performClick()
        val outline = main.follow(OutlineActivity::class.java)

        assertEquals("书", outline.findViewById<android.widget.TextView>(R.id.tvBookTitle).text)
        val rows = outline.rows(R.id.chapterList)
        // The status column shows an empty chapter's brief but 已生成 once content exists.
        assertEquals(listOf("1 标题1 概要1", "2 标题2 已生成"),
            rows.map { "${it.text(R.id.tvIndex)} ${it.text(R.id.tvChapterTitle)} ${it.text(R.id.tvStatus)}" })
        val colour = { i: Int -> rows[i].findViewById<android.widget.TextView>(R.id.tvStatus).currentTextColor }
        // Empty and generated chapters are told apart by colour as well, dim versus ok.
        assertEquals(outline.getColor(R.color.dim), colour(0))
        assertEquals(outline.getColor(R.color.ok), colour(1))

        rows[1].performClick()
        // The reader is not started here; only the intent the outline screen sent is examined.
        val intent = shadowOf(outline).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, intent.component?.className)
        assertEquals(id, intent.getStringExtra("bookId"))
        // The default of 0 makes a missing extra fail, since chapter indexes start at 1.
        assertEquals(2, intent.getIntExtra("chapterIndex", 0))

        outline.findViewById<android.view.View>(R.id.btnBack).performClick()
        assertTrue(outline.isFinishing)
    }

    @Test
    fun longPressDeletesOnlyWhenConfirmed() {
        val id = storeBook("要删的书")
        val main = startMain()

        main.rows(R.id.bookList)[0].performLongClick()
        val cancel = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("删除《要删的书》？", shadowOf(cancel).title)
        // Cancelling must leave the book in place.
        cancel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Runs the queued main-thread work from the dialog click before checking storage.
        idle()
        assertNotNull(BookStore.load(main, id))

        main.rows(R.id.bookList)[0].performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(BookStore.load(main, id))
        // After deletion the list is refreshed and shows no rows at all.
        assertEquals(0, main.rows(R.id.bookList).size)
    }
}
