/*
 * Works out which shift a team has on a given day and turns the next 11 days of shifts into
 * clock-in and clock-out alarms. Rotating teams read an 8-day cycle shifted per team, while 日班
 * uses the holiday cache that fetchHolidays fills and otherwise falls back to weekends. reschedule
 * first cancels the request codes it stored last run, then sets one alarm per event and a next-day
 * relay to RefreshReceiver. It then stores the new codes and redraws the widgets. All of this
 * state lives in the "garletor" preferences.
 */
package com.garletor.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/** 闹钟调度中心：倒班推算 -> 逐日排闹钟 + 次日接力；每个提醒事件一枚独立闹钟 */
object Scheduler {
    /**
     * Indexed by (days since BASE + 5 + team offset) mod 8.
     */
    private val CYCLE = arrayOf("白班", "上夜班", "下夜班", "白班", "上夜班", "下夜班", "休班", "休班")
    private val OFFSET = mapOf("甲班" to 5, "乙班" to 3, "丙班" to 1, "丁班" to 7)
    /**
     * Reference midnight for counting days; Calendar months are zero-based.
     */
    private val BASE = Calendar.getInstance().apply {
        set(2026, 11, 21, 0, 0, 0); set(Calendar.MILLISECOND, 0)
    }
    /**
     * Builds the yyyy-MM-dd keys shared by the holiday cache and the leave map.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun prefs(ctx: Context) = ctx.getSharedPreferences("garletor", Context.MODE_PRIVATE)

    fun team(ctx: Context) = prefs(ctx).getString("team", "甲班") ?: "甲班"

    /**
     * Malformed cached JSON gives an empty map instead of throwing.
     */
    private fun holidays(ctx: Context): JSONObject = try {
        JSONObject(prefs(ctx).getString("holidays", "{}") ?: "{}")
    } catch (e: Exception) { JSONObject() }

    /** 当天班次：轮班查周期表，日班查节假日缓存，缓存里没有这天才按周末休息算 */
    fun shiftOf(ctx: Context, cal: Calendar, team: String): String {
        if (team == "日班") {
            val key = fmt.format(cal.time)
            val h = holidays(ctx)
            // A cached true marks a day off and false a working day, even on a weekend. Only dates
            // missing from the cache use the Monday–Friday rule (DAY_OF_WEEK 2..6).
            return if (h.has(key)) { if (h.optBoolean(key)) "休班" else "日班" }
            else { val d = cal.get(Calendar.DAY_OF_WEEK); if (d in 2..6) "日班" else "休班" }
        }
        val midnight = cal.clone() as Calendar
        midnight.set(Calendar.HOUR_OF_DAY, 0); midnight.set(Calendar.MINUTE, 0); midnight.set(Calendar.SECOND, 0); midnight.set(Calendar.MILLISECOND, 0)
        // Both ends are at midnight and the quotient is rounded, so an hour of DST shift does not
        // change the count. For example, two days after BASE gives diff 2, and for 甲班 (2+5+5)%8=4
        // gives 上夜班.
        val diff = Math.round((midnight.timeInMillis - BASE.timeInMillis) / 86400000.0).toInt()
        // The double modulo keeps the index in 0..7 for days before BASE, and unknown teams get
        // offset 0. For example, diff -13 with 丙班 gives -7%8=-7, then +8=1, and 1%8=1, which is
        // 上夜班.
        return CYCLE[(((diff + 5 + (OFFSET[team] ?: 0)) % 8) + 8) % 8]
    }

    /** 拉取今明两年的节假日/调休，合并进缓存 */
    fun fetchHolidays(ctx: Context) {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val h = holidays(ctx)
        // Set to true once any year has been read from any source.
        var ok = false
        for (y in intArrayOf(year, year + 1)) {
            // 两个源依次尝试，先成功的为准；设了 "holidaySource" 时只用它（$y.json 接在其后）
            val base = prefs(ctx).getString("holidaySource", null)
            val urls = if (base != null) listOf("$base$y.json") else listOf(
                "https://cdn.jsdelivr.net/gh/NateScarlet/holiday-cn@master/$y.json",
                "https://raw.githubusercontent.com/NateScarlet/holiday-cn/master/$y.json"
            )
            for (u in urls) {
                try {
                    // Blocking read of the whole response body on the calling thread.
                    val txt = URL(u).openStream().bufferedReader().use { it.readText() }
                    // A response without a days array goes on to the next source instead of
                    // counting as success.
                    val days = JSONObject(txt).optJSONArray("days") ?: continue
                    for (i in 0 until days.length()) {
                        val d = days.optJSONObject(i) ?: continue
                        // Entries are merged into the existing cache: dates in the new data
                        // overwrite old values, and other cached dates stay.
                        h.put(d.optString("date"), d.optBoolean("isOffDay"))
                    }
                    // Once one source succeeds for this year, the other is not tried.
                    ok = true; break
                } catch (e: Exception) { /* 这个源挂了，去试下一个 */ }
            }
        }
        // 拉到数据才覆盖；连不上时保留旧缓存，至少上次拉过的节假日还在
        if (ok) prefs(ctx).edit().putString("holidays", h.toString()).apply()
    }

