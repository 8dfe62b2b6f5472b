package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

/* The login entry: phone and password, with the ways to code login, registration and password recovery. */
public class GatLoginActivity extends Activity {

    // The password login's security purpose isn't known in this tree; the empty purpose is what the siblings send here.
    private static final String LOGIN_PURPOSE = "";

    private final GatAuthSecurity authSecurity = new GatAuthSecurity(this);
    private EditTextBoldCursor phoneInput;
    private EditTextBoldCursor passwordInput;
    private CheckBox agreementCheckBox;
    private TextView loginButton;
    private int loginRequestToken;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF2B3DDF, 0xFF7BC8FF}));
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        root.addView(container, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 18, 8, 18, 0));

        LinearLayout topRow = new LinearLayout(this);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(topRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 100));
        TextView register = button(R.string.Register, 15, 0xFF222222, Theme.createRoundRectDrawable(AndroidUtilities.dp(4), Color.WHITE));
        register.setOnClickListener(v -> startActivity(new Intent(this, GatRegisterActivity.class)));
        topRow.addView(register, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        topRow.addView(new View(this), LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        ImageView network = new ImageView(this);
        network.setImageResource(R.drawable.ic_gat_network);
        network.setColorFilter(Color.WHITE);
        network.setScaleType(ImageView.ScaleType.CENTER);
        network.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), 0x22FFFFFF));
        network.setOnClickListener(v -> startActivity(new Intent(this, ProxyListActivity.class)));
        topRow.addView(network, LayoutHelper.createLinear(40, 32));

        TextView title = new TextView(this);
        title.setText(R.string.PasswordLogin);
        title.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(title, 32);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        container.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 20, 0, 12));

        phoneInput = input(container, R.drawable.ic_gat_user, R.string.PhoneNumber, InputType.TYPE_CLASS_PHONE);
        passwordInput = input(container, R.drawable.ic_gat_password, R.string.Password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout agreeRow = new LinearLayout(this);
        agreeRow.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(agreeRow, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 18, 0, 0));
        agreementCheckBox = new CheckBox(this);
        agreementCheckBox.setButtonDrawable(R.drawable.gat_checkbox_bg);
        agreeRow.addView(agreementCheckBox, LayoutHelper.createLinear(22, 22));
        TextView agreeText = new TextView(this);
        agreeText.setTextColor(Color.WHITE);
        GatPsdText.setFixedTextSize(agreeText, 12);
        GatAgreementActivity.applyLinks(this, agreeText);
        agreeRow.addView(agreeText, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 4, 0, 0, 0));

        GradientDrawable loginBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFFFFF, 0xFFF0F4FF});
        loginBg.setCornerRadius(AndroidUtilities.dp(22));
        loginButton = button(R.string.LogIn, 17, 0xFF222222, loginBg);
        loginButton.setOnClickListener(v -> onLoginPressed());
        container.addView(loginButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 24, 0, 0));

        GradientDrawable outline = new GradientDrawable();
        outline.setStroke(AndroidUtilities.dp(1), Color.WHITE);
        outline.setCornerRadius(AndroidUtilities.dp(20));
        TextView codeLogin = button(R.string.CodeLogin, 14, Color.WHITE, outline);
        codeLogin.setTypeface(Typeface.DEFAULT);
        codeLogin.setOnClickListener(v -> startActivity(new Intent(this, GatCodeLoginActivity.class)));
        container.addView(codeLogin, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 22, 0, 0));

        LinearLayout links = new LinearLayout(this);
        links.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(links, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 20, 0, 0));
        link(links, R.string.ForgotPassword, v -> startActivity(new Intent(this, GatForgotPasswordActivity.class)));
        link(links, R.string.CustomerService, v -> ApplicationLoader.applicationLoaderInstance.openCustomerService(this));
        setContentView(root);
    }

    private TextView button(int text, int size, int color, android.graphics.drawable.Drawable background) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        GatPsdText.setFixedTextSize(view, size);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setBackground(background);
        view.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6), AndroidUtilities.dp(14), AndroidUtilities.dp(6));
        return view;
    }

    private void link(LinearLayout row, int text, View.OnClickListener listener) {
        TextView view = button(text, 12, 0xCCFFFFFF, Theme.createRoundRectDrawable(AndroidUtilities.dp(15), 0x22FFFFFF));
        view.setTypeface(Typeface.DEFAULT);
        view.setOnClickListener(listener);
        row.addView(view, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 4, 0, 4, 0));
    }

    private EditTextBoldCursor input(LinearLayout container, int icon, int hint, int inputType) {
        FrameLayout wrapper = new FrameLayout(this);
        wrapper.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(25), Color.WHITE));
        container.addView(wrapper, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, 0, 12, 0, 0));
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(icon);
        iconView.setColorFilter(0xFF2B3DDF);
        wrapper.addView(iconView, LayoutHelper.createFrame(18, 18, Gravity.LEFT | Gravity.CENTER_VERTICAL, 16, 0, 0, 0));
        EditTextBoldCursor input = new EditTextBoldCursor(this);
        input.setHint(hint);
        input.setHintTextColor(0xFFB0BEC5);
        input.setTextColor(0xFF333333);
        GatPsdText.setFixedTextSize(input, 15);
        input.setInputType(inputType);
        input.setTypeface(Typeface.DEFAULT);
        input.setSingleLine(true);
        input.setBackground(null);
        input.setPadding(AndroidUtilities.dp(42), 0, AndroidUtilities.dp(16), 0);
        wrapper.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return input;
    }

    private void showMessage(String message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private void onLoginPressed() {
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (phone.isEmpty()) {
            showMessage(LocaleController.getString(R.string.InvalidPhoneNumber));
            return;
        }
        if (password.isEmpty()) {
            showMessage(LocaleController.getString(R.string.EnterPassword));
            return;
        }
        if (!agreementCheckBox.isChecked()) {
            showMessage(LocaleController.getString(R.string.AgreementRequired));
            return;
        }
        loginButton.setEnabled(false);
        authSecurity.authorize(phone, LOGIN_PURPOSE, null, (payload, smsCode, pin) -> {
            loginButton.setEnabled(true);
            if (payload != null && phone.equals(phoneInput.getText().toString().trim())) {
                signIn(phone, payload, pin, password);
            }
        });
    }

    // The security payload goes in the code hash as in the code login; the password takes the code's place.
    private void signIn(String phone, String payload, String pin, String password) {
        TLRPC.TL_auth_signIn req = new TLRPC.TL_auth_signIn();
        req.phone_number = phone;
        req.phone_code_hash = GatGoogleLogin.hash(payload, pin);
        req.phone_code = password;
        loginButton.setEnabled(false);
        int account = UserConfig.selectedAccount;
        int[] token = new int[1];
        loginRequestToken = token[0] = ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (isFinishing() || isDestroyed() || loginRequestToken != token[0]) {
                return;
            }
            loginRequestToken = 0;
            loginButton.setEnabled(true);
            if (error != null) {
                String text = error.text != null ? error.text : "";
                if (GatGoogleLogin.required(text)) {
                    dialog = GatGoogleLogin.show(this, text, googlePin -> signIn(phone, payload, googlePin, password));
                } else if (!authSecurity.showError(text)) {
                    showMessage(GatUserMessage.forDisplay(text, LocaleController.getString(R.string.InvalidCode)));
                }
            } else if (response instanceof TLRPC.TL_auth_authorization) {
                onAuthSuccess(account, (TLRPC.TL_auth_authorization) response);
            } else if (response instanceof TLRPC.TL_auth_authorizationSignUpRequired) {
                startActivity(new Intent(this, GatRegisterActivity.class));
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors | ConnectionsManager.RequestFlagWithoutLogin);
    }

    private void onAuthSuccess(int account, TLRPC.TL_auth_authorization auth) {
        MessagesController.getInstance(account).cleanup();
        ConnectionsManager.getInstance(account).setUserId(auth.user.id);
        UserConfig.getInstance(account).clearConfig();
        UserConfig.getInstance(account).setCurrentUser(auth.user);
        UserConfig.getInstance(account).saveConfig(true);
        MessagesStorage.getInstance(account).cleanup(true);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(auth.user);
        MessagesStorage.getInstance(account).putUsersAndChats(users, null, true, true);
        MessagesController.getInstance(account).putUser(auth.user, false);
        ContactsController.getInstance(account).checkAppAccount();
        MessagesController.getInstance(account).checkPromoInfo(true);
        ConnectionsManager.getInstance(account).updateDcSettings();
        MessagesController.getInstance(account).loadAppConfig();
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        authSecurity.close();
        if (loginRequestToken != 0) {
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(loginRequestToken, false);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
