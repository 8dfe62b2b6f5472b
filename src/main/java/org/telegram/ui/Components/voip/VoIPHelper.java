package org.telegram.ui.Components.voip;

import android.app.Activity;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.GatVoiceCallActivity;
import org.telegram.ui.LaunchActivity;

/*
 * Stands in for the call service, which isn't here: a call needs audio devices and a media relay. Starting a call
 * opens the app's own call screen for the user on the activity's fragment stack.
 */
public class VoIPHelper {

    public static void startCall(TLRPC.User user, boolean videoCall, boolean canVideoCall, Activity activity, TLRPC.UserFull userFull, AccountInstance accountInstance) {
        if (activity.isFinishing()) {
            return;
        }
        ((LaunchActivity) activity).getActionBarLayout().presentFragment(new GatVoiceCallActivity().setPeerInfo(UserObject.getUserName(user), String.valueOf(user.id)), false);
    }
}