    /**
     * code is the PendingIntent request code. It comes from the date key plus label, so the same
     * event keeps the same code across runs.
     */
    private data class Ev(val at: Calendar, val code: Int, val title: String, val text: String)

    /** 未来 11 天每个上下班打卡点一枚提醒；请假日跳过，补班按指定班次（默认白班） */
    private fun events(ctx: Context): List<Ev> {
        val team = team(ctx)
        /**
         * Maps yyyy-MM-dd to an object with type and, for 补班, kind; unreadable JSON counts as no
         * leave.
         */
        val leave = try { JSONObject(prefs(ctx).getString("leave", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        val list = mutableListOf<Ev>()
        val today = Calendar.getInstance()
        for (i in 0 until 11) {
            // Each day keeps today's time of day; only the date moves.
            val cal = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, i) }
            val key = fmt.format(cal.time)
            val e = leave.optJSONObject(key)
            val t = e?.optString("type")
            // Any non-empty type other than 其他 or 补班 skips the whole day.
            if (!t.isNullOrEmpty() && t != "其他" && t != "补班") continue  // 请假跳过，补班等同上班
            // For 补班, a missing or empty kind falls back to 白班. For example, {"type":"补班"} gives
            // alarms at 07:45 and 20:05.
            val shift = if (t == "补班") e?.optString("kind")?.ifEmpty { null } ?: "白班"
                        else shiftOf(ctx, cal, team)
            // 各班次的打卡时刻：时、分、上班/下班
            val times = when (shift) {
                "日班" -> listOf(Triple(8, 55, "上班"), Triple(17, 35, "下班"))
                "白班" -> listOf(Triple(7, 45, "上班"), Triple(20, 5, "下班"))
                "上夜班" -> listOf(Triple(19, 45, "上班"))
                "下夜班" -> listOf(Triple(8, 5, "下班"))
                else -> emptyList()
            }
            for ((hour, minute, label) in times) {
                val at = (cal.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }
                // Only day 0 can hold times that have already passed; later days are always in the
                // future.
                if (at.after(today)) {  // 已过的打卡点不设
                    list.add(Ev(at, (key + label).hashCode(),
                        "打卡提醒", "该打${label}卡了（$shift）"))
                }
            }
        }
        return list
    }

    /** 重排所有闹钟：先取消上一轮记录的，再按事件表逐个排 + 次日接力 */
    fun reschedule(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val p = prefs(ctx)

        // 取消上一轮记录的事件闹钟（找不到对应 PendingIntent 的直接跳过）
        (p.getString("codes", "") ?: "").split(",").filter { it.isNotEmpty() }.forEach { s ->
            val code = s.toIntOrNull() ?: return@forEach
            // FLAG_NO_CREATE returns null when nothing matches. Matching ignores extras, so the
            // receiver class plus the stored code finds the intent scheduled earlier.
            val pi = PendingIntent.getBroadcast(
                ctx, code, Intent(ctx, AlarmReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            ) ?: return@forEach
            // Cancelling the PendingIntent as well keeps later FLAG_NO_CREATE lookups from finding
            // it.
            am.cancel(pi); pi.cancel()
        }

        val codes = mutableListOf<Int>()
        // On Android 12+ without exact-alarm permission, it falls back to setAndAllowWhileIdle,
        // which the system may delay.
        val canExact = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())

        // 1) 每个事件排独立闹钟
        events(ctx).forEach { e ->
            val intent = Intent(ctx, AlarmReceiver::class.java).apply {
                putExtra("title", e.title); putExtra("text", e.text)
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // code, so the text follows the current shift.
            val pi = PendingIntent.getBroadcast(ctx, e.code, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at.timeInMillis, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at.timeInMillis, pi)
            codes.add(e.code)
        }

        // 2) 接力：次日 00:10 触发 RefreshReceiver
        val relay = Calendar.getInstance().apply {
            // Fires after the date changes, so the 11-day window can be rebuilt from the new day.
            add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 10)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Fixed relay code, also stored so the next cancel loop looks it up.
        val rpi = PendingIntent.getBroadcast(ctx, 900001, Intent(ctx, RefreshReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, relay.timeInMillis, rpi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, relay.timeInMillis, rpi)
        codes.add(900001)

        // Saved only after scheduling, so the next run cancels exactly this set.
        p.edit().putString("codes", codes.joinToString(",")).apply()
        // Team, leave or holiday changes may alter today's shift shown in widgets.
        WidgetProvider.updateAll(ctx)
    }
}
