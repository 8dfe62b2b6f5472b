package com.google.android.gms.recaptchabase;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the reCAPTCHA base client's ExecuteResult (a Play services part that no registry serves). */
public final class ExecuteResult implements Parcelable {
    public static final Creator<ExecuteResult> CREATOR = new Creator<ExecuteResult>() {
        @Override
        public ExecuteResult createFromParcel(Parcel source) {
            return new ExecuteResult();
        }

        @Override
        public ExecuteResult[] newArray(int size) {
            return new ExecuteResult[size];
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
