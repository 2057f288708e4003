package com.melvinia.beacon.internal.common.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.di.KoinAccess
import app.di.KoinConfig
import app.notification.AndroidNotifications
import org.koin.core.get

/**
 * Dismisses the notification whose mark-as-read action was pressed.
 */
// Resolved on first use: receivers may be created before Koin starts.
internal class MarkAsReadReceiver : BroadcastReceiver(), KoinAccess {

    private val androidNotifications: AndroidNotifications by lazy { get<AndroidNotifications>() }

    override fun onReceive(context: Context, intent: Intent) {
        KoinConfig.starter.start(context.applicationContext)
        androidNotifications.cancel(intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0))
    }
}
