/*
 * Stand-in for androidx.core's NotificationCompat, which no registry reachable here serves. It has
 * only the members AlarmReceiver calls and hands each on to android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_HIGH = 1

    class Builder(ctx: Context, channel: String) {
        private val b = Notification.Builder(ctx, channel)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun setAutoCancel(auto: Boolean) = apply { b.setAutoCancel(auto) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun build(): Notification = b.build()
    }
}
