package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import apkmanager.stringen.decode.StringDecoder;

public class GatQaHostActivity extends Activity {

    private void prepareGatAccountSecurityQa(Intent intent, String mode) {
        String stringExtra;
        if (intent != null) {
            stringExtra = intent.getStringExtra(StringDecoder._se_v1("")
                    .intern());
        } else {
            stringExtra = null;
        }
        // Without an explicit extra, the value is derived from the QA mode
        if (TextUtils.isEmpty(stringExtra)) {
            if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else {
                stringExtra = "";
            }
        }
        SharedPreferences.Editor editor = getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit();
        boolean extraFlag = intent == null
                || intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), true);
        editor.putBoolean(StringDecoder._se_v1("").intern(), extraFlag)
                .putString(StringDecoder._se_v1("").intern(), stringExtra).apply();
    }

    private void prepareGatChatListQa(Intent intent, String mode) {
        String stringExtra;
        if (intent != null) {
            stringExtra = intent.getStringExtra(StringDecoder._se_v1("")
                    .intern());
        } else {
            stringExtra = null;
        }
        if (TextUtils.isEmpty(stringExtra)) {
            if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else if (!StringDecoder._se_v1("")
                    .intern().equals(mode)
                    && !StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else {
                stringExtra = StringDecoder._se_v1("").intern();
            }
        }
        boolean modeFlag = StringDecoder._se_v1("")
                .intern().equals(mode) || intent != null && intent.getBooleanExtra("", false);
        getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit()
                .putBoolean(StringDecoder._se_v1("").intern(),
                true)
                .putLong(StringDecoder._se_v1("")
                .intern(), System.currentTimeMillis())
                .putBoolean("",
                intent == null
                || intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), true))
                .putString(StringDecoder._se_v1("").intern(), stringExtra)
                .putBoolean(StringDecoder._se_v1("")
                .intern(), modeFlag).apply();
    }

    private void prepareGatCollectQa(Intent intent, String mode) {
        String value = !StringDecoder._se_v1("")
                .intern().equals(mode)
                && !StringDecoder._se_v1("")
                .intern().equals(mode) ? "" : StringDecoder._se_v1("").intern();
        SharedPreferences.Editor editor = getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit();
        boolean extraFlag = intent == null
                || intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), true);
        editor.putBoolean(StringDecoder._se_v1("").intern(), extraFlag)
                .putString(StringDecoder._se_v1("").intern(), value).apply();
    }

    private void prepareGatExchangeHallQa(String mode) {
        String value = StringDecoder._se_v1("")
                .intern().equals(mode)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("")
                .intern().equals(mode) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("")
                .intern().equals(mode)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("")
                .intern().equals(mode) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit().putString(StringDecoder._se_v1("").intern(), value).apply();
    }

    private void prepareGatFriendsQa(Intent intent, String mode) {
        boolean modeFlag = StringDecoder._se_v1("")
                .intern().equals(mode) || intent != null
                && intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), false);
        SharedPreferences.Editor editor = getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit()
                .putBoolean(StringDecoder._se_v1("").intern(),
                true);
        boolean extraFlag = intent == null
                || intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), true);
        SharedPreferences.Editor chainedEditor = editor.putBoolean(StringDecoder._se_v1("")
                .intern(), extraFlag)
                .putBoolean(StringDecoder._se_v1("")
                .intern(), modeFlag);
        long longExtra = intent != null
                ? intent.getLongExtra(StringDecoder._se_v1("")
                .intern(), 0L) : 0L;
        chainedEditor.putLong(StringDecoder._se_v1("")
                .intern(), longExtra).apply();
    }
}
