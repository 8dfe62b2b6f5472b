package com.google.android.gms.internal.recaptchabase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.recaptchabase.ExecuteResult;
import com.google.android.gms.recaptchabase.InitResult;

/** Stand-in for the reCAPTCHA base service's result callback binder (a Play services part that no registry serves). */
public abstract class zzd extends Binder implements IInterface {
    static final int EXECUTE = 1;
    static final int INIT = 2;

    public abstract void zzb(Status status, ExecuteResult executeResult);

    public abstract void zzc(Status status, InitResult initResult);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != EXECUTE && code != INIT) {
            return super.onTransact(code, data, reply, flags);
        }
        Status status = data.readInt() != 0 ? Status.CREATOR.createFromParcel(data) : null;
        boolean hasResult = data.readInt() != 0;
        if (code == EXECUTE) {
            zzb(status, hasResult ? ExecuteResult.CREATOR.createFromParcel(data) : null);
        } else {
            zzc(status, hasResult ? InitResult.CREATOR.createFromParcel(data) : null);
        }
        return true;
    }
}
