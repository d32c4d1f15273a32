/*
 * Exercises the app under Robolectric. MainActivity is built and driven by clicking buttons found
 * by their labels, and results are read from preferences and from shadows of AlarmManager,
 * NotificationManager and AppWidgetManager. Dates follow the real clock, so several tests take the
 * expected shift from Scheduler.shiftOf instead of fixing it. The holiday test starts python3's
 * http.server over stubs/holiday-cn, so python3 must be on the path.
 */
package com.garletor.calendar

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val am get() = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Parses to midnight in the default time zone, and a key not in yyyy-MM-dd form makes parse
     * throw ParseException, which fails the test.
     */
    private fun cal(s: String) = Calendar.getInstance().apply { time = fmt.parse(s)!! }
    private fun day(i: Int) = fmt.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, i) }.time)
    /** HH:mm of each alarm set for AlarmReceiver on the given day */
    private fun alarmsOn(key: String) = am.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name }
        .map { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(it.triggerAtTime) }
        .filter { it.startsWith(key) }.map { it.substring(11) }.sorted()
    /** A day 2..10 ahead on which 甲班 works 白班 */
    private fun whiteDay() = (2..10).map { day(it) }.first { Scheduler.shiftOf(ctx, cal(it), "甲班") == "白班" }

    /**
     * A depth-first search that stops descending at a match. The cast to TextView happens only
     * when text is given, which suits Button, a TextView subclass.
     */
    private fun <T : View> find(v: View, type: Class<T>, text: String? = null): List<T> =
        if (type.isInstance(v) && (text == null || (v as TextView).text.toString() == text)) listOf(type.cast(v)!!)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it), type, text) }
        else emptyList()
    private fun MainActivity.root() = window.decorView
    private fun MainActivity.click(label: String) = find(root(), Button::class.java, label).single().performClick()
    /**
     * Button and EditText are TextView subclasses, so they are filtered out to leave displayed
     * texts such as the header and the day list.
     */
    private fun MainActivity.screen() = find(root(), TextView::class.java).filter { it !is Button && it !is EditText }
        .joinToString("\n") { it.text }

    @Test fun choosingTeamStoresItAndReschedules() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.click("乙班")
        assertEquals("乙班", Scheduler.prefs(ctx).getString("team", null))
        val codes = Scheduler.prefs(ctx).getString("codes", "")!!.split(",")
        // The count of stored codes equals the count of scheduled alarms, so every alarm set is
        // recorded.
        assertEquals(codes.size, am.scheduledAlarms.size)
        assertTrue(a.screen().contains("班组：乙班"))
        assertTrue(a.screen().contains(day(1) + " " + Scheduler.shiftOf(ctx, cal(day(1)), "乙班")))
    }

    @Test fun shiftOfRotatesEightDaysPerTeamAndDayShiftFollowsCache() {
        assertEquals(listOf("下夜班", "白班", "休班", "上夜班"),
            listOf("甲班", "乙班", "丙班", "丁班").map { Scheduler.shiftOf(ctx, cal("2026-12-21"), it) })
        // 2026-12-23 and 2026-12-31 are 8 days apart and both give 甲班 上夜班, which is the 8-day
        // period the test name refers to.
        assertEquals("上夜班", Scheduler.shiftOf(ctx, cal("2026-12-23"), "甲班"))
        assertEquals("上夜班", Scheduler.shiftOf(ctx, cal("2026-12-20"), "甲班"))
        assertEquals("上夜班", Scheduler.shiftOf(ctx, cal("2026-12-08"), "丙班"))
        assertEquals("上夜班", Scheduler.shiftOf(ctx, cal("2026-12-31"), "甲班"))
        // In the holiday cache, true marks a day off and false a worked day. Dates absent from it
        // fall back to the weekday, as the last two checks show.
        Scheduler.prefs(ctx).edit().putString("holidays", """{"2026-10-01":true,"2026-10-10":false}""").apply()
        assertEquals("休班", Scheduler.shiftOf(ctx, cal("2026-10-01"), "日班"))   // Thursday off
        assertEquals("日班", Scheduler.shiftOf(ctx, cal("2026-10-10"), "日班"))   // Saturday worked
        assertEquals("日班", Scheduler.shiftOf(ctx, cal("2026-10-12"), "日班"))   // Monday, not cached
        assertEquals("休班", Scheduler.shiftOf(ctx, cal("2026-10-11"), "日班"))   // Sunday, not cached
    }

    @Test fun fetchingHolidaysMergesTheLocalSourceAndKeepsTheCacheOnFailure() {
        val port = java.net.ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "-m", "http.server", "$port", "--bind", "127.0.0.1")
            .directory(java.io.File("stubs/holiday-cn")).redirectErrorStream(true).start()
        try {
            // Polls up to 100 times, 100 ms apart. After a connection succeeds, return@repeat
            // skips only the sleep, and later iterations reconnect at once.
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@repeat; Thread.sleep(100) }
            Scheduler.prefs(ctx).edit().putString("holidaySource", "http://127.0.0.1:$port/")
                .putString("holidays", """{"2020-01-01":true}""").apply()
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            a.click("拉取节假日")
            // Waits up to about 10 s for the worker thread to store data containing 2027. Idling
            // then runs the reschedule and show that fetch posted to the main looper.
            repeat(100) { if (!Scheduler.prefs(ctx).getString("holidays", "")!!.contains("2027")) Thread.sleep(100) }
            shadowOf(Looper.getMainLooper()).idle()
            val h = Scheduler.prefs(ctx).getString("holidays", "")!!
            assertTrue(h, h.contains("2020-01-01") && h.contains("2026-10-10"))
            // These 2027 dates are absent from the seeded cache, so both checks depend on the
            // fetched data.
            assertEquals("休班", Scheduler.shiftOf(ctx, cal("2027-01-01"), "日班"))
            assertEquals("日班", Scheduler.shiftOf(ctx, cal("2027-02-20"), "日班"))
        } finally { server.destroy(); server.waitFor() }
        // With the server stopped the fetch cannot connect. It is called on the test thread here
        // and must leave the stored cache exactly as it was.
        val before = Scheduler.prefs(ctx).getString("holidays", "")
        Scheduler.fetchHolidays(ctx)
        assertEquals(before, Scheduler.prefs(ctx).getString("holidays", ""))
    }

    @Test fun leaveDaysDropAlarmsAndMakeUpDaysGetTheirKind() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val key = whiteDay()
        // A 甲班 白班 day with no entry has two reminders, 07:45 and 20:05.
        assertEquals(listOf("07:45", "20:05"), alarmsOn(key))
        val date = find(a.root(), EditText::class.java).single()
        val (type, kind) = find(a.root(), Spinner::class.java)
        // Index 0 is 事假. The day loses all its alarms, while the screen still shows the base shift
        // with the note appended.
        date.setText(key); type.setSelection(0); a.click("添加")       // 事假
        assertEquals(emptyList<String>(), alarmsOn(key))
        assertTrue(a.screen().contains("$key 白班 · 事假"))
        // Index 3 is 补班 and kind index 2 is 上夜班. Re-adding replaces the 事假 entry, and the day gets
        // the single 19:45 alarm.
        type.setSelection(3); kind.setSelection(2); a.click("添加")    // 补班 上夜班
        assertEquals(listOf("19:45"), alarmsOn(key))
        // Index 4 is 其他, which replaces the entry, drops the kind, and brings back the white-shift
        // pair.
        type.setSelection(4); a.click("添加")                          // 其他
        assertEquals(listOf("07:45", "20:05"), alarmsOn(key))
        a.click("删除")
        assertEquals("{}", Scheduler.prefs(ctx).getString("leave", null))
        date.setText("2026/12/28"); a.click("添加")
        assertEquals("{}", Scheduler.prefs(ctx).getString("leave", null))
        // 补班 without a kind works 白班, even on a rest day
        val rest = (2..10).map { day(it) }.first { Scheduler.shiftOf(ctx, cal(it), "甲班") == "休班" }
        Scheduler.prefs(ctx).edit().putString("leave", """{"$rest":{"type":"补班","kind":""}}""").apply()
        Scheduler.reschedule(ctx)
        assertEquals(listOf("07:45", "20:05"), alarmsOn(rest))
    }

    @Test fun rescheduleCancelsLastCodesAndSetsEventsAndRelay() {
        // This pending alarm carries code 4242, which is listed as the previous run's codes, so
        // reschedule has to cancel it.
        val old = PendingIntent.getBroadcast(ctx, 4242, Intent(ctx, AlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, old)
        Scheduler.prefs(ctx).edit().putString("codes", "4242").apply()
        Scheduler.reschedule(ctx)
        val alarms = am.scheduledAlarms
        assertFalse(alarms.any { it.operation == old })
        val relay = alarms.single { shadowOf(it.operation).savedIntent.component?.className == RefreshReceiver::class.java.name }
        // The relay fires at 00:10 on the next day under request code 900001.
        assertEquals(day(1) + " 00:10", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(relay.triggerAtTime))
        assertEquals(900001, shadowOf(relay.operation).requestCode)
        assertTrue(alarms.all { it.triggerAtTime > System.currentTimeMillis() })
        val codes = Scheduler.prefs(ctx).getString("codes", "")!!.split(",").map { it.toInt() }
        // The stored codes match the scheduled alarms one for one, with the relay included.
        assertEquals(alarms.map { shadowOf(it.operation).requestCode }.sorted(), codes.sorted())
    }

    @Test fun firedAlarmPostsNotificationThatOpensMainActivity() {
        Scheduler.reschedule(ctx)
        val alarm = am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name }
        // fireAlarm sends the broadcast, and idling lets AlarmReceiver post. The notification text
        // must equal the alarm intent's "text" extra.
        am.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val n = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("garletor", n.channelId)
        assertEquals("打卡提醒", n.extras.getString("android.title"))
        assertEquals(shadowOf(alarm.operation).savedIntent.getStringExtra("text"), n.extras.getCharSequence("android.text").toString())
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test fun relayReachesRefreshReceiverAndReschedules() {
        Scheduler.reschedule(ctx)
        val relay = am.scheduledAlarms.single { shadowOf(it.operation).requestCode == 900001 }
        // With the team switched to 日班 and the codes cleared before firing, the relay's reschedule
        // must read the new team and re-register itself.
        Scheduler.prefs(ctx).edit().putString("team", "日班").putString("codes", "").apply()
        am.fireAlarm(relay)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(am.scheduledAlarms.any { shadowOf(it.operation).requestCode == 900001 })
        assertTrue(Scheduler.prefs(ctx).getString("codes", "")!!.contains("900001"))
        // The last 日班 day in the 11-day window must carry the day-shift pair, 08:55 and 17:35.
        val day = (0..10).map { day(it) }.last { Scheduler.shiftOf(ctx, cal(it), "日班") == "日班" }
        assertEquals(listOf("08:55", "17:35"), alarmsOn(day))
    }

    @Test fun widgetShowsTodayAndTomorrowAndOpensTheApp() {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget)
        Scheduler.prefs(ctx).edit().putString("team", "丙班").apply()
        Scheduler.reschedule(ctx)
        val v = widgets.getViewFor(id)
        val now = Calendar.getInstance()
        // DAY_OF_WEEK counts from 1 for Sunday, so subtracting one indexes the string: Wednesday
        // is 4, which gives index 3, "三".
        val week = "日一二三四五六"[now.get(Calendar.DAY_OF_WEEK) - 1]
        assertEquals("${now.get(Calendar.MONTH) + 1}/${now.get(Calendar.DAY_OF_MONTH)} 周$week",
            v.findViewById<TextView>(R.id.wDate)!!.text.toString())
        assertEquals("今日 " + Scheduler.shiftOf(ctx, cal(day(0)), "丙班"), v.findViewById<TextView>(R.id.wShift)!!.text.toString())
        assertEquals("丙班 · 明日 " + Scheduler.shiftOf(ctx, cal(day(1)), "丙班"), v.findViewById<TextView>(R.id.wSub)!!.text.toString())
        // Tapping the widget root must start MainActivity. The final line only checks that the
        // round launcher icon resource exists.
        v.findViewById<View>(R.id.wRoot)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        assertEquals("ic_launcher_round", ctx.resources.getResourceEntryName(R.mipmap.ic_launcher_round))
    }
}
