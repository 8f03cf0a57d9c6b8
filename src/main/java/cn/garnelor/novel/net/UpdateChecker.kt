/*
 * Fetches the server's version record on a worker thread, compares its versionCode with the
 * running build's, and reports the result on the main thread through exactly one of three
 * callbacks. The two methods share no state: a caller passes the UpdateInfo it receives in
 * onUpdateAvailable to showUpdateDialog, which offers to open its url.
 */
package cn.garnelor.novel.net

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import kotlin.concurrent.thread

import okhttp3.Request

import cn.garnelor.novel.BuildConfig

/**
 * 检查更新。
 *   GET /api/version -> { versionCode, versionName, url, notes }
 */
object UpdateChecker {

    data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String, val notes: String)

    /** 请求在后台线程执行，回调都回到主线程 */
    fun checkWithCallback(
        context: Context,
        onUpdateAvailable: (UpdateInfo) -> Unit,
        onLatest: () -> Unit,
        onFail: (String) -> Unit
    ) {
        /**
         * Built from the context's main looper, so every post below runs its callback on the UI
         * thread.
         */
        val main = Handler(context.mainLooper)
        thread {
            try {
                val obj = NovelApi.send(Request.Builder().url("${NovelApi.base}/api/version").build())
                // versionCode is read with getInt, so a missing or non-numeric value throws and
                // ends in onFail; the other fields fall back to empty strings.
                val info = UpdateInfo(obj.getInt("versionCode"), obj.optString("versionName"),
                    obj.optString("url"), obj.optString("notes"))
                // Only a strictly greater code counts as an update: server 2 against build 1 calls
                // onUpdateAvailable, while an equal code calls onLatest.
                main.post { if (info.versionCode > BuildConfig.VERSION_CODE) onUpdateAvailable(info) else onLatest() }
            } catch (e: Exception) {
                // When the exception has no message, its simple class name is reported instead.
                main.post { onFail(e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    fun showUpdateDialog(activity: Activity, info: UpdateInfo) {
        AlertDialog.Builder(activity)
            .setTitle("发现新版本 ${info.versionName}")
            .setMessage(info.notes)
            .setPositiveButton("下载") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)))
            }
            .setNegativeButton("稍后", null)
            .show()
    }
}
