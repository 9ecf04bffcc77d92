/*
 * Stand-in for the auto-notification library (not served here): posts the "continue playing"
 * notification whose tap opens the given deep link. init(context) is called once at app start.
 */
package com.apps.library.auto.notification.library

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

object AutoNotificationManager {
    private const val CHANNEL = "auto_notification"
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun updateData(id: String, text: String, title: String, imageUrl: String, deepLink: String, iconRes: Int) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).setPackage(context.packageName)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(if (iconRes == -1) context.applicationInfo.icon else iconRes)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        manager.notify(id.hashCode(), notification)
    }
}
