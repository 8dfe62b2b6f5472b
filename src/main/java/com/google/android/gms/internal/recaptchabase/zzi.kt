/*
 * Client builder for the API declared in zzl. When the framework needs a connection, it calls
 * buildClient, which creates the zzm client that the remote calls later run against.
 */
package com.google.android.gms.internal.recaptchabase

import android.content.Context
import android.os.Looper

import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings

class zzi internal constructor() : Api.AbstractClientBuilder<zzm, Api.ApiOptions.NoOptions>() {
  public override fun buildClient(
    context: Context,
    looper: Looper,
    clientSettings: ClientSettings,
    apiOptions: Api.ApiOptions.NoOptions,
    connectionCallbacks: ConnectionCallbacks,
    connectionFailedListener: OnConnectionFailedListener
  ): zzm {
    // The API takes no options, so apiOptions is not passed on. The context, looper, settings and
    // callbacks go straight to zzm.
    return zzm(context, looper, clientSettings, connectionCallbacks, connectionFailedListener)
  }
}
