/*
 * Connection to the remote service for the base API. The framework binds using the start action
 * and descriptor, then turns the returned binder into the service interface that zzg and zzh call.
 * The feature list, minimum APK version and lookup flag are reported to GmsClient for use while
 * connecting.
 */
package com.google.android.gms.internal.recaptchabase

import android.content.Context
import android.os.IBinder
import android.os.Looper

import apkmanager.stringen.decode.StringDecoder

import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.GmsClient

class zzm(
  context: Context,
  looper: Looper,
  clientSettings: ClientSettings,
  connectionCallbacks: ConnectionCallbacks,
  connectionFailedListener: OnConnectionFailedListener
) : GmsClient<zzf>(context, looper, 380, clientSettings, connectionCallbacks, connectionFailedListener) {
  override fun getStartServiceAction(): String {
    return StringDecoder._se_v1("").intern()
  }

  override fun getServiceDescriptor(): String {
    return StringDecoder._se_v1("").intern()
  }

  public override fun createServiceInterface(binder: IBinder): zzf? =
    binder?.let {
      // A binder from the same process can return its local object, which is used directly when it
      // is a zzf. Otherwise a zzf is built around the binder.
      it.queryLocalInterface(StringDecoder._se_v1("").intern())?.let {
        it as? zzf
      } ?: zzf(it)
    }

  override fun getApiFeatures(): Array<Feature> = com.google.android.gms.recaptchabase.zze.zzc

  override fun usesClientTelemetry(): Boolean = false

  /**
   * GmsClient compares the installed Play services version against this value before connecting.
   */
  override fun getMinApkVersion(): Int = 17895000

  override fun getUseDynamicLookup(): Boolean = true
}
