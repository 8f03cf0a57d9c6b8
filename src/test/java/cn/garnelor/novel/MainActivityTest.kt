package cn.garnelor.novel

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.garnelor.novel.store.BookStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun listsStoredBooksNewestFirst() {
        val ctx = RuntimeEnvironment.getApplication()
        BookStore.create(ctx, "p1", "旧书", "旧的概要", listOf("一" to "b1"))
        Thread.sleep(5)
        BookStore.create(ctx, "p2", "新书", "新".repeat(50), listOf("一" to "b1", "二" to "b2"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.bookList)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val rows = (0 until list.childCount).map {
            val v = list.getChildAt(it)
            v.findViewById<TextView>(R.id.tvTitle).text.toString() to v.findViewById<TextView>(R.id.tvMeta).text.toString()
        }
        assertEquals(listOf("新书" to "0/2 章 · " + "新".repeat(40), "旧书" to "0/1 章 · 旧的概要"), rows)
    }
}
