package com.google.android.gms.internal.identity;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the identity service's result callback interface (play-services-identity, which no registry serves). */
public interface zzg extends IInterface {
    void zzc(int resultCode, Bundle extras) throws RemoteException;
}
