/*
 * Shows an online recharge or withdraw order as image slices and text labels placed at fixed
 * points of a 375 by 812 dp design, scaled to the screen width. The current state picks which
 * slices and texts are drawn, and the order JSON supplies each label's text by key. Some slices
 * act as buttons: back slices close the page, and the cancel and confirm slices send the order to
 * the server. After a successful reply, the reply's order fields are merged into the order, the
 * state moves on and the page is drawn again. On open with a non-empty order outside QA, the
 * current status is fetched once.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Iterator;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.LayoutHelper;

// An online (finance-handled) recharge/withdraw order: its card states and its detail, drawn from GatOnlineWithdrawHandoffData.
public class GatOnlineRechargeActivity extends BaseFragment {
    /**
     * Scale is the screen width in dp over this value; for example, a 412 dp wide screen gives
     * about 1.099, so a slice at x = 100 lands at about 109.9 dp.
     */
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Only sets the scroll content height, which is this value times the scale; for example, 812 ×
     * 1.099 gives about 892 dp.
     */
    private static final float DESIGN_HEIGHT_DP = 812f;
    /**
     * A slice showing any of these resources closes the page when tapped, whatever the state.
     */
    private static final int[] BACK_SLICES = {R.drawable.im_online_withdraw_s1_006, R.drawable.im_online_withdraw_s2_006,
            R.drawable.im_online_withdraw_s3_003, R.drawable.im_online_withdraw_s4_003, R.drawable.im_online_withdraw_s5_003};

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Matched against each slice's and text's state to choose what render draws; it changes only
     * after a successful request or through the QA setter.
     */
    private int state;
    /**
     * Serves both as the params of every action and as the source of label text; it starts empty,
     * so no status fetch happens unless a context was set.
     */
    private JSONObject order = new JSONObject();
    /**
     * Set by either QA setter; it stops the status fetch in createView, so the page shows only the
     * given data.
     */
    private boolean qaPreview;
    /**
     * True while a request is in flight; send ignores taps until the reply arrives.
     */
    private boolean submitting;
    private FrameLayout content;
    private float scale = 1f;

    public GatOnlineRechargeActivity() {
        this(GatOnlineWithdrawHandoffData.STATE_DETAIL_REVIEWING);
    }

    public GatOnlineRechargeActivity(int state) {
        this.state = state;
    }

    public GatOnlineRechargeActivity setOrderContext(JSONObject order) {
        this.order = order;
        return this;
    }

    // QA modes 0-9 show the five states without network; 5-9 repeat 0-4.
    public GatOnlineRechargeActivity setInitialModeForQa(int mode) {
        qaPreview = true;
        // The state wraps by five; for example, mode 7 gives state 2.
        state = mode % 5;
        return this;
    }

    public GatOnlineRechargeActivity setOrderContextForQa(JSONObject order) {
        qaPreview = true;
        return setOrderContext(order);
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A zero width, such as before display metrics are known, falls back to a scale of 1.
        scale = width > 0 ? width / DESIGN_WIDTH_DP : 1f;
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Color.WHITE);
        content = new FrameLayout(context);
        // The content height is fixed by the design, not by what is drawn, so the page scrolls
        // over the whole scaled design.
        scroll.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, Math.round(DESIGN_HEIGHT_DP * scale), Gravity.TOP));
        fragmentView = scroll;
        render();
        // The status fetch passes the current state as the next state, so on success the page
        // stays in place and only redraws with the merged fields.
        if (!qaPreview && order.length() > 0) {
            send(GatProtocolActions.GET_ONLINE_ORDER_STATUS, state);
        }
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // A null content makes render and any late request callback do nothing after the page is
        // gone.
        content = null;
        super.onFragmentDestroy();
    }

    private void render() {
        if (content == null) {
            return;
        }
        // Clearing first stops a redraw after a state change from stacking new views on the old
        // ones.
        content.removeAllViews();
        Context context = content.getContext();
        for (GatOnlineWithdrawHandoffData.SliceSpec slice : GatOnlineWithdrawHandoffData.SLICES) {
            if (slice.state != state) {
                continue;
            }
            ImageView image = new ImageView(context);
            image.setImageResource(slice.resId);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            // Slices that are not buttons get no listener and stay plain images.
            View.OnClickListener click = clickFor(slice.resId);
            if (click != null) {
                image.setOnClickListener(click);
            }
            content.addView(image, LayoutHelper.createFrame(slice.w * scale, slice.h * scale, Gravity.LEFT | Gravity.TOP, slice.x * scale, slice.y * scale, 0, 0));
        }
        for (GatOnlineWithdrawHandoffData.TextSpec spec : GatOnlineWithdrawHandoffData.TEXTS) {
            if (spec.state != state) {
                continue;
            }
            TextView text = new TextView(context);
            // The order's value under the spec's key wins, and the spec's own text is shown when
            // the order lacks that key.
            text.setText(order.optString(spec.key, spec.value));
            // The design size is scaled by 0.75 and then by the screen scale; for example, size 24
            // at scale 1.099 becomes about 19.8 dip.
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, spec.textSize * 0.75f * scale);
            text.setTextColor(spec.color);
            text.setGravity(spec.gravity);
            text.setSingleLine();
            text.setIncludeFontPadding(false);
            if (spec.bold) {
                text.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
            }
            content.addView(text, LayoutHelper.createFrame(spec.w * scale, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, spec.x * scale, spec.y * scale, 0, 0));
        }
    }

    private View.OnClickListener clickFor(int resId) {
        for (int back : BACK_SLICES) {
            if (back == resId) {
                return v -> finishFragment();
            }
        }
        if (resId == R.drawable.im_online_withdraw_s1_015 || resId == R.drawable.im_online_withdraw_s2_015) {
            // Both cancel slices lead to the cancelled detail state once the server accepts.
            return v -> send(GatProtocolActions.CANCEL_ONLINE_ORDER, GatOnlineWithdrawHandoffData.STATE_DETAIL_CANCELLED);
        }
        if (resId == R.drawable.im_online_withdraw_s2_016) {
            return v -> send(GatProtocolActions.CONFIRM_ONLINE_PAYMENT, GatOnlineWithdrawHandoffData.STATE_DETAIL_SUCCESS);
        }
        return null;
    }

    // Sends the order to the method; on success the reply's order fields are merged in and the page shows nextState.
    private void send(String method, int nextState) {
        if (submitting) {
            return;
        }
        submitting = true;
        protocolRepository.invokeBizRaw(method, order, (ok, error, data) -> {
            // The flag is cleared before the destroyed check, so it is reset even when the reply
            // arrives after the page has closed.
            submitting = false;
            if (content == null) {
                return;
            }
            // On failure the state and order stay as they were and only a toast is shown.
            if (!ok || data == null) {
                AlertsCreator.showSimpleToast(this, GatUserMessage.forDisplay(error, ""));
                return;
            }
            // Only a JSON object under that key of the reply is merged; when it is missing, the
            // state still advances with the order unchanged.
            JSONObject updated = data.optJSONObject(StringDecoder._se_v1("").intern());
            if (updated != null) {
                try {
                    for (Iterator<String> keys = updated.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Reply values overwrite order values with the same key; the next action
                        // then sends the merged order.
                        order.put(key, updated.get(key));
                    }
                } catch (Exception ignored) {
                }
            }
            // The state moves on only after a successful reply, so a failed action leaves the same
            // buttons available.
            state = nextState;
            render();
        });
    }
}
