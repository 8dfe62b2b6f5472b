/*
 * Builds a full-screen add-friend page laid out from fixed coordinates on source artwork, takes an
 * uppercase ID from the user, looks it up through GatProtocolRepository, and shows at most one
 * result card whose button sends a friend request. Sizes come in two units: designDp for pixels
 * measured on the 3x artwork, and scaled for dp on the 375 dp design, both multiplied by
 * scaleFactor. Typing, after a debounce, and the IME search action both lead to runSearch, where a
 * sequence number and a check against the current input drop stale replies. renderResult rebuilds
 * the card from currentResult, searching and sendingRequest, and is called after each of them
 * changes.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatAddFriendActivity extends BaseFragment {
    /**
     * Width the scale factor is measured against: a screen exactly 375 dp wide gives scaleFactor
     * 1.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 47;
    private static final int STATUS_OFFSET_DP = 38;
    /**
     * The artwork is drawn at 3x, so designDp divides by this, e.g. the 1125 px background becomes
     * 375 dp before scaling.
     */
    private static final float SOURCE_SCALE = 3f;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private FrameLayout content;
    private FrameLayout resultLayer;
    private EditText searchInput;
    private TextView statusText;
    /**
     * Pending debounced search, kept so a newer edit or an IME search can cancel it.
     */
    private Runnable searchRunnable;
    /**
     * Null means no card is shown; renderResult hides resultLayer in that case.
     */
    private SearchUser currentResult;
    private float scaleFactor = 1.0f;
    /**
     * Incremented on each runSearch; a callback whose captured id no longer matches belongs to an
     * older request.
     */
    private int searchRequestSeq;
    /**
     * While searching or sendingRequest is true, the card's action button is grey and not
     * clickable.
     */
    private boolean searching;
    private boolean sendingRequest;

    @Override
    public View createView(Context context) {
        // The stock action bar is left out; the page draws its own top bar from artwork and uses
        // an image as the back button.
        actionBar.setAddToContainer(false);
        // Must run before buildPage, because every size computed there is multiplied by
        // scaleFactor.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        buildPage(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private void buildPage(Context context) {
        // Full background covers 1125 x 2436 artwork px, which is 375 x 812 design dp.
        addImagePx(content, context, R.drawable.im_chat_list_s3_005, 0, 0, 1125, 2436, ImageView.ScaleType.FIT_XY);
        addImagePx(content, context, R.drawable.im_chat_list_s3_006, 0, 0, 1125, 260, ImageView.ScaleType.FIT_XY);
        ImageView back = addImagePx(content, context, R.drawable.im_chat_list_s3_003, 60, 152, 47, 61, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addImagePx(content, context, R.drawable.im_chat_list_s3_004, 414, 143, 297, 88, ImageView.ScaleType.FIT_CENTER);

        FrameLayout inputBox = new FrameLayout(context);
        // addViewPx takes width, height, x, y, while addImagePx takes x, y, width, height; here
        // the box is 790 x 83 px placed at (165, 277).
        addViewPx(content, inputBox, 790, 83, 165, 277);
        inputBox.addView(cutImage(context, R.drawable.im_chat_list_s3_002, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        inputBox.addView(cutImage(context, R.drawable.im_chat_list_s3_001, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(designDp(64), designDp(66), Gravity.TOP | Gravity.LEFT, designDp(17), designDp(6), 0, 0));
        searchInput = new EditText(context);
        // Font size is also in artwork px: 36 / 3 = 12 dp at scale factor 1.
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designDp(36));
        searchInput.setTextColor(0xff000000);
        searchInput.setHint(StringDecoder._se_v1("").intern());
        searchInput.setHintTextColor(0xff858585);
        searchInput.setTypeface(Typeface.create(StringDecoder._se_v1("").intern(), Typeface.NORMAL));
        searchInput.setSingleLine(true);
        searchInput.setMinHeight(0);
        searchInput.setMinimumHeight(0);
        searchInput.setIncludeFontPadding(false);
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchInput.setPadding(0, 0, AndroidUtilities.dp(designDp(8)), 0);
        searchInput.setBackgroundColor(0x00000000);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // AllCaps uppercases characters as they are typed and LengthFilter stops input at 32
        // characters, so the field already matches the uppercase form that currentInputUid
        // produces.
        searchInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(32)});
        inputBox.addView(searchInput, LayoutHelper.createFrame(designDp(620), designDp(54), Gravity.TOP | Gravity.LEFT, designDp(98), designDp(12), 0, 0));
        bindSearchInput(context);

        // Hidden until showStatus receives non-empty text.
        statusText = text(context, "", 14, 0xff777777, false);
        statusText.setGravity(Gravity.CENTER);
        statusText.setVisibility(View.GONE);
        addViewPx(content, statusText, 790, 66, 165, 382);

        resultLayer = new FrameLayout(context);
        resultLayer.setVisibility(View.GONE);
        // The layer is placed in artwork px, but renderResult positions its children with addView,
        // in design dp relative to the layer's top-left corner.
        addViewPx(content, resultLayer, 969, 264, 78, 420);
    }

    private void bindSearchInput(Context context) {
        // The IME search key skips the debounce and searches at once; returning true consumes the
        // action so the editor does nothing else with it.
        searchInput.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearchNow(context);
                AndroidUtilities.hideKeyboard(searchInput);
                return true;
            }
            return false;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit restarts the debounce and clears the current card.
                scheduleSearch(context);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // Debounces typing: the search runs 420 ms after the last change.
    private void scheduleSearch(Context context) {
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        }
        final String gatUid = currentInputUid();
        // Clearing the result and the sending flag hides the old card as soon as the input
        // changes; the re-render happens before any new search starts.
        currentResult = null;
        sendingRequest = false;
        renderResult(context);
        // Empty or blank input hides the status and schedules nothing.
        if (TextUtils.isEmpty(gatUid)) {
            showStatus("");
            return;
        }
        showStatus(StringDecoder._se_v1("").intern());
        searchRunnable = () -> runSearch(context, gatUid);
        AndroidUtilities.runOnUIThread(searchRunnable, 420);
    }

    private void runSearchNow(Context context) {
        // Dropping the pending debounced run keeps the same ID from being searched a second time
        // after this immediate search.
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
            searchRunnable = null;
        }
        String gatUid = currentInputUid();
        if (TextUtils.isEmpty(gatUid)) {
            // Unlike scheduleSearch, an explicit search on empty input shows a message instead of
            // hiding the status.
            showStatus(StringDecoder._se_v1("").intern());
            return;
        }
        runSearch(context, gatUid);
    }

    private void runSearch(Context context, String gatUid) {
        // Pre-increment gives each call a new id, so starting a newer search turns every earlier
        // callback stale.
        final int requestId = ++searchRequestSeq;
        searching = true;
        showStatus(StringDecoder._se_v1("").intern());
        protocolRepository.searchUser(gatUid, (ok, message, root) -> {
            // Ignore responses to outdated requests or to a changed input.
            if (requestId != searchRequestSeq || !gatUid.equals(currentInputUid())) {
                return;
            }
            // Only the callback for the latest request clears searching; stale callbacks return
            // above and leave it set for the newer request.
            searching = false;
            if (!ok || root == null) {
                currentResult = null;
                renderResult(context);
                showStatus(TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
                return;
            }
            JSONObject data = root.optJSONObject(StringDecoder._se_v1("").intern());
            // An explicit boolean in root decides when it is present; otherwise the user counts as
            // found only if data exists and a long field in it is positive, so data with that
            // field missing or 0 is treated as not found.
            boolean found = root.optBoolean(StringDecoder._se_v1("").intern(), data != null && data.optLong(StringDecoder._se_v1("").intern(), 0) > 0);
            if (!found || data == null) {
                currentResult = null;
                renderResult(context);
                showStatus(TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
                return;
            }
            currentResult = SearchUser.from(data);
            renderResult(context);
            showStatus("");
        });
    }

    private void renderResult(Context context) {
        // Guards calls made before createView has built the page.
        if (resultLayer == null) return;
        resultLayer.removeAllViews();
        if (currentResult == null) {
            resultLayer.setVisibility(View.GONE);
            return;
        }
        resultLayer.setVisibility(View.VISIBLE);
        GradientDrawable layerBackground = roundRect(0xfff7fbff, 8);
        layerBackground.setStroke(dpScaled(1), 0xff9bc5e8);
        resultLayer.setBackground(layerBackground);
        resultLayer.setPadding(0, 0, 0, 0);

        // Uses the shared avatar helper when it can build a view; on null, falls back to one of
        // two stock drawables picked by avatarForKey.
        View avatar = GatUserAvatarHelper.createUserAvatar(context, currentAccount, currentResult.targetUserId, currentResult.displayName(), dpScaled(27), dpScaled(18), true);
        if (avatar == null) {
            addImage(resultLayer, context, avatarForKey(currentResult.avatarKey, currentResult.vip), 54, 54, 12, 17, ImageView.ScaleType.FIT_CENTER);
        } else {
            addView(resultLayer, avatar, 54, 54, 12, 17);
        }

        // A second membership badge is shown only when the identity badge reports a separate VIP
        // part; its width is 42 for one specific name and 34 for any other.
        GatIdentityBadge membershipBadge = currentResult.badge().hasSeparateVip() ? currentResult.badge().membershipBadge("") : null;
        int membershipWidth = membershipBadge == null ? 0 : (StringDecoder._se_v1("").intern().equals(membershipBadge.name) ? 42 : 34);
        // The main badge is capped at 82 without a membership badge, or 118 minus the membership
        // width with one, so the pair fits before the action button at x 238.
        int badgeWidth = Math.min(currentResult.badgeWidthDp(), membershipBadge == null ? 82 : 118 - membershipWidth);
        int badgeRight = currentResult.isDefaultUserBadge() ? 227 : 232;
        // Badges are right-aligned to x 227 for the default user badge or 232 otherwise, never
        // starting left of 110; e.g. a non-default badge 60 wide with no membership badge: badgeX
        // = max(110, 232 - 60) = 172, and nameWidth = 172 - 82 = 90.
        int badgeX = Math.max(110, badgeRight - badgeWidth - (membershipBadge == null ? 0 : membershipWidth + 4));
        // The name runs from x 78 to 4 dp before the badge, but is never narrower than 28.
        int nameWidth = Math.max(28, badgeX - 82);

        TextView nameView = text(context, currentResult.displayName(), 17, 0xff000000, true);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(resultLayer, nameView, nameWidth, 24, 78, 17);

        TextView badge = text(context, currentResult.tagLabel(), 9, currentResult.badgeTextColor(), true);
        badge.setGravity(Gravity.CENTER);
        badge.setSingleLine(true);
        badge.setTextScaleX(currentResult.badgeTextScale());
        GradientDrawable badgeBackground = roundRect(currentResult.badgeColor(), 5);
        if (currentResult.badgeHasBorderColor()) {
            badgeBackground.setStroke(dpScaled(1), currentResult.badgeBorderColor());
        }
        badge.setBackground(badgeBackground);
        addView(resultLayer, badge, badgeWidth, 18, badgeX, 20);

        if (membershipBadge != null) {
            TextView vipBadge = text(context, membershipBadge.name, 9, membershipBadge.textColor, true);
            vipBadge.setGravity(Gravity.CENTER);
            vipBadge.setSingleLine(true);
            vipBadge.setEllipsize(TextUtils.TruncateAt.END);
            GradientDrawable vipBackground = roundRect(membershipBadge.bgColor, 5);
            vipBackground.setStroke(dpScaled(1), membershipBadge.borderColor);
            vipBadge.setBackground(vipBackground);
            // The membership badge sits 4 dp right of the main badge; e.g. main badge 80,
            // membership 34: badgeX = max(110, 232 - 80 - 38) = 114, and this badge starts at 198
            // and ends at 232.
            addView(resultLayer, vipBadge, membershipWidth, 18, badgeX + badgeWidth + 4, 20);
        }

        TextView uidView = text(context, currentResult.uidLine(), 13, 0xff333333, false);
        uidView.setSingleLine(true);
        uidView.setEllipsize(TextUtils.TruncateAt.END);
        uidView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(resultLayer, uidView, 145, 20, 78, 45);

        // The button is active only when the server allows adding and neither a search nor a
        // request is in flight.
        boolean showAdd = currentResult.canAdd && !sendingRequest && !searching;
        TextView actionView = text(context, sendingRequest ? StringDecoder._se_v1("").intern() : currentResult.actionLabel(), 14, 0xffffffff, true);
        actionView.setGravity(Gravity.CENTER);
        actionView.setBackground(roundRect(showAdd ? 0xff1ea0ff : 0xffb9b9b9, 15));
        actionView.setClickable(showAdd);
        actionView.setEnabled(showAdd);
        if (showAdd) {
            actionView.setOnClickListener(v -> sendFriendRequest(context));
        }
        // Button occupies x 238 to 310 of the card.
        addView(resultLayer, actionView, 72, 30, 238, 29);
    }

    private void sendFriendRequest(Context context) {
        // Guard against a tap that arrives after the state has changed but before the card is
        // re-rendered.
        if (currentResult == null || !currentResult.canAdd || sendingRequest) return;
        sendingRequest = true;
        // Re-rendering now greys the button and shows the sending label until the reply arrives.
        renderResult(context);
        protocolRepository.sendFriendRequest(currentResult.targetUserId, StringDecoder._se_v1("").intern(), currentInputUid(), (ok, message, root) -> {
            // On success the reply's data, if any, replaces the result; without data the current
            // result is marked pending and not addable, so the button stays disabled.
            sendingRequest = false;
            if (ok) {
                JSONObject data = root == null ? null : root.optJSONObject(StringDecoder._se_v1("").intern());
                if (data != null) {
                    currentResult = SearchUser.from(data);
                } else if (currentResult != null) {
                    currentResult.requestPending = true;
                    currentResult.canAdd = false;
                }
            }
            renderResult(context);
            // A toast is shown for both outcomes, using the server message or a fallback chosen by
            // ok.
            Toast.makeText(context, GatUserMessage.forDisplay(message, ok ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
        });
    }

    private void showStatus(String text) {
        if (statusText == null) return;
        // Null text is shown as empty, and empty text hides the view.
        statusText.setText(text == null ? "" : text);
        statusText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes sizes in 375-dp design units and scales them; negative sizes pass through scaled
     * unchanged.
     */
    private void addView(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaled(w), scaled(h), Gravity.TOP | Gravity.LEFT, scaled(x), scaled(y), 0, 0));
    }

    /**
     * Takes sizes in artwork px; designDp divides them by 3 and scales them.
     */
    private void addViewPx(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(designDp(w), designDp(h), Gravity.TOP | Gravity.LEFT, designDp(x), designDp(y), 0, 0));
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int w, int h, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, w, h, x, y);
        return image;
    }

    private ImageView addImagePx(FrameLayout parent, Context context, int resId, int x, int y, int w, int h, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addViewPx(parent, image, w, h, x, y);
        return image;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Text size uses DIP units scaled by scaleFactor, so it follows screen width and not the
     * system font-size setting.
     */
    private TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledFloat(sp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return view;
    }

    /**
     * Radius is given in design dp and converted to scaled pixels.
     */
    private GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpScaled(radiusDp));
        return drawable;
    }

    private int avatarForKey(String key, boolean guaranteedMember) {
        // Null becomes empty; the key is trimmed and lowercased, so matching ignores case and
        // surrounding spaces; three specific keys pick the second avatar and every other key,
        // including empty, picks the first.
        String normalized = key == null ? "" : key.trim().toLowerCase(Locale.US);
        if (StringDecoder._se_v1("").intern().equals(normalized) || StringDecoder._se_v1("").intern().equals(normalized) || StringDecoder._se_v1("").intern().equals(normalized)) {
            return R.drawable.im_friends_avatar_2;
        }
        return R.drawable.im_friends_avatar_1;
    }

    private String currentInputUid() {
        // Returns the trimmed, uppercased input, or empty before the field exists.
        return searchInput == null ? "" : searchInput.getText().toString().trim().toUpperCase(Locale.US);
    }

    // Converts a size measured on the 3x source artwork into scaled dp.
    private float designDp(float value) {
        return value / SOURCE_SCALE * scaleFactor;
    }

    /**
     * Design dp to pixels: scaled and rounded first, then converted by screen density.
     */
    private int dpScaled(int value) {
        return AndroidUtilities.dp(scaled(value));
    }

    private float scaledFloat(float value) {
        return value * scaleFactor;
    }

    // Negative values are layout constants (MATCH_PARENT / WRAP_CONTENT) and stay unscaled.
    private int scaled(int value) {
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    private void updateScaleFactor() {
        // Example: 1080 px at density 2.625 is about 411.4 dp, giving a factor of about 1.097; a
        // width of zero or less falls back to factor 1.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        float target = widthDp <= 0 ? DESIGN_WIDTH_DP : widthDp;
        scaleFactor = target / DESIGN_WIDTH_DP;
    }

    /**
     * Snapshot of one search hit parsed from the server's data object; the fields stay mutable so
     * a sent request can mark it pending in place.
     */
    private static class SearchUser {
        long targetUserId;
        String nickname;
        String remarkName;
        String displayUid;
        String avatarKey;
        String vipLevel;
        String tag;
        /**
         * Starts as the default user badge; badge() also falls back to it if the field is ever
         * null.
         */
        GatIdentityBadge identityBadge = GatIdentityBadge.user();
        String statusText;
        boolean vip;
        boolean requestPending;
        boolean alreadyFriend;
        boolean blacklisted;
        boolean self;
        boolean canAdd;

        private GatIdentityBadge badge() {
            return identityBadge == null ? GatIdentityBadge.user() : identityBadge;
        }

        static SearchUser from(JSONObject obj) {
            SearchUser user = new SearchUser();
            // The target ID is read from one key, falling back to a second key and then to 0.
            long fallbackId = obj.optLong(StringDecoder._se_v1("").intern(), 0);
            user.targetUserId = obj.optLong(StringDecoder._se_v1("").intern(), fallbackId);
            user.nickname = firstNonEmpty(obj.optString(StringDecoder._se_v1("").intern(), ""), StringDecoder._se_v1("").intern());
            user.remarkName = obj.optString(StringDecoder._se_v1("").intern(), "");
            user.displayUid = GatDisplayUid.value(
                    obj.optString(StringDecoder._se_v1("").intern(), ""),
                    obj.optString(StringDecoder._se_v1("").intern(), ""),
                    obj.optString(StringDecoder._se_v1("").intern(), ""));
            user.avatarKey = obj.optString(StringDecoder._se_v1("").intern(), "");
            user.vipLevel = obj.optString(StringDecoder._se_v1("").intern(), "");
            // Tag falls back to the VIP level when its own field is empty.
            user.tag = firstNonEmpty(obj.optString(StringDecoder._se_v1("").intern(), ""), user.vipLevel);
            user.identityBadge = GatIdentityBadge.fromJson(obj);
            user.statusText = obj.optString(StringDecoder._se_v1("").intern(), "");
            // An explicit flag wins; otherwise VIP means a non-empty level that does not match one
            // fixed value, ignoring case.
            user.vip = obj.optBoolean(StringDecoder._se_v1("").intern(), !TextUtils.isEmpty(user.vipLevel) && !StringDecoder._se_v1("").intern().equalsIgnoreCase(user.vipLevel));
            user.requestPending = obj.optBoolean(StringDecoder._se_v1("").intern(), false);
            user.alreadyFriend = obj.optBoolean(StringDecoder._se_v1("").intern(), false);
            user.self = obj.optBoolean(StringDecoder._se_v1("").intern(), false);
            user.blacklisted = obj.optBoolean(StringDecoder._se_v1("").intern(), false);
            // An explicit flag wins; otherwise adding is allowed only when the user is not
            // pending, not already a friend, not self and not blacklisted.
            user.canAdd = obj.optBoolean(StringDecoder._se_v1("").intern(), !user.requestPending && !user.alreadyFriend && !user.self && !user.blacklisted);
            return user;
        }

        String displayName() {
            // Prefers the remark name, then the nickname, then a fixed default.
            return firstNonEmpty(remarkName, nickname, StringDecoder._se_v1("").intern());
        }

        String tagLabel() {
            return badge().name;
        }

        int badgeColor() {
            return badge().bgColor;
        }

        int badgeBorderColor() {
            return badge().borderColor;
        }

        boolean badgeHasBorderColor() {
            return badge().hasBorderColor;
        }

        int badgeTextColor() {
            return badge().textColor;
        }

        float badgeTextScale() {
            return badge().textScaleX();
        }

        int badgeWidthDp() {
            // Passes 82, the same width renderResult uses as the cap when no membership badge is
            // shown.
            return badge().widthDp(82);
        }

        boolean isDefaultUserBadge() {
            return badge().isDefaultUser();
        }

        String uidLine() {
            String uid = firstNonEmpty(displayUid, StringDecoder._se_v1("").intern());
            String status = firstNonEmpty(statusText, fallbackStatusText());
            // Builds prefix plus UID, then adds a separator and status only when a status exists;
            // server status text wins over the derived one.
            return StringDecoder._se_v1("").intern() + uid + (TextUtils.isEmpty(status) ? "" : StringDecoder._se_v1("").intern() + status);
        }

        String actionLabel() {
            // Checks run in priority order, so a blacklisted user gets the blacklist label even if
            // other flags are also set.
            if (blacklisted) return StringDecoder._se_v1("").intern();
            if (self) return StringDecoder._se_v1("").intern();
            if (alreadyFriend) return StringDecoder._se_v1("").intern();
            if (requestPending) return StringDecoder._se_v1("").intern();
            if (!canAdd) return StringDecoder._se_v1("").intern();
            return StringDecoder._se_v1("").intern();
        }

        private String fallbackStatusText() {
            // Same priority as actionLabel, but returns empty when no flag is set, so uidLine then
            // omits the status part.
            if (blacklisted) return StringDecoder._se_v1("").intern();
            if (self) return StringDecoder._se_v1("").intern();
            if (alreadyFriend) return StringDecoder._se_v1("").intern();
            if (requestPending) return StringDecoder._se_v1("").intern();
            return "";
        }

        private static String firstNonEmpty(String... values) {
            for (String value : values) {
                // Skips null, empty and any value that, after trimming, equals one fixed string
                // ignoring case; returns the first survivor trimmed, or empty if none is left.
                if (!TextUtils.isEmpty(value) && !StringDecoder._se_v1("").intern().equalsIgnoreCase(value.trim())) return value.trim();
            }
            return "";
        }
    }
}
