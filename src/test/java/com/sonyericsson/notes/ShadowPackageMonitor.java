/*
 * Stand-in for the host, not app code: Robolectric's package manager (SDK 35) does not support
 * registerPackageMonitorCallback, which every ShareActionProvider.setShareIntent reaches through
 * ActivityChooserModel's PackageMonitor. On the host this watch over installed packages does
 * nothing, so registering and unregistering are skipped. Applied to every test through
 * robolectric.properties.
 */
package com.sonyericsson.notes;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
