/*
 * Runs a two-step money transfer inside a group: a member picker (MODE_SELECT) and an amount form
 * (MODE_AMOUNT), each built as an absolutely positioned layout from a 375 dp design scaled to the
 * screen width. The picker fills its member list from paged GatProtocolRepository calls and from
 * the chat's full participant info, delivered through chatInfoDidLoad. It filters that list
 * locally and runs a debounced remote search, then opens a new instance in amount mode for the
 * chosen member or returns the choice to a MemberSelectionDelegate. The amount form loads a
 * transfer config, validates the typed amount and asks for a payment password. It then pays
 * through GatFundsRecovery, which also resumes a pending transfer on each onResume and reports to
 * a TransferCompletionDelegate. The QA setters switch to read-only or slice-rendered states that
 * skip the network calls.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

/**
 * One instance serves one mode for its whole life; the mode is fixed at construction and branches
 * layout, loading and notification handling throughout.
 */
public class GatGroupTransferActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    /**
     * Any mode value other than these two falls to the generic branch of createView, which builds
     * a top bar and the amount page but creates no GatFundsRecovery and loads no config.
     */
    public static final int MODE_SELECT = 0;
    public static final int MODE_AMOUNT = 1;

    /**
     * Every size passed to addView is in this 375-wide design space; scaleFactor is screen width
     * in dp divided by 375, so on a 412 dp screen a 68 dp row becomes round(68 × 1.0987) = 75.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 58;
    /**
     * The top bar starts 50 dp down and is 58 dp tall, so it ends at 108, which is where amount
     * mode draws its second separator.
     */
    private static final int STATUS_OFFSET_DP = 50;
    /**
     * Rows are stacked with no gap: the row at index n has its top at n × 68 inside
     * memberRowsContainer.
     */
    private static final int MEMBER_ROW_HEIGHT_DP = 68;

    private final int mode;
    /**
     * Shared by the config request, the member paging and the member search; every request here
     * goes through invokeBizRaw with a JSON payload.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Created only in amount mode when not read-only; while null, onResume skips recovery and
     * confirmGroupTransfer aborts payment.
     */
    private GatFundsRecovery fundsRecovery;
    private FrameLayout root;
    private EditText amountInput;
    private TextView totalAmountText;
    private FrameLayout memberRowsContainer;
    private ScrollView memberScrollView;
    /**
     * Stays 1.0 until updateScaleFactor runs at the start of createView; any size computed earlier
     * is unscaled.
     */
    private float scaleFactor = 1.0f;
    /**
     * Guards loadTransferConfig against a second request while one is in flight; it is cleared
     * first thing in the response.
     */
    private boolean loading;
    /**
     * True from the first member page request until the last page or a failure; while true, the
     * empty state shows its loading text.
     */
    private boolean membersLoading;
    /**
     * Set before the password dialog opens and cleared on cancel, on every early exit and when any
     * payment result arrives, so a second tap on confirm does nothing in between.
     */
    private boolean submitting;
    /**
     * When set, every network entry point returns early and submit only shows a toast, so the
     * screens can be shown with injected data.
     */
    private boolean readOnlyQaPreview;
    /**
     * Slice mode replaces the whole layout with rendered slices; memberGroupSliceState is 7 for
     * the member list state and 8 for the amount state.
     */
    private boolean memberGroupSliceMode;
    private int memberGroupSliceState = 7;
    private String groupId = StringDecoder.decode("").intern();
    private String groupTitle = StringDecoder.decode("").intern();
    private String targetUserId = StringDecoder.decode("").intern();
    /**
     * Filled only by loadTransferConfig, through GatDisplayUid, when no recovered transfer exists.
     */
    private String targetDisplayUid = "";
    private String targetName = StringDecoder.decode("").intern();
    /**
     * Raw text of the amount field, kept in step by its text watcher; a rebuilt amount page
     * restores the field from this value.
     */
    private String transferAmount = "";
    /**
     * Trimmed query shared by the local filter in renderMemberRows and the remote search; remote
     * responses for another query are dropped by comparing against it.
     */
    private String memberSearchQuery = "";
    private long chatId;
    /**
     * Bumped on every scheduled search and on destroy; a search response whose captured generation
     * differs is ignored.
     */
    private int memberSearchGeneration;
    /**
     * The pending debounced search, kept so a newer keystroke or destroy can cancel it.
     */
    private Runnable memberSearchRunnable;
    /**
     * Full member list from either the backend pages or the native participants, whichever source
     * replaced it last.
     */
    private final ArrayList<GroupTransferMember> members = new ArrayList<>();
    /**
     * Results of the latest completed remote search only; cleared whenever a new search is
     * scheduled.
     */
    private final ArrayList<GroupTransferMember> remoteSearchMembers = new ArrayList<>();
    private TransferCompletionDelegate transferCompletionDelegate;
    private MemberSelectionDelegate memberSelectionDelegate;
    /**
     * Chooses which of two fixed values GatFundsRecovery receives as its fifth argument when a
     * completion delegate is set.
     */
    private boolean nativeFinancialCards;
    private GatFundsRecovery.CardPermission financialCardPermission;

    public GatGroupTransferActivity(int mode) {
        this.mode = mode;
    }

    /**
     * Empty arguments keep the current values, so a caller with partial data does not blank a
     * known id or name; returns this for chaining.
     */
    public GatGroupTransferActivity setTarget(String userId, String name) {
        if (!TextUtils.isEmpty(userId)) {
            targetUserId = userId;
        }
        if (!TextUtils.isEmpty(name)) {
            targetName = name;
        }
        return this;
    }

    /**
     * groupId falls back to the chat id as text when empty, e.g. ("", 123, null) gives groupId
     * "123"; chatId is stored as given even when zero, and an empty title keeps the previous one.
     */
    public GatGroupTransferActivity setGroupContext(String groupId, long chatId, String groupTitle) {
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

    public GatGroupTransferActivity setReadOnlyPreviewForQa() {
        readOnlyQaPreview = true;
        return this;
    }

    /**
     * Turns read-only on as well, then loads the array through appendMembers, so invalid and
     * duplicate entries are dropped the same way as in backend pages.
     */
    public GatGroupTransferActivity setMembersForQa(JSONArray members) {
        readOnlyQaPreview = true;
        this.members.clear();
        appendMembers(members, this.members);
        return this;
    }

    public GatGroupTransferActivity setMemberSelectionDelegate(MemberSelectionDelegate delegate) {
        memberSelectionDelegate = delegate;
        return this;
    }

    /**
     * Any value other than 8 maps to 7, so the renderer only ever receives one of those two
     * states.
     */
    public GatGroupTransferActivity setMemberGroupSliceStateForQa(int sliceState) {
        memberGroupSliceMode = true;
        memberGroupSliceState = sliceState != 8 ? 7 : 8;
        return this;
    }

    /**
     * Applied when the search field is built; buildSelectPage then starts a remote search if the
     * query is not empty, though scheduleMemberSearch skips it in read-only mode.
     */
    public GatGroupTransferActivity setInitialMemberSearchForQa(String query) {
        memberSearchQuery = query == null ? "" : query.trim();
        return this;
    }

    /**
     * The delegate also decides behaviour: with one set, GatFundsRecovery gets a non-blank fifth
     * argument and a successful payment closes this fragment.
     */
    public GatGroupTransferActivity setTransferCompletionDelegate(TransferCompletionDelegate delegate) {
        transferCompletionDelegate = delegate;
        return this;
    }

    public GatGroupTransferActivity setNativeFinancialCards() {
        nativeFinancialCards = true;
        return this;
    }

    public GatGroupTransferActivity setFinancialCardPermission(GatFundsRecovery.CardPermission permission) {
        financialCardPermission = permission;
        return this;
    }

    /**
     * Slice mode returns before any mode branch, so it starts no loads. Amount mode builds the
     * page before creating GatFundsRecovery, so the form exists before a recovered transfer may
     * rebuild it. Select mode starts the native participant load and the backend paging together.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(mode == MODE_SELECT ? Color.WHITE : 0xFFEDEDED);
        if (memberGroupSliceMode) {
            buildMemberGroupTransferSliceState(context, memberGroupSliceState);
            fragmentView = root;
            return fragmentView;
        }

        if (mode == MODE_AMOUNT) {
            buildTopBar(context, StringDecoder.decode("").intern());
            buildAmountPage(context);
            fragmentView = root;
            if (!readOnlyQaPreview) {
                // The chat id is passed negated, and the fifth argument is blank when no
                // completion delegate is set.
                fundsRecovery = new GatFundsRecovery(currentAccount, StringDecoder.decode("").intern(), -chatId, targetUserId, transferCompletionDelegate == null ? "" : nativeFinancialCards ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), financialCardPermission);
                JSONObject recovered = fundsRecovery.original();
                // A non-null original() means a transfer is pending recovery; its amount, target
                // and group overwrite the fields set by the caller.
                if (recovered != null) {
                    transferAmount = recovered.optString(StringDecoder.decode("").intern());
                    targetUserId = recovered.optString(StringDecoder.decode("").intern());
                    targetName = recovered.optString(StringDecoder.decode("").intern());
                    groupId = recovered.optString(StringDecoder.decode("").intern());
                    // The amount page reads targetName and transferAmount only while being built,
                    // so it has to be torn down and rebuilt for the recovered values to appear.
                    root.removeAllViews();
                    buildTopBar(context, StringDecoder.decode("").intern());
                    buildAmountPage(context);
                }
                // Runs after recovery so that its response can tell whether recovered target
                // values must be kept.
                loadTransferConfig(context);
            }
            return fragmentView;
        }

        buildTopBar(context, mode == MODE_SELECT ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        if (mode == MODE_SELECT) {
            buildSelectPage(context);
        } else {
            buildAmountPage(context);
        }
        fragmentView = root;
        if (mode == MODE_SELECT && !readOnlyQaPreview) {
            loadNativeGroupUsers();
            loadGroupMembers(context);
        }
        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        // The observer is registered only when the base creation succeeds; onFragmentDestroy
        // removes it again.
        if (!super.onFragmentCreate()) {
            return false;
        }
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.chatInfoDidLoad);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        // Cancelling the debounced search and bumping the generation together stop both a search
        // not yet sent and the handling of one already in flight.
        if (memberSearchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(memberSearchRunnable);
            memberSearchRunnable = null;
        }
        memberSearchGeneration++;
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.chatInfoDidLoad);
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // fundsRecovery exists only for a live amount page, so this runs only there; a recovered
        // result goes through the same handler as a fresh payment.
        if (fundsRecovery != null && root != null) {
            fundsRecovery.recover((data, error) -> handleGroupTransferResult(root.getContext(), data, error));
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only full chat info for this account, in select mode, with a built layout and a ChatFull
        // payload is handled; everything else is ignored.
        if (id != NotificationCenter.chatInfoDidLoad || account != currentAccount || mode != MODE_SELECT || root == null || args == null || args.length < 2 || !(args[0] instanceof TLRPC.ChatFull)) {
            return;
        }
        TLRPC.ChatFull chatFull = (TLRPC.ChatFull) args[0];
        int guid = args[1] instanceof Integer ? (Integer) args[1] : 0;
        // classGuid matches the guid passed to loadFullChat in loadNativeGroupUsers, so loads
        // started by other screens for the same chat are ignored.
        if (chatFull.id != chatId || guid != classGuid) {
            return;
        }
        Context context = root.getContext();
        mergeNativeGroupMembers(chatFull);
        rebuildSelectPage(context);
    }

    /**
     * A 50 dp grey strip sits above a 58 dp white bar, with the title centred over the bar; the
     * back arrow sits at 68 dp in select mode and 70 dp otherwise.
     */
    private void buildTopBar(Context context, String title) {
        View topShade = new View(context);
        topShade.setBackgroundColor(0xFFF1F1F1);
        addView(root, topShade, 375, STATUS_OFFSET_DP, 0, 0);

        View topBackground = new View(context);
        topBackground.setBackgroundColor(0xFFFFFFFF);
        addView(root, topBackground, 375, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);

        addSeparator(STATUS_OFFSET_DP, 0xFF8A8A8A);
        // Only non-select modes get the separator at 108, the bottom edge of the top bar.
        if (mode != MODE_SELECT) {
            addSeparator(108, 0xFF7D7D7D);
        }

        ImageView back = cutImage(context, R.drawable.im_chat_back_arrow, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(root, back, 18, 23, 21, 50 + (mode == MODE_SELECT ? 18 : 20));

        TextView titleView = text(context, title, 22, Color.BLACK, true);
        titleView.setGravity(Gravity.CENTER);
        addView(root, titleView, 375, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * The search box sits at 114 dp and the scrolling list starts at 164 dp, just below it,
     * filling the rest of the height.
     */
    private void buildSelectPage(Context context) {
        FrameLayout searchBox = new FrameLayout(context);
        searchBox.setBackground(roundRect(0xFFF5F5F7, 4, 0));
        addView(root, searchBox, 339, 42, 18, 114);

        ImageView searchIcon = cutImage(context, R.drawable.msg_search, ImageView.ScaleType.FIT_CENTER);
        searchIcon.setColorFilter(0xFF999999);
        searchBox.addView(searchIcon, LayoutHelper.createFrame(scaleSize(21), scaleSize(21), Gravity.LEFT | Gravity.CENTER_VERTICAL, scaleSize(14), 0, 0, 0));

        EditText search = new EditText(context);
        search.setText(memberSearchQuery);
        search.setHint(R.string.gat_search_group_members);
        search.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(16));
        search.setTextColor(Color.BLACK);
        search.setHintTextColor(0xFF999999);
        search.setSingleLine(true);
        search.setIncludeFontPadding(false);
        search.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        search.setPadding(0, 0, 0, 0);
        search.setBackgroundColor(Color.TRANSPARENT);
            searchBox.addView(search, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleSize(46), 0, scaleSize(14), 0));

            memberScrollView = new ScrollView(context);
            memberScrollView.setFillViewport(true);
            memberScrollView.setClipToPadding(false);
            memberScrollView.setVerticalScrollBarEnabled(false);
            memberRowsContainer = new FrameLayout(context);
            memberScrollView.addView(memberRowsContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            root.addView(memberScrollView, LayoutHelper.createFrame(scaleSize(DESIGN_WIDTH_DP), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 0, scaleSize(164), 0, 0));

            // Each edit both reschedules the debounced remote search and immediately re-renders
            // the local filter, so local matches appear at once and remote ones follow later.
            search.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    memberSearchQuery = s == null ? "" : s.toString().trim();
                    scheduleMemberSearch(context);
                    renderMemberRows(context, false);
                }
            });
                // The first render shows the loading or empty state before any member data
                // arrives.
                renderMemberRows(context, false);
                // A query preset through setInitialMemberSearchForQa starts its remote search
                // here, since the watcher fires only on later edits.
                if (!TextUtils.isEmpty(memberSearchQuery)) {
                    scheduleMemberSearch(context);
                }
            }

    /**
     * Keeps the current scroll position, since it is used when data arrives rather than when the
     * query changes.
     */
    private void rebuildSelectPage(Context context) {
        if (root == null || mode != MODE_SELECT) {
            return;
        }
        renderMemberRows(context, true);
    }

    /**
     * Text for the target label and the amount field is taken from the fields at build time;
     * callers rebuild the page after changing targetName or transferAmount.
     */
    private void buildAmountPage(Context context) {
        FrameLayout targetTick = formBox(context, 121, 335, 77);
        TextView target = text(context, StringDecoder.decode("").intern() + targetName, 16, Color.BLACK, true);
        target.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        targetTick.addView(target, LayoutHelper.createFrame(scaleSize(180), scaleSize(28), Gravity.LEFT | Gravity.CENTER_VERTICAL, scaleSize(15), 0, 0, 0));

        FrameLayout amountTick = formBox(context, 234, 335, 42);
        TextView amountLabel = text(context, StringDecoder.decode("").intern(), 16, Color.BLACK, true);
        amountLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        amountTick.addView(amountLabel, LayoutHelper.createFrame(scaleSize(115), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleSize(15), 0, 0, 0));

        amountInput = new EditText(context);
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(12));
        amountInput.setTextColor(0xFF333333);
        amountInput.setHintTextColor(0xFF999999);
        amountInput.setHint(StringDecoder.decode("").intern());
        amountInput.setSelectAllOnFocus(false);
        amountInput.setSingleLine(true);
        amountInput.setMaxLines(1);
        amountInput.setMinHeight(0);
        amountInput.setMinimumHeight(0);
        amountInput.setIncludeFontPadding(false);
        amountInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        amountInput.setPadding(0, 0, 0, 0);
        amountInput.setBackgroundColor(Color.TRANSPARENT);
        // Numeric keyboard with decimals; the value is still checked by normalizeAmountForSubmit,
        // which rejects text that does not parse or is not positive.
        amountInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        // normalizeAmountText strips two fixed substrings, so a stored value that carries them is
        // shown without them.
        amountInput.setText(normalizeAmountText(transferAmount));
        if (readOnlyQaPreview) {
            amountInput.setFocusable(false);
            amountInput.setFocusableInTouchMode(false);
            amountInput.setCursorVisible(false);
            amountInput.setLongClickable(false);
            amountInput.setClickable(false);
        }
        // Updates transferAmount and the large total on every edit, so the total always mirrors
        // the field.
        amountInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                transferAmount = s == null ? "" : s.toString().trim();
                if (totalAmountText != null) {
                    totalAmountText.setText(displayAmount(transferAmount));
                }
            }
        });
        amountTick.addView(amountInput, LayoutHelper.createFrame(scaleSize(100), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP, 0, 0, scaleSize(24), 0));

        // Large centred total under the form, showing the normalized amount with a prefix, or a
        // fixed text when empty.
        totalAmountText = text(context, displayAmount(transferAmount), 40, Color.BLACK, true);
        totalAmountText.setGravity(Gravity.CENTER);
        addView(root, totalAmountText, 180, 48, 98, 330);

        TextView confirm = text(context, StringDecoder.decode("").intern(), 24, Color.WHITE, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackground(roundRect(0xFF4F91FF, 4, 0));
        confirm.setClickable(true);
        // The context is captured here and reused for the toasts and dialog shown during submit.
        confirm.setOnClickListener(v -> submitGroupTransfer(context));
        addView(root, confirm, 132, 38, 122, 456);
    }

    /**
     * The keyboard is hidden first, since the list may have been reached through the search field.
     */
    private void presentGroupTransferAmount(String userId, String name) {
        AndroidUtilities.hideKeyboard(root);
        // With a selection delegate the picker only reports the choice and closes; no amount page
        // is opened.
        if (memberSelectionDelegate != null) {
            memberSelectionDelegate.onMemberSelected(userId, name);
            finishFragment();
            return;
        }
        // The new amount page inherits the group context, read-only flag, card mode and
        // permission, so both steps behave alike.
        GatGroupTransferActivity fragment = new GatGroupTransferActivity(MODE_AMOUNT).setGroupContext(currentGroupId(), chatId, groupTitle).setTarget(userId, name);
        if (readOnlyQaPreview) {
            fragment.setReadOnlyPreviewForQa();
        }
        if (nativeFinancialCards) {
            fragment.setNativeFinancialCards();
        }
        fragment.setFinancialCardPermission(financialCardPermission);
        if (transferCompletionDelegate != null) {
            // The completion is forwarded first; then this picker removes itself from the stack,
            // while the amount page closes itself in handleGroupTransferResult.
            fragment.setTransferCompletionDelegate((amount, currency, recipient, recipientCardHead, remark, operation, transactionNo, time) -> {
                transferCompletionDelegate.onTransferCompleted(amount, currency, recipient, recipientCardHead, remark, operation, transactionNo, time);
                removeSelfFromStack(true);
            });
        }
        presentFragment(fragment);
    }

    /**
     * The renderer draws the state as slices; numbered slices get actions and addClickPx adds
     * extra hit areas by pixel rectangle. In state 7, slice 7 goes back and the other numbered
     * slices and both rectangles open the amount step; in state 8, slice 6 goes back and slice 1
     * plus one rectangle submit.
     */
    private void buildMemberGroupTransferSliceState(Context context, int sliceState) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        List<GatSliceStateRenderer.RenderedSlice> sliceViews = GatSliceStateRenderer.drawMemberGroupPageState(root, context, sliceState);
        if (sliceState == 7) {
            bindMemberGroupTransferSlice(sliceViews, 7, this::finishFragment);
            bindMemberGroupTransferSlice(sliceViews, 3, () -> openMemberGroupTransferAmount(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()));
            bindMemberGroupTransferSlice(sliceViews, 4, () -> openMemberGroupTransferAmount(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()));
            bindMemberGroupTransferSlice(sliceViews, 1, () -> openMemberGroupTransferAmount(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()));
            bindMemberGroupTransferSlice(sliceViews, 2, () -> openMemberGroupTransferAmount(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()));
            GatSliceStateRenderer.addClickPx(root, 50, 480, 1029, 251, () -> openMemberGroupTransferAmount(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()));
            GatSliceStateRenderer.addClickPx(root, 46, 757, 1032, 251, () -> openMemberGroupTransferAmount(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()));
        } else {
            bindMemberGroupTransferSlice(sliceViews, 6, this::finishFragment);
            bindMemberGroupTransferSlice(sliceViews, 1, () -> submitGroupTransfer(context));
            GatSliceStateRenderer.addClickPx(root, 365, 1368, 397, 114, () -> submitGroupTransfer(context));
        }
    }

    /**
     * Every slice with the given index gets the action, and nothing is bound if none matches; the
     * null check lets callers pass no action.
     */
    private void bindMemberGroupTransferSlice(List<GatSliceStateRenderer.RenderedSlice> sliceViews, int sliceIndex, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : sliceViews) {
            if (slice.index != sliceIndex) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnClickListener(v -> {
                if (action != null) {
                    action.run();
                }
            });
        }
    }

    private void openMemberGroupTransferAmount(String userId, String name) {
        presentGroupTransferAmount(userId, name);
    }

    /**
     * Skipped for read-only, for a second concurrent call and outside amount mode. The payload
     * carries the group fields, one fixed field and the current target.
     */
    private void loadTransferConfig(Context context) {
        if (readOnlyQaPreview || loading || mode != MODE_AMOUNT) {
            return;
        }
        loading = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            payload.put(StringDecoder.decode("").intern(), targetUserId);
            payload.put(StringDecoder.decode("").intern(), targetName);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), payload, (ok, message, data) -> {
            // Cleared before the result is examined, so a failed load can be retried by a later
            // call.
            loading = false;
            if (!ok) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data != null) {
                JSONObject config = data.optJSONObject(StringDecoder.decode("").intern());
                if (config != null) {
                    // Config values replace the target only when nothing was recovered, so a
                    // recovered transfer keeps its own recipient.
                    if (fundsRecovery == null || fundsRecovery.original() == null) {
                        targetUserId = opt(config, StringDecoder.decode("").intern(), targetUserId);
                        targetName = opt(config, StringDecoder.decode("").intern(), targetName);
                        targetDisplayUid = GatDisplayUid.value(config.optString(StringDecoder.decode("").intern()));
                    }
                }
                // The page is rebuilt whenever data arrives, even without a config object, so the
                // form reflects the current fields.
                if (root != null) {
                    root.removeAllViews();
                    buildTopBar(context, StringDecoder.decode("").intern());
                    buildAmountPage(context);
                }
            }
        });
    }

    /**
     * Renders first so the loading text shows, then starts paging from an empty cursor into a
     * fresh list that applyLoadedMembers later uses in place of members.
     */
    private void loadGroupMembers(Context context) {
        if (readOnlyQaPreview || membersLoading || mode != MODE_SELECT) {
            return;
        }
        membersLoading = true;
        renderMemberRows(context, true);
        loadGroupMembersPage(context, "", new ArrayList<GroupTransferMember>());
    }

    /**
     * Requests pages of 50 and follows the returned cursor until it is empty or equal to the one
     * just sent. For example, cursors "" then "a" then "b" then "" stop after four requests, and a
     * server repeating "a" stops at once.
     */
    private void loadGroupMembersPage(Context context, String cursor, ArrayList<GroupTransferMember> collected) {
        if (readOnlyQaPreview) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decode("").intern(), 50);
            if (!TextUtils.isEmpty(cursor)) {
                payload.put(StringDecoder.decode("").intern(), cursor);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), payload, (ok, message, data) -> {
            if (!ok) {
                membersLoading = false;
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), Toast.LENGTH_SHORT).show();
                // On failure the pages gathered so far are still applied; with none, only the
                // empty state is redrawn.
                if (!collected.isEmpty()) {
                    applyLoadedMembers(context, collected);
                } else {
                    renderMemberRows(context, true);
                }
                return;
            }
            JSONArray rows = data == null ? null : data.optJSONArray(StringDecoder.decode("").intern());
            // appendMembers skips ids already in collected, so a member repeated across pages is
            // kept once, from its first page.
            appendMembers(rows, collected);
            String nextCursor = data == null ? "" : data.optString(StringDecoder.decode("").intern(), "").trim();
            if (!TextUtils.isEmpty(nextCursor) && !TextUtils.equals(cursor, nextCursor)) {
                loadGroupMembersPage(context, nextCursor, collected);
                return;
            }
            membersLoading = false;
            applyLoadedMembers(context, collected);
        });
    }

    /**
     * Same cursor paging as loadGroupMembersPage, plus the query and the generation taken when the
     * search was scheduled.
     */
    private void loadGroupMemberSearchPage(Context context, String query, String cursor, ArrayList<GroupTransferMember> collected, int generation) {
        if (readOnlyQaPreview) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decode("").intern(), query);
            payload.put(StringDecoder.decode("").intern(), 50);
            if (!TextUtils.isEmpty(cursor)) {
                payload.put(StringDecoder.decode("").intern(), cursor);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (ok, message, data) -> {
            // A response for an older generation or a query that no longer matches the field is
            // dropped, including every later page of that search.
            if (generation != memberSearchGeneration || !TextUtils.equals(query, memberSearchQuery == null ? "" : memberSearchQuery.trim())) {
                return;
            }
            // Search failures are silent, so the local matches stay as they are.
            if (!ok) {
                return;
            }
            JSONArray rows = data == null ? null : data.optJSONArray("");
            appendMembers(rows, collected);
            String nextCursor = data == null ? "" : data.optString("", "").trim();
            if (!TextUtils.isEmpty(nextCursor) && !TextUtils.equals(cursor, nextCursor)) {
                loadGroupMemberSearchPage(context, query, nextCursor, collected, generation);
                return;
            }
            // The finished result replaces the previous remote results in one step, then unknown
            // users are fetched and rows are drawn without keeping the scroll position.
            remoteSearchMembers.clear();
            remoteSearchMembers.addAll(collected);
            requestMissingMemberUsers(context, remoteSearchMembers);
            renderMemberRows(context, false);
        });
    }

    /**
     * Builds members from the chat's participant list, skipping null entries and ids not above
     * zero. A member already known from the backend keeps its name, nickname, uid, avatar key,
     * access hash and role; otherwise the name comes from the cached user and the role from the
     * participant type.
     */
    private void mergeNativeGroupMembers(TLRPC.ChatFull chatFull) {
        if (chatFull == null || chatFull.participants == null || chatFull.participants.participants == null) {
            return;
        }
        ArrayList<GroupTransferMember> nativeMembers = new ArrayList<>();
        for (TLRPC.ChatParticipant participant : chatFull.participants.participants) {
            if (participant == null) {
                continue;
            }
            if (participant.user_id <= 0) {
                continue;
            }
            String userId = String.valueOf(participant.user_id);
            GroupTransferMember existing = findMember(userId);
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(participant.user_id);
            String name = existing != null ? existing.name : UserObject.getUserName(user);
            // A user missing from the cache or without a name gets a fixed placeholder, so every
            // native member has a name.
            if (TextUtils.isEmpty(name)) {
                name = StringDecoder.decode("").intern();
            }
            String role = existing != null
                    ? existing.role
                    : participant instanceof TLRPC.TL_chatParticipantCreator
                    ? StringDecoder.decode("").intern()
                    : participant instanceof TLRPC.TL_chatParticipantAdmin
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern();
            nativeMembers.add(new GroupTransferMember(
                    userId,
                    name,
                    existing == null ? name : existing.nickname,
                    existing == null ? "" : existing.displayUid,
                    existing == null ? "" : existing.avatarKey,
                    existing == null ? 0 : existing.accessHash,
                    role
            ));
        }
        // The native list replaces members only when it is not empty and at least as long as the
        // current list; with 40 backend members, 35 participants keep the backend list and 40
        // replace it.
        if (!nativeMembers.isEmpty() && (members.isEmpty() || nativeMembers.size() >= members.size())) {
            members.clear();
            members.addAll(nativeMembers);
        }
    }

    /**
     * Only a positive chat id is loaded; the result arrives in didReceivedNotification tagged with
     * classGuid.
     */
    private void loadNativeGroupUsers() {
        if (readOnlyQaPreview || chatId <= 0 || memberGroupSliceMode) {
            return;
        }
        MessagesController.getInstance(currentAccount).loadFullChat(chatId, classGuid, true);
    }

    /**
     * Replaces members entirely, including any natively merged list; user reloads and missing-user
     * requests are started before the rows are rebuilt.
     */
    private void applyLoadedMembers(Context context, ArrayList<GroupTransferMember> loadedMembers) {
        members.clear();
        members.addAll(loadedMembers);
        refreshKnownMemberAvatars(context);
        requestMissingMemberUsers(context);
        rebuildSelectPage(context);
    }

    /**
     * Asks GatUserAvatarHelper to reload each member it already knows; if any was known, the rows
     * are drawn again 900 ms later so updated photos can show.
     */
    private void refreshKnownMemberAvatars(Context context) {
        boolean hasKnownUser = false;
        for (GroupTransferMember member : members) {
            long userId = parseUserId(member == null ? null : member.userId);
            if (userId > 0 && GatUserAvatarHelper.hasUser(currentAccount, userId)) {
                GatUserAvatarHelper.reloadUserIfKnown(currentAccount, userId);
                hasKnownUser = true;
            }
        }
        if (!hasKnownUser) {
            return;
        }
        // The delayed render checks the layout still exists, since the fragment may have been torn
        // down meanwhile.
        AndroidUtilities.runOnUIThread(() -> {
            if (root != null && mode == MODE_SELECT) {
                renderMemberRows(context, true);
            }
        }, 900);
    }

    /**
     * The generation is bumped and remote results cleared even when the search is then skipped, so
     * clearing the field drops any in-flight search. Typing "a" then "b" quickly gives generations
     * 5 and 6; "a" is cancelled and only "ab" is sent after 250 ms.
     */
    private void scheduleMemberSearch(Context context) {
        if (memberSearchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(memberSearchRunnable);
            memberSearchRunnable = null;
        }
        final int generation = ++memberSearchGeneration;
        final String query = memberSearchQuery == null ? "" : memberSearchQuery.trim();
        remoteSearchMembers.clear();
        if (readOnlyQaPreview || TextUtils.isEmpty(query) || memberGroupSliceMode || mode != MODE_SELECT) {
            return;
        }
        memberSearchRunnable = () -> {
            // Cleared before running so onFragmentDestroy does not try to cancel a task that has
            // already run.
            memberSearchRunnable = null;
            loadGroupMemberSearchPage(context, query, "", new ArrayList<>(), generation);
        };
        AndroidUtilities.runOnUIThread(memberSearchRunnable, 250);
    }

    /**
     * Rebuilds every row from scratch. The signed-in user is always left out; an empty query shows
     * only managers, while a query shows local matches followed by remote results not already
     * present.
     */
    private void renderMemberRows(Context context, boolean preserveScroll) {
        if (memberRowsContainer == null) {
            return;
        }
        int previousScroll = preserveScroll && memberScrollView != null ? memberScrollView.getScrollY() : 0;
        memberRowsContainer.removeAllViews();
        ArrayList<GroupTransferMember> visibleMembers = new ArrayList<>();
        String query = memberSearchQuery == null ? "" : memberSearchQuery.trim().toLowerCase(Locale.US);
        long selfUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        for (GroupTransferMember member : members) {
            if (parseUserId(member.userId) == selfUserId) {
                continue;
            }
            if (TextUtils.isEmpty(query)) {
                if (member.isManager()) {
                    visibleMembers.add(member);
                }
            } else if (memberMatchesQuery(member, query)) {
                visibleMembers.add(member);
            }
        }
        if (!TextUtils.isEmpty(query)) {
            for (GroupTransferMember member : remoteSearchMembers) {
                if (member == null || containsMember(visibleMembers, member.userId)
                    || parseUserId(member.userId) == selfUserId) {
                    continue;
                }
                visibleMembers.add(member);
            }
        }
        // List.sort is stable, so within the same role rank members keep their list order, local
        // matches before remote ones.
        visibleMembers.sort((a, b) -> Integer.compare(a.roleOrder(), b.roleOrder()));
        int y = 0;
        for (GroupTransferMember member : visibleMembers) {
            addMemberRow(memberRowsContainer, context, y, member, member.name, () -> presentGroupTransferAmount(member.userId, member.name));
            y += MEMBER_ROW_HEIGHT_DP;
        }
        // The empty text is chosen by state: loading, no query, or a query with no results.
        if (visibleMembers.isEmpty()) {
            TextView emptyState = text(context, membersLoading ? StringDecoder.decode("").intern() : TextUtils.isEmpty(query) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 14, 0xFF777777, false);
            emptyState.setGravity(Gravity.CENTER);
            addView(memberRowsContainer, emptyState, 335, 60, 20, 16);
            y = 60 + 32;
        }
        // Minimum height is the row total plus 10, at least 120, in design dp: three rows give 204
        // + 10 = 214, and the empty state gives 92 + 10, raised to 120.
        memberRowsContainer.setMinimumHeight(toPixels(Math.max(y + 10, 120)));
        if (memberScrollView != null) {
            final int scrollToRestore = previousScroll;
            // Posted so it runs after the new rows are laid out; with preserveScroll false the
            // saved value is 0 and the list returns to the top.
            memberScrollView.post(() -> memberScrollView.scrollTo(0, scrollToRestore));
        }
    }

    /**
     * Expects a lower-case query. Member fields are checked first, then the cached user's name,
     * username and phone.
     */
    private boolean memberMatchesQuery(GroupTransferMember member, String query) {
        if (member == null || TextUtils.isEmpty(query)) {
            return false;
        }
        if (containsIgnoreCase(member.name, query)
                || containsIgnoreCase(member.nickname, query)
                || containsIgnoreCase(member.displayUid, query)
                || containsIgnoreCase(member.userId, query)) {
            return true;
        }
        long userId = parseUserId(member.userId);
        TLRPC.User user = userId > 0 ? MessagesController.getInstance(currentAccount).getUser(userId) : null;
        if (user == null) {
            return false;
        }
        if (containsIgnoreCase(UserObject.getUserName(user), query)
                || containsIgnoreCase(user.username, query)
                || containsIgnoreCase(user.phone, query)) {
            return true;
        }
        // The digit-only match needs at least 4 digits, so "55-12" becomes "5512" and is searched
        // within the phone's digits, while "5-1" is too short to match.
        String pureQuery = digitsOnly(query);
        return !TextUtils.isEmpty(pureQuery) && pureQuery.length() >= 4 && digitsOnly(user.phone).contains(pureQuery);
    }

    /**
     * Linear scan of members by exact id; used when merging native participants to reuse backend
     * data.
     */
    private GroupTransferMember findMember(String userId) {
        for (GroupTransferMember member : members) {
            if (member != null && TextUtils.equals(member.userId, userId)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Managers get a narrower title (227 instead of 283 design dp) to leave room for a role tag at
     * the right edge.
     */
    private void addMemberRow(FrameLayout parent, Context context, int topDp, GroupTransferMember member, String name, Runnable onClick) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(v -> onClick.run());
        row.setBackgroundColor(Color.WHITE);
        addView(parent, row, 339, MEMBER_ROW_HEIGHT_DP, 18, topDp);

        // A 44 dp avatar at the left, vertically centred; the title starts at 56 dp, just past it.
        View avatar = memberAvatar(context, member);
        row.addView(avatar, LayoutHelper.createFrame(scaleSize(44), scaleSize(44), Gravity.LEFT | Gravity.CENTER_VERTICAL));

        TextView title = text(context, name, 17, Color.BLACK, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, LayoutHelper.createFrame(scaleSize(member.isManager() ? 227 : 283), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleSize(56), 0, 0, 0));

        if (member.isManager()) {
            boolean owner = "".equals(member.role);
            TextView tag = text(context, owner ? "" : "", 11, Color.WHITE, false);
            tag.setGravity(Gravity.CENTER);
            tag.setBackground(roundRect(owner ? 0xFFFF9900 : 0xFF2196F3, 3, 0));
            row.addView(tag, LayoutHelper.createFrame(scaleSize(owner ? 34 : 44), scaleSize(18), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }

        View divider = new View(context);
        divider.setBackgroundColor(0xFFEDEDED);
        row.addView(divider, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
    }

    /**
     * Uses a photo avatar when the cached user has a photo and the helper returns a view;
     * otherwise the first character of the name on a blue circle, left blank for an empty name.
     */
    private View memberAvatar(Context context, GroupTransferMember member) {
        long userId = parseUserId(member == null ? null : member.userId);
        TLRPC.User user = userId > 0 ? MessagesController.getInstance(currentAccount).getUser(userId) : null;
        if (UserObject.hasPhoto(user)) {
            View avatar = GatUserAvatarHelper.createUserAvatar(context, currentAccount, userId, member == null ? "" : member.name, toPixels(34), toPixels(18), false);
            if (avatar != null) {
                return avatar;
            }
        }
        TextView avatar = text(context, TextUtils.isEmpty(member == null ? null : member.name) ? "" : member.name.substring(0, 1), 22, Color.WHITE, true);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF4C9EF1);
        avatar.setBackground(circle);
        return avatar;
    }

    /**
     * White rounded box with a grey border and elevation, fixed 20 dp from the left of the root.
     */
    private FrameLayout formBox(Context context, int topDp, int widthDp, int heightDp) {
        FrameLayout box = new FrameLayout(context);
        box.setBackground(roundRect(Color.WHITE, 4, 0xFF777777));
        box.setElevation(toPixels(2));
        addView(root, box, widthDp, heightDp, 20, topDp);
        return box;
    }

    private void addSeparator(int topDp, int color) {
        View line = new View(root.getContext());
        line.setBackgroundColor(color);
        addView(root, line, 375, 1, 0, topDp);
    }

    /**
     * Places a child at a design-space rectangle anchored top-left; scaleSize passes negative
     * sizes through, so layout constants survive.
     */
    private void addView(FrameLayout parent, View child, int widthDp, int heightDp, int leftDp, int topDp) {
        parent.addView(child, LayoutHelper.createFrame(scaleSize(widthDp), scaleSize(heightDp), Gravity.LEFT | Gravity.TOP, scaleSize(leftDp), scaleSize(topDp), 0, 0));
    }

    /**
     * Plain image view; callers set click handling and tint.
     */
    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * Every text is single-line and ellipsized at the end; the size is scaled like layout sizes.
     */
    private TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeSp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    /**
     * A stroke is drawn only for a non-zero colour; radius and stroke width are converted to
     * pixels.
     */
    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(toPixels(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Falls back to the design width when the display size is not known yet, giving a factor of
     * 1.0.
     */
    private void updateScaleFactor() {
        float screenWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidth <= 0) {
            screenWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenWidth / (float) DESIGN_WIDTH_DP;
    }

    /**
     * Negative values are returned unscaled so MATCH_PARENT and WRAP_CONTENT keep their meaning;
     * otherwise rounds, e.g. 21 × 1.0987 = 23.07 becomes 23.
     */
    private int scaleSize(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Returns pixels, for APIs that take pixels such as corner radius, stroke width, elevation and
     * minimum height.
     */
    private int toPixels(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    /**
     * Prefers the stored group id, then a positive chat id as text, then a fixed fallback.
     */
    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        return chatId > 0 ? String.valueOf(chatId) : StringDecoder.decode("").intern();
    }

    /**
     * Normalizes first, then shows a fixed text for an empty amount or a fixed prefix followed by
     * the amount.
     */
    private String displayAmount(String amount) {
        String normalized = normalizeAmountText(amount);
        if (TextUtils.isEmpty(normalized)) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern() + normalized;
    }

    /**
     * A null amount yields empty text, so callers can pass the field without a null check.
     */
    private String normalizeAmountText(String amount) {
        if (amount == null) {
            return "";
        }
        return amount.replace(StringDecoder.decode("").intern(), "").replace(StringDecoder.decode("").intern(), "").trim();
    }

    /**
     * Reads the visible field directly, so the submitted amount matches what the user sees.
     */
    private void syncAmountInput() {
        if (amountInput != null && amountInput.getText() != null) {
            transferAmount = amountInput.getText().toString().trim();
        }
    }

    /**
     * Read-only shows a toast; a submit in progress is ignored; an invalid amount shows a toast
     * before submitting is set. Otherwise the normalized amount replaces transferAmount and the
     * payload goes to the password dialog.
     */
    private void submitGroupTransfer(Context context) {
        if (readOnlyQaPreview) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (BuildVars.DEBUG_VERSION) {
            String authInfo = StringDecoder.decode("").intern() + UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId() + StringDecoder.decode("").intern() + targetUserId + StringDecoder.decode("").intern() + transferAmount;
            Log.e(StringDecoder.decode("").intern(), authInfo);
        }
        if (submitting) {
            return;
        }
        syncAmountInput();
        String amount = normalizeAmountForSubmit();
        if (TextUtils.isEmpty(amount)) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the dialog opens; every exit path after this point clears it.
        submitting = true;
        transferAmount = amount;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            payload.put(StringDecoder.decode("").intern(), amount);
            payload.put(StringDecoder.decode("").intern(), targetUserId);
            payload.put(StringDecoder.decode("").intern(), targetName);
            payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        } catch (Exception ignored) {
        }
        showPaymentPasswordDialog(context, payload);
    }

    /**
     * Without an activity no dialog can be shown, so the flag is cleared at once; cancelling the
     * dialog clears it too.
     */
    private void showPaymentPasswordDialog(Context context, JSONObject payload) {
        if (getParentActivity() == null) {
            submitting = false;
            return;
        }
        GatPaymentPasswordDialog dialog = new GatPaymentPasswordDialog(getParentActivity(), password -> confirmGroupTransfer(context, payload, password), () -> submitting = false);
        showDialog(dialog);
    }

    /**
     * A blank password and a missing GatFundsRecovery both clear the flag and stop; only a
     * non-blank password reaches pay().
     */
    private void confirmGroupTransfer(Context context, JSONObject payload, String password) {
        if (readOnlyQaPreview) {
            submitting = false;
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String secretPayload = password == null ? "" : password.trim();
        if (secretPayload.length() == 0) {
            submitting = false;
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (fundsRecovery == null) {
            submitting = false;
            return;
        }
        fundsRecovery.pay(payload, secretPayload, (data, error) -> handleGroupTransferResult(context, data, error));
    }

    /**
     * The group id is always written; the chat id only when positive.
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
     * The flag is cleared first, so even an ignored result unblocks submit. Results are dropped
     * once finished, without an activity, or after the user switched to another account.
     */
    private void handleGroupTransferResult(Context context, JSONObject data, String error) {
        submitting = false;
        if (isFinished || getParentActivity() == null || UserConfig.selectedAccount != currentAccount) {
            return;
        }
        if (data == null) {
            // A failure goes first to GatRealNameGate; the error toast shows only when the gate
            // does not handle it.
            if (!GatRealNameGate.showAuthenticationRequired(this, error)) {
                Toast.makeText(context, error == null ? StringDecoder.decode("").intern() : error, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        // The fragment closes only with a completion delegate; otherwise it stays open after the
        // success toast.
        if (transferCompletionDelegate != null) {
            transferCompletionDelegate.onTransferCompleted(
                    data.optString(StringDecoder.decode("").intern()),
                    data.optString(StringDecoder.decode("").intern()),
                    data.optString(StringDecoder.decode("").intern()),
                    data.optString(StringDecoder.decode("").intern()),
                    data.optString(StringDecoder.decode("").intern()),
                    data.optString(StringDecoder.decode("").intern()),
                    data.optString(StringDecoder.decode("").intern()),
                    data.optString(StringDecoder.decode("").intern())
            );
            finishFragment();
        }
    }

    /**
     * Returns null for blank text, text that does not parse, zero or negatives; valid values are
     * formatted with Locale.US so the decimal separator is a dot whatever the device locale.
     */
    private String normalizeAmountForSubmit() {
        String normalized = normalizeAmountText(transferAmount);
        if (TextUtils.isEmpty(normalized)) {
            return null;
        }
        try {
            double value = Double.parseDouble(normalized);
            if (value <= 0) {
                return null;
            }
            return String.format(Locale.US, StringDecoder.decode("").intern(), value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each field is read under several keys, and a later non-empty key overrides an earlier one.
     * Entries whose id does not parse to a positive number, whose name is empty, or whose id is
     * already in target are skipped, so the first occurrence wins.
     */
    private void appendMembers(JSONArray source, ArrayList<GroupTransferMember> target) {
        if (source == null || target == null) {
            return;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String userId = opt(item, StringDecoder.decode("").intern(), "");
            userId = opt(item, StringDecoder.decode("").intern(), userId);
            String name = opt(item, StringDecoder.decode("").intern(), "");
            name = opt(item, StringDecoder.decode("").intern(), name);
            name = opt(item, StringDecoder.decode("").intern(), name);
            name = opt(item, StringDecoder.decode("").intern(), name);
            if (parseUserId(userId) <= 0 || TextUtils.isEmpty(name) || containsMember(target, userId)) {
                continue;
            }
            // Nickname falls back through a second key to the name, and role defaults to a fixed
            // value when missing.
            target.add(new GroupTransferMember(
                    userId,
                    name,
                    opt(item, StringDecoder.decode("").intern(), opt(item, StringDecoder.decode("").intern(), name)),
                    opt(item, StringDecoder.decode("").intern(), ""),
                    opt(item, StringDecoder.decode("").intern(), ""),
                    item.optLong(StringDecoder.decode("").intern(), 0),
                    opt(item, StringDecoder.decode("").intern(), StringDecoder.decode("").intern())
            ));
        }
    }

    /**
     * Checks the full member list; the overload takes any list, such as remote search results.
     */
    private void requestMissingMemberUsers(Context context) {
        requestMissingMemberUsers(context, members);
    }

    /**
     * Only members with a non-zero access hash that the avatar helper does not already know are
     * requested, in batches of 100; 250 such members give requests of 100, 100 and 50.
     */
    private void requestMissingMemberUsers(Context context, List<GroupTransferMember> source) {
        ArrayList<TLRPC.InputUser> missingUsers = new ArrayList<>();
        for (GroupTransferMember member : source) {
            long userId = parseUserId(member == null ? null : member.userId);
            if (userId <= 0 || member.accessHash == 0 || GatUserAvatarHelper.hasUser(currentAccount, userId)) {
                continue;
            }
            TLRPC.TL_inputUser inputUser = new TLRPC.TL_inputUser();
            inputUser.user_id = userId;
            inputUser.access_hash = member.accessHash;
            missingUsers.add(inputUser);
        }
        for (int i = 0; i < missingUsers.size(); i += 100) {
            TLRPC.TL_users_getUsers request = new TLRPC.TL_users_getUsers();
            int to = Math.min(i + 100, missingUsers.size());
            request.id.addAll(missingUsers.subList(i, to));
            requestMemberUsers(context, request);
        }
    }

    /**
     * Responses that are not a Vector or hold no users are ignored; found users are put into the
     * cache and the rows redrawn on the UI thread, keeping scroll.
     */
    private void requestMemberUsers(Context context, TLRPC.TL_users_getUsers request) {
        if (readOnlyQaPreview) {
            return;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
            if (!(response instanceof Vector)) {
                return;
            }
            ArrayList<TLRPC.User> users = new ArrayList<>();
            Vector result = (Vector) response;
            for (Object object : result.objects) {
                if (object instanceof TLRPC.User) {
                    users.add((TLRPC.User) object);
                }
            }
            if (users.isEmpty()) {
                return;
            }
            MessagesController.getInstance(currentAccount).putUsers(users, false);
            AndroidUtilities.runOnUIThread(() -> {
                if (root != null && mode == MODE_SELECT) {
                    renderMemberRows(context, true);
                }
            });
        });
    }

    /**
     * A missing key and an empty value both return the fallback, which is what lets appendMembers
     * chain keys.
     */
    private String opt(JSONObject json, String key, String fallback) {
        String value = json.optString(key, "");
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Immutable member record shared by backend, native and search results; rows, search and role
     * sorting read it directly.
     */
    private static final class GroupTransferMember {
        final String userId;
        final String name;
        final String nickname;
        final String displayUid;
        final String avatarKey;
        final long accessHash;
        final String role;

        GroupTransferMember(String userId, String name, String nickname, String displayUid, String avatarKey, long accessHash, String role) {
            this.userId = userId;
            this.name = name;
            this.nickname = nickname;
            this.displayUid = displayUid;
            this.avatarKey = avatarKey;
            this.accessHash = accessHash;
            this.role = role;
        }

        /**
         * True when the role equals either of two fixed values; with an empty query only such
         * members are listed.
         */
        boolean isManager() {
            return StringDecoder.decode("").intern().equals(role) || StringDecoder.decode("").intern().equals(role);
        }

        /**
         * Sort rank: the first fixed role is 0, the second 1 and anything else 2, giving managers
         * first.
         */
        int roleOrder() {
            return StringDecoder.decode("").intern().equals(role) ? 0 : StringDecoder.decode("").intern().equals(role) ? 1 : 2;
        }
    }

    private boolean containsMember(List<GroupTransferMember> source, String userId) {
        if (source == null || TextUtils.isEmpty(userId)) {
            return false;
        }
        for (GroupTransferMember member : source) {
            if (member != null && TextUtils.equals(member.userId, userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims before parsing; empty, null or non-numeric text gives 0, which callers treat as no
     * valid user.
     */
    private long parseUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return 0;
        }
        try {
            return Long.parseLong(userId.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An empty value never matches; both sides are lower-cased with Locale.US.
     */
    private boolean containsIgnoreCase(String value, String query) {
        return !TextUtils.isEmpty(value) && value.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
    }

    /**
     * Keeps only ASCII digits, so separators such as spaces, dashes and a leading plus are
     * dropped.
     */
    private String digitsOnly(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '0' && ch <= '9') {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Always false, so parent tabs do not take horizontal swipes while this screen is shown.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public String toString() {
        return StringDecoder.decode("").intern();
    }

    /**
     * Called with the chosen member instead of opening the amount step; the picker then closes.
     */
    public interface MemberSelectionDelegate {
        void onMemberSelected(String userId, String name);
    }

    /**
     * Receives eight string fields read from the payment result, each empty when missing from the
     * response data.
     */
    public interface TransferCompletionDelegate {
        void onTransferCompleted(String amount, String currency, String recipient, String recipientCardHead, String remark, String operation, String transactionNo, String time);
    }

    /**
     * No-op implementations so the watchers here only need afterTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
