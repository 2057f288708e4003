/*
 * Filters incoming push payloads and forwards those recognised as Beacon notifications to a
 * PushMessageHandler obtained lazily from the Koin locator; other payloads are logged and rejected
 * with false.
 */
package com.melvinia.beacon.ui;

import app.di.KoinConfig;
import app.di.KoinLocator;
import app.notification.PushMessageHandler;

import android.content.Context;

import com.melvinia.beacon.internal.ui.model.BeaconNotification;

import java.util.Map;

import kotlin.Lazy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public class BeaconPushNotificationsProcessor {

    private Lazy<PushMessageHandler> pushMessagingHandlerLazy;

    public BeaconPushNotificationsProcessor() {
        pushMessagingHandlerLazy = KoinLocator.inject(PushMessageHandler.class);
    }

    public static Boolean isBeaconNotification(@Nullable Map<String, String> data) {
        return BeaconNotification.Companion.isBeaconNotification(data);
    }

    public boolean process(@NotNull Context context, @Nullable Map<String, String> data) {
        if (isBeaconNotification(data)) {
            // Koin is started from the given context before the lazy handler is first read here,
            // so the handler is resolved only after modules are loaded.
            KoinConfig.KoinStarter starter = KoinConfig.Companion.getStarter();
            starter.start(context, starter.getModules());
            // The result is whatever the handler's routing reports for this payload.
            return pushMessagingHandlerLazy.getValue().route(data);
        } else {
            Timber.w("Can't process notification as it is not a Beacon Notification");
        }

        return false;
    }
}
