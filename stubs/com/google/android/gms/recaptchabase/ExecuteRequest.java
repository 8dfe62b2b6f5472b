package com.google.android.gms.recaptchabase;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the reCAPTCHA base client's ExecuteRequest (a Play services part that no registry serves). */
public final class ExecuteRequest implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
