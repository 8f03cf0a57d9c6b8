/*
 * Shows one book's chapter list and opens the reader for a tapped chapter. onCreate takes the book
 * id from the launching intent and sets up the list. onResume reloads the book through BookStore,
 * stores it in book, and refreshes the title and rows. ChapterAdapter reads the shared book field
 * on every count and bind, so the list is empty until the first load and then matches the latest
 * one.
 */
package cn.garnelor.novel

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.garnelor.novel.store.BookStore

import org.json.JSONObject

/** 大纲浏览：章节目录，点击章节进入阅读。 */
class OutlineActivity : AppCompatActivity() {

    private lateinit var bookId: String
    private var book: JSONObject? = null
    private lateinit var adapter: ChapterAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outline)
        // With no bookId the screen closes, and the return skips the rest of the setup.
        bookId = intent.getStringExtra("bookId") ?: run { finish(); return }

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        adapter = ChapterAdapter()
        findViewById<RecyclerView>(R.id.chapterList).apply {
            layoutManager = LinearLayoutManager(this@OutlineActivity)
            // The qualified name is needed because a bare adapter inside apply would mean the
            // RecyclerView's own property.
            adapter = this@OutlineActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate picks up changes saved while another screen was in
        // front; if the book can no longer be loaded, the screen closes.
        val loaded = BookStore.load(this, bookId) ?: run { finish(); return }
        book = loaded
        findViewById<TextView>(R.id.tvBookTitle).text = loaded.optString("title")
        adapter.notifyDataSetChanged()
    }

    inner class ChapterAdapter : RecyclerView.Adapter<ChapterAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chapter, parent, false))

        override fun getItemCount(): Int = book?.let { BookStore.chapters(it).length() } ?: 0

        override fun onBindViewHolder(holder: VH, position: Int) {
            val b = book ?: return
            val ch = BookStore.chapters(b).optJSONObject(position) ?: return
            // The stored index, not the row position, is both shown and passed to the reader; a
            // missing index reads as 0.
            val index = ch.optInt("index")
            holder.index.text = index.toString()
            holder.title.text = ch.optString("title")
            // An empty content string shows the brief in the dim colour, while any text shows 已生成
            // in the ok colour.
            val hasContent = ch.optString("content").isNotEmpty()
            holder.status.text = if (hasContent) "已生成" else ch.optString("brief")
            holder.status.setTextColor(getColor(if (hasContent) R.color.ok else R.color.dim))
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@OutlineActivity, ReaderActivity::class.java).apply {
                    putExtra("bookId", bookId)
                    putExtra("chapterIndex", index)
                })
            }
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val index: TextView = v.findViewById(R.id.tvIndex)
            val title: TextView = v.findViewById(R.id.tvChapterTitle)
            val status: TextView = v.findViewById(R.id.tvStatus)
        }
    }
}
