/*
 * Builds a salted password string, and shows a dialog that collects a numeric one-time code and
 * hands it to a callback. hash and required are plain string helpers; show builds the dialog and
 * calls Submit only after the code passes a pattern check.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;

import apkmanager.stringen.decode.StringDecoder;

import java.nio.charset.StandardCharsets;

/**
 * Client-side Google credential and one-time code dialogs used by the login screen.
 */
final class GatGoogleLogin {
    /**
     * Without a salt the password is returned unchanged. Otherwise the result is a fixed string,
     * then the Base64 of the UTF-8 bytes, then a second fixed string, then the salt. Flags 11 are
     * URL_SAFE, NO_WRAP and NO_PADDING, so "ab" encodes as YWI with no trailing =.
     */
    static String hash(String password, String salt) {
        return salt == null || salt.isEmpty() ? password : new StringBuilder(
                StringDecoder._se_v1("").intern())
                .append(Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), 11))
                .append(StringDecoder._se_v1("").intern())
                .append(salt).toString();
    }

    /**
     * True only when action equals one of two fixed strings.
     */
    static boolean required(String action) {
        return StringDecoder._se_v1("").intern().equals(action)
                || StringDecoder._se_v1("").intern().equals(action);
    }

    static AlertDialog show(Activity activity, String action, Submit submit) {
        // Returns null instead of showing a dialog over a closing activity.
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setHint(StringDecoder._se_v1("").intern());
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(StringDecoder._se_v1("").intern())
                .setMessage(StringDecoder._se_v1("").intern().equals(action)
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern())
                .setView(input)
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .setPositiveButton(StringDecoder._se_v1("").intern(), null)
                .create();
        // The listener is set once the dialog is shown, replacing the default that dismisses on
        // any press, so an invalid code keeps the dialog open with an error.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    final String code = input.getText().toString().trim();
                    if (!code.matches(StringDecoder._se_v1("").intern())) {
                        input.setError(StringDecoder._se_v1("").intern());
                        return;
                    }
                    dialog.dismiss();
                    // The activity can close while the dialog is open, so submit runs only if it
                    // is still alive.
                    if (!activity.isFinishing() && !activity.isDestroyed()) submit.run(code);
                }));
        dialog.show();
        input.requestFocus();
        return dialog;
    }

    interface Submit {
        void run(String code);
    }
}
