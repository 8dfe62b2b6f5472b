/*
 * Callback that completes an execute Task from the service's reply. The init callback is a no-op
 * here.
 */
package com.google.android.gms.internal.recaptchabase

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.recaptchabase.ExecuteResult
import com.google.android.gms.recaptchabase.InitResult
import com.google.android.gms.tasks.TaskCompletionSource

class zzj internal constructor(@JvmField internal val zza: TaskCompletionSource<ExecuteResult>) :
    zzd() {
  override fun zzb(status: Status, executeResult: ExecuteResult?) {
    // A successful status sets the result. Any other status fails the Task with an ApiException
    // built from that status.
    TaskUtil.setResultOrApiException(status, executeResult, zza)
  }

  override fun zzc(status: Status?, initResult: InitResult?) {}
}
