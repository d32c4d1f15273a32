/*
 * The app's main screen, built in code. It picks the team, lists the next 11 days with that team's
 * shift and any leave entry, adds and removes leave / 补班 days in the "leave" JSON that
 * Scheduler.events reads, and fetches holidays on a background thread. Every change is stored in
 * the "garletor" preferences and followed by Scheduler.reschedule.
 */
package com.garletor.calendar

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/** 主界面：选班组、看排班、请假/补班、拉节假日 */
class MainActivity : Activity() {
    /**
     * All five views are lateinit and set in onCreate before any listener exists, so show and
     * editLeave would throw if run earlier.
     */
    private lateinit var header: TextView
    private lateinit var days: TextView
    private lateinit var date: EditText
    private lateinit var type: Spinner
    private lateinit var kind: Spinner

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        header = TextView(this).also { root.addView(it) }
        val teams = LinearLayout(this).also { root.addView(it) }
        // Each button takes an equal share of the row (width 0, weight 1f), and its label is the
        // exact string choose stores as "team".
        for (t in arrayOf("甲班", "乙班", "丙班", "丁班", "日班")) teams.addView(button(t) { choose(t) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        date = EditText(this).apply { hint = "yyyy-MM-dd" }.also { root.addView(it) }
        // The selected label itself becomes the stored "type", and editLeave compares it with "补班"
        // to decide whether a kind is saved as well.
        type = spinner("事假", "病假", "年假", "补班", "其他").also { root.addView(it) }
        // 补班的班次，空为白班
        kind = spinner("", "白班", "上夜班", "下夜班", "日班").also { root.addView(it) }
        root.addView(button("添加") { editLeave(true) })
        root.addView(button("删除") { editLeave(false) })
        root.addView(button("拉取节假日") { fetch() })
        days = TextView(this).also { root.addView(it) }
        setContentView(ScrollView(this).apply { addView(root) })

        // Android 13+ 发通知要先授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        Scheduler.reschedule(this)
        show()
    }

    private fun button(label: String, click: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { click() } }

    private fun spinner(vararg items: String) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, items)
    }

    /**
     * A missing "leave" key falls back to "{}", and any parse failure yields an empty object, so
     * corrupt stored text reads as no entries and is overwritten by the next save.
     */
    private fun leave() =
        try { JSONObject(Scheduler.prefs(this).getString("leave", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    private fun choose(team: String) {
        // The team is written before show runs because show reads it back through Scheduler.team,
        // and apply updates the in-memory preferences at once.
        Scheduler.prefs(this).edit().putString("team", team).apply()
        Scheduler.reschedule(this); show()
    }

    /** 加或删一天的请假/补班；日期不是 yyyy-MM-dd 的不存 */
    private fun editLeave(add: Boolean) {
        val key = date.text.toString().trim()
        // Only the shape is checked: "2026/12/28" is refused with a toast and nothing is saved,
        // while an impossible date such as "2026-13-45" passes and is stored as a key.
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(key)) {
            Toast.makeText(this, "日期格式：yyyy-MM-dd", Toast.LENGTH_SHORT).show(); return
        }
        val leave = leave()
        if (!add) leave.remove(key)
        else leave.put(key, JSONObject().put("type", type.selectedItem).apply {
            if (type.selectedItem == "补班") put("kind", kind.selectedItem)
        })
        Scheduler.prefs(this).edit().putString("leave", leave.toString()).apply()
        Scheduler.reschedule(this); show()
    }

    /** fetchHolidays 会阻塞，放后台线程；拉完回主线程重排 */
    private fun fetch() = Thread {
        // fetchHolidays runs on this worker thread, and reschedule and show are posted back
        // because show writes to views, which must happen on the UI thread.
        Scheduler.fetchHolidays(this)
        runOnUiThread { Scheduler.reschedule(this); show() }
    }.start()

    private fun show() {
        val team = Scheduler.team(this)
        val leave = leave()
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        header.text = "班组：$team"
        // Eleven lines, from today (i = 0) through today + 10. Calendar.add rolls across month and
        // year ends, so after 2026-12-31 the next line is 2027-01-01.
        days.text = (0 until 11).joinToString("\n") { i ->
            val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, i) }
            val key = fmt.format(cal.time)
            val e = leave.optJSONObject(key)
            "$key ${Scheduler.shiftOf(this, cal, team)}" +
                (e?.let { " · " + it.optString("type") + " " + it.optString("kind") }?.trimEnd() ?: "")
        }
    }
}
