package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatQaHostActivity extends Activity {

    /**
     * Builds an order detail fragment for QA, reading the action from the intent and
     * assembling a canned detail response JSON for it.
     */
    private BaseFragment orderDetailClosureForQa(Intent intent) {
        String primaryKey = StringDecoder._se_v1("").intern();
        String removableKey = StringDecoder._se_v1("").intern();
        String detailAction = intent.getStringExtra(StringDecoder._se_v1("").intern());
        boolean movedOrder = StringDecoder._se_v1("").intern().equals(detailAction);
        boolean homeCleaning = StringDecoder._se_v1("").intern().equals(detailAction);
        boolean topupOrder = StringDecoder._se_v1("").intern().equals(detailAction);
        String refillActionName = StringDecoder._se_v1("").intern();
        String balanceActionName = StringDecoder._se_v1("").intern();
        boolean refillAction = topupOrder || refillActionName.equals(detailAction) || balanceActionName.equals(detailAction);
        int orderType = refillAction ? 0 : movedOrder ? 2 : homeCleaning ? 1 : 3;
        GatOrderDetailActivity fragment = new GatOrderDetailActivity(orderType, StringDecoder._se_v1("").intern());
        try {
            JSONObject response = new JSONObject();
            String refillPrimaryValue = StringDecoder._se_v1("").intern();
            response.put(primaryKey, refillAction ? refillPrimaryValue : movedOrder ? StringDecoder._se_v1("").intern() : homeCleaning ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            String defaultRemovableValue = StringDecoder._se_v1("").intern();
            String refillRemovableValue = StringDecoder._se_v1("").intern();
            response.put(removableKey, refillAction ? refillRemovableValue : !movedOrder && !homeCleaning ? StringDecoder._se_v1("").intern() : defaultRemovableValue);
            JSONObject item = new JSONObject();
            String itemTypeKey = StringDecoder._se_v1("").intern();
            String firstStepValue = StringDecoder._se_v1("").intern();
            String secondStepValue = StringDecoder._se_v1("").intern();
            String refillFirstValue = StringDecoder._se_v1("").intern();
            String itemType;
            if (refillAction) {
                itemType = refillFirstValue;
            } else if (movedOrder) {
                itemType = secondStepValue;
            } else if (homeCleaning) {
                itemType = StringDecoder._se_v1("").intern();
            } else {
                itemType = firstStepValue;
            }
            item.put(itemTypeKey, itemType);
            item.put(StringDecoder._se_v1("").intern(), !refillAction ? movedOrder ? StringDecoder._se_v1("").intern() : homeCleaning ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() : "");
            String refillFifthValue = StringDecoder._se_v1("").intern();
            String refillFourthValue = StringDecoder._se_v1("").intern();
            String refillThirdKey = StringDecoder._se_v1("").intern();
            String refillSecondValue = StringDecoder._se_v1("").intern();
            String timelineStartKey = StringDecoder._se_v1("").intern();
            String[][] rawTimeline;
            if (refillAction) {
                rawTimeline = new String[][] {
                        {timelineStartKey, refillFirstValue},
                        {StringDecoder._se_v1("").intern(), refillSecondValue},
                        {refillThirdKey, StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), refillFourthValue},
                        {StringDecoder._se_v1("").intern(), refillFifthValue}
                };
            } else {
                if (movedOrder) {
                    firstStepValue = StringDecoder._se_v1("").intern();
                } else if (homeCleaning) {
                    firstStepValue = StringDecoder._se_v1("").intern();
                }
                String[] firstStep = {timelineStartKey, firstStepValue};
                String secondStepKey = movedOrder ? StringDecoder._se_v1("").intern() : homeCleaning ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                if (!movedOrder) {
                    if (homeCleaning) {
                        secondStepValue = StringDecoder._se_v1("").intern();
                    } else {
                        secondStepValue = StringDecoder._se_v1("").intern();
                    }
                }
                rawTimeline = new String[][] {
                        firstStep,
                        {secondStepKey, secondStepValue},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}
                };
            }
            if (refillActionName.equals(detailAction) || balanceActionName.equals(detailAction)) {
                rawTimeline = new String[][] {
                        {timelineStartKey, refillFirstValue},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), refillSecondValue},
                        {refillThirdKey, StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}
                };
                JSONObject activeStatus = new JSONObject();
                activeStatus.put(StringDecoder._se_v1("").intern(), refillFourthValue);
                if (!balanceActionName.equals(detailAction)) {
                    activeStatus.put(StringDecoder._se_v1("").intern(), refillFifthValue);
                }
                response.put(StringDecoder._se_v1("").intern(), activeStatus);
            }
            JSONArray timeline = new JSONArray();
            for (String[] step : rawTimeline) {
                JSONObject value = new JSONObject();
                value.put(StringDecoder._se_v1("").intern(), step[0]);
                value.put(StringDecoder._se_v1("").intern(), step[1]);
                timeline.put(value);
            }
            item.put(StringDecoder._se_v1("").intern(), timeline);
            response.put(StringDecoder._se_v1("").intern(), new JSONArray().put(item));
            if (detailAction != null && detailAction.startsWith(StringDecoder._se_v1("").intern())) {
                response.remove(removableKey);
            } else if (StringDecoder._se_v1("").intern().equals(detailAction)) {
                response.put(removableKey, defaultRemovableValue);
            }
            if (StringDecoder._se_v1("").intern().equals(detailAction)) {
                response.put(StringDecoder._se_v1("").intern(), new JSONArray());
            } else if (StringDecoder._se_v1("").intern().equals(detailAction)) {
                response.put(primaryKey, refillPrimaryValue);
                response.put(removableKey, refillRemovableValue);
            }
            if (StringDecoder._se_v1("").intern().equals(detailAction)) {
                return fragment.setDetailResponseForQa(null, StringDecoder._se_v1("").intern());
            }
            return (StringDecoder._se_v1("").intern().equals(detailAction) ? new GatOrderDetailActivity(orderType, "") : fragment).setDetailResponseForQa(response, "");
        } catch (JSONException e) {
            return null;
        }
    }

}
