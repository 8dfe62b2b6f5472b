package org.telegram.ui.Components.voip;

import android.app.Activity;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;

public class VoIPHelper {

    public static void startCall(TLRPC.User user, boolean videoCall, boolean canVideoCall, Activity activity, TLRPC.UserFull userFull, AccountInstance accountInstance) {
        if (user == null || activity == null || activity.isFinishing()) {
            return;
        }
        TLRPC.TL_phone_requestCall req = new TLRPC.TL_phone_requestCall();
        req.user_id = new TLRPC.TL_inputUser();
        req.user_id.user_id = user.id;
        req.user_id.access_hash = user.access_hash;
        req.random_id = Utilities.random.nextInt();
        req.video = videoCall && canVideoCall;
        ConnectionsManager.getInstance(accountInstance.getCurrentAccount()).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null && !activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setMessage(error.text)
                        .setPositiveButton(activity.getString(android.R.string.ok), null)
                        .show();
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }
}
