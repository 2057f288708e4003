/*
 * Single-method callback that receives a selected Uri, annotated as never null.
 */
package com.melvinia.beacon.internal.chat.common.widget;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

public interface UriSelectionListener {
    void onUriSelected(@NotNull Uri uri);
}
