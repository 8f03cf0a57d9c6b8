/*
 * Prints the book list as the main screen shows it: a header with the activity title and the row
 * count, then each row's title with its meta line indented beneath it.
 */
package cn.garnelor.novel

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, its host here: does what the phone's launcher does, starts
 * MainActivity and lets it resume, then prints the book list's rows. Run with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val activity = startMain()
        val list = activity.findViewById<RecyclerView>(R.id.bookList)
        // The list must already have its adapter once startMain returns; the !! fails otherwise.
        val adapter = list.adapter!!
        println("${activity.title}: ${adapter.itemCount} 本")
        for (i in 0 until adapter.itemCount) {
            // Rows are created and bound by hand with view type 0, so every book prints, not only
            // those that fit on screen.
            val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView
            println("${row.findViewById<TextView>(R.id.tvTitle).text}\n    ${row.findViewById<TextView>(R.id.tvMeta).text}")
        }
    }
}
