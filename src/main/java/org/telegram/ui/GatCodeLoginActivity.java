package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/*
 * 登录界面（验证码登录）
 * 纯代码实现
 */
public class GatCodeLoginActivity extends Activity {

    private final GatAuthSecurity authSecurity = new GatAuthSecurity(this);
    private int resumedConnectionAccount = -1;

    private EditTextBoldCursor phoneInput;
    private EditTextBoldCursor codeInput;
    private CheckBox agreementCheckBox;
    private TextView loginButton;
    private TextView registerButton;
    private TextView getCodeButton;
    private TextView modalTitle;
    private TextView modalContent;
    private TextView modalConfirmButton;
    private FrameLayout modalOverlay;
    private LinearLayout modalPanel;

    private String phoneCodeHash = "";
    private int loginRequestToken;
    private AlertDialog googleLoginDialog;
    private boolean isSubmitting = false;
    private boolean requestingCode = false;
    private Runnable countdownRunnable;
    private Runnable autoSubmitRunnable;
    private int countdownSeconds = 0;
    private ImageView clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2B3DDF, 0xFF7BC8FF});
        root.setBackground(bg);

        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT);
        root.addView(mainContainer, rootParams);

        buildTopBar(mainContainer);
        buildTitle(mainContainer);
        buildFormArea(mainContainer);
        buildModalOverlay(root);

        setContentView(root);

        handleIntentParams();
    }

    private void handleIntentParams() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(H2725822d._se_v1("").intern())) {
            String phone = extras.getString(H2725822d._se_v1("").intern(), "");
            if (!TextUtils.isEmpty(phone)) {
                phoneInput.setText(phone.replace(H2725822d._se_v1("").intern(), "").trim());
            }
        }
    }

    private void buildTopBar(LinearLayout container) {
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams topParams = LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, 100, Gravity.TOP | Gravity.FILL_HORIZONTAL, 16, 8, 16, 0);
        container.addView(topRow, topParams);

        TextView registerLabel = new TextView(this);
        registerLabel.setText(H2725822d._se_v1("").intern());
        registerLabel.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(registerLabel, 15);
        registerLabel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        registerLabel.setGravity(Gravity.CENTER);
        registerLabel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), Color.WHITE));
        registerLabel.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6), AndroidUtilities.dp(14), AndroidUtilities.dp(6));
        topRow.addView(registerLabel, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        View spacer = new View(this);
        topRow.addView(spacer, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1.0f));

        LinearLayout proxyBtn = new LinearLayout(this);
        proxyBtn.setOrientation(LinearLayout.HORIZONTAL);
        proxyBtn.setGravity(Gravity.CENTER_VERTICAL);
        proxyBtn.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), 0x22FFFFFF));
        proxyBtn.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(6), AndroidUtilities.dp(10), AndroidUtilities.dp(6));
        proxyBtn.setOnClickListener(v -> {
            Intent intent = new Intent(GatCodeLoginActivity.this, ProxyListActivity.class);
            startActivity(intent);
        });

        ImageView proxyIcon = new ImageView(this);
        proxyIcon.setImageResource(R.drawable.ic_gat_network);
        proxyIcon.setColorFilter(Color.WHITE);
        proxyBtn.addView(proxyIcon, LayoutHelper.createLinear(18, 18));

        TextView proxyText = new TextView(this);
        proxyText.setText(H2725822d._se_v1("").intern());
        proxyText.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(proxyText, 13);
        proxyBtn.addView(proxyText, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 4, 0, 0, 0));

        topRow.addView(proxyBtn, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
    }

    private void buildTitle(LinearLayout container) {
        TextView title = new TextView(this);
        title.setText(H2725822d._se_v1("").intern());
        title.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(title, 32);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setShadowLayer(AndroidUtilities.dp(3), 1, 1, 0x33000000);
        if (Build.VERSION.SDK_INT >= 28) {
            title.setOutlineAmbientShadowColor(0x33000000);
            title.setOutlineSpotShadowColor(0x33000000);
        }
        LinearLayout.LayoutParams titleParams = LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT, 8, 20, 8, 0);
        container.addView(title, titleParams);
    }

    private void buildFormArea(LinearLayout container) {
        LinearLayout formContainer = new LinearLayout(this);
        formContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams formParams = LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, 0, 1.0f,
                Gravity.TOP | Gravity.FILL_HORIZONTAL, 18, 12, 18, 0);
        container.addView(formContainer, formParams);

        buildPhoneInputArea(formContainer);
        buildCodeInputArea(formContainer);
        buildPasswordLoginButton(formContainer);
        buildAgreementRow(formContainer);
        buildLoginRegisterButtons(formContainer);
        buildBottomLinks(formContainer);
        buildFooter(formContainer);
    }

    private void buildPasswordLoginButton(LinearLayout formContainer) {
        passwordLoginButton = new TextView(this);
        passwordLoginButton.setText(H2725822d._se_v1("").intern());
        passwordLoginButton.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(passwordLoginButton, 14);
        passwordLoginButton.setGravity(Gravity.CENTER);
        GradientDrawable pwdBtnBg = new GradientDrawable();
        pwdBtnBg.setColor(Color.TRANSPARENT);
        pwdBtnBg.setStroke(AndroidUtilities.dp(1), Color.WHITE);
        pwdBtnBg.setCornerRadius(AndroidUtilities.dp(20));
        passwordLoginButton.setBackground(pwdBtnBg);
        passwordLoginButton.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(7), AndroidUtilities.dp(24), AndroidUtilities.dp(7));
        passwordLoginButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, GatLoginActivity.class);
            startActivity(intent);
        });

        LinearLayout.LayoutParams pwdBtnParams = LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 22, 0, 0);
        formContainer.addView(passwordLoginButton, pwdBtnParams);
    }

    private void buildPhoneInputArea(LinearLayout formContainer) {
        LinearLayout phoneLabelRow = new LinearLayout(this);
        phoneLabelRow.setOrientation(LinearLayout.HORIZONTAL);
        phoneLabelRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams phoneLabelRowParams = LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT, 0, 10, 0, 6);
        formContainer.addView(phoneLabelRow, phoneLabelRowParams);

        ImageView phoneIcon = new ImageView(this);
        phoneIcon.setImageResource(R.drawable.ic_gat_user);
        phoneIcon.setColorFilter(Color.WHITE);
        LinearLayout.LayoutParams phoneIconParams = LayoutHelper.createLinear(18, 18);
        phoneLabelRow.addView(phoneIcon, phoneIconParams);

        TextView phoneLabel = new TextView(this);
        phoneLabel.setText(H2725822d._se_v1("").intern());
        phoneLabel.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(phoneLabel, 15);
        LinearLayout.LayoutParams phoneLabelParams = LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL, 6, 0, 0, 0);
        phoneLabelRow.addView(phoneLabel, phoneLabelParams);

        FrameLayout inputWrapper = new FrameLayout(this);
        inputWrapper.setBackground(Theme.createRoundRectDrawable(
                AndroidUtilities.dp(25), Color.WHITE));
        LinearLayout.LayoutParams wrapperParams = LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, 50);
        formContainer.addView(inputWrapper, wrapperParams);

        phoneInput = new EditTextBoldCursor(this);
        phoneInput.setHint(H2725822d._se_v1("").intern());
        phoneInput.setHintTextColor(0xB0BEC5);
        phoneInput.setTextColor(0xFF333333);
        GatPsdText.setFixedTextSize(phoneInput, 15);
        phoneInput.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        phoneInput.setSingleLine(true);
        phoneInput.setBackground(null);
        phoneInput.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(40), 0);

        FrameLayout.LayoutParams phoneInputParams = LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        inputWrapper.addView(phoneInput, phoneInputParams);

        clearButton = new ImageView(this);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setColorFilter(0xFF999999);
        clearButton.setScaleType(ImageView.ScaleType.CENTER);
        clearButton.setPadding(AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6));
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(v -> {
            phoneInput.setText("");
            clearButton.setVisibility(View.GONE);
            phoneInput.requestFocus();
        });

        FrameLayout.LayoutParams clearParams = LayoutHelper.createFrame(
                28, 28, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                0, 0, 6, 0);
        inputWrapper.addView(clearButton, clearParams);

        phoneInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void buildCodeInputArea(LinearLayout formContainer) {
        LinearLayout codeLabelRow = new LinearLayout(this);
        codeLabelRow.setOrientation(LinearLayout.HORIZONTAL);
        codeLabelRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams codeLabelRowParams = LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT, 0, 12, 0, 6);
        formContainer.addView(codeLabelRow, codeLabelRowParams);

        ImageView codeIcon = new ImageView(this);
        codeIcon.setImageResource(R.drawable.ic_gat_password);
        codeIcon.setColorFilter(Color.WHITE);
        LinearLayout.LayoutParams codeIconParams = LayoutHelper.createLinear(18, 18);
        codeLabelRow.addView(codeIcon, codeIconParams);

        TextView codeLabel = new TextView(this);
        codeLabel.setText(H2725822d._se_v1("").intern());
        codeLabel.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(codeLabel, 15);
        LinearLayout.LayoutParams codeLabelParams = LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL, 6, 0, 0, 0);
        codeLabelRow.addView(codeLabel, codeLabelParams);

        FrameLayout codeWrapper = new FrameLayout(this);
        codeWrapper.setBackground(Theme.createRoundRectDrawable(
                AndroidUtilities.dp(25), Color.WHITE));
        LinearLayout.LayoutParams codeWrapperParams = LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, 50);
        formContainer.addView(codeWrapper, codeWrapperParams);

        codeInput = new EditTextBoldCursor(this);
        codeInput.setHint(H2725822d._se_v1("").intern());
        codeInput.setHintTextColor(0xB0BEC5);
        codeInput.setTextColor(0xFF333333);
        GatPsdText.setFixedTextSize(codeInput, 15);
        codeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        codeInput.setSingleLine(true);
        codeInput.setBackground(null);
        codeInput.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(90), 0);
        codeInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                AndroidUtilities.cancelRunOnUIThread(autoSubmitRunnable);
                // A full 6-digit code after a code request submits automatically
                if (s.length() == 6 && !TextUtils.isEmpty(phoneCodeHash)) {
                    autoSubmitRunnable = () -> onNextPressed();
                    AndroidUtilities.runOnUIThread(autoSubmitRunnable, 300);
                }
            }
        });

        FrameLayout.LayoutParams codeInputParams = LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        codeWrapper.addView(codeInput, codeInputParams);

        getCodeButton = new TextView(this);
        getCodeButton.setFontFeatureSettings(H2725822d._se_v1("").intern());
        getCodeButton.setText(H2725822d._se_v1("").intern());
        getCodeButton.setTextColor(0xFF2B3DDF);
        GatPsdText.setFixedTextSize(getCodeButton, 13);
        getCodeButton.setGravity(Gravity.CENTER);
        GradientDrawable codeButtonBg = new GradientDrawable();
        codeButtonBg.setColor(Color.WHITE);
        codeButtonBg.setStroke(AndroidUtilities.dp(1), 0xFF2B3DDF);
        codeButtonBg.setCornerRadius(AndroidUtilities.dp(15));
        getCodeButton.setBackground(codeButtonBg);
        getCodeButton.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(5), AndroidUtilities.dp(12), AndroidUtilities.dp(5));
        getCodeButton.setOnClickListener(v -> requestCode());

        FrameLayout.LayoutParams getCodeParams = LayoutHelper.createFrame(
                LayoutHelper.WRAP_CONTENT, 32,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                0, 0, 8, 0);
        codeWrapper.addView(getCodeButton, getCodeParams);
    }

    private void buildAgreementRow(LinearLayout formContainer) {
        LinearLayout agreeRow = new LinearLayout(this);
        agreeRow.setOrientation(LinearLayout.HORIZONTAL);
        agreeRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LinearLayout.LayoutParams agreeRowParams = LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT, 0, 18, 0, 0);
        formContainer.addView(agreeRow, agreeRowParams);

        agreementCheckBox = new CheckBox(this);
        agreementCheckBox.setButtonDrawable(R.drawable.gat_checkbox_bg);
        agreementCheckBox.setPadding(0, 0, AndroidUtilities.dp(6), 0);
        LinearLayout.LayoutParams checkParams = LayoutHelper.createLinear(22, 22);
        agreeRow.addView(agreementCheckBox, checkParams);

        TextView agreeText = new TextView(this);
        agreeText.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(agreeText, 12);
        GatAgreementActivity.applyLinks(this, agreeText);
        LinearLayout.LayoutParams agreeTextParams = LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL, 4, 0, 0, 0);
        agreeRow.addView(agreeText, agreeTextParams);
    }

    private TextView passwordLoginButton;

    private void buildLoginRegisterButtons(LinearLayout formContainer) {
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams btnRowParams = LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0);
        formContainer.addView(btnRow, btnRowParams);

        loginButton = new TextView(this);
        loginButton.setText(H2725822d._se_v1("").intern());
        loginButton.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(loginButton, 17);
        loginButton.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        loginButton.setGravity(Gravity.CENTER);
        GradientDrawable loginBtnBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFFFFF, 0xFFF0F4FF});
        loginBtnBg.setCornerRadius(AndroidUtilities.dp(22));
        loginButton.setBackground(loginBtnBg);
        loginButton.setOnClickListener(v -> onNextPressed());

        LinearLayout.LayoutParams btnParams = LayoutHelper.createLinear(
                0, 48, 1.0f, Gravity.CENTER_HORIZONTAL, 0, 0, 8, 0);
        btnRow.addView(loginButton, btnParams);

        registerButton = new TextView(this);
        registerButton.setText(H2725822d._se_v1("").intern());
        registerButton.setTextColor(0xFF222222);
        GatPsdText.setFixedTextSize(registerButton, 17);
        registerButton.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        registerButton.setGravity(Gravity.CENTER);
        GradientDrawable regBtnBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFFFFF, 0xFFF0F4FF});
        regBtnBg.setCornerRadius(AndroidUtilities.dp(22));
        registerButton.setBackground(regBtnBg);
        registerButton.setOnClickListener(v -> {
            String phone = phoneInput.getText().toString().trim();
            Intent intent = new Intent(GatCodeLoginActivity.this, GatRegisterActivity.class);
            if (!TextUtils.isEmpty(phone)) {
                String phoneWithCountry = H2725822d._se_v1("").intern() + phone;
                intent.putExtra(H2725822d._se_v1("").intern(),
                        phoneWithCountry);
            }
            startActivity(intent);
        });

        LinearLayout.LayoutParams regBtnParams = LayoutHelper.createLinear(
                0, 48, 1.0f, Gravity.CENTER_HORIZONTAL, 8, 0, 0, 0);
        btnRow.addView(registerButton, regBtnParams);
    }

    private void buildBottomLinks(LinearLayout formContainer) {
        LinearLayout linksRow = new LinearLayout(this);
        linksRow.setOrientation(LinearLayout.HORIZONTAL);
        linksRow.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams linksRowParams = LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0);
        formContainer.addView(linksRow, linksRowParams);

        LinearLayout forgotPwdBtn = new LinearLayout(this);
        forgotPwdBtn.setOrientation(LinearLayout.HORIZONTAL);
        forgotPwdBtn.setGravity(Gravity.CENTER_VERTICAL);
        forgotPwdBtn.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(15), 0x22FFFFFF));
        forgotPwdBtn.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(5), AndroidUtilities.dp(10), AndroidUtilities.dp(5));
        forgotPwdBtn.setOnClickListener(v -> {
            Intent intent = new Intent(GatCodeLoginActivity.this, GatForgotPasswordActivity.class);
            startActivity(intent);
        });

        TextView forgotPwdText = new TextView(this);
        forgotPwdText.setText(H2725822d._se_v1("").intern());
        forgotPwdText.setTextColor(0xCCFFFFFF);
        GatPsdText.setFixedTextSize(forgotPwdText, 12);
        forgotPwdBtn.addView(forgotPwdText, LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        ImageView forgotPwdIcon = new ImageView(this);
        forgotPwdIcon.setImageResource(android.R.drawable.ic_dialog_info);
        forgotPwdIcon.setColorFilter(0x99FFFFFF);
        forgotPwdIcon.setScaleType(ImageView.ScaleType.CENTER);
        forgotPwdBtn.addView(forgotPwdIcon, LayoutHelper.createLinear(14, 14,
                Gravity.CENTER_VERTICAL, 2, 0, 0, 0));
        linksRow.addView(forgotPwdBtn, LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 0, 30, 0));

        LinearLayout customerServiceBtn = new LinearLayout(this);
        customerServiceBtn.setOrientation(LinearLayout.HORIZONTAL);
        customerServiceBtn.setGravity(Gravity.CENTER_VERTICAL);
        customerServiceBtn.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(15), 0x22FFFFFF));
        customerServiceBtn.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(5), AndroidUtilities.dp(10), AndroidUtilities.dp(5));
        customerServiceBtn.setOnClickListener(v -> {
            ApplicationLoader.applicationLoaderInstance.openCustomerService(this);
        });

        ImageView giftIcon = new ImageView(this);
        giftIcon.setImageResource(R.drawable.ic_gat_invite);
        giftIcon.setColorFilter(0x99FFFFFF);
        giftIcon.setScaleType(ImageView.ScaleType.CENTER);
        customerServiceBtn.addView(giftIcon, LayoutHelper.createLinear(14, 14,
                Gravity.CENTER_VERTICAL, 0, 0, 2, 0));

        TextView customerServiceText = new TextView(this);
        customerServiceText.setText(H2725822d._se_v1("").intern());
        customerServiceText.setTextColor(0xCCFFFFFF);
        GatPsdText.setFixedTextSize(customerServiceText, 12);
        customerServiceBtn.addView(customerServiceText, LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        linksRow.addView(customerServiceBtn, LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
    }

    private void buildFooter(LinearLayout formContainer) {
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams footerParams = LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 28, 0, 12);
        formContainer.addView(footer, footerParams);

        TextView versionText = new TextView(this);
        versionText.setText(H2725822d._se_v1("").intern());
        versionText.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(versionText, 14);
        versionText.setGravity(Gravity.CENTER);
        footer.addView(versionText, LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));

        TextView emailText = new TextView(this);
        emailText.setText(H2725822d._se_v1("").intern());
        emailText.setTextColor(0xFFFFFFFF);
        GatPsdText.setFixedTextSize(emailText, 17);
        emailText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        emailText.setGravity(Gravity.CENTER);
        footer.addView(emailText, LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
    }

    private void buildModalOverlay(FrameLayout root) {
        modalOverlay = new FrameLayout(this);
        modalOverlay.setBackgroundColor(0xB2000000);
        modalOverlay.setVisibility(View.GONE);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT);
        root.addView(modalOverlay, overlayParams);

        modalPanel = new LinearLayout(this);
        modalPanel.setOrientation(LinearLayout.VERTICAL);
        modalPanel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Color.WHITE));
        modalPanel.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        FrameLayout.LayoutParams modalParams = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER);
        modalOverlay.addView(modalPanel, modalParams);
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).leftMargin = AndroidUtilities.dp(40);
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).rightMargin = AndroidUtilities.dp(40);

        modalTitle = new TextView(this);
        modalTitle.setText(H2725822d._se_v1("").intern());
        modalTitle.setTextColor(0xFF333333);
        modalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        modalTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        modalTitle.setGravity(Gravity.CENTER);
        modalPanel.addView(modalTitle, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 0, 0, 16));

        modalContent = new TextView(this);
        modalContent.setTextColor(0xFF666666);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        modalContent.setGravity(Gravity.CENTER);
        modalContent.setLineSpacing(AndroidUtilities.dp(4), 1.0f);
        modalPanel.addView(modalContent, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20));

        modalConfirmButton = new TextView(this);
        modalConfirmButton.setText(H2725822d._se_v1("").intern());
        modalConfirmButton.setTextColor(Color.WHITE);
        modalConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        modalConfirmButton.setGravity(Gravity.CENTER);
        modalConfirmButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xFF2B3DDF));
        modalConfirmButton.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        modalConfirmButton.setOnClickListener(v -> hideModal());
        modalPanel.addView(modalConfirmButton, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, 44,
                Gravity.CENTER_HORIZONTAL));
    }

    private void onNextPressed() {
        if (isSubmitting) return;

        String phone = phoneInput.getText() != null ? phoneInput.getText().toString().trim() : "";
        String code = codeInput.getText() != null ? codeInput.getText().toString().trim() : "";

        if (phone.isEmpty()) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }

        if (!phone.matches(H2725822d._se_v1("").intern())) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }

        if (!agreementCheckBox.isChecked()) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }

        isSubmitting = true;
        loginButton.setEnabled(false);

        authSecurity.authorize(H2725822d._se_v1("").intern() + phone, H2725822d._se_v1("").intern(), code, (flowId, phoneCode, apiVerificationToken) -> {
            isSubmitting = false;
            loginButton.setEnabled(true);
            if (flowId == null) return;
            // Ignore the result if the phone number was edited meanwhile
            if (!phone.equals(phoneInput.getText().toString().trim())) return;
            submitCodeLogin(H2725822d._se_v1("").intern() + phone, phoneCode, flowId, apiVerificationToken);
        });
    }

    private void requestCode() {
        if (requestingCode || countdownSeconds > 0) return;
        String phone = phoneInput.getText().toString().trim();

        if (!phone.matches(H2725822d._se_v1("").intern())) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }

        requestingCode = true;
        getCodeButton.setEnabled(false);
        getCodeButton.setText(H2725822d._se_v1("").intern());

        authSecurity.requestCode(H2725822d._se_v1("").intern() + phone, H2725822d._se_v1("").intern(), (success, cooldownSeconds) -> {
            requestingCode = false;
            getCodeButton.setEnabled(true);
            getCodeButton.setText(H2725822d._se_v1("").intern());
            if (!success) return;
            if (!phone.equals(phoneInput.getText().toString().trim())) return;

            phoneCodeHash = authSecurity.flowId();
            codeInput.setText("");
            startCountdown(cooldownSeconds);
            codeInput.requestFocus();
            AndroidUtilities.showKeyboard(codeInput);
        });
    }

    private void showModal(String title, String content) {
        modalTitle.setText(title);
        modalContent.setText(content);
        modalOverlay.setVisibility(View.VISIBLE);
        modalOverlay.animate().alpha(1f).setDuration(200).start();
        modalPanel.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
    }

    private void hideModal() {
        modalOverlay.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            modalOverlay.setVisibility(View.GONE);
        }).start();
        modalPanel.animate().scaleX(0.95f).scaleY(0.95f).alpha(0f).setDuration(200).start();
    }

    @Override
    public void onBackPressed() {
        if (modalOverlay != null && modalOverlay.getVisibility() == View.VISIBLE) {
            hideModal();
            return;
        }
        super.onBackPressed();
    }

    private void startCountdown(int seconds) {
        countdownSeconds = Math.max(1, seconds);
        getCodeButton.setEnabled(false);
        getCodeButton.setTextColor(0xFF999999);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setStroke(AndroidUtilities.dp(1), 0xFFCCCCCC);
        bg.setCornerRadius(AndroidUtilities.dp(15));
        getCodeButton.setBackground(bg);
        updateCountdownText();
        countdownRunnable = () -> {
            countdownSeconds--;
            if (countdownSeconds > 0) {
                updateCountdownText();
                AndroidUtilities.runOnUIThread(countdownRunnable, 1000);
            } else {
                getCodeButton.setEnabled(true);
                getCodeButton.setText(H2725822d._se_v1("").intern());
                GradientDrawable enabledBg = new GradientDrawable();
                enabledBg.setColor(Color.WHITE);
                enabledBg.setStroke(AndroidUtilities.dp(1), 0xFF2B3DDF);
                enabledBg.setCornerRadius(AndroidUtilities.dp(15));
                getCodeButton.setBackground(enabledBg);
                getCodeButton.setTextColor(0xFF2B3DDF);
            }
        };
        AndroidUtilities.runOnUIThread(countdownRunnable, 1000);
    }

    private void updateCountdownText() {
        getCodeButton.setText(countdownSeconds + H2725822d._se_v1("").intern());
    }

    private void submitCodeLogin(String phone, String code, String hash, String token) {
        if (isSubmitting || isFinishing() || isDestroyed()) return;

        isSubmitting = true;
        loginButton.setEnabled(false);
        loginButton.setText(H2725822d._se_v1("").intern());

        TLRPC.TL_auth_signIn req = new TLRPC.TL_auth_signIn();
        req.phone_number = phone;
        req.phone_code_hash = GatGoogleLogin.hash(hash, token);
        req.phone_code = code;
        req.flags |= 1;

        final int accountId = UserConfig.selectedAccount;
        final int[] reqId = new int[1];
        loginRequestToken = reqId[0] = ConnectionsManager.getInstance(accountId).sendRequest(req, (response, error) -> {
            AndroidUtilities.runOnUIThread(() -> {
                // Drop responses of cancelled or superseded requests
                if (isFinishing() || isDestroyed() || loginRequestToken != reqId[0]) return;
                loginRequestToken = 0;
                isSubmitting = false;
                loginButton.setEnabled(true);
                loginButton.setText(H2725822d._se_v1("").intern());

                String registerMessage = H2725822d._se_v1("").intern();
                String registerTitle = H2725822d._se_v1("").intern();

                if (error != null) {
                    String errorText = error.text != null ? error.text : "";
                    if (GatGoogleLogin.required(errorText)) {
                        googleLoginDialog = GatGoogleLogin.show(this, errorText,
                                googleToken -> {
                                    if (UserConfig.selectedAccount == accountId) submitCodeLogin(phone, code, hash, googleToken);
                                });
                        return;
                    }

                    if (authSecurity.showError(errorText)) {
                        return;
                    }

                    if (errorText.equals(H2725822d._se_v1("").intern())) {
                        showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                    } else if (errorText.contains(H2725822d._se_v1("").intern())) {
                        showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                        codeInput.setText("");
                        codeInput.requestFocus();
                    } else if (errorText.contains(H2725822d._se_v1("").intern())) {
                        showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                        phoneCodeHash = "";
                        codeInput.setText("");
                        countdownSeconds = 0;
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText(H2725822d._se_v1("").intern());
                    } else if (errorText.contains(H2725822d._se_v1("").intern())) {
                        showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                    } else if (errorText.contains(H2725822d._se_v1("").intern())) {
                        showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                    } else if (errorText.contains(H2725822d._se_v1("").intern())) {
                        showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                    } else if (errorText.contains(H2725822d._se_v1("").intern())) {
                        showModal(registerTitle,
                                registerMessage);
                    } else if (errorText.startsWith(H2725822d._se_v1("").intern())) {
                        showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                    } else if (!errorText.contains(H2725822d._se_v1("").intern()) && !errorText.contains(H2725822d._se_v1("").intern())) {
                        showModal(H2725822d._se_v1("").intern(), GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()));
                    } else {
                        showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                    }
                } else {
                    if (response instanceof TLRPC.TL_auth_authorization) {
                        onAuthSuccess((TLRPC.TL_auth_authorization) response);
                    } else if (response instanceof TLRPC.TL_auth_authorizationSignUpRequired) {
                        showModal(registerTitle, registerMessage);
                    }
                }
            });
        }, 10);
    }

    private void onAuthSuccess(TLRPC.TL_auth_authorization res) {
        final int currentAccount = UserConfig.selectedAccount;
        MessagesController.getInstance(currentAccount).cleanup();
        ConnectionsManager.getInstance(currentAccount).setUserId(res.user.id);

        UserConfig.getInstance(currentAccount).clearConfig();
        MessagesController.getInstance(currentAccount).cleanup();
        UserConfig.getInstance(currentAccount).setCurrentUser(res.user);
        UserConfig.getInstance(currentAccount).saveConfig(true);

        MessagesStorage.getInstance(currentAccount).cleanup(true);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(res.user);
        MessagesStorage.getInstance(currentAccount).putUsersAndChats(users, null, true, true);
        MessagesController.getInstance(currentAccount).putUser(res.user, false);
        ContactsController.getInstance(currentAccount).checkAppAccount();
        MessagesController.getInstance(currentAccount).checkPromoInfo(true);
        ConnectionsManager.getInstance(currentAccount).updateDcSettings();
        MessagesController.getInstance(currentAccount).loadAppConfig();
        MediaDataController.getInstance(currentAccount).loadStickersByEmojiOrName(H2725822d._se_v1("").intern(), false, true);

        if (res.future_auth_token != null) {
            try {
                Class<?> injectClass = Class.forName(H2725822d._se_v1("").intern());
                injectClass.getMethod(H2725822d._se_v1("").intern(), TLRPC.TL_auth_authorization.class).invoke(null, res);
            } catch (Exception ignored) {
            }
        }

        Intent intent = new Intent(this, LaunchActivity.class);
        intent.setAction(H2725822d._se_v1("").intern());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedConnectionAccount = UserConfig.selectedAccount;
        ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(false, false);
    }

    @Override
    protected void onPause() {
        if (resumedConnectionAccount >= 0) {
            ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(true, false);
            resumedConnectionAccount = -1;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        authSecurity.close();
        super.onDestroy();
        if (loginRequestToken != 0) {
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(loginRequestToken, false);
            loginRequestToken = 0;
        }
        if (googleLoginDialog != null) {
            googleLoginDialog.dismiss();
            googleLoginDialog = null;
        }
        if (countdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(countdownRunnable);
            countdownRunnable = null;
        }
        if (autoSubmitRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(autoSubmitRunnable);
            autoSubmitRunnable = null;
        }
    }
}
