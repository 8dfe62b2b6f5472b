/*
 * Wraps an ExecuteRequest as a remote call that, once the client is connected, hands the request
 * to the bound service.
 */
package com.google.android.gms.internal.recaptchabase

import android.os.RemoteException

import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.recaptchabase.ExecuteRequest
import com.google.android.gms.recaptchabase.ExecuteResult
import com.google.android.gms.tasks.TaskCompletionSource

class zzg(
  @JvmField val zza: ExecuteRequest
) : RemoteCall<zzm, TaskCompletionSource<ExecuteResult>> {
  @Throws(RemoteException::class)
  override fun accept(client: zzm, completer: TaskCompletionSource<ExecuteResult>) {
    // Reading the field makes sure zzl's static state is initialised
    zzl.zza
    // zzj wraps the completer, so the service's execute callback settles the caller's Task with a
    // result or an ApiException.
    client.getService().zzc(zzj(completer), zza)
  }
}
