package com.google.android.gms.internal.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the identity service's address-request callback (play-services-identity, which no registry
 * serves): hands the service's answer to the activity as the result of its request code.
 */
final class zzd extends zzf {
    private final int requestCode;
    private Activity activity;

    zzd(int requestCode, Activity activity) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    // After a disconnect the callback hands nothing more to the activity.
    static void access$40800(zzd callback, Bundle extras) {
        callback.activity = null;
    }

    @Override
    public void zzc(int resultCode, Bundle extras) {
        Activity target = activity;
        if (target == null) {
            return;
        }
        Intent data = new Intent();
        if (extras != null) {
            data.putExtras(extras);
        }
        try {
            target.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE).send(resultCode);
        } catch (PendingIntent.CanceledException e) {
            Log.w(zzd.class.getSimpleName(), e);
        }
    }
}
