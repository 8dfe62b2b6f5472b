/*
 * Wraps an InitRequest as a remote call that, once the client is connected, hands the request to
 * the bound service.
 */
package com.google.android.gms.internal.recaptchabase

import android.os.RemoteException

import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.recaptchabase.InitRequest
import com.google.android.gms.recaptchabase.InitResult
import com.google.android.gms.tasks.TaskCompletionSource

class zzh(
  @JvmField val zza: InitRequest
) : RemoteCall<zzm, TaskCompletionSource<InitResult>> {
  @Throws(RemoteException::class)
  override fun accept(client: zzm, completer: TaskCompletionSource<InitResult>) {
    // Reading the field makes sure zzl's static state is initialised
    zzl.zza
    // zzk wraps the completer, so only the service's init callback settles the caller's Task, and
    // an execute callback is ignored.
    client.getService().zzd(zzk(completer), zza)
  }
}
