package cn.com.jalrenia.batterysaver;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric has no sync service behind ContentResolver's sync-status listeners (the home
 * screen registers one): this shadow accepts and removes them.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}
