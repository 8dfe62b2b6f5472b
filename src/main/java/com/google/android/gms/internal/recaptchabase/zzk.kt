/*
 * Callback that completes an init Task from the service's reply, mirroring zzj with the two
 * callbacks swapped.
 */
package com.google.android.gms.internal.recaptchabase

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.recaptchabase.ExecuteResult
import com.google.android.gms.recaptchabase.InitResult
import com.google.android.gms.tasks.TaskCompletionSource

class zzk internal constructor(@JvmField internal val zza: TaskCompletionSource<InitResult>) :
    zzd() {
  /**
   * Execute replies are dropped, so they never touch the init Task held here.
   */
  override fun zzb(status: Status?, executeResult: ExecuteResult?) {}

  override fun zzc(status: Status, initResult: InitResult?) {
    TaskUtil.setResultOrApiException(status, initResult, zza)
  }
}
