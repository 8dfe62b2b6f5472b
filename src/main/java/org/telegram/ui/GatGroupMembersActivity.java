/*
 * Shows a fixed-layout screen, scaled to the screen width, that lists a group's members or friend
 * candidates to invite, and lets the viewer act on each row. Pages of up to 50 come from
 * GatProtocolRepository.invokeBizRaw. A load starts from createView, onResume, typing in search,
 * scrolling near the end or a footer tap. Each load bumps a generation counter and records the
 * account, chat, group and mode, so late callbacks from older loads are dropped. The shared
 * membersLoading flag keeps one page in flight, nextMemberOffset holds the cursor, and
 * renderMembers redraws every row after each state change.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Fragment used as a tab page that also listens for gatGroupMemberMuteChanged. It is configured
 * through setGroupContext, setMode and the permission setters before its view is created. The mode
 * picks the title, whether the search box appears, which loaded rows are shown and which action
 * button each row gets.
 */
public class GatGroupMembersActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    /**
     * Screen modes. MODE_INVITE uses its own loader, generation counter, timeout and response
     * checks. The other four modes share the member loader.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_REMOVE = 1;
    public static final int MODE_MUTED = 2;
    public static final int MODE_INVITE = 3;
    public static final int MODE_TRANSFER = 4;
    /**
     * Layout values are design dp on a 375dp-wide canvas. updateScaleFactor stretches them to the
     * real screen width.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 58;
    private static final int STATUS_OFFSET_DP = 50;
    /**
     * Each row is 76 design dp tall with no gap between rows. Twice this height is the prefetch
     * distance in loadVisibleMemberPage.
     */
    private static final int MEMBER_ROW_HEIGHT_DP = 76;
    private static final int MEMBER_ROW_GAP_DP = 0;
    private static final int MEMBER_AVATAR_DP = 52;
    private static final int MEMBER_ACTION_WIDTH_DP = 58;

    private static final String DEFAULT_GROUP_ID = "";

    /**
     * One repository instance serves every page load and every member action request.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Loaded rows in server order. Every fresh load clears them, and later pages only append to
     * them.
     */
    private final ArrayList<MemberRow> members = new ArrayList<>();
    /**
     * User ids already added. An id that a later page returns again is skipped instead of being
     * shown twice.
     */
    private final HashSet<Long> loadedMemberIds = new HashSet<>();
    /**
     * Cursors already fetched. A server cursor that points back to one of these ends paging and
     * shows an error, so paging cannot loop.
     */
    private final HashSet<String> loadedMemberOffsets = new HashSet<>();

    private FrameLayout root;
    private LinearLayout list;
    private ScrollView memberScrollView;
    private EditTextBoldCursor searchInput;

    private String groupId = StringDecoder.decode("").intern();
    private String groupTitle = "";
    private long chatId;
    private int mode = MODE_ALL;
    private boolean membersLoading;
    private boolean membersLoaded;
    /**
     * Invite loads and member loads each have a counter. A new load, a pause, a destroy or a
     * context change increments it. Callbacks compare the value they captured with the current one
     * and drop their result on a mismatch.
     */
    private int inviteLoadGeneration;
    /**
     * Account and client user id recorded when an invite load starts. Later invite pages, the
     * timeout and inviteMember refuse to run if either one no longer matches.
     */
    private int inviteLoadAccount;
    private long inviteLoadUserId;
    /**
     * Pending 15-second timeout for the current invite page. It is cancelled when the response
     * arrives, the page finishes, or a new load starts.
     */
    private Runnable inviteLoadTimeout;
    private int memberLoadGeneration;
    private int memberLoadAccount;
    private boolean canManage;
    private boolean canInvite;
    private boolean actorIsOwner;
    private boolean canViewMemberProfiles;
    private String loadError = "";
    private String nextMemberOffset = "";
    private String searchQuery = "";
    /**
     * Debounced search load, posted with a 250 ms delay. cancelMemberSearch removes it before
     * every new load, so a burst of keystrokes sends one request.
     */
    private Runnable memberSearchRunnable;
    /**
     * Set only by setInitialModeForQa. While it is true, no request, paging or footer happens, and
     * the fixed rows added there are drawn.
     */
    private boolean qaPreview;
    /**
     * Allows one invite or member action request at a time. The request's callback clears it
     * before any other check.
     */
    private boolean actionSubmitting;
    private float scaleFactor = 1f;

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        // Returning false stops the parent tab container from taking over swipes that start on
        // this screen.
        return false;
    }

    @Override
    public View createView(Context context) {
        // The top bar drawn by buildTopBar replaces the standard action bar. The scale factor is
        // computed before any view is sized.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xffededed);

        // Views are built first so renderMembers has a list to draw the loading state into. Then
        // the mode's first load starts, except in preview.
        rebuild(context);
        if (!qaPreview) {
            if (mode == MODE_INVITE) {
                loadInviteCandidates(context);
            } else {
                loadMembers(context);
            }
        }

        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) {
            return false;
        }
        // Paired with removeObserver in onFragmentDestroy.
        getNotificationCenter().addObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause has already cleared membersLoading and bumped the counter, so the reload started
        // here replaces any result from before the pause. In invite mode the one-argument loader
        // still skips if a page is loading.
        if (!qaPreview && getParentActivity() != null) {
            if (mode == MODE_INVITE) {
                loadInviteCandidates(getParentActivity());
            } else if (!membersLoading) {
                loadMembers(getParentActivity());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any pending debounced search. Bumping the active counter makes responses that
        // land while paused return early, and clearing membersLoading lets onResume start again.
        // Invite mode also clears canInvite, so invite taps are refused until a new page passes
        // validation.
        cancelMemberSearch();
        if (mode == MODE_INVITE && !qaPreview) {
            inviteLoadGeneration++;
            cancelInviteTimeout();
            membersLoading = false;
            canInvite = false;
        } else if (!qaPreview) {
            memberLoadGeneration++;
            membersLoading = false;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Reacts only to mute changes on this fragment's account for this chat, and only when the
        // second argument is the signed-in user's own id. It never reacts in preview, after
        // finish, or in invite mode.
        if (id != NotificationCenter.gatGroupMemberMuteChanged || account != currentAccount
                || args.length < 2 || !(args[0] instanceof Long) || (Long) args[0] != chatId
                || !(args[1] instanceof Long) || (Long) args[1] != getUserConfig().getClientUserId()
                || qaPreview || isFinished || mode == MODE_INVITE) {
            return;
        }
        // The in-flight member load is invalidated even when the reload below is skipped. Its
        // stale result then cannot overwrite state, and onResume reloads later.
        memberLoadGeneration++;
        membersLoading = false;
        if (account != UserConfig.selectedAccount || isPaused() || getParentActivity() == null) {
            return;
        }
        loadMembers(getParentActivity());
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        cancelMemberSearch();
        cancelInviteTimeout();
        inviteLoadGeneration++;
        memberLoadGeneration++;
        super.onFragmentDestroy();
    }

    @Override
    public String toString() {
        return StringDecoder.decode("").intern();
    }

    /**
     * Invalidates any in-flight member load before switching chats. An empty groupId falls back to
     * the decimal chat id when chatId is positive: chatId 42 gives groupId "42". An empty title
     * keeps the previous one.
     */
    public GatGroupMembersActivity setGroupContext(String groupId, long chatId, String groupTitle) {
        memberLoadGeneration++;
        membersLoading = false;
        if (!TextUtils.isEmpty(groupId)) {
            this.groupId = groupId;
        } else if (chatId > 0) {
            this.groupId = String.valueOf(chatId);
        }
        this.chatId = chatId;
        if (!TextUtils.isEmpty(groupTitle)) {
            this.groupTitle = groupTitle;
        }
        return this;
    }

    /**
     * Only a real change of mode invalidates the running member load, which also checks the mode
     * in its callback. Setting the same mode again leaves that load running.
     */
    public GatGroupMembersActivity setMode(int mode) {
        if (this.mode != mode) {
            memberLoadGeneration++;
            membersLoading = false;
        }
        this.mode = mode;
        return this;
    }

    public GatGroupMembersActivity setCanManage(boolean canManage) {
        this.canManage = canManage;
        return this;
    }

    /**
     * Starting permission flags only. A successful member page, or a valid invite page, overwrites
     * them from the response's permissions object.
     */
    public GatGroupMembersActivity setActorPermissions(boolean canManage, boolean actorIsOwner) {
        this.canManage = canManage;
        this.actorIsOwner = actorIsOwner;
        return this;
    }

    public GatGroupMembersActivity setActorIsOwner(boolean actorIsOwner) {
        this.actorIsOwner = actorIsOwner;
        return this;
    }

    /**
     * Puts the screen into preview. It grants every permission, marks the list loaded and adds
     * three fixed rows with ids 136907729 to 136907731, so every mode can be drawn without
     * requests.
     */
    public GatGroupMembersActivity setInitialModeForQa(int mode) {
        this.mode = mode;
        canManage = true;
        canInvite = true;
        actorIsOwner = true;
        qaPreview = true;
        membersLoaded = true;
        members.clear();
        addQaMember(136907729L, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        addQaMember(136907730L, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        addQaMember(136907731L, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        return this;
    }

    /**
     * Recreates every view from scratch. The old scroll offset is read before the views are
     * removed and reapplied through post, because the new ScrollView has no laid-out content until
     * the next frame.
     */
    private void rebuild(Context context) {
        int restoreScrollY = memberScrollView == null ? 0 : memberScrollView.getScrollY();
        root.removeAllViews();
        root.setBackgroundColor(0xffededed);
        buildTopBar(context);
        // Only the all, remove and invite modes get a search box. buildList moves the list down by
        // 48 design dp to match.
        if (mode == MODE_INVITE || mode == MODE_ALL || mode == MODE_REMOVE) {
            buildMemberSearch(context);
        }
        buildList(context);
        ScrollView scrollView = memberScrollView;
        scrollView.post(() -> scrollView.scrollTo(0, restoreScrollY));
    }

    /**
     * Draws a 50dp status strip and a 58dp white bar at absolute design positions, with separators
     * at y 50 and y 108. The search box or the list starts at y 108.
     */
    private void buildTopBar(Context context) {
        View statusBarBackground = new View(context);
        statusBarBackground.setBackgroundColor(0xfff1f1f1);
        addView(root, statusBarBackground, 375, STATUS_OFFSET_DP, 0, 0);

        View topBar = new View(context);
        topBar.setBackgroundColor(0xffffffff);
        addView(root, topBar, 375, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);

        addSeparator(root, STATUS_OFFSET_DP, 0xff8a8a8a);
        addSeparator(root, STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP, 0xff7d7d7d);

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        back.setOnClickListener(view -> finishFragment());
        addView(root, back, 44, 44, 8, 57);

        ImageView backArrow = cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER);
        back.addView(backArrow, LayoutHelper.createFrame(scale(18), scale(23), Gravity.CENTER));

        TextView title = text(context, pageTitle(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        addView(root, title, 231, 58, 72, 50);
    }

    /**
     * Search box at design y 116, 345 wide. searchQuery is restored before the listener is
     * attached, so a rebuild does not start a new load.
     */
    private void buildMemberSearch(Context context) {
        FrameLayout shell = new FrameLayout(context);
        GradientDrawable background = roundRect(0xffffffff, 6, 0);
        background.setStroke(px(0.667f), 0xff777777);
        shell.setBackground(background);
        shell.setElevation(px(1.5f));
        addView(root, shell, 345, 32, 15, 116);

        ImageView icon = cutImage(context, R.drawable.im_friends_search_icon, ImageView.ScaleType.FIT_CENTER);
        addView(shell, icon, 15, 15, 9, 8);

        searchInput = new EditTextBoldCursor(context);
        searchInput.setHint(mode == MODE_INVITE ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        searchInput.setHintTextColor(0xff858585);
        searchInput.setTextColor(0xff333333);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaled(12));
        searchInput.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decode("").intern()));
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.setIncludeFontPadding(false);
        searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        searchInput.setText(searchQuery);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every change restarts loading. Invite and all/remove modes send a request after
                // the 250 ms debounce. Preview invite mode only redraws, and displayMembers
                // filters its rows locally.
                searchQuery = charSequence.toString();
                if (mode == MODE_INVITE && !qaPreview) {
                    loadInviteCandidates(context, true);
                } else if (mode == MODE_ALL || mode == MODE_REMOVE) {
                    loadMembers(context, true);
                } else {
                    renderMembers(context);
                }
                // Scrolls back to the top so the new result set starts in view.
                if (memberScrollView != null) {
                    memberScrollView.scrollTo(0, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        addView(shell, searchInput, 309, 30, 27, 1);
    }

    private void buildList(Context context) {
        memberScrollView = new ScrollView(context);
        memberScrollView.setFillViewport(true);
        memberScrollView.setClipToPadding(false);
        memberScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The list starts 108 design dp down, plus 48 when a search box is shown. That gives 156
        // in MODE_ALL and 108 in MODE_MUTED.
        int listTop = 108 + ((mode == MODE_INVITE || mode == MODE_ALL || mode == MODE_REMOVE) ? 48 : 0);
        root.addView(memberScrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, scale(listTop), 0, 0));

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setClipChildren(false);
        list.setPadding(px(15), px(16), px(15), px(24));
        memberScrollView.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Scroll changes and layout changes both check for paging. This fetches the next page when
        // the user nears the end, and also when a short first page leaves the viewport unfilled.
        memberScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> loadVisibleMemberPage(context));
        memberScrollView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> loadVisibleMemberPage(context));
        renderMembers(context);
    }

    /**
     * Rebuilds the list from state, with this priority. A lone loading message shows while nothing
     * is loaded yet. The empty text shows when a finished load has no rows, no cursor and no
     * error. Otherwise the rows are drawn, followed by a footer for loading, error or more pages.
     */
    private void renderMembers(Context context) {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        String inviteLoadingText = StringDecoder.decode("").intern();
        String memberLoadingText = StringDecoder.decode("").intern();
        if (membersLoading && members.isEmpty()) {
            addStateText(context, mode == MODE_INVITE ? inviteLoadingText : memberLoadingText);
            return;
        }
        ArrayList<MemberRow> rows = displayMembers();
        // With an error or a pending cursor the footer is drawn instead of the empty text, even
        // when there are no rows.
        if (membersLoaded && rows.isEmpty() && !membersLoading && TextUtils.isEmpty(nextMemberOffset) && TextUtils.isEmpty(loadError)) {
            addStateText(context, emptyText());
            return;
        }
        for (MemberRow row : rows) {
            addMemberRow(context, row);
        }
        // Preview never shows a footer and never starts paging.
        if (qaPreview) {
            return;
        }
        if (membersLoading) {
            addMemberPageFooter(context, mode == MODE_INVITE ? inviteLoadingText : memberLoadingText, false);
        } else if (!TextUtils.isEmpty(loadError)) {
            addMemberPageFooter(context, loadError + StringDecoder.decode("").intern(), true);
        } else if (!TextUtils.isEmpty(nextMemberOffset)) {
            addMemberPageFooter(context, StringDecoder.decode("").intern(), true);
        }
        if (memberScrollView != null) {
            // Posted so the paging check runs after the new rows are laid out and the list height
            // is current.
            memberScrollView.post(() -> loadVisibleMemberPage(context));
        }
    }

    /**
     * A clickable footer is a retry or load-more button. With no cursor it restarts from the first
     * page; otherwise it requests the next page under the current generation. Clicks during a load
     * are ignored.
     */
    private void addMemberPageFooter(Context context, String value, boolean clickable) {
        TextView footer = text(context, value, 14, 0xff777777, false);
        footer.setGravity(Gravity.CENTER);
        list.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(54)));
        if (clickable) {
            footer.setOnClickListener(view -> {
                if (membersLoading) {
                    return;
                }
                if (mode == MODE_INVITE) {
                    if (TextUtils.isEmpty(nextMemberOffset)) {
                        loadInviteCandidates(context);
                    } else {
                        loadInvitePage(context, inviteLoadGeneration, nextMemberOffset);
                    }
                } else {
                    if (TextUtils.isEmpty(nextMemberOffset)) {
                        loadMembers(context);
                    } else {
                        loadMemberPage(context, nextMemberOffset, memberLoadGeneration);
                    }
                }
            });
        }
    }

    /**
     * Builds one 76dp row: avatar at design x 10, name row and badge from x 74, an optional
     * subtitle, a bottom divider, and at most one right-aligned action button.
     */
    private void addMemberRow(Context context, MemberRow row) {
        FrameLayout rowView = new FrameLayout(context);
        rowView.setClipChildren(true);
        rowView.setClipToPadding(true);
        rowView.setBackgroundColor(0x00000000);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(MEMBER_ROW_HEIGHT_DP));
        params.bottomMargin = px(MEMBER_ROW_GAP_DP);
        list.addView(rowView, params);

        View avatar = createMemberAvatar(context, row);
        rowView.addView(avatar, LayoutHelper.createFrame(scale(MEMBER_AVATAR_DP), scale(MEMBER_AVATAR_DP), Gravity.LEFT | Gravity.CENTER_VERTICAL, scale(10), 0, 0, 0));

        // Tapping a row opens the member's profile only in all-members mode, and only when the
        // last member response allowed profile viewing.
        if (mode == MODE_ALL && canViewMemberProfiles) {
            rowView.setOnClickListener(view -> GatGroupPrivacy.openMember(this, chatId, groupId, row.userId, row.name));
        }
        // Reserves room for the action button when one can appear. trailingWidth 84 gives
        // contentWidth max(144, 271 - 84) = 187; otherwise it is 271 - 12 = 259.
        int trailingWidth = actionWidth() > 0 ? 84 : 12;
        int contentWidth = Math.max(144, 271 - trailingWidth);
        String memberSubtitle = memberSubtitle(row);
        // With no subtitle the name row is centred vertically. With one, the name row sits 10dp
        // from the top and the subtitle at 40dp.
        boolean centeredInfo = TextUtils.isEmpty(memberSubtitle);
        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.setClipChildren(false);
        rowView.addView(nameRow, LayoutHelper.createFrame(scale(contentWidth), scale(30), (centeredInfo ? Gravity.CENTER_VERTICAL : Gravity.TOP) | Gravity.LEFT, scale(74), centeredInfo ? 0 : scale(10), 0, 0));

        TextView name = text(context, row.name, 16, 0xff000000, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        String badgeText = memberRoleBadgeText(row);
        int badgeWidth = memberRoleBadgeWidth(badgeText);
        // Caps the name width so the badge stays visible. With contentWidth 187 and a 48dp badge
        // the cap is 187 - 48 - 8 = 131, and it never goes below 72.
        name.setMaxWidth(px(Math.max(72, contentWidth - badgeWidth - 8)));
        nameRow.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView badge = text(context, badgeText, 10, 0xffffffff, true);
        badge.setGravity(Gravity.CENTER);
        badge.setSingleLine(true);
        badge.setBackground(roundRect(memberRoleBadgeColor(badgeText), 7, 0));
        badge.setIncludeFontPadding(false);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(px(badgeWidth), px(18));
        badgeParams.leftMargin = px(5);
        nameRow.addView(badge, badgeParams);

        if (!centeredInfo) {
            TextView info = text(context, memberSubtitle, 13, 0xff777777, false);
            info.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            info.setSingleLine(true);
            info.setEllipsize(TextUtils.TruncateAt.END);
            rowView.addView(info, LayoutHelper.createFrame(scale(contentWidth), scale(26), Gravity.TOP | Gravity.LEFT, scale(74), scale(40), 0, 0));
        }

        View divider = new View(context);
        divider.setBackgroundColor(0xffdcdcdc);
        // 12 / 3 is integer division, so the divider is inset 4 design dp on each side.
        rowView.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1, Gravity.BOTTOM | Gravity.LEFT, scale(12 / 3), 0, scale(12 / 3), 0));

        // The mode picks the branch, and the matching permission check must also pass. Rows the
        // actor cannot act on therefore get no button, except invite rows, whose click handler
        // rechecks state instead.
        if (mode == MODE_INVITE) {
            addActionButton(context, rowView, StringDecoder.decode("").intern(), 0xffeaf3ff, 0xff2f72e8,
                    () -> inviteMember(context, row));
        } else if (mode == MODE_REMOVE && canRemoveMember(row)) {
            addActionButton(context, rowView, StringDecoder.decode("").intern(), 0xfffff2f2, 0xffe53935,
                    () -> removeMember(context, row));
        } else if (mode == MODE_MUTED && canToggleMuteMember(row)) {
            addActionButton(context, rowView, StringDecoder.decode("").intern(), 0xffeaf3ff, 0xff2f72e8,
                    () -> setMemberMuted(context, row, false));
        } else if (mode == MODE_TRANSFER && canTransferOwner(row)) {
            addActionButton(context, rowView, StringDecoder.decode("").intern(), 0xfffff4e5, 0xffff8a00,
                    () -> confirmTransferOwner(context, row));
        } else if (mode == MODE_ALL && canShowManageButton(row)) {
            addActionButton(context, rowView, StringDecoder.decode("").intern(), 0xffeaf3ff, 0xff2f72e8,
                    () -> showMemberManageDialog(context, row));
        }
    }

    /**
     * Right-aligned 58 by 34 button, 12dp from the edge and centred vertically. It runs the action
     * on every click, and each action does its own checks.
     */
    private void addActionButton(Context context, FrameLayout parent, String value, int fillColor, int textColor, Runnable action) {
        TextView button = text(context, value, 13, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundRect(fillColor, 7, 0xffdddddd));
        button.setClickable(true);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, LayoutHelper.createFrame(scale(MEMBER_ACTION_WIDTH_DP), scale(34), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, scale(12), 0));
    }

    /**
     * Weight 1 together with the ScrollView's fillViewport stretches the message to the viewport
     * height, centring it on screen.
     */
    private void addStateText(Context context, String value) {
        TextView state = text(context, value, 16, 0xff777777, true);
        state.setGravity(Gravity.CENTER);
        list.addView(state, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * The title depends only on the mode, with the all-members title for any other value.
     */
    private String pageTitle() {
        if (mode == MODE_INVITE) {
            return StringDecoder.decode("").intern();
        }
        if (mode == MODE_REMOVE) {
            return StringDecoder.decode("").intern();
        }
        if (mode == MODE_MUTED) {
            return StringDecoder.decode("").intern();
        }
        if (mode == MODE_TRANSFER) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    /**
     * Starts a fresh load at once, with no debounce.
     */
    private void loadMembers(Context context) {
        loadMembers(context, false);
    }

    /**
     * Discards all loaded state and starts again from the first page. The new generation makes any
     * in-flight page's callback return early. Without a positive chatId an error is shown and no
     * request is sent.
     */
    private void loadMembers(Context context, boolean fromSearch) {
        cancelMemberSearch();
        int generation = ++memberLoadGeneration;
        memberLoadAccount = UserConfig.selectedAccount;
        // Cleared so that loadMemberPage, which refuses while this is true, can start even if an
        // older page was still pending.
        membersLoading = false;
        membersLoaded = false;
        members.clear();
        loadedMemberIds.clear();
        loadedMemberOffsets.clear();
        nextMemberOffset = "";
        loadError = "";
        canViewMemberProfiles = false;
        if (chatId <= 0) {
            loadError = StringDecoder.decode("").intern();
            renderMembers(context);
            return;
        }
        // For search, the loading message shows at once but the request waits 250 ms. A later
        // keystroke cancels this runnable and bumps the generation, so typing a word sends one
        // request.
        if (fromSearch) {
            membersLoading = true;
            renderMembers(context);
            memberSearchRunnable = () -> {
                memberSearchRunnable = null;
                if (generation != memberLoadGeneration) {
                    return;
                }
                // The flag was set during the wait only so the loading message would show. It must
                // be cleared here, or loadMemberPage would refuse to start.
                membersLoading = false;
                loadMemberPage(context, "", generation);
            };
            AndroidUtilities.runOnUIThread(memberSearchRunnable, 250);
            return;
        }

        loadMemberPage(context, "", generation);
    }

    private void loadVisibleMemberPage(Context context) {
        // Does nothing in preview, while loading, after an error, without a cursor, before layout,
        // or while paused.
        if (qaPreview || membersLoading || !TextUtils.isEmpty(loadError) || TextUtils.isEmpty(nextMemberOffset)
                || memberScrollView == null || list == null || memberScrollView.getHeight() == 0 || isPaused()) {
            return;
        }
        // True when the list's bottom is within two row heights of the viewport's bottom. With
        // factor 1 and 1 px per dp: viewport 600, scrollY 400 and threshold 152 mean any list 1152
        // tall or less loads more.
        boolean needsMore = list.getHeight() <= memberScrollView.getScrollY() + memberScrollView.getHeight() + px(MEMBER_ROW_HEIGHT_DP * 2);
        if (!needsMore) {
            return;
        }
        if (mode == MODE_INVITE) {
            loadInvitePage(context, inviteLoadGeneration, nextMemberOffset);
        } else {
            loadMemberPage(context, nextMemberOffset, memberLoadGeneration);
        }
    }

    /**
     * Requests up to 50 members at offset. The generation, chat, group and mode are captured so
     * the callback can drop its result if any of them, or the selected account, changed meanwhile.
     */
    private void loadMemberPage(Context context, String offset, int generation) {
        if (membersLoading || generation != memberLoadGeneration) {
            return;
        }
        long chatIdSnapshot = chatId;
        String groupIdSnapshot = groupId;
        int modeSnapshot = mode;
        membersLoading = true;
        loadError = "";

        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decode("").intern(), 50);
            payload.put(StringDecoder.decode("").intern(), offset);
            // Extra fields depend on the mode. All-members adds one fixed field, muted mode asks
            // for muted members, and only the all and remove modes send the trimmed search text.
            if (mode == MODE_ALL) {
                payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            }
            if (mode == MODE_MUTED) {
                payload.put(StringDecoder.decode("").intern(), true);
            }
            if (mode == MODE_ALL || mode == MODE_REMOVE) {
                payload.put(StringDecoder.decode("").intern(), searchQuery.trim());
            }
        } catch (Exception ignored) {
        }
        // Draws the loading footer or message before the request goes out.
        renderMembers(context);
        protocolRepository.invokeBizRaw("", payload, (ok, message, response) -> {
            if (generation != memberLoadGeneration
                    || memberLoadAccount != UserConfig.selectedAccount
                    || chatIdSnapshot != chatId
                    || !TextUtils.equals(groupIdSnapshot, groupId)
                    || modeSnapshot != mode) {
                return;
            }
            membersLoading = false;
            // Permissions come from each successful page, so canManage and actorIsOwner follow the
            // server rather than the setters. A missing permissions object clears both.
            if (ok && response != null) {
                membersLoaded = true;
                canViewMemberProfiles = GatGroupPrivacy.canViewProfiles(response);
                JSONObject permissions = response.optJSONObject(StringDecoder.decode("").intern());
                canManage = permissions != null && permissions.optBoolean(StringDecoder.decode("").intern(), false);
                actorIsOwner = permissions != null && permissions.optBoolean(StringDecoder.decode("").intern(), false);
                // An empty offset means the first page, which replaces the rows. Later pages
                // append, skipping user ids already loaded.
                if (TextUtils.isEmpty(offset)) {
                    applyMembers(response.optJSONArray(StringDecoder.decode("").intern()));
                } else {
                    appendMembers(response.optJSONArray(StringDecoder.decode("").intern()));
                }
                loadedMemberOffsets.add(offset);
                nextMemberOffset = response.optString(StringDecoder.decode("").intern(), "");
                // A next cursor that was already fetched ends paging with an error instead of
                // looping. For example, offsets "", "50", then "50" again.
                if (!TextUtils.isEmpty(nextMemberOffset) && loadedMemberOffsets.contains(nextMemberOffset)) {
                    nextMemberOffset = "";
                    loadError = StringDecoder.decode("").intern();
                }
                // Muted rows are filtered on the client, so a page without muted members would
                // look empty. The loader follows the cursor until a muted row appears, the cursor
                // runs out or an error is set. membersLoading was just cleared, so the nested call
                // is allowed.
                if (mode == MODE_MUTED && displayMembers().isEmpty() && !TextUtils.isEmpty(nextMemberOffset) && TextUtils.isEmpty(loadError)) {
                    loadMemberPage(context, nextMemberOffset, generation);
                    return;
                }
                renderMembers(context);
            } else {
                // On failure the rows already loaded stay, and the footer shows the error as a
                // retry.
                loadError = firstNonEmpty(message, StringDecoder.decode("").intern());
                renderMembers(context);
            }
        });
    }

    /**
     * Shared by both loaders, because both use memberSearchRunnable to debounce.
     */
    private void cancelMemberSearch() {
        if (memberSearchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(memberSearchRunnable);
            memberSearchRunnable = null;
        }
    }

    /**
     * Entry point from createView and onResume. Unlike the search path, it does nothing while a
     * page is already loading.
     */
    private void loadInviteCandidates(Context context) {
        if (membersLoading) {
            return;
        }
        loadInviteCandidates(context, false);
    }

    /**
     * Resets all candidate state and starts again from the first page under a new invite
     * generation. The account and client user id recorded here are checked again by every later
     * page. If the chat, user or account check fails, an error is shown and no request is sent.
     */
    private void loadInviteCandidates(Context context, boolean fromSearch) {
        cancelMemberSearch();
        cancelInviteTimeout();
        int generation = ++inviteLoadGeneration;
        inviteLoadAccount = currentAccount;
        inviteLoadUserId = getUserConfig().getClientUserId();
        membersLoading = false;
        membersLoaded = false;
        canInvite = false;
        loadError = "";
        members.clear();
        loadedMemberIds.clear();
        loadedMemberOffsets.clear();
        nextMemberOffset = "";
        if (chatId <= 0 || inviteLoadUserId <= 0 || inviteLoadAccount != UserConfig.selectedAccount) {
            loadError = StringDecoder.decode("").intern();
            renderMembers(context);
            return;
        }
        if (fromSearch) {
            membersLoading = true;
            renderMembers(context);
            // Same 250 ms debounce as member search. isCurrentInviteLoad requires membersLoading
            // to be true, and it is during the wait, so the flag is cleared only after that check
            // passes.
            memberSearchRunnable = () -> {
                memberSearchRunnable = null;
                if (!isCurrentInviteLoad(generation)) {
                    return;
                }
                membersLoading = false;
                loadInvitePage(context, generation, "");
            };
            AndroidUtilities.runOnUIThread(memberSearchRunnable, 250);
            return;
        }

        loadInvitePage(context, generation, "");
    }

    /**
     * Loads up to 50 candidates, racing the request against a 15-second timeout. Whichever
     * finishes first sets requestFinished[0], and the other then returns, so finishInviteLoad runs
     * once per page. A one-element array lets both lambdas share the flag, since captured locals
     * must be effectively final.
     */
    private void loadInvitePage(Context context, int generation, String offset) {
        if (membersLoading || generation != inviteLoadGeneration || mode != MODE_INVITE || isFinished
                || inviteLoadAccount != UserConfig.selectedAccount || currentAccount != inviteLoadAccount
                || inviteLoadUserId != getUserConfig().getClientUserId()) {
            return;
        }
        membersLoading = true;
        loadError = "";
        long chatIdSnapshot = chatId;
        String groupIdSnapshot = groupId;
        String searchQuerySnapshot = searchQuery.trim();
        boolean[] requestFinished = new boolean[]{false};
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decode("").intern(), chatIdSnapshot);
            payload.put(StringDecoder.decode("").intern(), searchQuerySnapshot);
            payload.put(StringDecoder.decode("").intern(), offset);
            payload.put(StringDecoder.decode("").intern(), 50);
        } catch (Exception ignored) {
        }
        renderMembers(context);
        inviteLoadTimeout = () -> {
            if (requestFinished[0] || !isCurrentInviteLoad(generation)) {
                return;
            }
            requestFinished[0] = true;
            finishInviteLoad(context, StringDecoder.decode("").intern());
        };
        AndroidUtilities.runOnUIThread(inviteLoadTimeout, 15000);
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), payload, (ok, message, response) -> {
            // Besides the generation and account checks, a result is dropped if the chat, the
            // group or the trimmed search text changed while waiting.
            if (requestFinished[0]
                    || !isCurrentInviteLoad(generation)
                    || chatIdSnapshot != chatId
                    || !TextUtils.equals(groupIdSnapshot, groupId)
                    || !searchQuerySnapshot.equals(searchQuery.trim())) {
                return;
            }
            requestFinished[0] = true;
            cancelInviteTimeout();
            if (!ok || response == null) {
                String fallback = StringDecoder.decode("").intern();
                finishInviteLoad(context, firstNonEmpty(GatUserMessage.forDisplay(message, fallback), fallback));
                return;
            }
            JSONObject permissions = response.optJSONObject(StringDecoder.decode("").intern());
            // The response must repeat the requested chat id and include a permissions object
            // whose three checked flags hold exactly the expected Boolean values. A missing flag
            // or a non-Boolean value fails the exact comparison, and the page is rejected.
            if (response.optLong(StringDecoder.decode("").intern(), 0) != chatIdSnapshot
                    || permissions == null
                    || !Boolean.TRUE.equals(permissions.opt(StringDecoder.decode("").intern()))
                    || !Boolean.FALSE.equals(permissions.opt(StringDecoder.decode("").intern()))
                    || !Boolean.TRUE.equals(permissions.opt(StringDecoder.decode("").intern()))) {
                finishInviteLoad(context, StringDecoder.decode("").intern());
                return;
            }
            JSONArray memberArray = response.optJSONArray(StringDecoder.decode("").intern());
            String nextOffset = response.optString(StringDecoder.decode("").intern(), "");
            // The page is also rejected when the array is missing, holds more than the 50
            // requested, or is empty while still reporting a next page.
            if (memberArray == null || memberArray.length() > 50 || (memberArray.length() == 0 && !TextUtils.isEmpty(nextOffset))) {
                finishInviteLoad(context, StringDecoder.decode("").intern());
                return;
            }
            try {
                // The cursor must parse as a number strictly above the current offset (0 on the
                // first page) and must not have been fetched before. Offset "50" accepts "100" but
                // rejects "50" or "20". A non-numeric cursor throws NumberFormatException, an
                // IllegalArgumentException, so the same catch rejects it.
                if (!TextUtils.isEmpty(nextOffset) && (Long.parseLong(nextOffset) <= (TextUtils.isEmpty(offset) ? 0L : Long.parseLong(offset)) || loadedMemberOffsets.contains(nextOffset))) {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                finishInviteLoad(context, StringDecoder.decode("").intern());
                return;
            }
            // Only a page that passed every check enables inviting and updates the permission
            // flags.
            canInvite = true;
            canManage = Boolean.TRUE.equals(permissions.opt(StringDecoder.decode("").intern()));
            actorIsOwner = Boolean.TRUE.equals(permissions.opt(StringDecoder.decode("").intern()));
            appendFriendCandidates(memberArray);
            loadedMemberOffsets.add(offset);
            nextMemberOffset = nextOffset;
            finishInviteLoad(context, "");
        });
    }

    /**
     * True only while this generation's page is still loading, in invite mode, on the same account
     * and signed-in user. finishInviteLoad clears membersLoading, so this turns false once either
     * the response or the timeout has run.
     */
    private boolean isCurrentInviteLoad(int generation) {
        return generation == inviteLoadGeneration && membersLoading && !isFinished && mode == MODE_INVITE
                && inviteLoadAccount == UserConfig.selectedAccount && currentAccount == inviteLoadAccount
                && inviteLoadUserId == getUserConfig().getClientUserId();
    }

    /**
     * Ends the current invite page. An empty errorText means success. Any other text is shown in
     * the footer and disables inviting until a later page succeeds.
     */
    private void finishInviteLoad(Context context, String errorText) {
        cancelInviteTimeout();
        membersLoading = false;
        if (TextUtils.isEmpty(errorText)) {
            membersLoaded = true;
        }
        loadError = errorText;
        if (!TextUtils.isEmpty(errorText)) {
            canInvite = false;
        }
        renderMembers(context);
    }

    /**
     * Called on every path that ends or abandons an invite page, including when no timeout is
     * pending.
     */
    private void cancelInviteTimeout() {
        if (inviteLoadTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(inviteLoadTimeout);
        }
        inviteLoadTimeout = null;
    }

    /**
     * Used for a first page. loadedMemberIds is cleared as well, so the new ids are not rejected
     * as duplicates.
     */
    private void applyMembers(JSONArray array) {
        members.clear();
        loadedMemberIds.clear();
        appendMembers(array);
    }

    /**
     * For each item the second id key overrides the first when present; otherwise the first key's
     * value, or 0, is kept. Items with no name, no positive id, or an id already loaded are
     * skipped, so rows keep first-seen order without repeats. The name falls back through two
     * fields, then to a prefix plus the id.
     */
    private void appendMembers(JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            long userId = item.optLong(StringDecoder.decode("").intern(), 0);
            userId = item.optLong(StringDecoder.decode("").intern(), userId);
            String name = firstNonEmpty(
                    item.optString(StringDecoder.decode("").intern(), ""),
                    item.optString(StringDecoder.decode("").intern(), ""),
                    userId > 0 ? StringDecoder.decode("").intern() + userId : "");
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            if (userId <= 0) {
                continue;
            }
            if (!loadedMemberIds.add(userId)) {
                continue;
            }
            MemberRow row = new MemberRow();
            row.userId = userId;
            row.name = name;
            row.displayUid = item.optString(StringDecoder.decode("").intern(), "");
            row.role = firstNonEmpty(item.optString(StringDecoder.decode("").intern(), ""), item.optString(StringDecoder.decode("").intern(), ""), item.optString(StringDecoder.decode("").intern(), ""), item.optString(StringDecoder.decode("").intern(), ""));
            row.muted = item.optBoolean(StringDecoder.decode("").intern(), false);
            members.add(row);
        }
    }

    /**
     * Works like appendMembers, with these differences. It skips the signed-in user recorded at
     * load start, and it checks the id before the name. It builds a lower-cased searchText from
     * the name and several other fields for local filtering. Candidates are never marked muted,
     * and their role falls back to a constant.
     */
    private void appendFriendCandidates(JSONArray array) {
        if (array == null) {
            return;
        }
        long excludedUserId = inviteLoadUserId;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            long userId = item.optLong(StringDecoder.decode("").intern(), 0);
            userId = item.optLong(StringDecoder.decode("").intern(), userId);
            if (userId <= 0 || userId == excludedUserId) {
                continue;
            }
            if (!loadedMemberIds.add(userId)) {
                continue;
            }
            String name = firstNonEmpty(
                    item.optString(StringDecoder.decode("").intern(), ""),
                    item.optString(StringDecoder.decode("").intern(), ""),
                    userId > 0 ? StringDecoder.decode("").intern() + userId : "");
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            MemberRow row = new MemberRow();
            row.userId = userId;
            row.name = name;
            row.displayUid = GatDisplayUid.value(item.optString(StringDecoder.decode("").intern(), ""), item.optString(StringDecoder.decode("").intern(), ""));
            row.searchText = (name + StringDecoder.decode("").intern()
                    + item.optString(StringDecoder.decode("").intern(), "") + StringDecoder.decode("").intern()
                    + item.optString(StringDecoder.decode("").intern(), "") + StringDecoder.decode("").intern()
                    + row.displayUid + StringDecoder.decode("").intern()
                    + item.optString(StringDecoder.decode("").intern(), "")).toLowerCase(Locale.ROOT);
            row.role = firstNonEmpty(item.optString(StringDecoder.decode("").intern(), ""), item.optString(StringDecoder.decode("").intern(), ""), StringDecoder.decode("").intern());
            row.muted = false;
            members.add(row);
        }
    }

    private void addSeparator(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        addView(parent, line, 375, 1, 0, y);
    }

    private void addQaMember(long userId, String name, String displayUid, String role) {
        MemberRow row = new MemberRow();
        row.userId = userId;
        row.name = name;
        row.displayUid = displayUid;
        row.role = role;
        members.add(row);
    }

    /**
     * Picks the rows to draw for the current mode. In preview invite mode with a query, the query
     * is matched against searchText, or name plus displayUid. Transfer and remove modes keep rows
     * the actor may act on, and muted mode keeps muted rows. All other cases return the members
     * list itself, so callers only read it.
     */
    private ArrayList<MemberRow> displayMembers() {
        String query = searchQuery.trim().toLowerCase(Locale.ROOT);
        if (qaPreview && mode == MODE_INVITE && !TextUtils.isEmpty(query)) {
            ArrayList<MemberRow> filtered = new ArrayList<>();
            for (MemberRow row : members) {
                String haystack = row.searchText != null ? row.searchText : (row.name + StringDecoder.decode("").intern() + row.displayUid).toLowerCase(Locale.ROOT);
                if (haystack.contains(query)) {
                    filtered.add(row);
                }
            }
            return filtered;
        }
        if (mode == MODE_TRANSFER) {
            ArrayList<MemberRow> transferTargets = new ArrayList<>();
            for (MemberRow row : members) {
                if (canTransferOwner(row)) {
                    transferTargets.add(row);
                }
            }
            return transferTargets;
        }
        if (mode == MODE_REMOVE) {
            ArrayList<MemberRow> removable = new ArrayList<>();
            for (MemberRow row : members) {
                if (canRemoveMember(row)) {
                    removable.add(row);
                }
            }
            return removable;
        }
        if (mode != MODE_MUTED) {
            return members;
        }
        ArrayList<MemberRow> muted = new ArrayList<>();
        for (MemberRow row : members) {
            if (row.muted) {
                muted.add(row);
            }
        }
        return muted;
    }

    /**
     * A non-empty query in all or remove mode takes precedence over the per-mode text. Invite mode
     * has separate messages for searched and unsearched results.
     */
    private String emptyText() {
        if ((mode == MODE_ALL || mode == MODE_REMOVE) && !TextUtils.isEmpty(searchQuery.trim())) {
            return StringDecoder.decode("").intern();
        }
        if (mode == MODE_INVITE) {
            return TextUtils.isEmpty(searchQuery.trim()) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        }
        if (mode == MODE_MUTED) {
            return StringDecoder.decode("").intern();
        }
        if (mode == MODE_REMOVE) {
            return StringDecoder.decode("").intern();
        }
        if (mode == MODE_TRANSFER) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    /**
     * Every permission check goes through this, so a null row or a non-positive id is never
     * actionable.
     */
    private boolean validTarget(MemberRow row) {
        return row != null && row.userId > 0;
    }

    /**
     * Uses groupId first, then the decimal chat id, then a constant when neither is set.
     */
    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        return chatId > 0 ? String.valueOf(chatId) : StringDecoder.decode("").intern();
    }

    /**
     * Adds the group identifier to every member request, and the numeric chat id only when it is
     * positive.
     */
    private void putGroupPayload(JSONObject payload) {
        if (payload == null) {
            return;
        }
        try {
            payload.put(StringDecoder.decode("").intern(), currentGroupId());
            if (chatId > 0) {
                payload.put(StringDecoder.decode("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Refuses unless the last candidate page passed validation on the same account and user, then
     * sends a one-element id array. actionSubmitting drops further taps while a request is
     * pending. On success the candidates reload from the first page without debounce.
     */
    private void inviteMember(Context context, MemberRow row) {
        if (membersLoading || !membersLoaded || !canInvite
                || inviteLoadAccount != UserConfig.selectedAccount || currentAccount != inviteLoadAccount
                || inviteLoadUserId != getUserConfig().getClientUserId()) {
            Toast.makeText(context, membersLoading ? "" : "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (row == null || row.userId <= 0) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isSelf(row)) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (actionSubmitting) {
            return;
        }
        actionSubmitting = true;
        int accountSnapshot = currentAccount;
        long userIdSnapshot = getUserConfig().getClientUserId();
        long chatIdSnapshot = chatId;
        String groupIdSnapshot = groupId;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            JSONArray userIds = new JSONArray();
            userIds.put(row.userId);
            payload.put("", userIds);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (ok, message, response) -> {
            actionSubmitting = false;
            // The result toast and the reload are skipped if the screen is finished, paused or no
            // longer inviting, or if the account, user, chat or group changed. actionSubmitting
            // was already cleared, so the next tap still works.
            if (isFinished || isPaused() || mode != MODE_INVITE || currentAccount != accountSnapshot
                    || accountSnapshot != UserConfig.selectedAccount
                    || userIdSnapshot != getUserConfig().getClientUserId()
                    || chatIdSnapshot != chatId || !TextUtils.equals(groupIdSnapshot, groupId)) {
                return;
            }
            Toast.makeText(context, ok ? StringDecoder.decode("").intern() : firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), StringDecoder.decode("").intern()), Toast.LENGTH_SHORT).show();
            if (ok) {
                loadInviteCandidates(context, false);
            }
        });
    }

    private int actionWidth() {
        // Zero only in all-members mode for non-managers. addMemberRow then gives the name more
        // room.
        return mode == MODE_ALL && !canManage ? 0 : MEMBER_ACTION_WIDTH_DP;
    }

    private boolean canRemoveMember(MemberRow row) {
        // Managers may remove anyone except themselves and the owner, and only the owner may
        // remove admins. An admin actor (canManage true, actorIsOwner false) can remove a plain
        // member but not another admin.
        return canManage && validTarget(row) && !isSelf(row) && !isOwner(row) && (actorIsOwner || !isAdmin(row));
    }

    private boolean canToggleMuteMember(MemberRow row) {
        // Uses the same rule as removal.
        return canManage && validTarget(row) && !isSelf(row) && !isOwner(row) && (actorIsOwner || !isAdmin(row));
    }

    private boolean canSetAdmin(MemberRow row) {
        // Only the owner may promote, and only plain members other than itself.
        return actorIsOwner && validTarget(row) && !isSelf(row) && !isOwner(row) && !isAdmin(row);
    }

    private boolean canUnsetAdmin(MemberRow row) {
        // Only the owner may demote, and only admins other than itself.
        return actorIsOwner && validTarget(row) && !isSelf(row) && isAdmin(row);
    }

    private boolean canTransferOwner(MemberRow row) {
        // Only the owner may hand over ownership, to any other valid member, admin or not.
        return actorIsOwner && validTarget(row) && !isSelf(row) && !isOwner(row);
    }

    private boolean canShowManageButton(MemberRow row) {
        // True when showMemberManageDialog would list at least one item, since it builds its items
        // from these same checks.
        return canToggleMuteMember(row) || canSetAdmin(row) || canUnsetAdmin(row)
                || canTransferOwner(row) || canRemoveMember(row);
    }

    private boolean isSelf(MemberRow row) {
        // Compares against the client user id of the currently selected account.
        return validTarget(row) && row.userId == UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
    }

    private boolean isOwner(MemberRow row) {
        // Goes through normalizedRole, so every spelling mapped to the owner token matches.
        return validTarget(row) && TextUtils.equals(StringDecoder.decode("").intern(), normalizedRole(row.role));
    }

    private boolean isAdmin(MemberRow row) {
        return validTarget(row) && TextUtils.equals(StringDecoder.decode("").intern(), normalizedRole(row.role));
    }

    /**
     * Gives the reason an action is refused. Reasons are checked in the same order as the
     * permission rules: no manage right, invalid row, self, owner, an admin targeted by a
     * non-owner, then a general message.
     */
    private String memberActionBlockedText(MemberRow row) {
        if (!canManage) {
            return StringDecoder.decode("").intern();
        }
        if (row == null || row.userId <= 0) {
            return StringDecoder.decode("").intern();
        }
        if (isSelf(row)) {
            return StringDecoder.decode("").intern();
        }
        if (isOwner(row)) {
            return StringDecoder.decode("").intern();
        }
        if (!actorIsOwner && isAdmin(row)) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    private void removeMember(Context context, MemberRow row) {
        // Rechecks each condition on click, with its own message, before submitting, because
        // permissions may have changed since the row was drawn. canRemoveMember catches the
        // remaining admin case.
        if (!canManage) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (row == null || row.userId <= 0) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        long self = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        if (row.userId == self) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isOwner(row)) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canRemoveMember(row)) {
            Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show();
            return;
        }
        submitMemberAction(context, StringDecoder.decode("").intern(), row, StringDecoder.decode("").intern(), row.userId,
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
    }

    private void confirmTransferOwner(Context context, MemberRow row) {
        // After rechecks in the same style, a confirmation dialog naming the member is shown, and
        // only its positive button submits. A parent activity is needed to host the dialog.
        if (!canManage) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!actorIsOwner) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (row == null || row.userId <= 0) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        long self = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        if (row.userId == self) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isOwner(row)) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canTransferOwner(row)) {
            Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show();
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decode("").intern());
        builder.setMessage(StringDecoder.decode("").intern() + row.name + StringDecoder.decode("").intern());
        builder.setNegativeButton(StringDecoder.decode("").intern(), null);
        builder.setPositiveButton(StringDecoder.decode("").intern(), (dialog, which) ->
                submitMemberAction(context, StringDecoder.decode("").intern(), row,
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern()));
        showDialog(builder.create());
    }

    private void setMemberMuted(Context context, MemberRow row, boolean muted) {
        // Muting and unmuting share canToggleMuteMember. The muted flag picks the value sent and
        // both result texts.
        if (!canToggleMuteMember(row)) {
            Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show();
            return;
        }
        submitMemberAction(context, StringDecoder.decode("").intern(), row, StringDecoder.decode("").intern(),
                muted ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(),
                muted ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(),
                muted ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
    }

    private void setMemberAdmin(Context context, MemberRow row, boolean admin) {
        // Promotion and demotion each have their own check, so a call in the wrong direction is
        // refused with the blocked text.
        if (admin && !canSetAdmin(row)) {
            Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!admin && !canUnsetAdmin(row)) {
            Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show();
            return;
        }
        submitMemberAction(context, StringDecoder.decode("").intern(), row, StringDecoder.decode("").intern(),
                admin ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(),
                admin ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(),
                admin ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
    }

    private void showMemberManageDialog(Context context, MemberRow row) {
        // Menu items come from the same checks as canShowManageButton, in a fixed order. The mute
        // item's text follows the row's current state. A tap is mapped back by comparing the
        // chosen label, and each branch calls the normal action method, which rechecks
        // permissions.
        if (row == null || row.userId <= 0) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        if (canToggleMuteMember(row)) {
            labels.add(row.muted ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        }
        if (canSetAdmin(row)) {
            labels.add(StringDecoder.decode("").intern());
        }
        if (canUnsetAdmin(row)) {
            labels.add(StringDecoder.decode("").intern());
        }
        if (canTransferOwner(row)) {
            labels.add(StringDecoder.decode("").intern());
        }
        if (canRemoveMember(row)) {
            labels.add(StringDecoder.decode("").intern());
        }
        if (labels.isEmpty()) {
            Toast.makeText(context, memberActionBlockedText(row), Toast.LENGTH_SHORT).show();
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(firstNonEmpty(row.name, StringDecoder.decode("").intern()));
        builder.setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
            String label = labels.get(which);
            if (StringDecoder.decode("").intern().equals(label)) {
                setMemberMuted(context, row, true);
            } else if (StringDecoder.decode("").intern().equals(label)) {
                setMemberMuted(context, row, false);
            } else if (StringDecoder.decode("").intern().equals(label)) {
                setMemberAdmin(context, row, true);
            } else if (StringDecoder.decode("").intern().equals(label)) {
                setMemberAdmin(context, row, false);
            } else if (StringDecoder.decode("").intern().equals(label)) {
                confirmTransferOwner(context, row);
            } else if (StringDecoder.decode("").intern().equals(label)) {
                removeMember(context, row);
            }
        });
        showDialog(builder.create());
    }

    /**
     * Sends one action with the group fields, the target's user id, and userKey set to userValue.
     * While an action is pending, a second call returns silently. Mute requests, as detected by
     * GatProtocolRepository, skip the toast if the screen, chat or account changed and never
     * reload here. Other actions reload from the first page on success.
     */
    private void submitMemberAction(Context context, String method, MemberRow row, String userKey, Object userValue,
                                    String successText, String fallbackText) {
        if (actionSubmitting) {
            return;
        }
        actionSubmitting = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decode("").intern(), row.userId);
            payload.put(userKey, userValue);
        } catch (Exception ignored) {
        }
        boolean reportMuteFailure = GatProtocolRepository.isGroupMemberMuteRequest(method, payload);
        long actionChatId = chatId;
        int accountSnapshot = currentAccount;
        protocolRepository.invokeBizRaw(method, payload, (ok, message, response) -> {
            // Cleared before any early return, so a failed or stale callback never blocks later
            // actions.
            actionSubmitting = false;
            if (reportMuteFailure && (isFinished || getParentActivity() == null || actionChatId != chatId
                    || accountSnapshot != UserConfig.selectedAccount)) {
                return;
            }
            Toast.makeText(context, ok ? successText : firstNonEmpty(GatUserMessage.forDisplay(message, fallbackText), fallbackText), Toast.LENGTH_SHORT).show();
            if (ok && !reportMuteFailure) {
                loadMembers(context);
            }
        });
    }

    private String memberRoleBadgeText(MemberRow row) {
        // All invite rows share one badge. Other rows map the normalized owner and admin roles to
        // their labels, and everything else to a default.
        if (mode == MODE_INVITE) {
            return StringDecoder.decode("").intern();
        }
        String role = normalizedRole(row == null ? "" : row.role);
        if (TextUtils.equals(StringDecoder.decode("").intern(), role)) {
            return StringDecoder.decode("").intern();
        }
        if (TextUtils.equals(StringDecoder.decode("").intern(), role)) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    private int memberRoleBadgeWidth(String badgeText) {
        // The label matched here gets a 64 design dp badge; every other label gets 48.
        return StringDecoder.decode("").intern().equals(badgeText) ? 64 : 48;
    }

    private int memberRoleBadgeColor(String badgeText) {
        // Three known labels get orange, blue or green; any other label gets grey.
        if (StringDecoder.decode("").intern().equals(badgeText)) {
            return 0xffff8a00;
        }
        if (StringDecoder.decode("").intern().equals(badgeText)) {
            return 0xff2f72e8;
        }
        if (StringDecoder.decode("").intern().equals(badgeText)) {
            return 0xff00a887;
        }
        return 0xff8f8f8f;
    }

    private String normalizedRole(String role) {
        // Maps role spellings to canonical tokens. Some checks compare the trimmed, lower-cased
        // value, others the raw string as stored. Anything unmatched comes back trimmed and
        // lower-cased, and null becomes empty.
        String value = role == null ? "" : role.trim().toLowerCase();
        if (StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(role)
                || StringDecoder.decode("").intern().equals(role)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(role)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(role)
                || StringDecoder.decode("").intern().equals(role)) {
            return StringDecoder.decode("").intern();
        }
        return value;
    }

    private String roleText(String role) {
        // Gives display text for the three canonical roles. Otherwise it returns the trimmed
        // original role, or a constant when that is empty.
        String normalized = normalizedRole(role);
        if (TextUtils.equals(StringDecoder.decode("").intern(), normalized)) {
            return StringDecoder.decode("").intern();
        }
        if (TextUtils.equals(StringDecoder.decode("").intern(), normalized)) {
            return StringDecoder.decode("").intern();
        }
        if (TextUtils.equals(StringDecoder.decode("").intern(), normalized)) {
            return StringDecoder.decode("").intern();
        }
        return firstNonEmpty(role, StringDecoder.decode("").intern());
    }

    private String memberSubtitle(MemberRow row) {
        // Muted rows get a subtitle. Other rows get an empty one, which makes addMemberRow centre
        // the name vertically.
        if (row != null && row.muted) {
            return StringDecoder.decode("").intern();
        }
        return "";
    }

    private View createMemberAvatar(Context context, MemberRow row) {
        // Outside preview, uses GatUserAvatarHelper. If it returns null, or in preview, the avatar
        // is a coloured circle holding the first character of the trimmed name.
        if (!qaPreview) {
            View avatar = GatUserAvatarHelper.createUserAvatar(context, UserConfig.selectedAccount,
                    row == null ? 0L : row.userId, row == null ? "" : row.name,
                    px(MEMBER_AVATAR_DP / 2), px(19), true);
            if (avatar != null) {
                return avatar;
            }
        }
        TextView fallback = text(context, avatarInitial(row == null ? "" : row.name), 22, 0xffffffff, true);
        fallback.setGravity(Gravity.CENTER);
        fallback.setBackground(circleDrawable(memberAvatarColor(row == null ? 0 : row.userId), 0));
        return fallback;
    }

    private int memberAvatarColor(long userId) {
        int[] colors = new int[]{0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5};
        // Picks one of five colours by userId mod 5. For example, 136907729 gives index 4. Ids of
        // 0 or less use the first colour.
        int index = userId > 0 ? (int) (Math.abs(userId) % 5) : 0;
        return colors[index];
    }

    private String avatarInitial(String name) {
        // Returns the first character of the trimmed name, or a constant for a null, empty or
        // blank name.
        if (TextUtils.isEmpty(name)) {
            return StringDecoder.decode("").intern();
        }
        String value = name.trim();
        return value.length() == 0 ? StringDecoder.decode("").intern() : value.substring(0, 1);
    }

    /**
     * Returns the first argument that is non-empty after trimming, in trimmed form, or empty if
     * none is. (null, "  ", " x ") gives "x".
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String normalized = value == null ? "" : value.trim();
            if (!TextUtils.isEmpty(normalized)) {
                return normalized;
            }
        }
        return "";
    }

    private void updateScaleFactor() {
        // Screen width in dp divided by the 375dp design width; a 411dp-wide screen gives about
        // 1.096. A width of zero or less, as before the display size is known, gives a factor of
        // 1.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    private void addView(FrameLayout parent, View child, int width, int height, int left, int top) {
        // Places a child at absolute design coordinates from the top-left, scaling both size and
        // position.
        parent.addView(child, LayoutHelper.createFrame(scale(width), scale(height), Gravity.LEFT | Gravity.TOP, scale(left), scale(top), 0, 0));
    }

    private TextView text(Context context, String value, int sizeDp, int color, boolean semibold) {
        TextView text = new TextView(context);
        text.setText(value);
        // Text sizes are scaled too, so type grows with the screen like the layout.
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaled(sizeDp));
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        if (semibold) {
            text.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return text;
    }

    private ImageView cutImage(Context context, int drawableId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawableId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Radius and the 1dp stroke are scaled. A strokeColor of 0 means no stroke.
     */
    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private GradientDrawable circleDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private float scaled(float value) {
        // Float scaling for text sizes, which TypedValue then reads as dp.
        return value * scaleFactor;
    }

    private int scale(int value) {
        // Negative values pass through unchanged, so constants such as LayoutHelper.MATCH_PARENT
        // keep their meaning. Other values are rounded to whole dp for LayoutHelper: 58 at factor
        // 1.096 becomes 64.
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private int px(float dp) {
        // Scaled design dp converted straight to pixels, for APIs that take pixels such as
        // padding, margins, corner radii and strokes.
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    /**
     * One drawn row. searchText is set only for invite candidates, and muted only from member
     * pages.
     */
    private static class MemberRow {
        long userId;
        String name;
        String displayUid;
        String role;
        String searchText;
        boolean muted;
    }

}
