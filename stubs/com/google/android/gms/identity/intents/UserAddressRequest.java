package com.google.android.gms.identity.intents;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the address-picker request (play-services-identity, which no registry serves). */
public final class UserAddressRequest implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
