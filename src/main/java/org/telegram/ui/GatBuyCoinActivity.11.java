package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private static final int CONTENT_WIDTH = 375;
    private static final int CONTENT_HEIGHT = 812;
    private ScrollView scrollView;
    private FrameLayout content;
    private FrameLayout buyHeader;
    private View statusBackground;
    private float scaleFactor;
    private int mode = 0;
    private int proofPreviewGeneration;
    private CoinOrder order;
    private String sellDetailConfirmation = "";
    private String paymentProofUri = "";
    private String paymentProofKey = "";
    private boolean existingOrderOnly;
    private boolean qaPreview;
    private boolean loadingProof;
    private Runnable proofNoticeDismiss;
    private boolean uploadingPaymentProof;
    private int paymentProofGeneration;

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scrollView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        content = new FrameLayout(context);
        scrollView.addView(content, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT, s(CONTENT_HEIGHT), Gravity.TOP));
        buyHeader = new FrameLayout(context);
        buyHeader.setVisibility(View.GONE);
        root.addView(buyHeader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(scaleFactor * 85.0F), Gravity.TOP));
        statusBackground = new View(context);
        statusBackground.setBackgroundColor(0xffffffff);
        root.addView(statusBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.statusBarHeight, Gravity.TOP));

        rebuild(context);
        if (!qaPreview && existingOrderOnly) loadCoinOrderDetail(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean onBackPressed(boolean animated) {
        if (!sellDetailConfirmation.isEmpty()) {
            if (animated && content != null) {
                sellDetailConfirmation = "";
                rebuild(content.getContext());
            }
            return false;
        }
        if (mode == 5) {
            if (animated && content != null) returnToSellForm(content.getContext());
            return false;
        }
        return super.onBackPressed(animated);
    }

    private void updateScaleFactor() {
        int width = AndroidUtilities.displaySize.x;
        if (width <= 0) width = AndroidUtilities.dp(CONTENT_WIDTH);
        scaleFactor = width / (float) AndroidUtilities.dp(CONTENT_WIDTH);
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    private void showUserMessage(Context context, String message) {
        if (context == null) context = getParentActivity();
        if (context != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        else showModal(StringDecoder.decode("").intern(), message);
    }

    private void showModal(String title, String message) {
        showModal(title, message, null);
    }

    private void showModal(String title, String message, Runnable onClose) {
        if (GatRealNameGate.showAuthenticationRequired(this, message)) return;
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decode("").intern(), (dialog, which) -> {
            if (onClose != null) onClose.run();
        });
        showDialog(builder.create());
    }

    private void showPaymentProofNotice() {
        if (getParentActivity() == null) return;
        AndroidUtilities.cancelRunOnUIThread(proofNoticeDismiss);
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder.decode("").intern())
                .setMessage(StringDecoder.decode("").intern())
                .setPositiveButton(StringDecoder.decode("").intern(), null)
                .create();
        Runnable dismiss = () -> {
            if (dialog.isShowing()) dialog.dismiss();
        };
        proofNoticeDismiss = dismiss;
        showDialog(dialog, ignored -> AndroidUtilities.cancelRunOnUIThread(dismiss));
        AndroidUtilities.runOnUIThread(proofNoticeDismiss, 5_000);
    }

    private static final class PaymentProofUpload {
        final String mimeType;
        final byte[] data;
        final String contentHash;

        PaymentProofUpload(String mimeType, byte[] data, String contentHash) {
            this.mimeType = mimeType;
            this.data = data;
            this.contentHash = contentHash;
        }
    }

    private void sellDetailButton(FrameLayout parent, Context context, String label, float x, float y, int width, int height,
            int background, boolean primary, boolean enabled, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(context);
        boolean paidButton = background == R.drawable.im_sell_detail_paid_button;
        if (paidButton) {
            // The paid button artwork is drawn as a separate image behind the clickable area.
            addSourceImage(parent, context, background, x, y, width, height, ImageView.ScaleType.FIT_XY)
                    .setAlpha(enabled ? 1.0F : 0.45F);
        } else {
            button.setBackgroundResource(background);
        }
        button.setAlpha(enabled ? 1.0F : 0.45F);
        button.setContentDescription(label + (enabled ? "" : StringDecoder.decode("").intern()));
        button.setOnClickListener(listener);
        addSourceRect(parent, button, paidButton ? x + 2.0F : x, paidButton ? y + 3.0F : y,
                paidButton ? 271.0F : width, paidButton ? 81.0F : height);
        TextView title = sellDetailText(button, context, label, 8.0F, 8.0F, width - 25, height - 25, 16.0F,
                primary ? 0xffffffff : 0xff001dba, true, Gravity.CENTER);
        if (paidButton) {
            title.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decode("").intern()));
            title.setLetterSpacing(0.2F);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) title.getLayoutParams();
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = AndroidUtilities.dp(sourceSize(271.0F));
            params.height = AndroidUtilities.dp(sourceSize(81.0F));
        }
    }

    private void sellDetailButton(FrameLayout parent, Context context, String label, float x, float y, boolean primary,
            boolean enabled, View.OnClickListener listener) {
        sellDetailButton(parent, context, label, x, y, primary ? 286 : 188, 99,
                primary ? R.drawable.im_sell_detail_button_blue : R.drawable.im_sell_detail_button_white,
                primary, enabled, listener);
    }

    private TextView sellDetailText(FrameLayout parent, Context context, String value, float x, float y, float width,
            float height, float textSize, int color, boolean bold, int gravity) {
        TextView view = text(context, value == null ? "" : value, textSize, color, bold);
        view.setGravity(gravity | Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        // Shrink horizontally when the text does not fit the available width.
        float textWidth = view.getPaint().measureText(view.getText().toString());
        float maxWidth = AndroidUtilities.dp(sourceSize(width));
        if (textWidth > maxWidth) {
            view.setTextScaleX(maxWidth / textWidth);
        }
        addSourceRect(parent, view, x, y, width, height);
        return view;
    }

    private TextView sellPaidText(FrameLayout parent, Context context, String value, float x, float y, float width,
            float height, float textSize, int color, boolean bold, int gravity) {
        TextView view = sellDetailText(parent, context, value, x, y, width, height, textSize, color, bold, gravity);
        view.setTypeface(AndroidUtilities.getTypeface(bold
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern()));
        view.setLetterSpacing(0.2F);
        view.setTextScaleX(1.0F);
        float textWidth = view.getPaint().measureText(view.getText().toString());
        float maxWidth = AndroidUtilities.dp(sourceSize(width));
        if (textWidth > maxWidth) {
            view.setTextScaleX(maxWidth / textWidth);
        }
        return view;
    }

    private boolean shouldHideForUnmatchedSellOrder(int resId) {
        return resId == R.drawable.im_sell_coin_s2_010 || resId == R.drawable.im_sell_coin_s2_011
                || resId == R.drawable.im_sell_coin_s2_013 || resId == R.drawable.im_sell_coin_s2_014
                || resId == R.drawable.im_sell_coin_s2_015 || resId == R.drawable.im_sell_coin_s2_016
                || resId == R.drawable.im_sell_coin_s2_018 || resId == R.drawable.im_sell_coin_s2_019;
    }

    // Source artwork is laid out at 3x; convert to design units before scaling.
    private int sourceSize(float sourcePx) {
        return s(sourcePx / 3.0F);
    }

    private void submitCoinIntent(Context context, boolean buy, JSONObject intent) {
        showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
    }

    private void switchBuyMode(Context context, int newMode) {
        persistBuyAmountInput();
        if (mode == newMode) {
            return;
        }
        mode = newMode;
        rebuild(context);
    }

    private TextView text(Context context, String value, float textSize, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(textSize));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        } else {
            view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        return view;
    }

    private void uploadPaymentProof(Context context, Uri uri) {
        int generation = ++paymentProofGeneration;
        Utilities.globalQueue.postRunnable(() -> {
            PaymentProofUpload upload;
            try {
                upload = preparePaymentProof(context, uri);
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> finishPaymentProofUpload(context, generation, null,
                        StringDecoder.decode("").intern()));
                return;
            }
            AndroidUtilities.runOnUIThread(() -> {
                if (generation != paymentProofGeneration || !uploadingPaymentProof) {
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    params.put(StringDecoder.decode("").intern(), upload.mimeType);
                    params.put(StringDecoder.decode("").intern(), Base64.encodeToString(upload.data, Base64.NO_WRAP));
                    params.put(StringDecoder.decode("").intern(), upload.contentHash);
                } catch (Exception e) {
                    finishPaymentProofUpload(context, generation, null, StringDecoder.decode("").intern());
                    return;
                }
                GatProtocolRepository.BizRawCallback callback = (ok, error, result) -> {
                    if (generation != paymentProofGeneration || !uploadingPaymentProof) {
                        return;
                    }
                    String proofKey = result != null ? result.optString(StringDecoder.decode("").intern(), "") : "";
                    String contentHash = result != null ? result.optString(StringDecoder.decode("").intern(), "") : "";
                    String mimeType = result != null ? result.optString(StringDecoder.decode("").intern(), "") : "";
                    long size = result != null ? result.optLong(StringDecoder.decode("").intern(), -1L) : -1L;
                    long ownerId = result != null ? result.optLong(StringDecoder.decode("").intern(), 0L) : 0L;
                    long uploadTime = result != null ? result.optLong(StringDecoder.decode("").intern(), 0L) : 0L;
                    long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
                    // Accept the stored proof only if the server echoes exactly what was uploaded.
                    if (ok && proofKey.startsWith(StringDecoder.decode("").intern())
                            && upload.contentHash.equals(contentHash) && upload.mimeType.equals(mimeType)
                            && size == upload.data.length && ownerId == clientUserId && uploadTime > 0L) {
                        finishPaymentProofUpload(context, generation, proofKey, StringDecoder.decode("").intern());
                        return;
                    }
                    finishPaymentProofUpload(context, generation, null,
                            error != null && error.length() > 0 ? error : StringDecoder.decode("").intern());
                };
                GatNativeChat.request(this, StringDecoder.decode("").intern(), params, callback);
            });
        });
    }

    private void viewPaymentProof(Context context) {
        if (loadingProof) {
            return;
        }
        CoinOrder current = order;
        if (current == null || !current.proofKey.startsWith(StringDecoder.decode("").intern())) {
            return;
        }
        loadingProof = true;
        String proofKey = order.proofKey;
        String orderId = order.orderId;
        long clientUserId = getUserConfig().getClientUserId();
        int generation = ++proofPreviewGeneration;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decode("").intern(), order.orderId);
            params.put(StringDecoder.decode("").intern(), proofKey);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, "", params, (ok, error, result) -> {
            if (generation != proofPreviewGeneration || !paymentImageContextCurrent(orderId, clientUserId)
                    || !proofKey.equals(order.proofKey)) {
                return;
            }
            String encoded = ok && result != null
                    && proofKey.equals(result.optString(StringDecoder.decode("").intern()))
                    ? result.optString(StringDecoder.decode("").intern()) : "";
            Utilities.globalQueue.postRunnable(() -> {
                Bitmap bitmap = decodePaymentImage(encoded);
                AndroidUtilities.runOnUIThread(() -> {
                    if (generation != proofPreviewGeneration || !paymentImageContextCurrent(orderId, clientUserId)
                            || !proofKey.equals(order.proofKey)) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        return;
                    }
                    loadingProof = false;
                    if (bitmap == null) {
                        String message = ok
                                ? StringDecoder.decode("").intern()
                                : GatUserMessage.forDisplay(error, StringDecoder.decode("").intern());
                        showModal(StringDecoder.decode("").intern(), message);
                        return;
                    }
                    ImageView image = new ImageView(context);
                    image.setImageBitmap(bitmap);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    FrameLayout frame = new FrameLayout(context);
                    frame.addView(image, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 420.0F));
                    showDialog(new AlertDialog.Builder(context)
                                    .setTitle(StringDecoder.decode("").intern())
                                    .setView(frame)
                                    .setPositiveButton(StringDecoder.decode("").intern(), null)
                                    .create(),
                            dialog -> {
                                image.setImageDrawable(null);
                                bitmap.recycle();
                            });
                });
            });
        });
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    public boolean canParentTabsSlide(MotionEvent event, boolean inTabs) {
        return false;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        // Result of the payment proof image picker.
        if (requestCode != 3701) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Activity parentActivity = getParentActivity();
            Context context = parentActivity;
            if (context != null) {
                try {
                    parentActivity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {
                }
            }
            if (context == null && content != null) {
                context = content.getContext();
            }
            if (context != null) {
                paymentProofUri = uri.toString();
                paymentProofKey = "";
                uploadingPaymentProof = true;
                rebuild(context);
                uploadPaymentProof(context, uri);
            }
            return;
        }
        Activity parentActivity = getParentActivity();
        if (parentActivity != null) {
            showUserMessage(parentActivity, StringDecoder.decode("").intern());
        }
    }
}
