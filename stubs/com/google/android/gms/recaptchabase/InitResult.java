package com.google.android.gms.recaptchabase;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the reCAPTCHA base client's InitResult (a Play services part that no registry serves). */
public final class InitResult implements Parcelable {
    public static final Creator<InitResult> CREATOR = new Creator<InitResult>() {
        @Override
        public InitResult createFromParcel(Parcel source) {
            return new InitResult();
        }

        @Override
        public InitResult[] newArray(int size) {
            return new InitResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
