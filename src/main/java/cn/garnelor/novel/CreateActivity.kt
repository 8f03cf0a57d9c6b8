/*
 * Takes a free-text description and asks NovelApi for an outline off the main thread. It saves the
 * result through BookStore and opens OutlineActivity with the new book's id. The button stays
 * disabled while a request runs, and on failure the screen stays open with the error shown.
 */
package cn.garnelor.novel

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.garnelor.novel.net.NovelApi
import cn.garnelor.novel.store.BookStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 输入作品偏好，生成大纲。
 */
class CreateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create)

        val edit = findViewById<EditText>(R.id.editPrompt)
        val status = findViewById<TextView>(R.id.tvStatus)
        val btn = findViewById<Button>(R.id.btnGenerate)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        btn.setOnClickListener {
            // Trimmed, so a prompt of only spaces counts as empty and is rejected below.
            val prompt = edit.text.toString().trim()
            if (prompt.isEmpty()) {
                Toast.makeText(this, "请先描述你想看的小说", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            btn.isEnabled = false
            btn.text = "生成中…"
            status.visibility = View.VISIBLE
            status.text = "正在构思大纲，约需30-60秒…"

            // The coroutine is tied to this screen's lifecycle, and after withContext returns it
            // is back on the main thread, so the views below can be updated directly.
            lifecycleScope.launch {
                try {
                    val outline = withContext(Dispatchers.IO) {
                        NovelApi.generateOutline(prompt)
                    }
                    // Flattens each chapter to a title-to-brief pair, the shape that
                    // BookStore.create is given here.
                    val chs = outline.chapters.map { it.title to it.brief }
                    val id = BookStore.create(this@CreateActivity, prompt, outline.title, outline.summary, chs)
                    val intent = Intent(this@CreateActivity, OutlineActivity::class.java)
                    intent.putExtra("bookId", id)
                    startActivity(intent)
                    // Closing this screen means Back from the outline returns to the list rather
                    // than to the prompt form.
                    finish()
                } catch (e: Exception) {
                    status.text = "生成失败：${e.message}"
                    Toast.makeText(this@CreateActivity, "生成失败，请重试", Toast.LENGTH_SHORT).show()
                } finally {
                    btn.isEnabled = true
                    btn.text = "生成大纲"
                }
            }
        }
    }
}
