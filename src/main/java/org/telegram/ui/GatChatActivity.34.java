package org.telegram.ui;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {

    private static class VoiceWaveformView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private byte[] waveform;
        private int fallbackSeed;
        private float progress;
        private int idleColor;
        private int progressColor;

        VoiceWaveformView(Context context) {
            super(context);
        }

        void setWaveform(byte[] waveform, int fallbackSeed) {
            this.waveform = waveform;
            this.fallbackSeed = fallbackSeed;
            invalidate();
        }

        void setProgress(float progress) {
            this.progress = Math.max(0f, Math.min(1f, progress));
            invalidate();
        }

        void setColors(int idleColor, int progressColor) {
            this.idleColor = idleColor;
            this.progressColor = progressColor;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int step = Math.max(1, AndroidUtilities.dp(3));
            int barWidth = Math.max(1, AndroidUtilities.dp(2));
            int bars = Math.max(1, getWidth() / step);
            float centerY = getHeight() / 2f;
            float minHeight = Math.max(2f, AndroidUtilities.dpf2(3f));
            float maxHeight = Math.max(minHeight, getHeight() - AndroidUtilities.dpf2(3f));
            int activeBars = Math.round(bars * progress);
            for (int i = 0; i < bars; i++) {
                float level = waveformLevel(i, bars);
                float height = minHeight + (maxHeight - minHeight) * level;
                float left = i * step;
                float top = centerY - height / 2f;
                float right = left + barWidth;
                float bottom = centerY + height / 2f;
                paint.setColor(i < activeBars ? progressColor : idleColor);
                canvas.drawRoundRect(left, top, right, bottom, barWidth / 2f, barWidth / 2f, paint);
            }
        }

        // Reads a 5-bit packed sample for the bar, or a pseudo-random level when no waveform is set.
        private float waveformLevel(int index, int bars) {
            int valueCount = waveform == null ? 0 : (waveform.length * 8) / 5;
            if (valueCount > 0) {
                int source = Math.min(valueCount - 1, Math.max(0, Math.round((index + 0.5f) * valueCount / bars)));
                int bitOffset = source * 5;
                int byteIndex = bitOffset / 8;
                int bitIndex = bitOffset % 8;
                int value = (waveform[byteIndex] & 0xFF) >>> bitIndex;
                if (bitIndex > 3 && byteIndex + 1 < waveform.length) {
                    value |= (waveform[byteIndex + 1] & 0xFF) << (8 - bitIndex);
                }
                return Math.max(0.08f, Math.min(1f, (value & 31) / 31f));
            }
            int mixed = fallbackSeed * 1103515245 + (index + 17) * 12345;
            return 0.15f + 0.85f * (((mixed >>> 16) & 0x7fff) / 32767f);
        }
    }

    static class RedPacketPayload {
        final String redPacketId;
        final String greeting;
        final String amountDisplay;

        private RedPacketPayload(String id, String rawGreeting, String rawAmount) {
            this.redPacketId = id;
            this.greeting = TextUtils.isEmpty(rawGreeting) ? StringDecoder.decode("").intern() : rawGreeting;
            this.amountDisplay = TextUtils.isEmpty(rawAmount) ? StringDecoder.decode("").intern() : rawAmount.replace(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        }

        /**
         * 从消息文本中解析红包信息
         */
        static RedPacketPayload parse(String messageText) {
            if (TextUtils.isEmpty(messageText)) {
                return null;
            }
            String text = messageText.trim();
            if (!text.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            String content = text.substring(4).trim();
            int redPacketIdIndex = content.indexOf(StringDecoder.decode("").intern());
            String redPacketId = "";
            if (redPacketIdIndex >= 0) {
                redPacketId = content.substring(redPacketIdIndex + 3).trim();
                content = content.substring(0, redPacketIdIndex).trim();
            }
            int amountIndex = Math.max(content.lastIndexOf(StringDecoder.decode("").intern()), content.lastIndexOf(StringDecoder.decode("").intern()));
            if (amountIndex >= 0) {
                String greeting = content.substring(0, amountIndex).trim();
                String remainder = content.substring(amountIndex).trim();
                int firstSpace = remainder.indexOf(' ');
                String amountDisplay = firstSpace > 0 ? remainder.substring(0, firstSpace).trim() : remainder;
                return new RedPacketPayload(redPacketId, greeting, amountDisplay);
            }
            return new RedPacketPayload(redPacketId, content, "");
        }

        /**
         * 生成红包的状态文字
         */
        String displayStatusLine(boolean claimed) {
            String status = claimed ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
            if (TextUtils.isEmpty(amountDisplay)) {
                return status;
            }
            return amountDisplay + StringDecoder.decode("").intern() + status;
        }

    }

    static class FinanceOrderPayload {
        final String cardId;
        final String orderNo;
        final String kind;
        final String amount;
        final String method;

        private FinanceOrderPayload(
            String rawCardId,
            String rawOrderNo,
            String rawKind,
            String rawAmount,
            String rawMethod
        ) {
            cardId = rawCardId == null ? "" : rawCardId.trim();
            orderNo = rawOrderNo == null ? "" : rawOrderNo.trim();
            String packetKind = StringDecoder.decode("").intern();
            kind = packetKind.equalsIgnoreCase(rawKind) ? packetKind : StringDecoder.decode("").intern();
            amount = TextUtils.isEmpty(rawAmount) ? StringDecoder.decode("").intern() : rawAmount.trim();
            method = TextUtils.isEmpty(rawMethod) ? StringDecoder.decode("").intern() : rawMethod.trim();
        }

        /**
         * 从金融订单消息文本中解析订单信息
         */
        static FinanceOrderPayload parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String trimmed = text.trim();
            if (!trimmed.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            String body = trimmed.substring(6).trim();
            try {
                JSONObject jsonObject = new JSONObject(body);
                String cardId = jsonObject.optString(StringDecoder.decode("").intern(), "");
                String orderNo = jsonObject.optString(StringDecoder.decode("").intern(), "");
                if (TextUtils.isEmpty(cardId) || TextUtils.isEmpty(orderNo)) {
                    return null;
                }
                return new FinanceOrderPayload(
                    cardId,
                    orderNo,
                    jsonObject.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()),
                    jsonObject.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()),
                    jsonObject.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern())
                );
            } catch (Exception ignored) {
                return null;
            }
        }

        String amountDisplay() {
            String prefix = StringDecoder.decode("").intern();
            if (amount.startsWith(prefix) || amount.startsWith(StringDecoder.decode("").intern())) {
                return amount;
            }
            return prefix + amount;
        }

        boolean isWithdraw() {
            return StringDecoder.decode("").intern().equals(kind);
        }
    }

    private static class FinanceOrderRuntimeState {
        boolean loaded;
        boolean loading;
        long lastRequestMs;
        String error = "";
        String status = StringDecoder.decode("").intern();
        String amountDisplay = "";
        String realName = StringDecoder.decode("").intern();
        String account = "";
        String time = "";
        String peerName = StringDecoder.decode("").intern();
        String viewerRole = "";
        String method = "";
        final ArrayList<String> allowedActions = new ArrayList<>();

        boolean allows(String action) {
            if (StringDecoder.decode("").intern().equals(action) && !StringDecoder.decode("").intern().equals(viewerRole)) {
                return false;
            }
            return allowedActions.contains(action);
        }

        void apply(JSONObject data) {
            if (data == null) {
                return;
            }
            loaded = true;
            error = "";
            status = data.optString(StringDecoder.decode("").intern(), status);
            amountDisplay = data.optString(StringDecoder.decode("").intern(), amountDisplay);
            realName = data.optString(StringDecoder.decode("").intern(), realName);
            account = data.optString(StringDecoder.decode("").intern(), account);
            time = data.optString(StringDecoder.decode("").intern(), time);
            peerName = data.optString(StringDecoder.decode("").intern(), peerName);
            viewerRole = data.optString(StringDecoder.decode("").intern(), viewerRole);
            method = data.optString(StringDecoder.decode("").intern(), method);
            allowedActions.clear();
            JSONArray actions = data.optJSONArray(StringDecoder.decode("").intern());
            if (actions == null) {
                return;
            }
            for (int i = 0; i < actions.length(); i++) {
                String action = actions.optString(i, "");
                if (!TextUtils.isEmpty(action)) {
                    allowedActions.add(action);
                }
            }
        }

        JSONObject toJson(FinanceOrderPayload message) {
            JSONObject object = new JSONObject();
            try {
                object.put(StringDecoder.decode("").intern(), message.cardId);
                object.put(StringDecoder.decode("").intern(), message.orderNo);
                object.put(StringDecoder.decode("").intern(), message.orderNo);
                object.put(StringDecoder.decode("").intern(), message.kind);
                object.put(StringDecoder.decode("").intern(), status);
                object.put(StringDecoder.decode("").intern(), message.amount);
                object.put(StringDecoder.decode("").intern(), TextUtils.isEmpty(amountDisplay) ? message.amountDisplay() : amountDisplay);
                object.put(StringDecoder.decode("").intern(), realName);
                object.put(StringDecoder.decode("").intern(), account);
                object.put(StringDecoder.decode("").intern(), time);
                object.put(StringDecoder.decode("").intern(), peerName);
                object.put(StringDecoder.decode("").intern(), viewerRole);
                object.put(StringDecoder.decode("").intern(), TextUtils.isEmpty(method) ? message.method : method);
            } catch (Exception ignored) {
            }
            return object;
        }
    }

    private static final class NativeTextBubbleMetrics {
        final int widthPx;
        final int heightPx;
        final int textWidthPx;
        final int textTopPx;
        final int textHeightPx;
        final int footerTopPx;

        NativeTextBubbleMetrics(int widthPx, int heightPx, int textWidthPx, int textTopPx, int textHeightPx,
                int footerTopPx) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.textWidthPx = textWidthPx;
            this.textTopPx = textTopPx;
            this.textHeightPx = textHeightPx;
            this.footerTopPx = footerTopPx;
        }
    }

    private static final class NativeMeasuredText {
        final int lineCount;
        final int measuredTextWidthPx;
        final int lastLineWidthPx;
        final int measuredHeightPx;
        final int lastLineCodePointCount;

        NativeMeasuredText(int lineCount, int measuredTextWidthPx, int lastLineWidthPx, int measuredHeightPx,
                int lastLineCodePointCount) {
            this.lineCount = lineCount;
            this.measuredTextWidthPx = measuredTextWidthPx;
            this.lastLineWidthPx = lastLineWidthPx;
            this.measuredHeightPx = measuredHeightPx;
            this.lastLineCodePointCount = lastLineCodePointCount;
        }
    }

    private static class VoicePlaybackBinding {
        final ChatMessageItem item;
        final ImageView playIcon;
        final VoiceWaveformView waveform;
        final TextView duration;

        VoicePlaybackBinding(ChatMessageItem item, ImageView playIcon, VoiceWaveformView waveform, TextView duration) {
            this.item = item;
            this.playIcon = playIcon;
            this.waveform = waveform;
            this.duration = duration;
        }

        void update() {
            if (item == null || item.playbackMessage == null) {
                return;
            }
            MediaController controller = MediaController.getInstance();
            boolean playing = controller.isPlayingMessage(item.playbackMessage);
            boolean active = playing && !controller.isMessagePaused();
            playIcon.setImageResource(active ? R.drawable.msg_round_pause_m : R.drawable.msg_round_play_m);
            playIcon.setColorFilter(Color.WHITE);
            waveform.setProgress(playing ? item.playbackMessage.audioProgress : 0f);
            if (playing && item.playbackMessage.audioProgressSec > 0) {
                duration.setText(ChatMessageItem.formatDurationText(item.playbackMessage.audioProgressSec));
            } else {
                duration.setText(item.durationText);
            }
        }
    }

    private static class CardClipFrameLayout extends FrameLayout {
        private final float radius;
        private final Path path = new Path();

        CardClipFrameLayout(Context context, float radius) {
            super(context);
            this.radius = radius;
            setWillNotDraw(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int count = canvas.save();
            canvas.clipPath(path);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(count);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            path.reset();
            path.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
        }
    }

    private static class CircleClipImageView extends AppCompatImageView {
        private final Path path = new Path();

        CircleClipImageView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restoreToCount(count);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            path.reset();
            path.addOval(0, 0, w, h, Path.Direction.CW);
        }
    }

}
