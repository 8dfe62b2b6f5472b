package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatRedPacketActivity extends BaseFragment {

    private FrameLayout root;
    private GatFundsRecovery fundsRecovery;
    private RedPacketState redPacket;
    private RedPacketCompletionDelegate redPacketCompletionDelegate;

    private int mode;

    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder._se_v1("").intern();
    private String peerId = StringDecoder._se_v1("").intern();
    private String peerName = StringDecoder._se_v1("").intern();
    private String groupId = "";
    private String exclusiveTargetName = "";
    private JSONArray recipientMembersForQa;
    private boolean explicitPeer;
    private long groupChatId;
    private long exclusiveTargetUserId;
    private boolean readOnlyQaPreview;
    private boolean sentRecordsFailed;
    private boolean receivedRecordsFailed;
    private GatFundsRecovery.CardPermission financialCardPermission;

    Dialog createOpenDialog(Context context, boolean alternate, View.OnClickListener primaryListener,
            View.OnClickListener secondaryListener) {
        updateScaleFactor();
        Dialog dialog = new Dialog(context, R.style.TransparentDialog);
        FrameLayout layout = new FrameLayout(context);
        addOpenPacketPanel(layout, context, alternate, 0, 0, primaryListener, secondaryListener);
        int width = AndroidUtilities.dp(s(304.33334f));
        int height = AndroidUtilities.dp(s(379.33334f));
        dialog.setContentView(layout, new ViewGroup.LayoutParams(width, height));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.25f);
        }
        return dialog;
    }

    public GatRedPacketActivity setFinancialCardPermission(GatFundsRecovery.CardPermission permission) {
        financialCardPermission = permission;
        return this;
    }

    public GatRedPacketActivity setGroupContext(String id, long chatId, String name, int size) {
        setPeer(id, name);
        groupId = !TextUtils.isEmpty(id)
                ? id
                : (chatId > 0 ? StringDecoder._se_v1("").intern() + chatId : "");
        groupChatId = chatId;
        return this;
    }

    public GatRedPacketActivity setInitialModeForQa(int value) {
        mode = value;
        return this;
    }

    public GatRedPacketActivity setPeer(String id, String name) {
        if (!TextUtils.isEmpty(id)) {
            peerId = id;
            explicitPeer = true;
        }
        if (!TextUtils.isEmpty(name)) {
            peerName = name;
            explicitPeer = true;
        }
        return this;
    }

    public GatRedPacketActivity setReadOnlyPreviewForQa() {
        readOnlyQaPreview = true;
        return this;
    }

    public GatRedPacketActivity setRecipientMembersForQa(JSONArray members) {
        readOnlyQaPreview = true;
        recipientMembersForQa = members;
        return this;
    }

    public GatRedPacketActivity setRecordsForQa(JSONObject sent, JSONObject received, boolean failed) {
        readOnlyQaPreview = true;
        if (sent != null) {
            applyRedPacketRecords(sent, true);
        }
        if (received != null) {
            applyRedPacketRecords(received, false);
        }
        sentRecordsFailed = failed;
        receivedRecordsFailed = failed;
        return this;
    }

    public GatRedPacketActivity setRedPacketCompletionDelegate(RedPacketCompletionDelegate delegate) {
        redPacketCompletionDelegate = delegate;
        return this;
    }

    public GatRedPacketActivity setRedPacketSnapshot(
            String id,
            String amount,
            String greeting,
            String senderName,
            String time,
            String status
    ) {
        RedPacketState snapshot = currentRedPacket();
        if (!TextUtils.isEmpty(id)) {
            snapshot.redPacketId = id;
        }
        if (!TextUtils.isEmpty(amount)) {
            String target = StringDecoder._se_v1("").intern();
            String replacement = StringDecoder._se_v1("").intern();
            snapshot.amountDisplay = amount.replace(target, replacement);
            snapshot.amount = snapshot.amountDisplay.replace(replacement, "").trim();
        }
        if (!TextUtils.isEmpty(greeting)) {
            snapshot.greeting = greeting;
        }
        if (!TextUtils.isEmpty(senderName)) {
            snapshot.senderName = senderName;
        }
        if (!TextUtils.isEmpty(time)) {
            snapshot.time = time;
        }
        if (!TextUtils.isEmpty(status)) {
            snapshot.status = status;
        }
        redPacket = snapshot;
        return this;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        rebuild(context);
        fragmentView = root;
        if (!readOnlyQaPreview) {
            if (isSendMode()) {
                fundsRecovery = new GatFundsRecovery(
                        currentAccount,
                        StringDecoder._se_v1("").intern(),
                        recoveryDialogId(),
                        "",
                        redPacketCompletionDelegate == null ? "" : StringDecoder._se_v1("").intern(),
                        financialCardPermission
                );
                JSONObject original = fundsRecovery.original();
                if (original != null) {
                    amount = original.optString(StringDecoder._se_v1("").intern());
                    count = original.optInt(StringDecoder._se_v1("").intern(), 1);
                    greeting = original.optString(StringDecoder._se_v1("").intern());
                    peerId = original.optString(StringDecoder._se_v1("").intern());
                    peerName = original.optString(StringDecoder._se_v1("").intern());
                    groupId = original.optString(StringDecoder._se_v1("").intern());
                    explicitPeer = true;
                    exclusiveTargetUserId = original.optLong(StringDecoder._se_v1("").intern());
                    exclusiveTargetName = original.optString(StringDecoder._se_v1("").intern());
                    int originalMode = StringDecoder._se_v1("").intern().equals(original.optString(StringDecoder._se_v1("").intern()))
                            ? 20
                            : (exclusiveTargetUserId > 0 ? 8 : 7);
                    mode = originalMode;
                    rebuild(context);
                }
            }
            loadRedPacketConfig(context);
        }
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        AndroidUtilities.cancelRunOnUIThread(refreshDetail);
        invalidateDetailRefresh();
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        AndroidUtilities.cancelRunOnUIThread(refreshDetail);
        invalidateDetailRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fundsRecovery != null && root != null && isSendMode()) {
            fundsRecovery.recover((object, result) -> handleRedPacketResult(root.getContext(), object, result));
        }
        AndroidUtilities.cancelRunOnUIThread(refreshDetail);
        AndroidUtilities.runOnUIThread(refreshDetail, 300);
    }


    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private class RecordChevronView extends View {
        private final boolean pointsDown;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        RecordChevronView(Context context, boolean pointsDown) {
            super(context);
            this.pointsDown = pointsDown;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStrokeJoin(Paint.Join.MITER);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            path.reset();
            if (pointsDown) {
                path.moveTo(getWidth() * 0.12f, getHeight() * 0.22f);
                path.lineTo(getWidth() * 0.50f, getHeight() * 0.78f);
                path.lineTo(getWidth() * 0.88f, getHeight() * 0.22f);
            } else {
                path.moveTo(getWidth() * 0.25f, getHeight() * 0.10f);
                path.lineTo(getWidth() * 0.78f, getHeight() * 0.50f);
                path.lineTo(getWidth() * 0.25f, getHeight() * 0.90f);
            }
            paint.setColor(0xff1a1a1a);
            paint.setStrokeWidth(Math.max(3f, getWidth() * 0.34f));
            canvas.drawPath(path, paint);
            paint.setColor(0xff148de0);
            paint.setStrokeWidth(Math.max(2f, getWidth() * 0.25f));
            canvas.drawPath(path, paint);
            paint.setColor(0xffFFFFFF);
            paint.setStrokeWidth(Math.max(1.5f, getWidth() * 0.18f));
            canvas.drawPath(path, paint);
        }
    }

    private class DashedDividerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedDividerView(Context context) {
            super(context);
            paint.setColor(0xff888888);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, px(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{px(4), px(3)}, 0));
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float y = getHeight() / 2f;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    private static final class RedPacketDetailScrollView extends ScrollView {
        private boolean touching;
        private long lastScrollTime;
        private int gestureGeneration;
        private int pendingScrollY = -1;

        RedPacketDetailScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touching = true;
                gestureGeneration++;
                pendingScrollY = -1;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                lastScrollTime = SystemClock.uptimeMillis();
            }
            return super.dispatchTouchEvent(event);
        }

        boolean isInteracting() {
            return touching || SystemClock.uptimeMillis() - lastScrollTime < 150;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            lastScrollTime = SystemClock.uptimeMillis();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            setClipBounds(new Rect(0, 0, width, height));
        }

        int retainedScrollY() {
            return pendingScrollY < 0 ? getScrollY() : pendingScrollY;
        }
    }

    public interface RedPacketCompletionDelegate {
        void onRedPacketSent(
                String id,
                String amount,
                String greeting,
                String sender,
                String time,
                String status,
                String fromUid,
                String toUid
        );
    }

    private static class RedPacketState {
        String redPacketId;
        String amount;
        String amountDisplay;
        String claimAmountDisplay;
        String greeting;
        String senderName;
        String status;
        String time;
        int count;
        int openedCount;
        String senderDisplayUid;
        String targetDisplayUid;
        String targetName;
        boolean exclusive;
        boolean openedByMe;
        boolean receiversLoaded;
        boolean expired;
        boolean soldOut;
        final List<RedPacketReceiver> receivers = new ArrayList<>();

        static RedPacketState defaultState() {
            RedPacketState state = new RedPacketState();
            state.redPacketId = "";
            state.amount = "";
            state.amountDisplay = StringDecoder._se_v1("").intern();
            state.claimAmountDisplay = "";
            state.greeting = StringDecoder._se_v1("").intern();
            state.senderName = "";
            state.status = StringDecoder._se_v1("").intern();
            state.time = "";
            state.count = 1;
            state.openedCount = 0;
            return state;
        }

        String claimStatusText() {
            if (openedByMe) {
                return exclusive
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern();
            }
            if (!receiversLoaded) {
                return StringDecoder._se_v1("").intern();
            }
            if (expired) {
                return StringDecoder._se_v1("").intern();
            }
            if (exclusive) {
                return openedCount > 0
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern();
            }
            return soldOut || openedCount >= count
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern();
        }

        String displayClaimAmount() {
            if (!TextUtils.isEmpty(claimAmountDisplay)) {
                return claimAmountDisplay.replace(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (!TextUtils.isEmpty(amountDisplay)) {
                return amountDisplay.replace(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            return StringDecoder._se_v1("").intern();
        }

        String emptyReceiversText() {
            return receiversLoaded && openedCount == 0 && !openedByMe
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern();
        }

        String progressText() {
            if (!receiversLoaded) {
                return StringDecoder._se_v1("").intern();
            }
            if (exclusive) {
                return expired
                        ? StringDecoder._se_v1("").intern()
                        : openedCount > 0
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern();
            }
            return expired
                    ? StringDecoder._se_v1("").intern() + openedCount + StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern()
                    : soldOut || openedCount >= count
                    ? (StringDecoder._se_v1("").intern() + openedCount + StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern())
                    : (StringDecoder._se_v1("").intern() + openedCount + StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern());
        }
    }

    private static class RedPacketRecord {
        String name;
        String amountDisplay;
        String time;
        long senderUserId;
    }

    private static class RedPacketReceiver {
        String name;
        String displayUid;
        String amountDisplay;
        String time;
        boolean bestLuck;
    }

    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
