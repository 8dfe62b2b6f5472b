/*
 * Robolectric test that calls init on zzl with the application context and expects the returned
 * Task to end unsuccessfully with an exception.
 */
package com.google.android.gms.internal.recaptchabase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.recaptchabase.InitRequest;
import com.google.android.gms.recaptchabase.InitResult;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class zzlTest {
    @Test
    public void initWithoutPlayServicesFails() throws Exception {
        Task<InitResult> task = new zzl(RuntimeEnvironment.getApplication()).init(new InitRequest());
        // Polls at most 100 times, 50 ms apart (about five seconds), and idles the main looper on
        // each pass so that callbacks posted there can complete the task.
        for (int i = 0; i < 100 && !task.isComplete(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(task.isComplete());
        assertFalse(task.isSuccessful());
        assertNotNull(task.getException());
    }
}
