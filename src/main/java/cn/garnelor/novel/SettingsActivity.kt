/*
 * Settings screen that shows the app version, the build time and the number of crash logs waiting
 * to upload, and lets the user check for an update by hand. The check button hands three callbacks
 * to UpdateChecker. Each callback restores the button label and then shows an update dialog, a
 * latest-version note or the failure message.
 */
package cn.garnelor.novel

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.garnelor.novel.net.UpdateChecker

/**
 * 应用设置页：显示当前版本号 + 手动检查更新按钮。
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        // 显示版本号
        findViewById<TextView>(R.id.tvVersion).text = BuildConfig.VERSION_NAME
        findViewById<TextView>(R.id.tvBuildTime).text = BuildConfig.BUILD_TIME

        // 显示待上传崩溃条数
        val crashCount = CrashLogger.pendingCount(this)
        // The count is read once in onCreate, so it does not change while the screen stays open.
        findViewById<TextView>(R.id.tvCrashCount).text = "$crashCount 条"

        val btnCheck = findViewById<Button>(R.id.btnCheckUpdate)
        val tvStatus = findViewById<TextView>(R.id.tvUpdateStatus)

        btnCheck.setOnClickListener {
            btnCheck.text = "检查中…"
            tvStatus.text = ""
            UpdateChecker.checkWithCallback(
                this,
                onUpdateAvailable = { info ->
                    btnCheck.text = "检查更新"
                    UpdateChecker.showUpdateDialog(this, info)
                },
                onLatest = {
                    btnCheck.text = "检查更新"
                    tvStatus.text = "已是最新版本 ✓"
                },
                onFail = { msg ->
                    btnCheck.text = "检查更新（点击重试）"
                    tvStatus.text = "检查失败：$msg"
                }
            )
        }
    }
}
