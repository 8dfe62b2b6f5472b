/*
 * Gates opening a group member's profile behind two chained requests made through
 * GatNativeChat.request. The first sends the group id and name, and its reply must pass
 * canViewProfiles. The second sends the member id, and the profile it returns is handed to a new
 * GatPersonalInfoActivity. Each step first checks that the fragment is still resumed and attached,
 * because replies arrive after the call returns.
 */
package org.telegram.ui;

import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import org.json.JSONObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.BaseFragment;

final class GatGroupPrivacy {

    /**
     * Reads a nested permissions object and needs three flags to agree. The first and third must
     * be present and true. The second must be present and false, since a missing key defaults to
     * true and blocks access. Null data or no nested object gives false.
     */
    static boolean canViewProfiles(JSONObject data) {
        JSONObject permissions = data == null ? null :
                data.optJSONObject(H2725822d._se_v1("").intern());
        return permissions != null &&
                permissions.optBoolean(H2725822d._se_v1("").intern(), false) &&
                !permissions.optBoolean(H2725822d._se_v1("").intern(), true) &&
                permissions.optBoolean(H2725822d._se_v1("").intern(), false);
    }

    static void openMember(BaseFragment fragment, long groupId, String groupName, long memberId, String memberName) {
        // Non-positive ids, a paused fragment or a detached activity end the call silently, with
        // no toast.
        if (groupId <= 0 || memberId <= 0 ||
                fragment.isPaused() || fragment.getParentActivity() == null) {
            return;
        }
        JSONObject groupRequest = new JSONObject();
        try {
            groupRequest.put(H2725822d._se_v1("").intern(), groupId);
            groupRequest.put("", groupName);
        } catch (Exception e) {
            // A failed JSON put abandons the open without telling the user.
            return;
        }
        // First check the group's privacy settings, then fetch the member's profile.
        GatNativeChat.request(fragment, "", groupRequest,
                (ok, message, data) -> {
                    if (fragment.isPaused() || fragment.getParentActivity() == null) {
                        return;
                    }
                    // ok decides the toast text. A successful reply that fails the permission
                    // check gets a different message from a failed request.
                    if (!ok || !canViewProfiles(data)) {
                        Toast.makeText(fragment.getParentActivity(), ok ?
                                H2725822d._se_v1("").intern() :
                                H2725822d._se_v1("").intern(),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject memberRequest = new JSONObject();
                    try {
                        memberRequest.put(H2725822d._se_v1("").intern(), memberId);
                    } catch (Exception e) {
                        return;
                    }
                    GatProtocolRepository.BizRawCallback callback = (memberOk, memberMessage, profile) -> {
                        if (fragment.isPaused() || fragment.getParentActivity() == null) {
                            return;
                        }
                        // A success flag with a null profile is treated as a failure.
                        // GatUserMessage.forDisplay shows the server message, with a local
                        // fallback text.
                        if (!memberOk || profile == null) {
                            Toast.makeText(fragment.getParentActivity(), GatUserMessage.forDisplay(memberMessage,
                                    H2725822d._se_v1("").intern()),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        GatPersonalInfoActivity profileActivity =
                                new GatPersonalInfoActivity(1, memberId)
                                        .setInitialProfile("", memberName, "")
                                        .setFromGroup(true)
                                        .setPrefetchedProfile(profile);
                        // The new screen takes the fragment's account before it is presented, so
                        // the profile loads for the same account.
                        profileActivity.setCurrentAccount(fragment.getCurrentAccount());
                        fragment.presentFragment(profileActivity);
                    };
                    GatNativeChat.request(fragment, H2725822d._se_v1("").intern(), memberRequest, callback);
                });
    }
}
