package com.google.android.gms.recaptchabase;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the reCAPTCHA base client's InitRequest (a Play services part that no registry serves). */
public final class InitRequest implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
