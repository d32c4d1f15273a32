/*
 * Turns each fired alarm broadcast into a high-priority notification. Its title and text come from
 * the extras that Scheduler.reschedule put on the intent, and tapping it opens MainActivity.
 */
package com.garletor.calendar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** 闹钟到点时触发：发打卡提醒通知 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android 8.0+ 必须先有通道
        nm.createNotificationChannel(
            NotificationChannel("garletor", "打卡提醒", NotificationManager.IMPORTANCE_HIGH)
        )

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent to MainActivity.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, "garletor")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(intent.getStringExtra("title") ?: "打卡提醒")
            .setContentText(intent.getStringExtra("text") ?: "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()

        // The id is the current millis modulo 100000, so it lies in 0..99999 and is not tied to
        // the event. For example, 1700000012345 gives 12345.
        val id = (System.currentTimeMillis() % 100000).toInt()
        nm.notify(id, notification)
    }
}
