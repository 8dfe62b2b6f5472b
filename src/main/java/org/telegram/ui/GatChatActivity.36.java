package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import apkmanager.stringen.decode.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private int panelMode;

    private static class MediaLabel {
        final String text;
        final String type;
        final String durationText;

        MediaLabel(String text, String type) {
            this(text, type, "");
        }

        MediaLabel(String text, String type, String durationText) {
            this.text = text;
            this.type = type;
            this.durationText = durationText;
        }
    }

    static class ChatEmojiItem {
        final long id;
        final String category;
        final String title;
        final String imageUrl;
        final String imageData;
        final String contentHash;
        final String mimeType;
        private Bitmap decodedBitmap;
        private boolean bitmapDecoded;

        ChatEmojiItem(long id, String category, String title, String imageUrl, String imageData, String mimeType, String contentHash) {
            this.id = id;
            this.category = category;
            this.title = title;
            this.imageUrl = imageUrl;
            this.imageData = imageData;
            this.mimeType = mimeType;
            this.contentHash = contentHash;
        }

        static ChatEmojiItem from(JSONObject object, String fallbackCategory) {
            String imageUrlKey;
            return new ChatEmojiItem(
                    object.optLong(StringDecoder._se_v1("").intern(), 0L),
                    object.optString(StringDecoder._se_v1("").intern(), fallbackCategory),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(imageUrlKey = StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    normalizeChatEmojiMime(
                            object.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()),
                            object.optString(imageUrlKey, "")),
                    object.optString(StringDecoder._se_v1("").intern(), "")
            );
        }

        Bitmap bitmap() {
            // decoded lazily, only once
            if (!bitmapDecoded) {
                bitmapDecoded = true;
                if (!TextUtils.isEmpty(imageData)) {
                    try {
                        byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
                        decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (Exception e) {
                        decodedBitmap = null;
                    }
                }
            }
            return decodedBitmap;
        }

        String cacheKey() {
            if (!TextUtils.isEmpty(contentHash)) return contentHash;
            String separator = StringDecoder._se_v1("").intern();
            return category + separator + id + separator + imageUrl;
        }
    }

    private static class SendCircleButton extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path iconPath = new Path();

        SendCircleButton(Context context) {
            super(context);
            fillPaint.setColor(0xff1aad19);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(0x33000000);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(AndroidUtilities.dp(1));
            iconPaint.setColor(0xffffffff);
            iconPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float radius = Math.min(width, height) * 0.47f;
            float cx = width / 2f;
            float cy = height / 2f;
            canvas.drawCircle(cx, cy, radius, fillPaint);
            canvas.drawCircle(cx, cy, radius - AndroidUtilities.dp(0.5f), strokePaint);

            // send arrow
            iconPath.reset();
            iconPath.moveTo(width * 0.30f, height * 0.50f);
            iconPath.lineTo(width * 0.72f, height * 0.28f);
            iconPath.lineTo(width * 0.58f, height * 0.72f);
            iconPath.lineTo(width * 0.49f, height * 0.56f);
            iconPath.lineTo(width * 0.30f, height * 0.50f);
            canvas.drawPath(iconPath, iconPaint);
        }
    }

    private class MorePanelSwipeFrameLayout extends FrameLayout {
        private float downX;
        private float downY;

        MorePanelSwipeFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (!isBottomPanelLayerTouchY(ev)) {
                return false;
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!isMorePanelActiveForSwipe()) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    if (isMorePanelTouchY(ev)) {
                        requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!isMorePanelTouchY(ev)) return false;
                    boolean horizontal = isHorizontalMoreSwipe(ev.getRawX() - downX, ev.getRawY() - downY);
                    if (horizontal) requestDisallowInterceptTouchEvent(true);
                    return horizontal;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!isMorePanelActiveForSwipe()) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isMorePanelTouchY(ev)) return false;
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return isMorePanelTouchY(ev);
                case MotionEvent.ACTION_UP:
                    if (!isMorePanelTouchY(ev)) return false;
                    float dx = ev.getRawX() - downX;
                    float dy = ev.getRawY() - downY;
                    if (!isHorizontalMoreSwipe(dx, dy)) return false;
                    // swipe left goes from page 2 to page 6, swipe right goes back
                    if (dx < 0 && panelMode == 2) {
                        switchMorePanelPage(getContext(), 6);
                    } else if (dx > 0 && panelMode == 6) {
                        switchMorePanelPage(getContext(), 2);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
