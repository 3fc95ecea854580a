package com.garrorel.app.components.settings.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.garrorel.app.MainActivity
import com.garrorel.app.R
import com.garrorel.app.models.data.Notification

/**
 * Builds and posts the local notification that opens MainActivity.
 */
object Notifications {

    /**
     * ## Create Notification and display it to the screen
     * @param context Context the context where notification will be diplayed
     * @param messageTitle String the notification title
     * @param messageBody String the notification body
     * @param notificationEvent String event that happend
     * @param notificationId String Id of the event (event Id)
     * @param type Int type data of notification event
     */
    fun sendNotification(
            context: Context,
            messageTitle: String,
            messageBody: String,
            notificationEvent: String,
            notificationId: String,
            type: Int = -1
    ) {

        val intent = Intent(context, MainActivity::class.java)

        // add intent extras
        intent.putExtra("notificationEvent", notificationEvent)
        intent.putExtra("notificationEventId", notificationId)

        // -1 means no Notification model is attached to the intent.
        if ( type != -1 ) {
            val notif = Notifications.createCoralNotification(messageTitle, messageBody, type)
            intent.putExtra("notification", notif)
        }

        // NEW_TASK is needed because the caller may be a service, not an Activity. CLEAR_TOP
        // reuses an existing MainActivity in the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // On M and later this yields ONE_SHOT | IMMUTABLE, and below M only ONE_SHOT. IMMUTABLE is
        // required when targeting Android 12. ONE_SHOT lets the intent fire only once.
        val flags =
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                else  PendingIntent.FLAG_ONE_SHOT

        val pendingIntent = PendingIntent.getActivity(
                context,
                0 /* Request code */,
                intent,
                flags or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The channel ID must stay fixed. Creating an existing channel again does not change its
        // importance once the user has seen it.
        val channelId = "Notifications channel"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // init notification channel
            val notificationChannel = NotificationChannel(channelId, "My channel", NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = ContextCompat.getColor(context, R.color.colorPrimaryGreen)
            notificationChannel.enableVibration(false)
            notificationChannel.setShowBadge(false)

            notificationManager.createNotificationChannel(notificationChannel)
        }


        // From Oreo on, channel settings override priority and defaults. Those two only affect
        // older versions.
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_cc_logo)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryGreen))
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)

        // Every notification uses ID 0, so each new one replaces the one currently shown.
        notificationManager.notify(
                0 /* ID of notification */,
                notificationBuilder.build()
        )
    }

    /**
     * ## Create Coral Notification model
     * @param title String the notification title
     * @param body String the notification message
     * @param type Int the notification event type
     */
    private fun createCoralNotification(title: String, body: String, type: Int): Notification {
        return Notification(title, body, type = type)
    }
}
