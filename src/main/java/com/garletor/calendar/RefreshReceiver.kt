/*
 * Receives the next-day relay that Scheduler.reschedule sets (code 900001, 00:10) and reschedules,
 * so the 11-day window of alarms and the widgets are rebuilt each day.
 */
package com.garletor.calendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 次日接力：重排未来 11 天的闹钟 */
class RefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Scheduler.reschedule(context)
}
