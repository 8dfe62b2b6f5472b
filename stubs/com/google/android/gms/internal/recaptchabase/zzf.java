package com.google.android.gms.internal.recaptchabase;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.recaptchabase.ExecuteRequest;
import com.google.android.gms.recaptchabase.InitRequest;

/** Stand-in for the reCAPTCHA base service proxy (a Play services part that no registry serves). */
public class zzf implements IInterface {
    private final IBinder remote;

    public zzf(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void zzc(zzd callback, ExecuteRequest request) throws RemoteException {
        call(zzd.EXECUTE, callback, request);
    }

    public void zzd(zzd callback, InitRequest request) throws RemoteException {
        call(zzd.INIT, callback, request);
    }

    private void call(int code, zzd callback, Parcelable request) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeStrongBinder(callback.asBinder());
            request.writeToParcel(data, 0);
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
