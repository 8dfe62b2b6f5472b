/*
 * Builds a screen where the user writes a titled message and publishes it through
 * GatProtocolRepository. The fragment hides the standard action bar and draws its own status-bar
 * strip and top bar, with a back arrow and a centred title. Below them sit a card holding the
 * title field, the content field, a length counter and a hint, and then a publish button. As soon
 * as the view is built it asks the repository whether the account may publish, and closes itself
 * with a toast if not. Publishing validates the fields and blocks repeat taps through the
 * submitting flag until the repository callback arrives.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Every view is built in code with LayoutHelper frames in dp offsets, so the vertical positions
 * below depend on each other and must be shifted together.
 */
public class GatSystemMessagePublishActivity extends BaseFragment {
    /**
     * Shared by the top bar, back button and title so all three occupy the same row under the
     * status strip.
     */
    private static final int TOP_BAR_HEIGHT_DP = 50;

    /**
     * Each call passes a callback with (ok, msg, data); this screen handles those callbacks for
     * both the permission check and the publish request.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private EditText titleInput;
    private EditText contentInput;
    private TextView contentCount;
    private TextView publishButton;
    /**
     * True from the moment a publish request is sent until its callback runs; publish() returns
     * early while it is set, so a second tap cannot send a duplicate.
     */
    private boolean submitting;

    @Override
    public View createView(Context context) {
        // Keeps the action bar out of the fragment container, leaving the custom top bar below as
        // the only header.
        actionBar.setAddToContainer(false);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xfff4f5f7);

        // Computed once and used as the top offset for the header row, the card and the button.
        int statusBarHeight = statusBarHeightDp();

