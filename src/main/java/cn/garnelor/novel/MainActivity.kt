/*
 * Shows the saved books as a list and routes to settings, book creation and each book's outline.
 * CrashLogger is installed here before the layout is set. The list is reloaded from BookStore in
 * every onResume, so books created or removed elsewhere appear on return. The inner BookAdapter
 * holds a plain list that setData replaces in one step.
 */
package cn.garnelor.novel

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.garnelor.novel.store.BookStore
import org.json.JSONObject

/**
 * 首页：我的作品列表。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before onResume first reads it.
     */
    private lateinit var adapter: BookAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLogger.init(this)
        setContentView(R.layout.activity_main)

        val list = findViewById<RecyclerView>(R.id.bookList)
        adapter = BookAdapter()
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<TextView>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnCreate).setOnClickListener {
            startActivity(Intent(this, CreateActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rather than in onCreate picks up books saved by CreateActivity after it
        // finishes.
        adapter.setData(BookStore.list(this))
    }

    inner class BookAdapter : RecyclerView.Adapter<BookAdapter.VH>() {
        private var books: List<JSONObject> = emptyList()

        /**
         * Replaces the whole list and redraws every row; no per-item change is computed.
         */
        fun setData(books: List<JSONObject>) { this.books = books; notifyDataSetChanged() }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tvTitle)
            val meta: TextView = v.findViewById(R.id.tvMeta)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false)
            return VH(v)
        }

        override fun getItemCount() = books.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val book = books[position]
            // done counts generated chapters and total counts the outline's chapters, so a book
            // with three of twelve written shows 3/12 章.
            val done = BookStore.generatedCount(book)
            val total = BookStore.chapters(book).length()
            holder.title.text = book.optString("title")
            // Only the first 40 characters of the summary are shown after the count.
            holder.meta.text = "${done}/${total} 章 · ${book.optString("summary").take(40)}"
            holder.itemView.setOnClickListener {
                val ctx = holder.itemView.context
                val intent = Intent(ctx, OutlineActivity::class.java)
                // Passes the id under the bookId extra, the same key CreateActivity uses, so
                // OutlineActivity is opened the same way from both screens.
                intent.putExtra("bookId", book.optString("id"))
                ctx.startActivity(intent)
            }
            holder.itemView.setOnLongClickListener {
                AlertDialog.Builder(holder.itemView.context)
                    .setTitle("删除《${book.optString("title")}》？")
                    .setPositiveButton("删除") { _, _ ->
                        BookStore.delete(this@MainActivity, book.optString("id"))
                        // Re-reads the store after deleting instead of removing the row locally,
                        // so the list matches what is saved.
                        setData(BookStore.list(this@MainActivity))
                    }
                    .setNegativeButton("取消", null)
                    .show()
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire.
                true
            }
        }
    }
}
