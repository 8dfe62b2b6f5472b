/*
 * Receiving side of a callback binder. Transaction code 2 is unpacked into an int and a Bundle and
 * handed to zzc. Any other code returns false, marking the transaction as unhandled.
 */
package com.google.android.gms.internal.identity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import apkmanager.stringen.decode.StringDecoder;

public abstract class zzf extends zzb implements zzg {
    public zzf() {
        super(StringDecoder._se_v1("").intern());
    }

    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 2) {
            this.zzc(data.readInt(), zzc.zza(data, Bundle.CREATOR));
            // Writing no exception tells the remote caller the transaction completed normally.
            reply.writeNoException();
            return true;
        } else {
            return false;
        }
    }
}
