/*
 * Builds a fixed-layout screen for binding an Alipay, WeChat, bank or USDT payout account, drawn
 * from per-state image skins and text specs on a 375-unit-wide design, with transparent inputs and
 * hotspots placed over them. renderPage is the one rebuild point: it clears the content frame and
 * rebuilds from currentType, verifying, editingAccountType, accountsByType and the pending fields,
 * so every state change sets fields first and then re-renders. Outside QA preview, the screen
 * loads the approved real name and saved accounts, and tabs switch the account type. Confirming
 * captures the typed values and switches to a six-digit pay-password view, where submitBinding
 * sends buildPayload and stores the returned account. A QR image goes from the picker to
 * onActivityResultFragment, then to a background downscale in prepareQrUpload, then to an upload
 * whose echoed fields are checked, and a generation counter discards results of superseded
 * uploads.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Single fragment that holds all binding state in fields; views are disposable and recreated on
 * each renderPage call.
 */
public class GatBindingAccountActivity extends BaseFragment {
    /**
     * Only the QA constructor reads these modes; MODE_VERIFY_PASSWORD opens straight on the
     * password view with auto-submit disabled.
     */
    public static final int MODE_VERIFY_PASSWORD = 0;
    public static final int MODE_ALIPAY = 1;
    public static final int MODE_WECHAT = 2;
    public static final int MODE_BANK = 3;
    public static final int MODE_USDT = 4;

    /**
     * Type values double as tab indices, because tab i in TAB_HIT_RECTS sets currentType = i, so
     * their order must match the tab row in the skin art.
     */
    private static final int TYPE_ALIPAY = 0;
    private static final int TYPE_WECHAT = 1;
    private static final int TYPE_BANK = 2;
    private static final int TYPE_USDT = 3;
    /**
     * Request code that onActivityResultFragment matches before treating a result as a picked QR
     * image.
     */
    private static final int REQUEST_PICK_QR_IMAGE = 61061;
    /**
     * Width of the design in dp; every layout number in this class is in these units and is
     * multiplied by scaleFactor.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Each row is {left, top, width, height} in design units; addTabHotspots passes them to
     * addView reordered as width, height, left, top.
     */
    private static final float[][] TAB_HIT_RECTS = {
            {18f, 140.667f, 75.667f, 28.667f},
            {112f, 141f, 62f, 28.667f},
            {192f, 141f, 79.667f, 28.667f},
            {290f, 141f, 67.333f, 28.000f}
    };

    private FrameLayout content;
    private FrameLayout primaryButton;
    private TextView primaryButtonText;
    /**
     * One display cell per password digit; renderPage replaces the array so stale cells from a
     * previous render are never updated.
     */
    private TextView[] payPasswordCells = new TextView[6];
    private EditText realNameInput;
    private EditText accountInput;
    private EditText nicknameInput;
    private EditText bankNameInput;
    private EditText payPasswordInput;
    /**
     * Selected account type, one of the TYPE_ values; drives the skin index, typeName, the form
     * layout and the payload.
     */
    private int currentType = TYPE_ALIPAY;
    private float scaleFactor = 1f;
    /**
     * submitting and uploadingQr are the busy flags; tab clicks, the primary button, the picker
     * and activity results are ignored while either is set.
     */
    private boolean submitting;
    private boolean uploadingQr;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Saved accounts keyed by the string in each account's type field, which rememberAccount uses
     * and typeName reproduces; null until the first load, so currentAccountObject returns null
     * before then.
     */
    private JSONObject accountsByType;
    /**
     * The pending values survive re-renders and picker round-trips; they are cleared on tab
     * switch, on entering edit mode and after a successful bind.
     */
    private String pendingRealName = "";
    private String pendingAccount = "";
    private String pendingNickname = "";
    private String pendingBankName = "";
    private String pendingTrcAddress = "";
    /**
     * Server URL of an uploaded or saved QR image; validateAccountFields requires it for every
     * type except bank.
     */
    private String pendingQrUrl = "";
    /**
     * Local URI of the picked image, shown as a thumbnail; it may be set while pendingQrUrl is
     * still empty, during an upload.
     */
    private String pendingQrPreviewUri = "";
    /**
     * Preview URI in place before the current upload, restored by finishQrUploadFailure so a
     * failed upload leaves the earlier image showing.
     */
    private String qrPreviewBeforeUpload = "";
    /**
     * Type that was selected when the picker opened, or -1; a result arriving after the tab
     * changed is dropped.
     */
    private int qrPickerType = -1;
    /**
     * Incremented for each upload; every async step compares its captured value and stops if a
     * newer upload has started.
     */
    private int qrUploadGeneration;
    /**
     * Real name from loadApprovedRealName; it is the only real-name value put into the payload,
     * whatever the disabled input shows.
     */
    private String approvedRealName = "";
    /**
     * Type whose saved account the user chose to change; while it equals currentType,
     * shouldShowBoundState is false and the edit form is shown. -1 means no edit.
     */
    private int editingAccountType = -1;
    /**
     * Set only by the mode constructor; it suppresses both network loads in createView.
     */
    private boolean qaPreview;
    private boolean verifying;
    /**
     * When true, typing six digits does not auto-submit; only the keyboard action does.
     */
    private boolean qaVerifyOnly;

    /**
     * Production entry: starts on the Alipay tab and loads data from the server in createView.
     */
    public GatBindingAccountActivity() {
    }

    /**
     * QA constructor: marks preview mode and picks the starting view; an unknown mode leaves the
     * Alipay tab.
     */
    public GatBindingAccountActivity(int mode) {
        qaPreview = true;
        if (mode == MODE_VERIFY_PASSWORD) {
            currentType = TYPE_ALIPAY;
            verifying = true;
            qaVerifyOnly = true;
        } else if (mode == MODE_ALIPAY) {
            currentType = TYPE_ALIPAY;
        } else if (mode == MODE_BANK) {
            currentType = TYPE_BANK;
        } else if (mode == MODE_USDT) {
            currentType = TYPE_USDT;
        } else if (mode == MODE_WECHAT) {
            currentType = TYPE_WECHAT;
        }
    }

