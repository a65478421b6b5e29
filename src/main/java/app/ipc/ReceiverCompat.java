package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * ContextCompat-style helper that registers receivers with the
 * {@link Context#RECEIVER_EXPORTED} flag where the platform supports receiver flags and falls back to
 * the plain register call otherwise.
 */
public final class ReceiverCompat extends ContextCompat {
    @Deprecated
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Where receiver flags exist, the receiver is registered as exported, so broadcasts from
        // other apps can reach it. Older builds use the two-argument call.
        if (PlatformVersion.isAtLeastT()) {
            return context.registerReceiver(receiver, filter,
                    PlatformVersion.isAtLeastT() ? Context.RECEIVER_EXPORTED : 0);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }
}
