// Stand-in for androidx.core (not served here): builds a real android.app.Notification on the given channel.
package androidx.core.app

import android.app.Notification
import android.content.Context

class NotificationCompat {
    class Builder(context: Context, channelId: String) {
        /**
         * Calls the platform channel constructor, present from API 26 only; androidx's builder
         * also works on older releases.
         */
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setProgress(max: Int, progress: Int, indeterminate: Boolean) = apply { builder.setProgress(max, progress, indeterminate) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun build(): Notification = builder.build()
    }
}