        View statusBackground = new View(context);
        statusBackground.setBackgroundColor(0xffffffff);
        root.addView(statusBackground, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, statusBarHeight, Gravity.TOP | Gravity.LEFT));

        ImageView topBar = new ImageView(context);
        topBar.setImageResource(R.drawable.im_main_top_bg);
        topBar.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(topBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.LEFT, 0, statusBarHeight, 0, 0));

        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.ic_gat_back_arrow);
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setContentDescription(StringDecoder._se_v1("").intern());
        back.setOnClickListener(v -> finishFragment());
        root.addView(back, LayoutHelper.createFrame(52, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.LEFT, 2, statusBarHeight, 0, 0));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 19, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, LayoutHelper.createFrame(240, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, statusBarHeight, 0, 0));

        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xffffffff, 10, 0xffe0e2e7));
        card.setElevation(AndroidUtilities.dp(1.5f));
        // Top offset is statusBarHeight + 70, which is 20 dp below the 50 dp top bar; the 420 dp
        // height covers the lowest child, the hint at 365 + 45 = 410.
        root.addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 420, Gravity.TOP | Gravity.LEFT, 18, statusBarHeight + 70, 18, 0));

        card.addView(text(context, StringDecoder._se_v1("").intern(), 14, 0xff202124, true), LayoutHelper.createFrame(80, 24, Gravity.TOP | Gravity.LEFT, 18, 18, 0, 0));
        titleInput = input(context, StringDecoder._se_v1("").intern(), false);
        // The title starts with preset text and the cursor is moved to its end so typing appends
        // to it.
        titleInput.setText(StringDecoder._se_v1("").intern());
        titleInput.setSelection(titleInput.length());
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        card.addView(titleInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT, 18, 48, 18, 0));

        card.addView(text(context, StringDecoder._se_v1("").intern(), 14, 0xff202124, true), LayoutHelper.createFrame(100, 24, Gravity.TOP | Gravity.LEFT, 18, 118, 0, 0));
        contentInput = input(context, StringDecoder._se_v1("").intern(), true);
        // The length filter caps content at 1024 characters, and the watcher refreshes the counter
        // on each change, so the counter never shows more than 1024.
        contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContentCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        card.addView(contentInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 180, Gravity.TOP | Gravity.LEFT, 18, 148, 18, 0));

        // Shows fixed initial text until the first edit, after which updateContentCount replaces
        // it.
        contentCount = text(context, StringDecoder._se_v1("").intern(), 11, 0xff8a8d93, false);
        contentCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        card.addView(contentCount, LayoutHelper.createFrame(100, 24, Gravity.TOP | Gravity.RIGHT, 0, 332, 18, 0));

        TextView hint = text(context, StringDecoder._se_v1("").intern(), 12, 0xff666a73, false);
        hint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(hint, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 45, Gravity.TOP | Gravity.LEFT, 18, 365, 18, 0));

        publishButton = text(context, StringDecoder._se_v1("").intern(), 16, 0xffffffff, true);
        publishButton.setGravity(Gravity.CENTER);
        publishButton.setBackground(roundRect(0xff2437ff, 8, 0));
        publishButton.setClickable(true);
        publishButton.setOnClickListener(v -> publish(context));
        // Placed at statusBarHeight + 514: the card ends at statusBarHeight + 70 + 420 = 490,
        // leaving a 24 dp gap.
        root.addView(publishButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 52, Gravity.TOP | Gravity.LEFT, 18, statusBarHeight + 514, 18, 0));

        fragmentView = root;
        // Started only after fragmentView is assigned, because the callback closes the screen only
        // when fragmentView is non-null.
        verifyPublishPermission(context);
        return fragmentView;
    }

    private void publish(Context context) {
        if (submitting) {
            return;
        }
        // Null fields count as empty. Both values are trimmed, so input such as "   " becomes
        // empty.
        String safeTitle = titleInput == null ? "" : titleInput.getText().toString().trim();
        String safeContent = contentInput == null ? "" : contentInput.getText().toString().trim();
        // Empty content is rejected before any request, and focus and the keyboard move to the
        // content field so the user can fix it.
        if (TextUtils.isEmpty(safeContent)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (contentInput != null) {
                contentInput.requestFocus();
                AndroidUtilities.showKeyboard(contentInput);
            }
            return;
        }
        // A blank title is not an error; it is replaced with a default title.
        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = StringDecoder._se_v1("").intern();
        }
        // The flag is set and the button disabled before the request is sent, so a tap during the
        // call is ignored.
        submitting = true;
        setPublishEnabled(false);
        AndroidUtilities.hideKeyboard(contentInput);
        // The callback clears the flag and re-enables the button in both outcomes. When the server
        // sends a message, it goes through GatUserMessage.forDisplay with the matching success or
        // failure text as fallback; otherwise that text is shown directly. The screen closes only
        // when ok is true.
        protocolRepository.publishSystemMessage(safeTitle, safeContent, (ok, msg, data) -> {
            submitting = false;
            setPublishEnabled(true);
            String success = StringDecoder._se_v1("").intern();
            String toast = TextUtils.isEmpty(msg)
                    ? (ok ? success : StringDecoder._se_v1("").intern())
                    : GatUserMessage.forDisplay(msg, ok ? success : StringDecoder._se_v1("").intern());
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            if (ok) {
                finishFragment();
            }
        });
    }

    private void verifyPublishPermission(Context context) {
        // Requests account data with null parameters. allowed stays false when the call fails or
        // returns no data.
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, msg, data) -> {
            boolean allowed = false;
            if (ok && data != null) {
                String accountName = data.optString(StringDecoder._se_v1("").intern(), "");
                String permissionKey = StringDecoder._se_v1("").intern();
                // An explicit permission key in the response decides on its own. Only when the key
                // is absent does the account-name match below decide.
                allowed = data.has(permissionKey)
                        ? data.optBoolean(permissionKey, false)
                        : isInternalOrPrivilegeAccount(accountName);
            }
            // Denial shows the server message, or a fallback text, and closes the screen. The null
            // check skips this if the view is gone.
            if (!allowed && fragmentView != null) {
                String fallback = StringDecoder._se_v1("").intern();
                String toast = TextUtils.isEmpty(msg)
                        ? fallback
                        : GatUserMessage.forDisplay(msg, fallback);
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                finishFragment();
            }
        });
    }

    private boolean isInternalOrPrivilegeAccount(String accountName) {
        // A null name becomes empty. Trimming and lowercasing with Locale.US make the match ignore
        // case in the same way on every device locale.
        String value = accountName == null ? "" : accountName.trim().toLowerCase(Locale.US);
        // Combines exact matches with substring matches; any one of them grants access.
        return value.equals(StringDecoder._se_v1("").intern())
                || value.equals(StringDecoder._se_v1("").intern())
                || value.contains(StringDecoder._se_v1("").intern())
                || value.equals(StringDecoder._se_v1("").intern())
                || value.equals(StringDecoder._se_v1("").intern())
                || value.equals(StringDecoder._se_v1("").intern())
                || value.contains(StringDecoder._se_v1("").intern());
    }

    /**
     * Called only from publish() and its callback. The null check keeps it from failing if the
     * button was never built.
     */
    private void setPublishEnabled(boolean enabled) {
        if (publishButton == null) {
            return;
        }
        publishButton.setEnabled(enabled);
        // Dims the button to 55% opacity while disabled and swaps between two labels for the idle
        // and busy states.
        publishButton.setAlpha(enabled ? 1f : 0.55f);
        publishButton.setText(enabled ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
    }

    private void updateContentCount() {
        if (contentCount != null) {
            int length = contentInput == null ? 0 : contentInput.length();
            // The length counts characters after the filter has been applied, and the fixed suffix
            // is appended to the number.
            contentCount.setText(length + StringDecoder._se_v1("").intern());
        }
    }

    private EditText input(Context context, String hint, boolean multiline) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setHintTextColor(0xff9a9da4);
        editText.setTextColor(0xff202124);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setBackground(roundRect(0xfff9fafb, 7, 0xffd8dbe2));
        // Multiline fields get 12 dp of vertical padding and top alignment. Single-line fields get
        // none and are centred vertically in their 48 dp frame.
        editText.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(multiline ? 12 : 0), AndroidUtilities.dp(14), AndroidUtilities.dp(multiline ? 12 : 0));
        editText.setGravity(multiline ? Gravity.TOP | Gravity.LEFT : Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setSingleLine(!multiline);
        if (multiline) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        return editText;
    }

    private TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setTextColor(color);
        // Removing font padding keeps the text inside tight frames such as the 24 dp labels.
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private GradientDrawable roundRect(int fillColor, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(AndroidUtilities.dp(radiusDp));
        // A stroke color of 0 means no border, as the publish button passes. Fully transparent
        // black therefore cannot be used as a border color here.
        if (strokeColor != 0) {
            drawable.setStroke(AndroidUtilities.dp(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Converts the status bar height from pixels to dp, for example 72 px at density 3 gives 24
     * dp. It returns 38 when either metric is not yet known, and never returns less than 24.
     */
    private int statusBarHeightDp() {
        if (AndroidUtilities.statusBarHeight <= 0 || AndroidUtilities.density <= 0) {
            return 38;
        }
        return Math.max(24, Math.round(AndroidUtilities.statusBarHeight / AndroidUtilities.density));
    }
}