    @Override
    public View createView(Context context) {
        // The action bar is not attached; the skin art draws its own header and addBackHotspot
        // provides the back tap.
        actionBar.setAddToContainer(false);
        // Must run before any scaleDimension call, including the content height below, or layout
        // would use the default factor of 1.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(-1, -1f));

        content = new FrameLayout(context);
        // The content frame is a fixed 812 design units tall, scaled, so the skins scroll as one
        // page; on a 411 dp wide screen the factor is about 1.096 and the height becomes about 890
        // dp.
        scrollView.addView(content, LayoutHelper.createScroll(-1, Math.round(scaleDimension(812f)), Gravity.TOP));
        // The page renders once with empty data; the load callbacks below re-render or fill inputs
        // when their responses arrive.
        renderPage(context);

        if (!qaPreview) {
            loadApprovedRealName(context);
            loadPaymentAccounts(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    /**
     * Replaces accountsByType wholesale on success, then either rebuilds into the bound summary or
     * fills empty inputs of the current form.
     */
    private void loadPaymentAccounts(Context context) {
        protocolRepository.invokeBizRaw(
                StringDecoder._se_v1("").intern(),
                null,
                (success, message, response) -> {
                    if (success && response != null) {
                        JSONArray accounts = response.optJSONArray(
                                StringDecoder._se_v1("").intern());
                        // A fresh object is created even when the list is absent, so a successful
                        // empty load clears earlier accounts.
                        accountsByType = new JSONObject();
                        if (accounts != null) {
                            for (int i = 0; i < accounts.length(); i++) {
                                rememberAccount(accounts.optJSONObject(i));
                            }
                        }
                        // The bound state needs a full re-render because the form is replaced by a
                        // summary card; otherwise only empty inputs are filled, so text typed
                        // meanwhile is kept.
                        if (content != null && shouldShowBoundState()) {
                            renderPage(content.getContext());
                        } else {
                            applyCurrentAccount();
                        }
                    } else if (!TextUtils.isEmpty(message)) {
                        showModal(
                                StringDecoder._se_v1("").intern(),
                                GatUserMessage.forDisplay(
                                        message,
                                        StringDecoder._se_v1("").intern()));
                    }
                });
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Matches the trimmed, lower-cased value against decoded names and leaves currentType alone
     * for anything else; it does not re-render, so it only affects the page if called before
     * createView. Returns this for chaining.
     */
    public GatBindingAccountActivity setInitialPaymentMethod(String type) {
        if (TextUtils.isEmpty(type)) {
            return this;
        }
        String value = type.trim().toLowerCase();
        if (StringDecoder._se_v1("").intern().equals(value)) {
            currentType = TYPE_ALIPAY;
        } else if (StringDecoder._se_v1("").intern().equals(value) || StringDecoder._se_v1("").intern().equals(value)) {
            currentType = TYPE_WECHAT;
        }
        return this;
    }

    /**
     * Index into the skin and text tables: the password view uses 0 for every type, and WeChat,
     * like any unlisted type, falls through to 2.
     */
    private int visualState() {
        if (verifying) {
            return 0;
        }
        if (currentType == TYPE_ALIPAY) {
            return 1;
        }
        if (currentType == TYPE_BANK) {
            return 3;
        }
        if (currentType == TYPE_USDT) {
            return 4;
        }
        return 2;
    }

    /**
     * A saved account for the current type is shown as a summary unless the user is verifying or
     * editing that type.
     */
    private boolean shouldShowBoundState() {
        return !verifying && editingAccountType != currentType && currentAccountObject() != null;
    }

    /**
     * Drops every view reference before rebuilding, so later calls such as setSubmitting or
     * lockRealNameInput never touch detached views. Skins go first so later views layer above
     * them; the password view returns before tab hotspots are added, so only the back hotspot
     * works there.
     */
    private void renderPage(Context context) {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        realNameInput = null;
        accountInput = null;
        nicknameInput = null;
        bankNameInput = null;
        payPasswordInput = null;
        payPasswordCells = new TextView[6];
        primaryButton = null;
        primaryButtonText = null;

        int visualState = visualState();
        renderFixedSkins(context, visualState);
        addBackHotspot();
        renderStaticText(context, visualState);

        if (verifying) {
            renderVerifyControls(context);
            return;
        }
        // Runs before the bound-state check and the form so the saved TRC address and QR URL are
        // in the pending fields for validation and the upload hotspot.
        preloadCurrentAccountValues();
        addTabHotspots(context);
        if (shouldShowBoundState()) {
            renderBoundState(context);
            return;
        }
        // Fields come first, then saved values fill the still-empty inputs, then non-empty pending
        // values overwrite them, so text the user typed wins over saved data.
        renderAccountControls(context);
        applyCurrentAccount();
        restorePendingValues();
    }

    /**
     * Every slice is stretched with FIT_XY to its spec rectangle in design units.
     */
    private void renderFixedSkins(Context context, int visualState) {
        GatBindingAccountMaterial.SliceSpec[] skins = GatBindingAccountMaterial.SKINS[visualState];
        for (GatBindingAccountMaterial.SliceSpec skin : skins) {
            addImage(content, context, skin.resId,
                    skin.width,
                    skin.height, skin.left, skin.top, ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Invisible tap target over the header's back arrow.
     */
    private void addBackHotspot() {
        View back = new View(content.getContext());
        back.setClickable(true);
        back.setOnClickListener(view -> finishFragment());
        addView(content, back, 64f, 56f, 0f, 69.333f);
    }

    /**
     * Each tab leaves the password view, cancels any edit, discards pending values and rebuilds
     * for the new type; taps are ignored while busy.
     */
    private void addTabHotspots(Context context) {
        for (int i = 0; i < TAB_HIT_RECTS.length; i++) {
            final int tabIndex = i;
            float[] rect = TAB_HIT_RECTS[i];
            View tab = new View(context);
            tab.setClickable(true);
            tab.setOnClickListener(view -> {
                if (uploadingQr || submitting) {
                    return;
                }
                verifying = false;
                currentType = tabIndex;
                editingAccountType = -1;
                clearPendingValues();
                renderPage(context);
            });
            addView(content, tab, rect[2], rect[3], rect[0], rect[1]);
        }
    }

    /**
     * The USDT branch creates no text inputs, so value() later returns "" for them and
     * requireInput skips them.
     */
    private void renderAccountControls(Context context) {
        // USDT binds through an address dialog and an uploaded QR code only
        if (currentType == TYPE_USDT) {
            addUploadHotspot(context);
            addPrimaryButton(context, bind -> onAccountConfirm(context));
            return;
        }
        if (currentType == TYPE_BANK) {
            // Every type puts an input on the same three rows; only the bank type uses the middle
            // row for the bank name.
            realNameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 239f, 246f, 34.333f);
            bankNameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 305.333f, 246f, 34.333f);
            accountInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 374.667f, 246f, 34.333f);
        } else if (currentType == TYPE_ALIPAY) {
            realNameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 239f, 246f, 34.333f);
            accountInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 305.333f, 246f, 34.333f);
            nicknameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 374.667f, 246f, 34.333f);
        } else {
            realNameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 239f, 246f, 34.333f);
            accountInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 305.333f, 246f, 34.333f);
            nicknameInput = addInput(context, StringDecoder._se_v1("").intern(), 56.667f, 374.667f, 246f, 34.333f);
        }
        // Disables the real-name input and fills it from approvedRealName, so the user cannot type
        // a different name.
        lockRealNameInput();
        // Bank accounts have no QR image; the other three types get the upload area.
        if (currentType != TYPE_BANK) {
            addUploadHotspot(context);
        }
        addPrimaryButton(context, bind -> onAccountConfirm(context));
    }

    /**
     * A hidden EditText with transparent text and hint receives the digits, while six TextView
     * cells drawn over it show one mask per digit; the length filter caps input at six.
     */
    private void renderVerifyControls(Context context) {
        payPasswordInput = new EditText(context);
        // A tiny scaled font keeps the hidden field's own text from showing through the cells.
        payPasswordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFontSize(1f));
        payPasswordInput.setTextColor(Color.TRANSPARENT);
        payPasswordInput.setHintTextColor(Color.TRANSPARENT);
        payPasswordInput.setSingleLine(true);
        payPasswordInput.setGravity(Gravity.CENTER);
        payPasswordInput.setIncludeFontPadding(false);
        payPasswordInput.setPadding(0, 0, 0, 0);
        payPasswordInput.setBackgroundColor(Color.TRANSPARENT);
        payPasswordInput.setCursorVisible(false);
        payPasswordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        payPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        payPasswordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done action or an Enter key release submits when exactly six digits are
        // present and otherwise shows a prompt; the event is consumed either way.
        payPasswordInput.setOnEditorActionListener((view, actionId, event) -> {
            boolean imeDone = actionId == EditorInfo.IME_ACTION_DONE;
            boolean enterDone = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            if (imeDone || enterDone) {
                if (value(payPasswordInput).length() == 6) {
                    submitBinding();
                } else {
                    showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                }
                return true;
            }
            return false;
        });
        payPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Cells refresh on every change; reaching six digits submits unless in QA
                // verify-only mode or a submit is already running. Clearing the field after a
                // failed submit comes back here with length 0 and only blanks the cells.
                updatePayPasswordCells(value == null ? "" : value.toString());
                if (!qaVerifyOnly && value != null && value.length() == 6 && !submitting) {
                    submitBinding();
                }
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        // Field and cells share one rectangle; the cells are added later so they sit on top and
        // take the taps, and each tap forwards focus and the keyboard to the field.
        addView(content, payPasswordInput, 289.667f, 54f, 43.667f, 251.333f);
        renderPayPasswordCells(context, 43.667f, 251.333f, 289.667f, 54f);
        updatePayPasswordCells("");
    }

    /**
     * Cell width is the box width over six; with 289.667 units each cell is about 48.28 wide, so
     * cell 2 starts at 43.667 + 96.56 = 140.23.
     */
    private void renderPayPasswordCells(Context context, float left, float top, float width, float height) {
        float cellWidth = width / 6f;
        for (int i = 0; i < payPasswordCells.length; i++) {
            TextView cell = measuredText(context, "", 24f, Color.BLACK, true);
            cell.setGravity(Gravity.CENTER);
            cell.setSingleLine(true);
            cell.setFocusable(false);
            cell.setClickable(true);
            cell.setOnClickListener(view -> {
                if (payPasswordInput != null) {
                    payPasswordInput.requestFocus();
                    AndroidUtilities.showKeyboard(payPasswordInput);
                }
            });
            payPasswordCells[i] = cell;
            addView(content, cell, cellWidth, height, left + i * cellWidth, top);
        }
    }

    /**
     * The digit count is clamped to the number of cells, and cells before that count show the mask
     * string while the rest are blank.
     */
    private void updatePayPasswordCells(String value) {
        if (payPasswordCells == null) {
            return;
        }
        int length = TextUtils.isEmpty(value) ? 0 : Math.min(value.length(), payPasswordCells.length);
        for (int i = 0; i < payPasswordCells.length; i++) {
            if (payPasswordCells[i] == null) {
                continue;
            }
            payPasswordCells[i].setText(i < length ? StringDecoder._se_v1("").intern() : "");
        }
    }

    /**
     * Looks up the button art and its label by role in the current visual state; if either is
     * missing no button is made, primaryButton stays null and setSubmitting skips it.
     */
    private void addPrimaryButton(Context context, View.OnClickListener listener) {
        GatBindingAccountMaterial.SliceSpec artwork = findSlice(StringDecoder._se_v1("").intern());
        GatBindingAccountMaterial.TextSpec label = findText(StringDecoder._se_v1("").intern());
        if (artwork == null || label == null) {
            return;
        }
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setEnabled(!submitting && !uploadingQr);
        button.setOnClickListener(listener);
        addView(content, button, artwork.width, artwork.height, artwork.left, artwork.top);
        // The label box is widened by 8 and heightened by 4 and shifted 4 left and 2 up from the
        // spec, clamped at 0 inside the button; a label at left 150 over art at left 40 gets
        // offset 106.
        float textOffsetX = label.left - artwork.left - 4f;
        float textOffsetY = label.top - artwork.top - 2f;
        TextView text = measuredText(context,
                uploadingQr ? StringDecoder._se_v1("").intern() : submitting ? StringDecoder._se_v1("").intern() : label.text, label.sizeSp, label.color, true);
        text.setGravity(Gravity.CENTER);
        button.addView(text, LayoutHelper.createFrame(
                scaleDimension(label.width + 8f),
                scaleDimension(label.height + 4f),
                Gravity.TOP | Gravity.LEFT,
                scaleDimension(Math.max(0f, textOffsetX)),
                scaleDimension(Math.max(0f, textOffsetY)),
                0,
                0));
        primaryButton = button;
        primaryButtonText = text;
    }

    /**
     * With neither a saved QR URL nor a pending preview, the whole area is an invisible picker
     * hotspot. Otherwise a view button (only if a URL is saved) and a re-upload button are placed
     * over it, with the thumbnail from addQrPreview underneath.
     */
    private void addUploadHotspot(Context context) {
        float[] rect = uploadRectForCurrentType();
        addQrPreview(context, rect);
        JSONObject account = currentAccountObject();
        String qrUrl = account == null ? "" : account.optString(StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(qrUrl) && TextUtils.isEmpty(pendingQrPreviewUri)) {
            View upload = new View(context);
            upload.setEnabled(!uploadingQr && !submitting);
            upload.setOnClickListener(view -> openQrImagePicker(context));
            addView(content, upload, rect[2], rect[3], rect[0], rect[1]);
            return;
        }
        if (!TextUtils.isEmpty(qrUrl)) {
            TextView view = measuredText(context, StringDecoder._se_v1("").intern(), 11.5f, -15301304, true);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(click -> showQrPreview(qrUrl, true));
            // The view button sits 7 units in from the left edge and the re-upload button is 129
            // wide with its right edge 7 units in from the right; for rect 27 wide 327.667 it
            // starts at 218.667.
            addView(content, view, 129f, 44f, rect[0] + 7f, rect[1] + 22f);
        }
        TextView reupload = measuredText(context,
                uploadingQr ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                11.5f, -16769606, true);
        reupload.setGravity(Gravity.CENTER);
        reupload.setEnabled(!uploadingQr && !submitting);
        reupload.setOnClickListener(view -> openQrImagePicker(context));
        addView(content, reupload, 129f, 44f, rect[0] + rect[2] - 136f, rect[1] + 22f);
    }

    /**
     * Fills only empty inputs from the saved account of the current type and refreshes the pending
     * TRC address and QR URL; it does nothing before accounts load or while verifying.
     */
    private void applyCurrentAccount() {
        if (accountsByType == null || verifying) {
            return;
        }
        JSONObject account = currentAccountObject();
        if (account == null) {
            return;
        }
        lockRealNameInput();
        setInput(accountInput, account.optString(StringDecoder._se_v1("").intern()));
        setInput(nicknameInput, account.optString(StringDecoder._se_v1("").intern()));
        setInput(bankNameInput, account.optString(StringDecoder._se_v1("").intern()));
        preloadCurrentAccountValues();
    }

    /**
     * A white cover from y=188 hides the skin's form art, then a card shows the type, the masked
     * account and a QR link. The change button sets editingAccountType, so the next render shows
     * the form pre-filled from the saved account.
     */
    private void renderBoundState(Context context) {
        View cover = new View(context);
        cover.setBackgroundColor(Color.WHITE);
        addView(content, cover, 375f, 624f, 0f, 188f);

        JSONObject account = currentAccountObject();
        FrameLayout infoCard = new FrameLayout(context);
        infoCard.setBackground(roundedRect(-1378561, 18f, -9127689, 1f));
        addView(content, infoCard, 327f, 188f, 24f, 228f);

        // The card title differs for bank accounts.
        TextView name = measuredText(context,
                currentType == TYPE_BANK ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                20f, -16769606, true);
        name.setGravity(Gravity.CENTER);
        infoCard.addView(name, LayoutHelper.createFrame(-1, scaleDimension(28f),
                Gravity.TOP | Gravity.LEFT, 0, scaleDimension(28f), 0, 0));

        TextView type = measuredText(context, StringDecoder._se_v1("").intern() + displayTypeName(), 14f, -12500671, true);
        type.setGravity(Gravity.CENTER);
        infoCard.addView(type, LayoutHelper.createFrame(-1, scaleDimension(22f),
                Gravity.TOP | Gravity.LEFT,
                0, scaleDimension(78f), 0, 0));

        TextView accountSummary = measuredText(context, boundAccountSummary(account), 13f, -10855846, false);
        accountSummary.setGravity(Gravity.CENTER);
        infoCard.addView(accountSummary, LayoutHelper.createFrame(-1, scaleDimension(22f),
                Gravity.TOP | Gravity.LEFT,
                0, scaleDimension(108f), 0, 0));

        // Bank accounts have no QR line; for other types the line is tappable only when a QR URL
        // is saved.
        if (currentType != TYPE_BANK) {
            String qrUrl = account == null ? "" : account.optString(StringDecoder._se_v1("").intern());
            TextView preview = measuredText(context,
                    TextUtils.isEmpty(qrUrl) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                    13f, -15162534, true);
            preview.setGravity(Gravity.CENTER);
            if (!TextUtils.isEmpty(qrUrl)) {
                preview.setOnClickListener(click -> showQrPreview(qrUrl, true));
            }
            infoCard.addView(preview, LayoutHelper.createFrame(-1, scaleDimension(36f),
                    Gravity.TOP | Gravity.LEFT,
                    0, scaleDimension(131f), 0, 0));
        }

        FrameLayout changeButton = new FrameLayout(context);
        changeButton.setClickable(true);
        changeButton.setBackground(roundedRect(-11885323, 6f, -13664318, 0.8f));
        // Pending values are cleared and then reloaded from the saved account, so only the saved
        // TRC address and QR URL carry into the edit form.
        changeButton.setOnClickListener(view -> {
            editingAccountType = currentType;
            clearPendingValues();
            preloadCurrentAccountValues();
            renderPage(context);
        });
        addView(content, changeButton, 166f, 38f, 104.5f, 456f);
        TextView changeText = measuredText(context,
                currentType == TYPE_BANK ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                15f, Color.WHITE, true);
        changeText.setGravity(Gravity.CENTER);
        changeButton.addView(changeText, LayoutHelper.createFrame(-1, -1f));
    }

    /**
     * Draws every text spec of the state except two roles, which are skipped. Each remaining role
     * picks its own gravity and padded box around the spec rectangle.
     */
    private void renderStaticText(Context context, int visualState) {
        GatBindingAccountMaterial.TextSpec[] texts = GatBindingAccountMaterial.TEXTS[visualState];
        for (GatBindingAccountMaterial.TextSpec spec : texts) {
            if (StringDecoder._se_v1("").intern().equals(spec.typographyRole)
                    || StringDecoder._se_v1("").intern().equals(spec.typographyRole)) {
                continue;
            }
            String text = accountLabel(spec.text);
            TextView view = measuredText(context, text, spec.sizeSp, spec.color, spec.bold);
            if (StringDecoder._se_v1("").intern().equals(spec.typographyRole)) {
                // The notice role is rewritten by formatNotice and gets extra line spacing, with a
                // box 6 wider and 8 taller than the spec.
                view.setText(formatNotice(spec.text));
                view.setGravity(Gravity.TOP | Gravity.LEFT);
                view.setLineSpacing(toPixels(1.5f), 1f);
                addView(content, view, spec.width + 6f, spec.height + 8f, spec.left, spec.top - 1f);
            } else if (StringDecoder._se_v1("").intern().equals(spec.typographyRole)) {
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                addView(content, view, spec.width + 4f, spec.height + 4f, spec.left, spec.top - 2f);
            } else if (StringDecoder._se_v1("").intern().equals(spec.typographyRole)
                    || StringDecoder._se_v1("").intern().equals(spec.typographyRole)
                    || StringDecoder._se_v1("").intern().equals(spec.typographyRole)) {
                view.setGravity(Gravity.CENTER);
                addView(content, view, spec.width + 8f, spec.height + 4f, spec.left - 4f, spec.top - 2f);
            } else {
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // A label replaced by accountLabel gets a fixed 142-unit width, because its text
                // no longer matches the skin's measured width; an unchanged label with spec width
                // 60 gets 68.
                boolean labelChanged = !text.equals(spec.text);
                float localizedWidth = labelChanged ? 142f : spec.width + 8f;
                addView(content, view, localizedWidth,
                        spec.height + 4f, spec.left, spec.top - 2f);
            }
        }
    }

    /**
     * Swaps two specific skin label texts for replacement texts and returns any other text
     * unchanged.
     */
    private String accountLabel(String chineseSkinText) {
        if (StringDecoder._se_v1("").intern().equals(chineseSkinText)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(chineseSkinText)) {
            return StringDecoder._se_v1("").intern();
        }
        return chineseSkinText;
    }

    /**
     * Applies two fixed substring replacements to the notice text; empty input gives "".
     */
    private String formatNotice(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text
                .replace(StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern())
                .replace(StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern());
    }

    /**
     * Returns the first slice with the role in the current visual state, or null; the caller must
     * set verifying and currentType first.
     */
    private GatBindingAccountMaterial.SliceSpec findSlice(String role) {
        GatBindingAccountMaterial.SliceSpec[] slices = GatBindingAccountMaterial.SKINS[visualState()];
        for (GatBindingAccountMaterial.SliceSpec slice : slices) {
            if (role.equals(slice.role)) {
                return slice;
            }
        }
        return null;
    }

    /**
     * Same lookup as findSlice over the text specs' typographyRole.
     */
    private GatBindingAccountMaterial.TextSpec findText(String role) {
        GatBindingAccountMaterial.TextSpec[] texts = GatBindingAccountMaterial.TEXTS[visualState()];
        for (GatBindingAccountMaterial.TextSpec text : texts) {
            if (role.equals(text.typographyRole)) {
                return text;
            }
        }
        return null;
    }

    // Scales design units (375dp wide) to the current screen width
    private void updateScaleFactor() {
        // Width in dp is display pixels over density; 1080 px at density 2.625 gives about 411.4
        // dp and a factor of about 1.097. A non-positive width falls back to a factor of 1.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = (widthDp <= 0f ? DESIGN_WIDTH_DP : widthDp) / DESIGN_WIDTH_DP;
    }

    /**
     * Negative values come back unscaled so size constants such as the -1 passed as a width keep
     * their meaning.
     */
    private float scaleDimension(float value) {
        if (value < 0f) {
            return value;
        }
        return value * scaleFactor;
    }

    private float scaleFontSize(float value) {
        return value * scaleFactor;
    }

    /**
     * Scales design units and then converts dp to pixels.
     */
    private int toPixels(float value) {
        return AndroidUtilities.dp(scaleDimension(value));
    }

    /**
     * Only for a picked image: a 52-unit thumbnail centered across the upload rect 8 units below
     * its top, with a 14-unit status strip over the thumbnail's bottom edge. A URI that fails to
     * load leaves an empty white square.
     */
    private void addQrPreview(Context context, float[] rect) {
        if (TextUtils.isEmpty(pendingQrPreviewUri)) {
            return;
        }
        ImageView preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackgroundColor(Color.WHITE);
        preview.setContentDescription(StringDecoder._se_v1("").intern());
        try {
            preview.setImageURI(Uri.parse(pendingQrPreviewUri));
        } catch (Exception ignored) {
        }
        String previewUri = pendingQrPreviewUri;
        preview.setOnClickListener(view -> showQrPreview(previewUri, false));
        // Centering example: 27 + (327.667 - 52) / 2 = 164.83 units from the left.
        addView(content, preview, 52f, 52f,
                rect[0] + (rect[2] - 52f) / 2f, rect[1] + 8f);
        TextView status = measuredText(context,
                uploadingQr ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                9f, Color.WHITE, true);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(0x99000000);
        status.setOnClickListener(view -> showQrPreview(previewUri, false));
        addView(content, status, 52f, 14f,
                rect[0] + (rect[2] - 52f) / 2f, rect[1] + 46f);
    }

    /**
     * The USDT upload area sits high on the page because that type has no input rows above it.
     */
    private float[] uploadRectForCurrentType() {
        if (currentType == TYPE_USDT) {
            return new float[]{27.333f, 221.000f, 327.667f, 92.667f};
        }
        return new float[]{27.000f, 450.333f, 327.667f, 92.667f};
    }

    /**
     * Corner radius and stroke go through toPixels; a positive stroke never rounds below 1 px.
     */
    private GradientDrawable roundedRect(int color, float radiusDp, int strokeColor, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(radiusDp));
        if (strokeDp > 0f) {
            drawable.setStroke(Math.max(1, toPixels(strokeDp)), strokeColor);
        }
        return drawable;
    }

    /**
     * Plain single-line text field, transparent and unpadded so it lines up with the field art in
     * the skin.
     */
    private EditText addInput(Context context, String hint, float left, float top, float width, float height) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFontSize(12f));
        input.setTextColor(Color.BLACK);
        input.setHint(hint);
        input.setHintTextColor(-11579569);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setPadding(0, 0, 0, 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        addView(content, input, width, height, left, top);
        return input;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId,
                               float width, float height, float left, float top,
                               ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    /**
     * All four geometry values are scaled and used as top-left margins, so positions follow the
     * design coordinates directly.
     */
    private void addView(FrameLayout parent, View child,
                         float width, float height, float left, float top) {
        parent.addView(child, LayoutHelper.createFrame(
                scaleDimension(width),
                scaleDimension(height),
                Gravity.TOP | Gravity.LEFT,
                scaleDimension(left),
                scaleDimension(top),
                0,
                0));
    }

    /**
     * Text size uses the dip unit scaled by the screen factor, not sp, so the text stays aligned
     * to the skin art.
     */
    private TextView measuredText(Context context, String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFontSize(sizeSp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setSingleLine(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    /**
     * A null input passes because that field does not exist for this type; an empty one takes
     * focus, shows the message and fails.
     */
    private boolean requireInput(EditText input, String message) {
        if (input != null && TextUtils.isEmpty(value(input))) {
            input.requestFocus();
            showModal(StringDecoder._se_v1("").intern(), message);
            return false;
        }
        return true;
    }

    /**
     * Trimmed text, or "" when the field was not created in this render.
     */
    private String value(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * Built from the pending fields captured before the password view, since the form inputs no
     * longer exist then. The id of any saved account of this type is included; USDT sends its TRC
     * address as the account value; and a failed put returns the partly filled payload.
     */
    private JSONObject buildPayload(String password) {
        String idKey = StringDecoder._se_v1("").intern();
        JSONObject payload = new JSONObject();
        try {
            JSONObject existingAccount = accountsByType == null
                    ? null
                    : accountsByType.optJSONObject(typeName());
            if (existingAccount != null) {
                payload.put(idKey, existingAccount.optString(idKey));
            }
            payload.put(StringDecoder._se_v1("").intern(), typeName());
            payload.put(StringDecoder._se_v1("").intern(), approvedRealName);
            payload.put(StringDecoder._se_v1("").intern(), currentType == TYPE_USDT ? pendingTrcAddress : pendingAccount);
            payload.put(StringDecoder._se_v1("").intern(), pendingNickname);
            payload.put(StringDecoder._se_v1("").intern(), pendingBankName);
            payload.put(StringDecoder._se_v1("").intern(), pendingTrcAddress);
            payload.put(StringDecoder._se_v1("").intern(), pendingQrUrl);
            payload.put(StringDecoder._se_v1("").intern(), password);
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * The button stays disabled while either busy flag is set, and its label shows uploading over
     * submitting over the idle text.
     */
    private void setSubmitting(boolean value) {
        submitting = value;
        boolean disabled = value || uploadingQr;
        if (primaryButton != null) {
            primaryButton.setEnabled(!disabled);
        }
        if (primaryButtonText != null) {
            primaryButtonText.setText(uploadingQr
                    ? StringDecoder._se_v1("").intern()
                    : (value ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
        }
    }

    /**
     * Moves the cursor to the end; an empty value leaves the input as it is.
     */
    private void restoreInput(EditText input, String value) {
        if (input != null && !TextUtils.isEmpty(value)) {
            input.setText(value);
            input.setSelection(input.length());
        }
    }

    /**
     * Must run before anything that calls renderPage, because rendering discards the inputs; USDT
     * keeps its TRC address as the account and the real name always comes from approvedRealName.
     */
    private void capturePendingValues() {
        pendingRealName = approvedRealName;
        pendingAccount = currentType == TYPE_USDT ? pendingTrcAddress : value(accountInput);
        pendingNickname = value(nicknameInput);
        pendingBankName = value(bankNameInput);
    }

    /**
     * Leaves uploadingQr and qrUploadGeneration untouched, so an upload in flight still finishes
     * or rolls back by its generation.
     */
    private void clearPendingValues() {
        pendingRealName = "";
        pendingAccount = "";
        pendingNickname = "";
        pendingBankName = "";
        pendingTrcAddress = "";
        pendingQrUrl = "";
        pendingQrPreviewUri = "";
        qrPreviewBeforeUpload = "";
        qrPickerType = -1;
    }

    private void restorePendingValues() {
        restoreInput(realNameInput, pendingRealName);
        restoreInput(accountInput, pendingAccount);
        restoreInput(nicknameInput, pendingNickname);
        restoreInput(bankNameInput, pendingBankName);
    }

    /**
     * For USDT without an address it opens the address dialog in continue mode, which calls back
     * here after saving. Otherwise it validates, captures the fields, switches to the password
     * view and raises the keyboard.
     */
    private void onAccountConfirm(Context context) {
        if (submitting || uploadingQr) {
            return;
        }
        if (currentType == TYPE_USDT && TextUtils.isEmpty(pendingTrcAddress)) {
            showTrcAddressEditor(context, true);
            return;
        }
        if (!validateAccountFields()) {
            return;
        }
        capturePendingValues();
        verifying = true;
        renderPage(context);
        if (payPasswordInput != null) {
            payPasswordInput.requestFocus();
            AndroidUtilities.showKeyboard(payPasswordInput);
        }
    }

    /**
     * Checks run in order and stop at the first failure with its own message. Non-bank types need
     * pendingQrUrl, which only a completed upload or a saved account sets, so a local preview
     * alone is not enough.
     */
    private boolean validateAccountFields() {
        String title = StringDecoder._se_v1("").intern();
        if (currentType == TYPE_USDT && TextUtils.isEmpty(pendingTrcAddress)) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        if (!requireInput(realNameInput, currentType == TYPE_BANK
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern())) {
            return false;
        }
        if (currentType == TYPE_BANK && !requireInput(bankNameInput, StringDecoder._se_v1("").intern())) {
            return false;
        }
        if (!requireInput(accountInput, currentType == TYPE_BANK
                ? StringDecoder._se_v1("").intern()
                : (currentType == TYPE_ALIPAY ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()))) {
            return false;
        }
        if (currentType != TYPE_BANK && !requireInput(nicknameInput,
                currentType == TYPE_ALIPAY ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern())) {
            return false;
        }
        if (currentType != TYPE_BANK && TextUtils.isEmpty(pendingQrUrl)) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        return true;
    }

    /**
     * Guarded by the submitting flag so the keyboard action and the auto-submit cannot both send.
     */
    private void submitBinding() {
        if (submitting) {
            return;
        }
        String payPassword = value(payPasswordInput);
        if (TextUtils.isEmpty(payPassword)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        setSubmitting(true);
        protocolRepository.invokeBizRaw(
                StringDecoder._se_v1("").intern(),
                buildPayload(payPassword),
                (success, message, response) -> {
                    // Clears the busy state before either branch so the page rebuild and the retry
                    // see it off.
                    setSubmitting(false);
                    if (success) {
                        // On success the account object from the response replaces the saved one
                        // for its type, and the page leaves the password view, which usually shows
                        // the bound summary.
                        rememberAccount(response == null
                                ? null
                                : response.optJSONObject(StringDecoder._se_v1("").intern()));
                        verifying = false;
                        editingAccountType = -1;
                        clearPendingValues();
                        if (content != null) {
                            renderPage(content.getContext());
                        }
                        String fallback = StringDecoder._se_v1("").intern();
                        showModal(StringDecoder._se_v1("").intern(),
                                TextUtils.isEmpty(message) ? fallback : GatUserMessage.forDisplay(message, fallback));
                    } else {
                        // Clearing the field resets the cells through the TextWatcher; the user
                        // stays in the password view to retry.
                        if (payPasswordInput != null) {
                            payPasswordInput.setText("");
                            payPasswordInput.requestFocus();
                        }
                        String error = TextUtils.isEmpty(message)
                                ? StringDecoder._se_v1("").intern()
                                : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                        showModal(StringDecoder._se_v1("").intern(), error);
                    }
                });
    }

    /**
     * Returns null while verifying, so the password view never reads saved account data.
     */
    private JSONObject currentAccountObject() {
        if (accountsByType == null || verifying) {
            return null;
        }
        return accountsByType.optJSONObject(typeName());
    }

    /**
     * Keyed by the account's own type field; an object without one is dropped, and a later account
     * of the same type replaces the earlier one.
     */
    private void rememberAccount(JSONObject value) {
        if (value == null) {
            return;
        }
        if (accountsByType == null) {
            accountsByType = new JSONObject();
        }
        String type = value.optString(StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(type)) {
            return;
        }
        try {
            accountsByType.put(type, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * WeChat is also the fallback for any type value not listed.
     */
    private String typeName() {
        if (currentType == TYPE_ALIPAY) {
            return StringDecoder._se_v1("").intern();
        }
        if (currentType == TYPE_BANK) {
            return StringDecoder._se_v1("").intern();
        }
        if (currentType == TYPE_USDT) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private String displayTypeName() {
        if (currentType == TYPE_ALIPAY) {
            return StringDecoder._se_v1("").intern();
        }
        if (currentType == TYPE_BANK) {
            return StringDecoder._se_v1("").intern();
        }
        if (currentType == TYPE_USDT) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Captures the typed values first, because the result arrives later and the page is rebuilt
     * from the pending fields. qrPickerType records the tab and is reset if no chooser can start.
     */
    private void openQrImagePicker(Context context) {
        if (uploadingQr || submitting) {
            return;
        }
        capturePendingValues();
        qrPickerType = currentType;
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, StringDecoder._se_v1("").intern()),
                    REQUEST_PICK_QR_IMAGE);
        } catch (Exception e) {
            qrPickerType = -1;
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_QR_IMAGE) {
            return;
        }
        // The recorded type is read and cleared in one step so a second result for the same
        // request is treated as stale.
        int selectedType = qrPickerType;
        qrPickerType = -1;
        // Results are dropped when cancelled, empty, for another tab, while busy or in the
        // password view.
        if (resultCode != Activity.RESULT_OK
                || data == null
                || data.getData() == null
                || selectedType != currentType
                || uploadingQr
                || submitting
                || verifying) {
            return;
        }
        Uri uri = data.getData();
        Activity activity = getParentActivity();
        if (activity != null) {
            try {
                // Persistent read access is requested only when the result granted read access; a
                // failure is ignored and the upload still tries to read the URI.
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    activity.getContentResolver()
                            .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception ignored) {
            }
        }
        // The old preview is kept for rollback, and the new one shows at once with its uploading
        // status under a fresh generation.
        qrPreviewBeforeUpload = pendingQrPreviewUri;
        pendingQrPreviewUri = uri.toString();
        uploadingQr = true;
        int generation = ++qrUploadGeneration;
        if (content != null) {
            renderPage(content.getContext());
        }
        // The type name is taken now, and the upload is sent and checked against this value.
        prepareAndUploadQr(uri, typeName(), generation);
    }

    /**
     * Decoding and compression run on globalQueue; payload building and the request run back on
     * the UI thread. Each hop checks the generation so a superseded upload has no effect.
     */
    private void prepareAndUploadQr(Uri uri, String accountType, int generation) {
        Activity activity = getParentActivity();
        if (activity == null) {
            finishQrUploadFailure(generation, StringDecoder._se_v1("").intern());
            return;
        }
        Utilities.globalQueue.postRunnable(() -> {
            QrUpload prepared;
            try {
                // Any exception while reading or encoding is treated the same as an image that
                // cannot fit, and ends in the failure path.
                prepared = prepareQrUpload(activity, uri);
            } catch (Exception ignored) {
                prepared = null;
            }
            QrUpload upload = prepared;
            AndroidUtilities.runOnUIThread(() -> {
                if (generation != qrUploadGeneration) {
                    return;
                }
                if (upload == null) {
                    finishQrUploadFailure(generation, StringDecoder._se_v1("").intern());
                    return;
                }
                JSONObject payload = new JSONObject();
                try {
                    payload.put(StringDecoder._se_v1("").intern(), accountType);
                    payload.put(StringDecoder._se_v1("").intern(), upload.mimeType);
                    payload.put(StringDecoder._se_v1("").intern(),
                            Base64.encodeToString(upload.data, Base64.NO_WRAP));
                    payload.put(StringDecoder._se_v1("").intern(),
                            upload.contentHash);
                } catch (Exception ignored) {
                    finishQrUploadFailure(generation, StringDecoder._se_v1("").intern());
                    return;
                }
                protocolRepository.invokeBizRaw(
                        StringDecoder._se_v1("").intern(),
                        payload,
                        (success, message, response) -> {
                            if (generation != qrUploadGeneration) {
                                return;
                            }
                            long currentUserId = UserConfig.getInstance(currentAccount).getClientUserId();
                            String responseUrl = response == null ? "" : response.optString(
                                    StringDecoder._se_v1("").intern());
                            // The upload counts only if the response echoes the current user id,
                            // the type, the MIME type, the hash (ignoring case) and a size equal
                            // to the sent byte count, has a positive value in another field, and
                            // has a URL with the expected prefix. Any mismatch rolls the preview
                            // back.
                            if (!success
                                    || response == null
                                    || response.optLong(StringDecoder._se_v1("").intern()) != currentUserId
                                    || !accountType.equals(response.optString(StringDecoder._se_v1("").intern()))
                                    || !upload.mimeType.equals(response.optString(StringDecoder._se_v1("").intern()))
                                    || !upload.contentHash.equalsIgnoreCase(response.optString(StringDecoder._se_v1("").intern()))
                                    || response.optLong(StringDecoder._se_v1("").intern()) != upload.data.length
                                    || response.optLong(StringDecoder._se_v1("").intern()) <= 0
                                    || !responseUrl.startsWith(StringDecoder._se_v1("").intern())) {
                                finishQrUploadFailure(generation, TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message);
                                return;
                            }
                            // The new preview stays and pendingQrUrl now satisfies
                            // validateAccountFields.
                            uploadingQr = false;
                            pendingQrUrl = responseUrl;
                            qrPreviewBeforeUpload = "";
                            if (content != null) {
                                renderPage(content.getContext());
                            }
                            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        });
            });
        });
    }

    /**
     * A call from a superseded upload is ignored; otherwise the busy flag clears and the preview
     * from before this upload returns.
     */
    private void finishQrUploadFailure(int generation, String message) {
        if (generation != qrUploadGeneration) {
            return;
        }
        uploadingQr = false;
        pendingQrPreviewUri = qrPreviewBeforeUpload;
        qrPreviewBeforeUpload = "";
        if (content != null) {
            renderPage(content.getContext());
        }
        showModal(StringDecoder._se_v1("").intern(),
                GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
    }

    /**
     * The lambda given to GatCollectImageView receives requiestViewer and answers through its run
     * method. Values without the expected prefix, such as a local content URI, are passed straight
     * through; prefixed values are fetched through the protocol and answered with a data URL or
     * null.
     */
    private void showQrPreview(String preview, boolean webUrl) {
        Activity activity = getParentActivity();
        if (activity == null || TextUtils.isEmpty(preview)) {
            return;
        }
        // Type and user id are captured when the dialog opens, so the response is checked against
        // the request's values even if state changes later.
        String accountType = typeName();
        long requestUserId = getUserConfig().getClientUserId();
        ScrollView scrollView = new ScrollView(activity);
        // Remote QR images are fetched through the protocol and verified before display
        GatCollectImageView image = new GatCollectImageView(activity, requiestViewer -> {
            if (!preview.startsWith(StringDecoder._se_v1("").intern())) {
                requiestViewer.run(preview);
                return;
            }
            JSONObject query = new JSONObject();
            try {
                query.put(StringDecoder._se_v1("").intern(), accountType);
                query.put(StringDecoder._se_v1("").intern(), preview);
            } catch (Exception ignored) {
                requiestViewer.run(null);
                return;
            }
            // The timeout and the response both run on the UI thread and share this flag, so
            // whichever comes first answers and the other does nothing; with no response, null is
            // sent after 25 seconds.
            boolean[] completed = new boolean[1];
            Runnable timeout = () -> {
                if (completed[0]) {
                    return;
                }
                completed[0] = true;
                requiestViewer.run(null);
            };
            AndroidUtilities.runOnUIThread(timeout, 25000L);
            protocolRepository.invokeBizRaw(
                    StringDecoder._se_v1("").intern(),
                    query,
                    (success, message, response) -> Utilities.globalQueue.postRunnable(() -> {
                        String dataUrlPrefix = StringDecoder._se_v1("").intern();
                        String dataUrl = null;
                        if (success
                                && response != null
                                && response.optLong(StringDecoder._se_v1("").intern()) == requestUserId
                                && accountType.equals(response.optString(StringDecoder._se_v1("").intern()))
                                && preview.equals(response.optString(StringDecoder._se_v1("").intern()))
                                && response.optLong(StringDecoder._se_v1("").intern()) > 0) {
                            String sizeKey = StringDecoder._se_v1("").intern();
                            // The size must be between 1 and 786432 bytes, the same 768 * 1024
                            // limit prepareQrUpload enforces.
                            if (response.optLong(sizeKey) > 0L && response.optLong(sizeKey) <= 786432L) {
                                String mimeType = response.optString(StringDecoder._se_v1("").intern());
                                String data = response.optString(StringDecoder._se_v1("").intern());
                                try {
                                    // Only two MIME types are accepted; base64 text of 786432
                                    // bytes is 1048576 characters, so the 1052672 length bound
                                    // admits the largest allowed image.
                                    if ((StringDecoder._se_v1("").intern().equals(mimeType)
                                            || StringDecoder._se_v1("").intern().equals(mimeType))
                                            && data.length() <= 1052672) {
                                        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                                        // The decoded byte count must equal the reported size and
                                        // the sha256 result must match the reported hash; only
                                        // then is the data URL assembled from the prefix, the MIME
                                        // type, a separator and the original base64 text.
                                        if (bytes.length == response.optLong(sizeKey)
                                                && sha256(bytes).equalsIgnoreCase(response.optString(
                                                        StringDecoder._se_v1("").intern()))) {
                                            dataUrl = dataUrlPrefix + mimeType + StringDecoder._se_v1("").intern() + data;
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        String resolvedDataUrl = dataUrl;
                        AndroidUtilities.runOnUIThread(() -> {
                            if (!completed[0]) {
                                completed[0] = true;
                                AndroidUtilities.cancelRunOnUIThread(timeout);
                                requiestViewer.run(resolvedDataUrl);
                            }
                        });
                    }));
        });
        scrollView.addView(image, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout imageContent = new FrameLayout(activity);
        // The image scrolls inside a 360 dp frame, and the title adds a suffix depending on
        // whether the source is a server URL.
        imageContent.addView(scrollView, LayoutHelper.createFrame(-1, 360f));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(displayTypeName() + (webUrl ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
        builder.setView(imageContent);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    // Downscales the picked image and re-encodes it until it fits the upload size limit
    private static QrUpload prepareQrUpload(Activity activity, Uri uri) throws Exception {
        // The first pass reads only the dimensions; images with no size or a side over 16384 are
        // rejected before any pixels are decoded.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 16384 || bounds.outHeight > 16384) {
            return null;
        }
        int sample = 1;
        // The sample size doubles until the longest side divided by it is at most 2048; a 5000 px
        // side gives 5000, 2500 and then 1250, so sample 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2048) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(input, null, options);
        }
        if (decoded == null) {
            return null;
        }
        try {
            int largestSide = Math.max(decoded.getWidth(), decoded.getHeight());
            // The longest side is then capped at 1280; a 2000x1500 decode scales by 0.64 to
            // 1280x960.
            if (largestSide > 1280) {
                float scale = 1280f / largestSide;
                Bitmap scaled = Bitmap.createScaledBitmap(
                        decoded,
                        Math.max(1, Math.round(decoded.getWidth() * scale)),
                        Math.max(1, Math.round(decoded.getHeight() * scale)),
                        true);
                decoded.recycle();
                decoded = scaled;
            }
            // Lossless PNG is tried first and kept if it is at most 768 KiB.
            byte[] png = compressBitmap(decoded, Bitmap.CompressFormat.PNG, 100);
            if (png.length <= 768 * 1024) {
                return QrUpload.create(StringDecoder._se_v1("").intern(), png);
            }
            // Before JPEG the bitmap is drawn over white, since JPEG stores no alpha and
            // transparent areas would otherwise not come out white.
            Bitmap opaque = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(opaque);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(decoded, 0, 0, null);
            if (opaque != decoded) {
                decoded.recycle();
            }
            decoded = opaque;
            // Up to four rounds try qualities 90 down to 60, and each round that fails shrinks the
            // bitmap to 75%; if nothing fits, the result is null.
            int[] qualities = {90, 85, 80, 75, 70, 65, 60};
            for (int attempt = 0; attempt < 4; attempt++) {
                for (int index = 0; index < 7; index++) {
                    byte[] jpeg = compressBitmap(decoded, Bitmap.CompressFormat.JPEG, qualities[index]);
                    if (jpeg.length <= 768 * 1024) {
                        return QrUpload.create(StringDecoder._se_v1("").intern(), jpeg);
                    }
                }
                int nextWidth = Math.max(1, Math.round(decoded.getWidth() * 0.75f));
                int nextHeight = Math.max(1, Math.round(decoded.getHeight() * 0.75f));
                // Stops early once rounding can no longer shrink the bitmap, as at 1x1.
                if (nextWidth == decoded.getWidth() && nextHeight == decoded.getHeight()) {
                    break;
                }
                Bitmap resized = Bitmap.createScaledBitmap(decoded, nextWidth, nextHeight, true);
                decoded.recycle();
                decoded = resized;
            }
            return null;
        } finally {
            // Recycles whichever bitmap decoded refers to last; the returned bytes are already a
            // separate array.
            if (!decoded.isRecycled()) {
                decoded.recycle();
            }
        }
    }

    /**
     * For PNG the quality argument is ignored by the platform, since that format is lossless.
     */
    private static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(format, quality, output);
        return output.toByteArray();
    }

    /**
     * Hashes with the MessageDigest algorithm named by the decoded string and appends each byte,
     * masked to 0..255, through a format string; callers compare the result with equalsIgnoreCase.
     */
    private static String sha256(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(StringDecoder._se_v1("").intern());
        byte[] hash = digest.digest(data);
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte value : hash) {
            builder.append(String.format(StringDecoder._se_v1("").intern(), value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Holds encoded bytes, their MIME label and a hash computed once in create, so the payload and
     * the response check use the same hash.
     */
    private static final class QrUpload {
        final String mimeType;
        final byte[] data;
        final String contentHash;

        private QrUpload(String mimeType, byte[] data, String contentHash) {
            this.mimeType = mimeType;
            this.data = data;
            this.contentHash = contentHash;
        }

        static QrUpload create(String mimeType, byte[] data) throws Exception {
            return new QrUpload(mimeType, data, sha256(data));
        }
    }

    /**
     * Fills the TRC address (one key, falling back to another) and the QR URL from the saved
     * account only when they are empty, so values set in this session are not overwritten.
     */
    private void preloadCurrentAccountValues() {
        JSONObject account = currentAccountObject();
        if (account == null) {
            return;
        }
        if (TextUtils.isEmpty(pendingTrcAddress)) {
            pendingTrcAddress = account.optString(StringDecoder._se_v1("").intern(),
                    account.optString(StringDecoder._se_v1("").intern()));
        }
        if (TextUtils.isEmpty(pendingQrUrl)) {
            pendingQrUrl = account.optString(StringDecoder._se_v1("").intern());
        }
    }

    /**
     * USDT first reads its own key and falls back to the general account key; an empty value shows
     * fallback text, otherwise a prefix plus the masked account.
     */
    private String boundAccountSummary(JSONObject account) {
        if (account == null) {
            return "";
        }
        String accountKey = StringDecoder._se_v1("").intern();
        String value = account.optString(currentType == TYPE_USDT
                ? StringDecoder._se_v1("").intern()
                : accountKey);
        if (TextUtils.isEmpty(value)) {
            value = account.optString(accountKey);
        }
        return TextUtils.isEmpty(value)
                ? StringDecoder._se_v1("").intern()
                : (StringDecoder._se_v1("").intern() + maskAccount(value));
    }

    /**
     * Up to 4 characters stay visible; "12345678" becomes "12" + mask + "78" and "13812345678"
     * becomes "138" + mask + "5678".
     */
    private String maskAccount(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String text = value.trim();
        int length = text.length();
        if (length <= 4) {
            return text;
        }
        String mask = StringDecoder._se_v1("").intern();
        if (length <= 8) {
            return text.substring(0, 2) + mask + text.substring(length - 2);
        }
        return text.substring(0, 3) + mask + text.substring(length - 4);
    }

    /**
     * The normalized status field overrides the plain one, which has its own default. Only a match
     * with one decoded status, ignoring case, together with a non-empty name sets
     * approvedRealName; otherwise it stays "" and a prompt is shown.
     */
    private void loadApprovedRealName(Context context) {
        protocolRepository.invokeBizRaw(
                StringDecoder._se_v1("").intern(),
                null,
                (success, message, response) -> {
                    String title = StringDecoder._se_v1("").intern();
                    if (!success || response == null) {
                        String fallback = StringDecoder._se_v1("").intern();
                        showModal(title,
                                TextUtils.isEmpty(message) ? fallback : GatUserMessage.forDisplay(message, fallback));
                        return;
                    }
                    String status = response.optString(StringDecoder._se_v1("").intern(),
                            StringDecoder._se_v1("").intern());
                    String normalizedStatus = response.optString(
                            StringDecoder._se_v1("").intern(), status);
                    String verifiedName = response.optString(StringDecoder._se_v1("").intern(), "").trim();
                    if (!StringDecoder._se_v1("").intern().equalsIgnoreCase(normalizedStatus)
                            || TextUtils.isEmpty(verifiedName)) {
                        showModal(title, StringDecoder._se_v1("").intern());
                        return;
                    }
                    // Setting the pending name too keeps the name shown after later re-renders,
                    // and the current input is locked at once if it exists.
                    approvedRealName = verifiedName;
                    pendingRealName = verifiedName;
                    lockRealNameInput();
                });
    }

    /**
     * The input is always disabled and unfocusable; its hint shows only while no approved name
     * exists.
     */
    private void lockRealNameInput() {
        if (realNameInput == null) {
            return;
        }
        realNameInput.setText(approvedRealName);
        realNameInput.setHint(TextUtils.isEmpty(approvedRealName) ? StringDecoder._se_v1("").intern() : "");
        realNameInput.setEnabled(false);
        realNameInput.setFocusable(false);
        realNameInput.setTextColor(Color.BLACK);
    }

    /**
     * Fills only an empty input, so it never replaces text the user typed.
     */
    private void setInput(EditText input, String value) {
        if (input != null && !TextUtils.isEmpty(value) && TextUtils.isEmpty(input.getText())) {
            input.setText(value);
        }
    }

    /**
     * An empty entry shows a prompt and leaves the stored address unchanged. In continue mode a
     * saved address goes back into onAccountConfirm, which now passes the address check.
     */
    private void showTrcAddressEditor(Context context, boolean continueAfterSave) {
        if (getParentActivity() == null) {
            return;
        }
        FrameLayout inputLayout = new FrameLayout(getParentActivity());
        inputLayout.setPadding(AndroidUtilities.dp(24f), AndroidUtilities.dp(8f), AndroidUtilities.dp(24f), 0);
        EditText input = new EditText(getParentActivity());
        input.setSingleLine(true);
        input.setText(pendingTrcAddress == null ? "" : pendingTrcAddress);
        input.setHint(StringDecoder._se_v1("").intern());
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        inputLayout.addView(input, LayoutHelper.createFrame(-1, 48, Gravity.TOP | Gravity.LEFT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setView(inputLayout);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            String value = input.getText() == null ? "" : input.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                return;
            }
            pendingTrcAddress = value;
            if (continueAfterSave) {
                onAccountConfirm(context);
            }
        });
        showDialog(builder.create());
    }

    private void showModal(String title, String message) {
        // GatRealNameGate gets the message first; when it returns true, no dialog is shown here.
        if (GatRealNameGate.showAuthenticationRequired(this, message)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

}
