/*
 * Shows the latest offline recovery report as soon as it opens, or a placeholder when there is
 * none yet. Two buttons start a manual check, one of them also asking for a redownload. While the
 * check runs, the screen is replaced by a progress message and the work happens on the IO
 * dispatcher inside lifecycleScope. When the report comes back, the whole screen is rebuilt from
 * it on the main thread. The running flag keeps a second tap from starting an overlapping run.
 */
package com.evdatra.app

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class YorenOfflineRecoveryActivityR617Build46 : ComponentActivity() {
    /**
     * Set before the coroutine starts and cleared on the main thread only after the IO call
     * returns, so taps during a check return early.
     */
    private var running = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        // latest may give null, which render shows as the "no check yet" title with no detail
        // lines.
        render(YorenOfflineRecoveryR617Build46.latest(this))
    }
    /**
     * Calls YorenOfflineRecoveryR617Build46.run with source "manual" and the button's redownload
     * flag on Dispatchers.IO. The coroutine resumes on lifecycleScope's main dispatcher, so
     * clearing the flag and calling render touch views safely from the UI thread.
     */
    private fun runRecovery(requestRedownload:Boolean){ if(running) return; running=true; val progress=TextView(this).apply{text="Đang kiểm tra dữ liệu local, hash và last-known-good…"; gravity=Gravity.CENTER; textSize=15f; setTextColor(0xff5f6570.toInt())}; setContentView(progress, ViewGroup.LayoutParams(MATCH_PARENT,MATCH_PARENT)); lifecycleScope.launch { val report=withContext(Dispatchers.IO){ YorenOfflineRecoveryR617Build46.run(this@YorenOfflineRecoveryActivityR617Build46,"manual",requestRedownload) }; running=false; render(report) } }
    /**
     * Builds a fresh view tree on every call; setContentView swaps out the progress view or the
     * earlier screen.
     */
    private fun render(report:JSONObject?){ val scroll=ScrollView(this).apply{setBackgroundColor(0xfff6f7f9.toInt())}; val root=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL; setPadding(dp(16),dp(18),dp(16),dp(34))}; scroll.addView(root, ViewGroup.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); setContentView(scroll)
        root.addView(TextView(this).apply{text="Khôi phục & tự sửa dữ liệu"; textSize=24f; setTypeface(typeface,Typeface.BOLD); setTextColor(0xff1c2027.toInt())})
        root.addView(TextView(this).apply{text="BUILD46 · chỉ sửa metadata/derived state và staging chưa activate. Không sửa payload đã ký, không xóa active verified generation, không upload POS/Driver."; textSize=13f; setTextColor(0xff5f6570.toInt()); setPadding(0,dp(4),0,dp(12))})
        val card=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL; setPadding(dp(13),dp(12),dp(13),dp(12)); background=Lk24hNativeDesignSystemB44.rounded(0xffffffff.toInt(),12f,0xffe0e3e8.toInt(),1,this@YorenOfflineRecoveryActivityR617Build46)}
        // A report without a "code" key shows BUILD46_UNKNOWN.
        card.addView(TextView(this).apply{text=if(report==null)"Chưa có lần kiểm tra BUILD46" else report.optString("code","BUILD46_UNKNOWN"); textSize=17f; setTypeface(typeface,Typeface.BOLD); setTextColor(0xffc62828.toInt())})
        // Local helper that appends one grey detail line to the card.
        fun detail(v:String){card.addView(TextView(this).apply{text=v; textSize=13.5f; setTextColor(0xff5f6570.toInt()); setPadding(0,dp(2),0,dp(2))})}
        // The opt getters turn missing keys into 0, false or "-", so a partial report still
        // renders. The last line is fixed text and is not read from the report.
        if(report!=null){detail("Dataset READY: ${report.optInt("datasets_ready")}; blocked: ${report.optInt("datasets_blocked")}"); detail("Media READY: ${report.optInt("media_ready")}; blocked: ${report.optInt("media_blocked")}"); detail("Derived state rebuild: ${report.optInt("derived_state_rebuilt")}"); detail("Staging discard: ${report.optInt("staging_generations_discarded")} generation / ${report.optInt("staging_pages_discarded")} page"); detail("Partial cleanup: ${report.optInt("partial_files_deleted")} file · ${bytes(report.optLong("partial_bytes_deleted"))}"); detail("Disk: ${report.optString("disk_after","-")}"); detail("Redownload needed=${report.optBoolean("redownload_needed")} · requested=${report.optBoolean("redownload_requested")}"); detail("server mutation=false · POS auto upload=false · Driver auto upload=false · auto print=false")}
        root.addView(card,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(12)})
        root.addView(Button(this).apply{text="KIỂM TRA & TỰ KHÔI PHỤC CỤC BỘ"; isAllCaps=false; setOnClickListener{runRecovery(false)}}, LinearLayout.LayoutParams(MATCH_PARENT,dp(50)).apply{bottomMargin=dp(8)})
        root.addView(Button(this).apply{text="KIỂM TRA + YÊU CẦU TẢI LẠI KHI ONLINE"; isAllCaps=false; setOnClickListener{runRecovery(true)}}, LinearLayout.LayoutParams(MATCH_PARENT,dp(50)).apply{bottomMargin=dp(8)})
        root.addView(TextView(this).apply{text="Nếu active payload/media bị sai hash, BUILD46 chỉ quarantine metadata và yêu cầu Cloud Data Agent tải lại exact signed revision khi có mạng; dữ liệu nghi lỗi không được dùng để ghi giao dịch."; textSize=12.5f; setTextColor(0xff5f6570.toInt()); setPadding(0,dp(7),0,0)})
    }
    /**
     * Uses binary units and Locale.US so the decimal point is always a dot; for example 1572864
     * gives "1.5 MB", 2048 gives "2.0 KB" and 500 gives "500 B".
     */
    private fun bytes(v:Long):String=when{v>=1048576 -> String.format(Locale.US,"%.1f MB",v/1048576.0); v>=1024->String.format(Locale.US,"%.1f KB",v/1024.0); else->"$v B"}
    /**
     * Truncates toward zero; for example 16 at density 2.75 gives 44 px.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density).toInt()
}
