/*
 * Fixed set of Feature constants, each pairing a name with a version number, gathered into the zzo
 * array for code that needs the whole list.
 */
package com.google.android.gms.internal.identity_credentials;

import apkmanager.stringen.decode.StringDecoder;

import com.google.android.gms.common.Feature;

public final class zze {
	/**
	 * The second argument is the feature version: most entries use 1, zzc uses 2, and zzf, zzl,
	 * zzm and zzn use 3.
	 */
	public static final Feature zza = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zzb = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zzc = new Feature(StringDecoder._se_v1("").intern(), 2L);
	public static final Feature zzd = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zze = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zzf = new Feature(StringDecoder._se_v1("").intern(), 3L);
	public static final Feature zzg = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zzh = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zzi = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zzj = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zzk = new Feature(StringDecoder._se_v1("").intern(), 1L);
	public static final Feature zzl = new Feature(StringDecoder._se_v1("").intern(), 3L);
	public static final Feature zzm = new Feature(StringDecoder._se_v1("").intern(), 3L);
	public static final Feature zzn = new Feature(StringDecoder._se_v1("").intern(), 3L);
	/**
	 * zzo holds all fourteen constants in declaration order; static fields initialize from top to
	 * bottom, so every element is already set when the array is built.
	 */
	public static final Feature[] zzo = new Feature[]{zza, zzb, zzc, zzd, zze, zzf, zzg, zzh, zzi, zzj, zzk, zzl, zzm, zzn};
}
