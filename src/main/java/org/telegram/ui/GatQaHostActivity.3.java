package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import apkmanager.stringen.decode.StringDecoder;
import java.util.Locale;
import org.telegram.messenger.BuildVars;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

// Host activity that builds debug and QA screens from intent extras.
public class GatQaHostActivity extends Activity {

    private ActionBarLayout actionBarLayout;

    private GatRedPacketActivity createMemberGroupRedPacketForQa(Intent intent, int mode) {
        long groupId = getQaLongExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        if (groupId <= 0L) {
            groupId = 1001L;
        }
        String groupName = getQaStringExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(groupName)) {
            groupName = StringDecoder._se_v1("").intern() + groupId;
        }
        String owner = getQaStringExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(owner)) {
            owner = StringDecoder._se_v1("").intern();
        }
        int membersCount = (int) getQaLongExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        return new GatRedPacketActivity(mode).setGroupContext(groupName, groupId, owner, membersCount);
    }

    private GatPointsAddressActivity createPointsAddressFragment(int mode) {
        return new GatPointsAddressActivity().setInitialModeForQa(mode);
    }

    private GatChatActivity createRealChatForQa(Intent intent, String page) {
        String panel = page == null ? StringDecoder._se_v1("").intern() : page.replace(StringDecoder._se_v1("").intern(), "")
                .replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "");
        GatChatActivity chat = new GatChatActivity(StringDecoder._se_v1("").intern().equals(panel)
                || StringDecoder._se_v1("").intern().equals(panel));
        chat.setInitialPanelForRealDebug(panel);
        chat.setFocusInputOnCreateForQa(StringDecoder._se_v1("").intern().equals(page)
                || StringDecoder._se_v1("").intern().equals(page)
                || (intent != null && intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)));
        return applyChatPeerForQa(intent, chat);
    }

    private GatGroupChatActivity createRealGroupChatForQa(Intent intent, String page) {
        String panel = page == null ? StringDecoder._se_v1("").intern() : page.replace(StringDecoder._se_v1("").intern(), "")
                .replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "");
        long groupId = getQaLongExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        if (groupId <= 0L) {
            groupId = 1001L;
        }
        String groupName = getQaStringExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(groupName)) {
            groupName = StringDecoder._se_v1("").intern() + groupId;
        }
        String owner = getQaStringExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(owner)) {
            owner = StringDecoder._se_v1("").intern();
        }
        return new GatGroupChatActivity().setGroupContext(groupName, groupId, owner).setInitialPanelForRealDebug(panel);
    }

    private String defaultString(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private int getPersonalInfoMode(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra(StringDecoder._se_v1("").intern());

        if (StringDecoder._se_v1("").intern().equals(type)) {
            return 1;
        } else if (StringDecoder._se_v1("").intern().equals(type)) {
            return 2;
        }
        return 0;
    }

    private long getQaLongExtra(Intent intent, String... keys) {
        if (intent == null || keys == null) {
            return 0L;
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key) || !intent.hasExtra(key)) {
                continue;
            }
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
            if (value instanceof Number) {
                long result = ((Number) value).longValue();
                if (result > 0) {
                    return result;
                }
            }
            long result = intent.getLongExtra(key, 0L);
            if (result > 0) {
                return result;
            }
            String text = intent.getStringExtra(key);
            if (!TextUtils.isEmpty(text)) {
                try {
                    result = Long.parseLong(text.trim());
                    if (result > 0) {
                        return result;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return 0L;
    }

    private String getQaPage(Intent intent) {
        String value = intent == null ? null : intent.getStringExtra(StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(value)) {
            value = StringDecoder._se_v1("").intern();
        }
        return value.trim().toLowerCase(Locale.US);
    }

    private String getQaStringExtra(Intent intent, String... keys) {
        if (intent == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key) || !intent.hasExtra(key)) {
                continue;
            }
            String value = intent.getStringExtra(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private void handleQaBackPressed() {
        if (actionBarLayout != null && !actionBarLayout.getFragmentStack().isEmpty()) {
            BaseFragment fragment = actionBarLayout.getLastFragment();
            if (fragment != null && !fragment.onBackPressed(true)) {
                return;
            }
            actionBarLayout.closeLastFragment(false);
            if (!actionBarLayout.getFragmentStack().isEmpty()) {
                return;
            }
        }
        finish();
    }

    private boolean isQaAllowed() {
        return BuildVars.DEBUG_VERSION || StringDecoder._se_v1("").intern().equals(getPackageName());
    }
}
