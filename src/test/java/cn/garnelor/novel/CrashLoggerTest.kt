/*
 * Checks the crash handler that starting the main screen installs. It must be installed only once,
 * even when the screen is started again. A crash must be written as exactly one JSON log holding
 * the exception's class and message, and counted as pending. The same Throwable must then be
 * passed on to whichever handler was in place before.
 */
package cn.garnelor.novel

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLoggerTest {
    @Test
    fun uncaughtExceptionIsLoggedThenHandedOn() {
        // Restored in finally, so later tests in the same JVM keep the handler they expect.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // Set before startMain, so the app's handler finds this recording one as its predecessor
        // and must pass the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            val main = startMain()
            val installed = Thread.getDefaultUncaughtExceptionHandler()
            startMain() // the main screen recreated installs no second layer
            // A second startMain leaves the very same handler object, so a crash is logged once,
            // not once per wrapping layer.
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler())
            val crash = IllegalStateException("boom")
            // The handler is invoked directly on the test thread rather than by letting a thread
            // actually die.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            val file = CrashLogger.getCrashLogsDir(main).listFiles()!!.single()
            // The file name must match the pattern exactly: eight digits, an underscore, six
            // digits, then .json.
            assertEquals(true, file.name.matches(Regex("""crash_\d{8}_\d{6}\.json""")))
            val log = JSONObject(file.readText())
            assertEquals("java.lang.IllegalStateException", log.getString("exception"))
            assertEquals("boom", log.getString("message"))
            assertEquals(1, CrashLogger.pendingCount(main))
            assertSame(crash, handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
