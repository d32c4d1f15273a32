/*
 * Draws a home-screen widget with today's date and weekday, today's shift and tomorrow's shift for
 * the selected team, all from Scheduler.shiftOf. onUpdate serves system refreshes per widget id,
 * while updateAll lets other code, such as Scheduler.reschedule, redraw every placed instance.
 */
package com.garletor.calendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.util.Calendar

/** 桌面小组件：今日与明日 */
class WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach { updateOne(ctx, mgr, it) }
    }

    companion object {
        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            // An empty array when no widget is placed, so nothing is drawn.
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, WidgetProvider::class.java))
            ids.forEach { updateOne(ctx, mgr, it) }
        }

        private fun updateOne(ctx: Context, mgr: AppWidgetManager, id: Int) {
            val team = Scheduler.team(ctx)
            val today = Calendar.getInstance()
            val tomorrow = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
            // Indexed by DAY_OF_WEEK - 1, since Calendar counts Sunday as 1 through Saturday as 7.
            val names = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

            val views = RemoteViews(ctx.packageName, R.layout.widget)
            // MONTH is zero-based, hence +1. For example, the fifth of the third month on a
            // Tuesday shows 3/5 周二.
            views.setTextViewText(
                R.id.wDate,
                "${today.get(Calendar.MONTH) + 1}/${today.get(Calendar.DAY_OF_MONTH)} ${names[today.get(Calendar.DAY_OF_WEEK) - 1]}"
            )
            views.setTextViewText(R.id.wShift, "今日 " + Scheduler.shiftOf(ctx, today, team))
            views.setTextViewText(R.id.wSub, "$team · 明日 " + Scheduler.shiftOf(ctx, tomorrow, team))

            // 点组件打开 APP
            val pi = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.wRoot, pi)

            // Replaces the widget's whole view with these RemoteViews.
            mgr.updateAppWidget(id, views)
        }
    }
}
