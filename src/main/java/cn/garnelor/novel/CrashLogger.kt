/*
 * Records an uncaught exception as a JSON file under the app's files directory, then passes the
 * exception on to whichever default handler was installed before. Nothing is recorded unless init
 * runs before the crash. The single handler field is shared state that lets a repeat init return
 * early. getCrashLogsDir resolves and creates the folder for both writing and counting.
 */
package cn.garnelor.novel

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 崩溃日志收集器。
 *
 * 工作流程：
 *   1. 注册 Thread.UncaughtExceptionHandler；
 *   2. 崩溃时把堆栈 + 设备信息写进 filesDir/crash_logs/ 目录，
 *      文件名形如 crash_yyyyMMdd_HHmmss.json；
 *   3. 写入后交还给原先的默认处理器。
 */
object CrashLogger {

    private const val DIR_NAME = "crash_logs"

    /**
     * Null until the first init, then compared by identity with the current default handler to
     * tell whether this object's handler is already installed.
     */
    private var handler: Thread.UncaughtExceptionHandler? = null

    /** 注册默认未捕获异常处理器。*/
    fun init(context: Context) {
        // Creating the folder here means it exists before any crash, although writeCrash calls
        // getCrashLogsDir again itself.
        getCrashLogsDir(context)
        // A recreated main screen finds its handler still installed and adds no second layer.
        if (handler != null && Thread.getDefaultUncaughtExceptionHandler() === handler) return
        // The handler outlives the screen, so it holds the application context, not the screen.
        val appContext = context.applicationContext

        // Captured before being replaced so the lambda can chain to it; if it is null, the crash
        // is only written to disk and no further handler is called.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        handler = Thread.UncaughtExceptionHandler { thread, throwable ->
            try {
                writeCrash(appContext, thread, throwable)
            } catch (_: Throwable) {
                // 写日志失败也要继续交给原处理器
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    /** 拿到崩溃日志目录。不存在则自动创建。*/
    fun getCrashLogsDir(context: Context): File {
        val dir = File(context.filesDir, DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun writeCrash(context: Context, thread: Thread, throwable: Throwable) {
        // Local time to the second, so a crash at 14:05:09 ends the file name in _140509.json.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(getCrashLogsDir(context), "crash_$ts.json")
        val stack = Log.getStackTraceString(throwable)

        val json = JSONObject().apply {
            // Formatted in UTC with a literal Z, unlike the file name, which uses the device's
            // default time zone.
            put("time", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date()))
            put("appVersion", BuildConfig.VERSION_NAME)
            put("versionCode", BuildConfig.VERSION_CODE)
            put("buildTime", BuildConfig.BUILD_TIME)
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("androidVersion", Build.VERSION.RELEASE)
            put("sdkInt", Build.VERSION.SDK_INT)
            put("thread", thread.name)
            put("exception", throwable.javaClass.name)
            put("message", throwable.message ?: "")
            put("stackTrace", stack.take(8000)) // 截断至 8000 字符
        }
        file.writeText(json.toString())
    }

    /** 待提交的崩溃日志数量。*/
    fun pendingCount(context: Context): Int {
        val dir = getCrashLogsDir(context)
        // Counts only names starting with crash_; if listFiles returns null, the count is 0.
        return dir.listFiles()?.filter { it.name.startsWith("crash_") }?.size ?: 0
    }
}
