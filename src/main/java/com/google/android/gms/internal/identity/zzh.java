/*
 * Client-side proxy for the remote service: zzc writes the callback binder, the request and the
 * bundle into one parcel and sends it as transaction 2.
 */
package com.google.android.gms.internal.identity;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import apkmanager.stringen.decode.StringDecoder;

import com.google.android.gms.identity.intents.UserAddressRequest;

public final class zzh extends zza implements IInterface {
    zzh(IBinder binder) {
        super(binder, StringDecoder._se_v1("").intern());
    }

    public final void zzc(zzg callback, UserAddressRequest request, Bundle bundle) throws RemoteException {
        // Parcels are read sequentially, so the service must read the callback, request and bundle
        // in the same order they are written here.
        Parcel parcel = this.zza();
        zzc.zzc(parcel, callback);
        zzc.zzb(parcel, request);
        zzc.zzb(parcel, bundle);
        this.zzb(2, parcel);
    }
}
