/*
 * Drives the create form the way a user reaches it, through the main screen's button, against a
 * mock backend. openForm types the prompt and taps generate before returning, so each test only
 * inspects the aftermath. The three cases are a blank prompt rejected without any request, a
 * prompt whose returned outline is stored and opened, and a 503 reply shown as a busy message.
 */
package cn.garnelor.novel

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
class CreateActivityTest {
    /**
     * Each test instance gets its own server, which backend() makes the API's base address; stop
     * shuts it down after the test.
     */
    private val server = backend()

    @After fun stop() = server.shutdown()

    private fun openForm(prompt: String): CreateActivity {
        val main = startMain()
        main.findViewById<Button>(R.id.btnCreate).performClick()
        return main.follow(CreateActivity::class.java).apply {
            findViewById<EditText>(R.id.editPrompt).setText(prompt)
            findViewById<Button>(R.id.btnGenerate).performClick()
        }
    }

    @Test
    fun blankPromptAsksForADescription() {
        openForm("   ")
        assertEquals("请先描述你想看的小说", ShadowToast.getTextOfLatestToast())
        // No request reached the server, so the blank check happens before any network call.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun promptStoresTheOutlineAndOpensIt() {
        server.enqueue(MockResponse().setBody(
            """{"title":"雪国","summary":"概要","chapters":[{"index":1,"title":"初雪","brief":"相遇"}]}"""))
        val form = openForm(" 雪国的故事 ")
        // Finishing is the form's last step, so storing the book and starting the outline screen
        // have already happened.
        idleUntil { form.isFinishing }

        // The typed " 雪国的故事 " arrives trimmed in the request body.
        assertEquals("雪国的故事", JSONObject(server.takeRequest().body.readUtf8()).getString("prompt"))
        val book = BookStore.list(form).single()
        assertEquals("雪国", book.getString("title"))
        assertEquals("相遇", BookStore.chapterAt(book, 1)!!.getString("brief"))
        // The outline screen is opened with the id of the book just stored, passed as the bookId
        // extra.
        assertEquals(book.getString("id"), form.follow(OutlineActivity::class.java).intent.getStringExtra("bookId"))
    }

    @Test
    fun busyBackendIsShownAndTheButtonComesBack() {
        server.enqueue(MockResponse().setResponseCode(503))
        val form = openForm("故事")
        val button = form.findViewById<Button>(R.id.btnGenerate)
        // The button comes back enabled only once the failure callback has run on the main thread.
        idleUntil { button.isEnabled }

        assertEquals("生成失败：服务器繁忙（请求过于频繁），请稍等一分钟再试", form.findViewById<TextView>(R.id.tvStatus).text)
        assertEquals("生成大纲", button.text)
        assertTrue(BookStore.list(form).isEmpty())
    }
}
