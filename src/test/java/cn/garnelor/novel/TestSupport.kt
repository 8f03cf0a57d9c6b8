/*
 * Supplies the Robolectric plumbing the tests share. Its helpers start the main screen, turn each
 * started intent into a real activity and lay out a RecyclerView so its rows can be read. They
 * also pump the main looper while worker threads finish, point the API at a MockWebServer through
 * a system property and seed books directly in BookStore. Tests create the backend as a field, so
 * the property is set before any activity runs.
 */
package cn.garnelor.novel

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.garnelor.novel.store.BookStore
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Helpers shared by the tests: the app's own activities, joined the way the app joins them.

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * setup moves the activity through create, start and resume, so its views and list are ready.
 */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Starts the activity that this one asked for, with the Intent that it sent. */
fun <T : Activity> Activity.follow(cls: Class<T>): T {
    val intent = shadowOf(this).nextStartedActivity
    // Fails here when navigation went to a different screen, before that screen is built.
    assertEquals(cls.name, intent.component?.className)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun Activity.rows(listId: Int): List<View> {
    val list = findViewById<RecyclerView>(listId)
    // Without a measure and layout pass the RecyclerView has no children; only rows that fit in
    // the 1000×5000 box are returned.
    list.measure(0, 0); list.layout(0, 0, 1000, 5000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the background work has called back. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // check throws IllegalStateException once the ten-second limit has passed, so a callback
        // that never arrives fails the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        // The short sleep gives the worker thread time to progress between looper passes.
        Thread.sleep(10)
    }
}

/** A mock backend that novel.api.base points at. */
fun backend(): MockWebServer = MockWebServer().also {
    it.start()
    // The trailing slash is trimmed so that paths such as "${base}/api/version" get exactly one
    // slash.
    System.setProperty("novel.api.base", it.url("/").toString().trimEnd('/'))
}

fun storeBook(title: String, summary: String = "", chapters: Int = 3): String {
    Thread.sleep(2) // ids are millisecond times
    return BookStore.create(app, "prompt", title, summary, (1..chapters).map { "标题$it" to "概要$it" })
}

fun fillChapter(id: String, index: Int, content: String, summary: String = "") {
    val book = BookStore.load(app, id)!!
    // The chapter must exist, and its summary is overwritten with an empty string unless one is
    // given.
    BookStore.chapterAt(book, index)!!.put("content", content).put("chapterSummary", summary)
    BookStore.save(app, book)
}
