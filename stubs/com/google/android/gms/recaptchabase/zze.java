package com.google.android.gms.recaptchabase;

import com.google.android.gms.common.Feature;

/** Stand-in for the reCAPTCHA base client's feature list (a Play services part that no registry serves). */
public final class zze {
    public static final Feature zza = new Feature("execute", 1L);
    public static final Feature zzb = new Feature("init", 1L);
    public static final Feature[] zzc = {zza, zzb};
}
