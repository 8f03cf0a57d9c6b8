/*
 * Checks the settings screen. It shows the version, the build time and the number of pending crash
 * logs, and its back button closes it. It also runs the update check against the mock backend with
 * three outcomes: a newer version opens a dialog, an equal one reports up to date, and an HTTP
 * error offers a retry. check queues the reply before tapping, so the background request receives
 * it. It returns once the button leaves its in-progress label.
 */
package cn.garnelor.novel

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val server = backend()

    @After fun stop() = server.shutdown()

    private fun openSettings(): SettingsActivity {
        val main = startMain()
        main.findViewById<android.view.View>(R.id.btnSettings).performClick()
        return main.follow(SettingsActivity::class.java)
    }

    /** Taps 检查更新 against the given reply and waits for its callback. */
    private fun check(reply: MockResponse): SettingsActivity {
        server.enqueue(reply)
        val settings = openSettings()
        val button = settings.findViewById<Button>(R.id.btnCheckUpdate)
        button.performClick()
        // The label changes from "检查中…" only when the callback has run on the main thread.
        idleUntil { button.text != "检查中…" }
        return settings
    }

    @Test
    fun showsVersionBuildTimeAndPendingCrashLogs() {
        val logs = CrashLogger.getCrashLogsDir(app)
        // Two crash_*.json files and one other file are written; the expected count of 2 shows
        // that only crash log names are counted.
        listOf("crash_20260101_000000.json", "crash_20260102_000000.json", "notes.txt").forEach { File(logs, it).writeText("{}") }
        val settings = openSettings()
        val root = settings.window.decorView

        assertEquals(listOf("0.1.0", "2026-08-28 07:40", "2 条"),
            listOf(R.id.tvVersion, R.id.tvBuildTime, R.id.tvCrashCount).map { root.text(it) })
        root.findViewById<android.view.View>(R.id.btnBack).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun newerVersionOpensTheUpdateDialog() {
        val settings = check(MockResponse().setBody(
            """{"versionCode":2,"versionName":"0.2.0","url":"https://example.invalid/novel.apk","notes":"修复"}"""))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 0.2.0", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the positive button's click handler start the viewer activity.
        idle()
        val view = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The url from the reply becomes the data of an ACTION_VIEW intent.
        assertEquals("https://example.invalid/novel.apk", view.dataString)
    }

    @Test
    fun sameVersionIsLatestAndFailureOffersRetry() {
        val latest = check(MockResponse().setBody("""{"versionCode":1,"versionName":"0.1.0","url":"","notes":""}"""))
        assertEquals("已是最新版本 ✓", latest.window.decorView.text(R.id.tvUpdateStatus))

        // A second check opens a fresh settings screen from a new main screen, against the next
        // queued reply.
        val failed = check(MockResponse().setResponseCode(500)).window.decorView
        // A 500 status appears as "HTTP 500" after the failure prefix.
        assertEquals("检查失败：HTTP 500", failed.text(R.id.tvUpdateStatus))
        assertEquals("检查更新（点击重试）", failed.text(R.id.btnCheckUpdate))
    }
}
