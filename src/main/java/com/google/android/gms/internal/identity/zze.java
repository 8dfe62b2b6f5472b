/*
 * Binds to a remote service through GmsClient and forwards a UserAddressRequest to it. zzp first
 * calls checkConnected, so it can only be used after the client has connected. It then stores a
 * new zzd callback in zzf before the remote call, so either the service's reply or a locally built
 * failure reaches that callback. disconnect later releases the stored callback. The account name
 * from ClientSettings is attached to a request only when it is non-empty.
 */
package com.google.android.gms.internal.identity;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import apkmanager.stringen.decode.StringDecoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.identity.intents.UserAddressRequest;

public final class zze extends GmsClient<zzh> {
    private final String zzg;
    private final int zzh;
    private zzd zzf;
    private final Activity zze;

    public zze(Activity activity, Looper looper, ClientSettings settings, int option,
        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // GmsClient receives 12 as its service identifier; the account name, activity and option
        // are kept for building each request in zzp.
        super(activity, looper, 12, settings, callbacks, listener);
        this.zzg = settings.getAccountName();
        this.zze = activity;
        this.zzh = option;
    }

    @Override
    protected zzh createServiceInterface(IBinder binder) {
        zzh service;
        // A null binder yields a null service instead of a proxy.
        if (binder == null) {
            service = null;
        } else {
            IInterface local = binder.queryLocalInterface(StringDecoder._se_v1("").intern()
                );
            // A binder from the same process returns its local object, which is used directly;
            // otherwise the binder is wrapped in the zzh proxy that marshals each call.
            if (local instanceof zzh) {
                service = (zzh)local;
            } else {
                service = new zzh(binder);
            }
        }

        return service;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // The field is read once, so the null check and the release act on the same callback;
        // after clearing, a later zzp starts with a new one.
        zzd callback = this.zzf;
        if (callback != null) {
            com.google.android.gms.internal.identity.zzd.access$40800(callback, null);
            this.zzf = null;
        }
    }

    @Override
    public int getMinApkVersion() {
        return 12451000;
    }

    @Override
    protected String getServiceDescriptor() {
        return StringDecoder._se_v1("").intern();
    }

    @Override
    protected String getStartServiceAction() {
        return StringDecoder._se_v1("").intern();
    }

    @Override
    public boolean requiresAccount() {
        return true;
    }

    public void zzp(UserAddressRequest request, int requestCode) {
        super.checkConnected();
        // Any earlier callback is replaced, so only the latest request's requestCode and activity
        // receive a result.
        this.zzf = new zzd(requestCode, this.zze);
        try {
            Bundle bundle = new Bundle();
            bundle.putString(StringDecoder._se_v1("").intern(), getContext().getPackageName());
            // TextUtils.isEmpty treats null and empty alike, so without an account name the bundle
            // carries only the package name and the option.
            if (!TextUtils.isEmpty(this.zzg)) {
                Account account = new Account(this.zzg, StringDecoder._se_v1("").intern());
                bundle.putParcelable(StringDecoder._se_v1("").intern(), account);
            }
            bundle.putInt(StringDecoder._se_v1("").intern(), this.zzh);
            super.getService().zzc(Preconditions.checkNotNull(this.zzf), request, bundle);
        } catch (RemoteException e) {
            Log.e(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), e);
            // Report the failure to the callback
            Bundle bundle = new Bundle();
            bundle.putInt(StringDecoder._se_v1("").intern(), 555);
            // The failure is delivered on the calling thread with status 1 and the 555 entry in
            // the bundle, so the caller learns of a failed send without any reply from the
            // service.
            Preconditions.checkNotNull(this.zzf).zzc(1, bundle);
        }
    }
}
