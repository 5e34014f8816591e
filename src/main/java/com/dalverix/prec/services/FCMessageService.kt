/*
 * Shows each incoming Firebase Cloud Messaging message as a system notification, and logs each
 * newly issued registration token. onMessageReceived reads the title and body from the message's
 * notification payload. It makes sure the notification channel exists on Android 8.0 and above,
 * then builds a notification with the default notification sound and a tap action that opens
 * SplashActivity. Every notification is posted under id 0, so a new message replaces one that is
 * still showing.
 */
package com.dalverix.prec.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.config.model.Logger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dalverix.prec.R
import com.dalverix.prec.ui.SplashActivity

class FCMessageService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Both values are null when the message carries only a data payload, and the builder then
        // gets a null title and text.
        val title = remoteMessage.notification?.title
        val message = remoteMessage.notification?.body

        Logger.logInfo("(推播訊息) title: $title, body: $message")

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating a channel again with the same id on every
        // message keeps the importance the user has already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel("藝FUN NEXT", "藝FUN NEXT", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // This channel id must match the one created above, or the notification does not show on
        // API 26 and above.
        val builder = NotificationCompat.Builder(this, "藝FUN NEXT")
            .setSmallIcon(R.drawable.ic_fcm)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setColor(ContextCompat.getColor(this, R.color.png_background_color));

        val intent = Intent(applicationContext, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, and
        // FLAG_ONE_SHOT lets it fire only once. FLAG_IMMUTABLE is required when targeting API 31
        // and above.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(pendingIntent)
        notificationManager.notify(0, builder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.logInfo("(FCMessageService)token: $token")

    }

}
