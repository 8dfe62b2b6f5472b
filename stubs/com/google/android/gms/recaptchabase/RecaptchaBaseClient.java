package com.google.android.gms.recaptchabase;

import com.google.android.gms.tasks.Task;

/** Stand-in for the reCAPTCHA base client interface (a Play services part that no registry serves). */
public interface RecaptchaBaseClient {
    Task<ExecuteResult> execute(ExecuteRequest request);

    Task<InitResult> init(InitRequest request);
}
