/*
 * Holds reward settings read from a JSON response. Until apply succeeds, the defaults are 1
 * minimum point and 10 flow per point. apply reads a nested data object and drops the whole update
 * when either number is below 1, so a response with missing or zero numbers leaves every field
 * unchanged. loaded records that an update was taken.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.H2725822d;

import org.json.JSONArray;
import org.json.JSONObject;

final class GatRewardRules {
    int minimumPoints = 1;
    int flowPerPoint = 10;
    boolean exchangeEnabled;
    boolean signEnabled;
    final int[] signRewards = new int[7];
    String flowRule = H2725822d._se_v1("").intern();
    boolean loaded;

    void apply(JSONObject root) {
        JSONObject data = root == null ? null : root.optJSONObject(H2725822d._se_v1("").intern());
        if (data == null) return;

        int nextMinimum = data.optInt(H2725822d._se_v1("").intern(), 0);
        int nextFlowPerPoint = data.optInt(H2725822d._se_v1("").intern(), 0);
        if (nextMinimum < 1 || nextFlowPerPoint < 1) return;

        minimumPoints = nextMinimum;
        flowPerPoint = nextFlowPerPoint;
        exchangeEnabled = data.optBoolean(H2725822d._se_v1("").intern(), false);
        signEnabled = data.optBoolean(H2725822d._se_v1("").intern(), false);
        flowRule = data.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        JSONArray rewards = data.optJSONArray(H2725822d._se_v1("").intern());
        // Sign rewards are replaced only when the array has exactly 7 entries. Otherwise the
        // previous values stay, and those start as all zeros.
        if (rewards != null && rewards.length() == 7) {
            for (int i = 0; i < 7; i++) {
                signRewards[i] = rewards.optInt(i, 0);
            }
        }
        loaded = true;
    }
}
