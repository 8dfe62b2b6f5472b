/*
 * Public client for the base API. Both execute and init build a task-based call from their
 * request, declare the features it needs and a method key, and then queue it through GoogleApi.
 * The Api descriptor in the companion object links the client key to the zzi builder, so the
 * framework creates a zzm connection when calls run.
 */
package com.google.android.gms.internal.recaptchabase

import android.content.Context

import apkmanager.stringen.decode.StringDecoder

import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.recaptchabase.ExecuteRequest
import com.google.android.gms.recaptchabase.ExecuteResult
import com.google.android.gms.recaptchabase.InitRequest
import com.google.android.gms.recaptchabase.InitResult
import com.google.android.gms.recaptchabase.RecaptchaBaseClient
import com.google.android.gms.tasks.Task

class zzl(context: Context) :
  GoogleApi<Api.ApiOptions.NoOptions>(context, zzd, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS),
  RecaptchaBaseClient {
  override fun execute(
    executeRequest: ExecuteRequest
  ): Task<ExecuteResult> {
    // The call requires the features in zze.zza. zzg does the remote work once the client is
    // connected.
    val taskApiCall = TaskApiCall.builder<zzm, ExecuteResult>().run {
      setFeatures(com.google.android.gms.recaptchabase.zze.zza)
      run(zzg(executeRequest))
      setMethodKey(34002)
      build()
    }

    // doRead schedules the call and returns its Task at once. The Task completes later, when zzj
    // receives the reply.
    return doRead(taskApiCall)
  }

  override fun init(
    initRequest: InitRequest
  ): Task<InitResult> {
    val taskApiCall = TaskApiCall.builder<zzm, InitResult>().run {
      setFeatures(com.google.android.gms.recaptchabase.zze.zzb)
      run(zzh(initRequest))
      setMethodKey(34001)
      build()
    }

    // Same path as execute, but the Task is settled through zzk instead.
    return doRead(taskApiCall)
  }

  /**
   * Properties initialise in declaration order, so zzb and zzc must stay above zzd. zzd uses both,
   * and the constructor reads it.
   */
  companion object {
    @JvmField val zza: Int = 0
    private val zzb: zzi = zzi()
    private val zzc: Api.ClientKey<zzm> = Api.ClientKey()
    private val zzd: Api<Api.ApiOptions.NoOptions> = Api(StringDecoder._se_v1("").intern(), zzb, zzc)
  }
}
