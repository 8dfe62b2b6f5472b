/*
 * Builds a single-screen assistant page with five layers: a header, a strip of category tabs with
 * formula pickers, an embedded conversation, a bottom button bar and pop-up menus. Every state
 * change is applied by editing fields and then calling rebuild(), which tears down and recreates
 * the whole view tree from those fields. Positions are given either in units of a 375dp-wide
 * design (s, addView) or in source pixels at three times that scale (sourcePx, addSourceView).
 * Server data comes back through GatProtocolRepository callbacks, and each callback checks
 * selectionCurrent() and a per-request generation number so that late or superseded replies are
 * dropped. When qaPreview is set, the page draws a fixed mock layout from StateSpec data and makes
 * no conversation or network calls.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.GatYataiSelectionState;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Registered as a tab fragment; canParentTabsSlide answers false for every motion event, so the
 * parent tabs are never allowed to slide from gestures on this page.
 */
public class GatYataiAssistantActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Width the layout was drawn for; scaleFactor is the screen width in dp divided by this, e.g.
     * a 411dp screen gives about 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Preview-only header and bottom-bar geometry, in design units before scaling by s().
     */
    private static final float TOP_BAR_HEIGHT_DP = 56.33f;
    private static final float STATUS_OFFSET_DP = 54.33f;
    private static final float BOTTOM_HEIGHT_DP = 76.33f;
    private static final float BOTTOM_TOP_DP = 735.67f;

    /**
     * Modes 0 to 6 map one-to-one onto the seven default games by position; MODE_BOT (7) swaps the
     * category strip for the bot header and hides the bottom popups.
     */
    public static final int MODE_QA_PAGE_001 = 0;
    public static final int MODE_QA_PAGE_002 = 1;
    public static final int MODE_QA_PAGE_003 = 2;
    public static final int MODE_QA_PAGE_004 = 3;
    public static final int MODE_QA_PAGE_005 = 4;
    public static final int MODE_QA_PAGE_006 = 5;
    public static final int MODE_QA_PAGE_007 = 6;
    public static final int MODE_BOT = 7;

    /**
     * TEXT_BLUE is the unselected text colour and BLUE the fill of selected items in menus and
     * columns.
     */
    private static final int TEXT_BLUE = 0xFF001F86;
    private static final int BLUE = 0xFF4B95F4;
    /**
     * Seven default game labels; the array length also caps how many games applyGames keeps from a
     * server list.
     */
    private static final String[] DEFAULT_GAMES = {
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern()
    };
    /**
     * Default game keys, indexed by mode; forGame stores one of these as the selection and
     * modeForGame maps a key back to its index.
     */
    private static final String[] DEFAULT_GAME_KEYS = {
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern()
    };

    /**
     * Values held in activeBottomPopup; POPUP_NONE means no bottom menu is shown and
     * buildActiveBottomPopup draws nothing.
     */
    private static final int POPUP_NONE = 0;
    private static final int POPUP_GAME = 1;
    private static final int POPUP_THIRD = 3;
    private static final int POPUP_MORE = 4;

    /**
     * User id captured when the fragment is created; selectionCurrent compares it with the current
     * user so replies that arrive after an account switch are ignored.
     */
    private final long selectionUserId = UserConfig.getInstance(currentAccount).getClientUserId();
    /**
     * Revision of the chat appearance settings that the last rebuild used; -1 until the first
     * non-preview rebuild, and onResume rebuilds when the stored revision differs.
     */
    private long appliedAppearanceRevision = -1L;
    private FrameLayout root;
    private int mode;
    private boolean qaPreview;
    /**
     * Stays null in preview mode, which is why every use of it is null-checked.
     */
    private GatAssistantConversation conversation;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Cloned so that applyGames can replace the per-instance arrays without the static defaults
     * ever being touched.
     */
    private String[] games = DEFAULT_GAMES.clone();
    private String[] gameKeys = DEFAULT_GAME_KEYS.clone();
    /**
     * Parallel to games: gameModes[i] is the mode for the i-th listed game, and currentGameIndex
     * searches it to find where the current mode is listed.
     */
    private int[] gameModes = {
            MODE_QA_PAGE_001,
            MODE_QA_PAGE_002,
            MODE_QA_PAGE_003,
            MODE_QA_PAGE_004,
            MODE_QA_PAGE_005,
            MODE_QA_PAGE_006,
            MODE_QA_PAGE_007
    };
    /**
     * Per-game labels for the second, third and fourth preview buttons; gameLabel falls back to
     * the StateSpec label when an entry is missing or empty.
     */
    private String[] gameAutoLabels = {
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern()
    };
    private String[] gameThirdLabels = {
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern()
    };
    private String[] gameMoreLabels = {
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern()
    };
    /**
     * Category and formula lists from the last play-state reply; they stay empty until that
     * arrives, and switchMode clears them so the previous game's entries are never shown.
     */
    private String[] serverCategoryKeys = new String[0];
    private String[] serverCategoryLabels = new String[0];
    private String[] serverFormulaIds = new String[0];
    private String[] serverFormulaTitles = new String[0];
    private String downloadUrl = "";
    /**
     * Seconds of conversation retention from the server; -1 means not loaded yet, and the header
     * period badge is drawn only for values above 0.
     */
    private long retentionSeconds = -1L;
    private String topTitle = H2725822d._se_v1("").intern();
    private String statusText = H2725822d._se_v1("").intern();
    private String assistantName = topTitle;
    private String badgeText = H2725822d._se_v1("").intern();
    private String latestResultTitle = H2725822d._se_v1("").intern();
    private String latestResultText = "";
    private String latestResultSource = H2725822d._se_v1("").intern();
    private float scaleFactor = 1f;
    /**
     * Selected positions in the category tabs, the value-type column (0 to 2) and the formula
     * column; they are clamped against the current list lengths when a play state is applied.
     */
    private int selectedCategoryIndex;
    private int selectedValueTypeIndex;
    private int selectedFormulaIndex;
    private int activeBottomPopup;
    /**
     * Index and label of the item last picked in the preview third menu; -1 and empty mean nothing
     * has been picked yet.
     */
    private int selectedThirdMenuIndex = -1;
    private String selectedThirdMenuLabel = "";
    /**
     * Generation counters: each request captures a freshly incremented value, and its callback
     * runs only if the counter has not moved since. formulaSelectionGeneration is bumped on each
     * user pick so that play-state replies do not overwrite a newer choice.
     */
    private int stateRequestGeneration;
    private int formulaSelectionGeneration;
    private int queryRequestGeneration;
    /**
     * In-flight flags; they block duplicate requests and choose the loading texts drawn by the
     * builders.
     */
    private boolean loadingHome;
    private boolean loadingState;
    private boolean loadingQuery;
    private boolean formulaSaving;
    /**
     * Visual state toggles read by rebuild: the formula column, the history overlay and the
     * retention menu.
     */
    private boolean formulaExpanded;
    private boolean historySelected;
    private boolean retentionMenuOpen;
    private boolean retentionLoading;
    private boolean retentionSaving;
    private int retentionRequestGeneration;
    /**
     * Set first thing in onFragmentDestroy so that selectionCurrent turns false for any callback
     * that arrives later.
     */
    private boolean destroyed;

    /**
     * Clamps the mode into 0..6 (e.g. 9 becomes 6, -2 becomes 0) and stores that game's default
     * key as the saved selection before any fragment is built. Mode 0 is served by
     * GatAocaiAssistantActivity with a variant label, so forGame builds this class only for modes
     * 1 to 6.
     */
    public static BaseFragment forGame(int gameMode) {
        gameMode = Math.max(MODE_QA_PAGE_001, Math.min(MODE_QA_PAGE_007, gameMode));
        int account = UserConfig.selectedAccount;
        long userId = UserConfig.getInstance(account).getClientUserId();
        GatYataiSelectionState.selectGame(account, userId, DEFAULT_GAME_KEYS[gameMode]);
        if (gameMode == MODE_QA_PAGE_001) {
            return new GatAocaiAssistantActivity()
                    .setAssistantVariant(H2725822d._se_v1("").intern());
        }
        GatYataiAssistantActivity activity = new GatYataiAssistantActivity();
        activity.mode = gameMode;
        return activity;
    }

    /**
     * Reopens the saved game; a key that is not among DEFAULT_GAME_KEYS maps to mode 0 through
     * modeForGame.
     */
    public static BaseFragment forSavedGame() {
        String key = GatYataiSelectionState.getSelectedGame(UserConfig.selectedAccount);
        return forGame(modeForGame(key));
    }

    /**
     * Switches the instance into the static preview layout; the mode is clamped to 0..7, and every
     * mode except MODE_BOT starts with the game popup open. If the view already exists it is
     * rebuilt at once.
     */
    public GatYataiAssistantActivity setInitialStateForQa(int qaMode) {
        qaPreview = true;
        mode = Math.max(MODE_QA_PAGE_001, Math.min(MODE_BOT, qaMode));
        activeBottomPopup = mode == MODE_BOT ? POPUP_NONE : POPUP_GAME;
        if (root != null) {
            rebuild(root.getContext());
        }
        return this;
    }

    /**
     * Order matters here: scaleFactor must be set before any s() or sourcePx() call, the
     * conversation must exist before rebuild places it, and the first rebuild draws the empty
     * layout before loadYataiHome starts filling it.
     */
    @Override
    public View createView(Context context) {
        // The fragment draws its own header, so the action bar is kept out of the container.
        if (actionBar != null) {
            actionBar.setAddToContainer(false);
        }
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xFFF0F0F0);
        root.setClickable(true);
        // Taps that reach the bare root close any open popup or formula column.
        root.setOnClickListener(v -> closeActivePopup());
        if (!qaPreview) {
            conversation = new GatAssistantConversation(
                    context,
                    protocolRepository,
                    H2725822d._se_v1("").intern(),
                    assistantName
            );
            conversation.setHostFragment(this);
            // Once message selection begins, the history overlay is dropped and the page is
            // rebuilt so that the selection happens in the live conversation.
            conversation.setSelectionStarted(() -> {
                if (historySelected && root != null) {
                    historySelected = false;
                    rebuild(root.getContext());
                }
            });
            // The conversation is told which game it belongs to; switchMode repeats this on each
            // game change.
            conversation.setGameFilter(currentGameKey());
            // When auto mode toggles inside the conversation, the bottom bar must be redrawn to
            // show the new state; the destroyed check stops rebuilds after teardown.
            conversation.setAutoStateChanged(() -> {
                if (root != null && !destroyed) rebuild(root.getContext());
            });
        }
        rebuild(context);
        // Retention is fetched without an error dialog here; only openRetentionMenu asks for
        // errors to be shown.
        loadYataiHome(context);
        if (!qaPreview) loadAssistantRetention(false);
        fragmentView = root;
        return fragmentView;
    }

    /**
     * On return to the page it refreshes the appearance and retention, then reconciles with the
     * saved game key, which may have been changed elsewhere while this page was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (conversation != null) conversation.setResumed(true);
        if (!qaPreview && selectionCurrent()) {
            // A rebuild is needed only when the appearance revision has changed since the last one
            // applied.
            if (root != null && appliedAppearanceRevision != GatChatAppearanceSettings.getRevision(currentAccount)) {
                rebuild(root.getContext());
            }
            loadAssistantRetention(false);
            String savedGame = GatYataiSelectionState.getSelectedGame(currentAccount);
            // Nothing else to do when the saved game is already the one shown.
            if (savedGame.equals(currentGameKey())) return;
            // One saved key is handled by replacing this fragment: the check runs again inside the
            // posted runnable so that a change made between posting and running cancels the
            // switch.
            if (H2725822d._se_v1("").intern().equals(savedGame)) {
                AndroidUtilities.runOnUIThread(() -> {
                    if (selectionCurrent()
                            && H2725822d._se_v1("").intern().equals(
                            GatYataiSelectionState.getSelectedGame(currentAccount))) {
                        presentFragment(forSavedGame(), true);
                    }
                });
            } else {
                // Any other saved key is shown in place by switching mode, with no popup opened.
                switchMode(modeForGame(savedGame), POPUP_NONE);
            }
        }
    }

    /**
     * The conversation is paused before super.onPause; an open retention menu is closed so it does
     * not come back on resume.
     */
    @Override
    public void onPause() {
        if (conversation != null) conversation.setResumed(false);
        super.onPause();
        if (retentionMenuOpen) {
            retentionMenuOpen = false;
            if (root != null) rebuild(root.getContext());
        }
    }

    /**
     * Raising the three request counters makes pending state, query and retention callbacks see a
     * mismatched id; formula-save and home callbacks rely on destroyed through selectionCurrent
     * instead.
     */
    @Override
    public void onFragmentDestroy() {
        destroyed = true;
        if (conversation != null) conversation.destroy();
        stateRequestGeneration++;
        queryRequestGeneration++;
        retentionRequestGeneration++;
        super.onFragmentDestroy();
    }

    /**
     * Back closes the topmost layer first, in this order: media overlay, message selection,
     * history, retention menu, then popup or formula column. When invoked is false the method only
     * reports whether back would be consumed; false means consumed, and only the last case reaches
     * super.
     */
    @Override
    public boolean onBackPressed(boolean invoked) {
        if (conversation != null && conversation.hasMediaOverlay()) {
            if (invoked) conversation.dismissMediaOverlay();
            return false;
        }
        if (conversation != null && conversation.isSelectingMessages()) {
            if (invoked) conversation.cancelMessageSelection();
            return false;
        }
        if (historySelected) {
            if (invoked && root != null) {
                historySelected = false;
                rebuild(root.getContext());
            }
            return false;
        }
        if (retentionMenuOpen) {
            if (invoked && root != null) {
                retentionMenuOpen = false;
                rebuild(root.getContext());
            }
            return false;
        }
        // Only with no formula column and no popup open does back reach the default handling,
        // which may close the fragment.
        if (!formulaExpanded && activeBottomPopup == POPUP_NONE) {
            return super.onBackPressed(invoked);
        }
        if (invoked) closeActivePopup();
        return false;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backToRight) {
        return false;
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }

    /**
     * Returns the position of the key in DEFAULT_GAME_KEYS; any key that is not found falls back
     * to MODE_QA_PAGE_001.
     */
    private static int modeForGame(String gameKey) {
        for (int i = 0; i < DEFAULT_GAME_KEYS.length; i++) {
            if (DEFAULT_GAME_KEYS[i].equals(gameKey)) return i;
        }
        return MODE_QA_PAGE_001;
    }

    /**
     * Used by the header back control: the first tap ends message selection if one is active, and
     * otherwise closes the fragment.
     */
    private void finishAssistantOrCancelSelection() {
        if (conversation != null && conversation.isSelectingMessages()) {
            conversation.cancelMessageSelection();
        } else {
            finishFragment();
        }
    }

    /**
     * Throws away and recreates every child of root from the current fields. Later additions draw
     * above earlier ones: background, header, strip, conversation, scrim and formula options,
     * bottom bar, popup, then the retention menu.
     */
    private void rebuild(Context context) {
        if (root == null) return;
        // A view carrying this tag is detached before the wipe and re-added last with full-size
        // params, so it survives the rebuild and sits above everything rebuilt.
        View retentionMenu = root.findViewWithTag(H2725822d._se_v1("").intern());
        if (retentionMenu != null) root.removeView(retentionMenu);
        root.removeAllViews();
        if (!qaPreview) {
            // The appearance background goes in first so that all later layers draw over it.
            addConversationContent(GatChatAppearanceSettings.createBackgroundView(
                    context,
                    currentAccount,
                    0xFFFFFFFF
            ));
            // Recorded so that onResume can tell whether the settings changed after this rebuild.
            appliedAppearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        }

        buildTopBar(context);
        if (mode == MODE_BOT) {
            // Bot mode has no category strip; its header sits at fixed design tops.
            buildBotHeader(context, 161.67f, 167.67f, 191.33f);
        } else {
            StateSpec spec = spec();
            buildFormulaStrip(context, spec);
            if (conversation != null) {
                addConversationContent(conversation);
                // The conversation keeps its place in the hierarchy but is hidden while history is
                // shown, so its state is kept; history is drawn into its own background frame in
                // the same area.
                conversation.setVisibility(historySelected ? View.INVISIBLE : View.VISIBLE);
                if (historySelected) {
                    FrameLayout historyBackground = new FrameLayout(context);
                    historyBackground.addView(GatChatAppearanceSettings.createBackgroundView(
                            context,
                            currentAccount,
                            0xFFFFFFFF
                    ), new FrameLayout.LayoutParams(-1, -1));
                    addConversationContent(historyBackground);
                    // Closing history clears the flag and rebuilds, which brings the conversation
                    // back into view.
                    conversation.showHistory(historyBackground, () -> {
                        historySelected = false;
                        rebuild(context);
                    });
                }
            }
            // A scrim is drawn whenever a formula column or popup is open, and always in preview.
            // Tapping it collapses both and rebuilds.
            if (qaPreview || formulaExpanded || activeBottomPopup != POPUP_NONE) {
                View scrim = new View(context);
                scrim.setOnClickListener(v -> {
                    formulaExpanded = false;
                    closeActivePopupOnly();
                    rebuild(context);
                });
                if (qaPreview) {
                    // In preview the scrim covers a fixed 375x576 region starting at design top
                    // 159; otherwise it takes the conversation area.
                    addView(root, scrim, 375, 576, 0, 159f);
                } else {
                    addConversationContent(scrim);
                }
                if (qaPreview || formulaExpanded) buildFormulaOptions(context, spec);
            }
            // Only preview specs with a non-negative name top (modes 0 to 2) also draw the bot
            // header; the other specs carry -1 to skip it.
            if (qaPreview && spec.botHeaderNameTop >= 0f) {
                buildBotHeader(context, spec.botHeaderNameTop, spec.botHeaderAvatarTop, spec.botHeaderBubbleTop);
            }
        }
        buildBottomBar(context);
        buildActiveBottomPopup(context);
        // The retention menu is never built in preview.
        if (retentionMenuOpen && !qaPreview) buildRetentionMenu(context);
        if (retentionMenu != null) {
            root.addView(retentionMenu, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * displaySize is in pixels, so dividing by density gives the width in dp; e.g. 1080px at
     * density 2.625 is about 411.4dp, giving a scale of about 1.097. A zero width falls back to
     * the design width, so the scale becomes exactly 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0f) width = DESIGN_WIDTH_DP;
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    /**
     * Bot mode counts as game 0. Otherwise it returns the position of the mode in gameModes, which
     * the server may reorder: with modes {0,2,4}, mode 2 gives index 1. If the mode is absent, the
     * spec's game index is used, clamped to the games list, e.g. index 3 with three games becomes
     * 2.
     */
    private int currentGameIndex() {
        if (mode == MODE_BOT) return MODE_QA_PAGE_001;
        for (int i = 0; i < gameModes.length; i++) {
            if (gameModes[i] == mode) return i;
        }
        return Math.max(0, Math.min(spec().selectedGameIndex, Math.max(0, games.length - 1)));
    }

    /**
     * Prefers the key stored for the current index. When that key is empty it checks the game
     * label for fixed substrings in a set order, the first match wins, and the last return is the
     * result when none match.
     */
    private String currentGameKey() {
        int index = currentGameIndex();
        if (index < gameKeys.length && !TextUtils.isEmpty(gameKeys[index])) return gameKeys[index];
        // An index beyond the games list uses the default label at the same position, clamped to
        // the last default.
        String label = index < games.length ? games[index] : DEFAULT_GAMES[Math.min(index, DEFAULT_GAMES.length - 1)];
        if (label.contains(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
        if (label.contains(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
        if (label.contains(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
        if (label.contains(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
        if (label.contains(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
        if (label.contains(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
        return H2725822d._se_v1("").intern();
    }

    /**
     * Empty in bot mode or when the index is outside the server list; an empty key makes
     * saveYataiFormulaSelection return early.
     */
    private String currentCategoryKey() {
        if (mode == MODE_BOT) return "";
        return selectedCategoryIndex >= 0 && selectedCategoryIndex < serverCategoryKeys.length
                ? serverCategoryKeys[selectedCategoryIndex] : "";
    }

    /**
     * Empty when no formulas are loaded, which also blocks saving.
     */
    private String currentFormulaId() {
        return selectedFormulaIndex >= 0 && selectedFormulaIndex < serverFormulaIds.length
                ? serverFormulaIds[selectedFormulaIndex] : "";
    }

    /**
     * Falls back to the spec categories when the server sent none, clamps the index (e.g. index 12
     * with 10 labels reads label 9), and removes a fixed marker from the label before it is sent.
     */
    private String currentFilterLabel(String fallback) {
        if (mode == MODE_BOT) return fallback;
        String[] labels = serverCategoryLabels.length > 0 ? serverCategoryLabels : spec().categories;
        if (labels.length == 0) return fallback;
        String label = labels[Math.max(0, Math.min(selectedCategoryIndex, labels.length - 1))];
        return label.replace(H2725822d._se_v1("").intern(), "");
    }

    /**
     * Applies the home reply. The idle reset defaults to 14400 seconds when the field is absent,
     * and each text field keeps its old value when the reply lacks it or has it empty (see
     * optText). The new identity is pushed into the conversation.
     */
    private void applyYataiHome(JSONObject object) {
        GatYataiSelectionState.updateIdleResetSeconds(
                currentAccount,
                selectionUserId,
                object.optLong(H2725822d._se_v1("").intern(), 14400L)
        );
        topTitle = optText(object, H2725822d._se_v1("").intern(), topTitle);
        statusText = optText(object, H2725822d._se_v1("").intern(), statusText);
        assistantName = optText(object, H2725822d._se_v1("").intern(), assistantName);
        badgeText = optText(object, H2725822d._se_v1("").intern(), badgeText);
        if (conversation != null) conversation.setIdentity(assistantName, badgeText);
        downloadUrl = optText(object, H2725822d._se_v1("").intern(), downloadUrl);
        applyLatestResult(object);
        applyGames(object.optJSONArray(H2725822d._se_v1("").intern()));
    }

    /**
     * Applies a play-state reply. Server-chosen indices replace the local ones only when
     * resetSelection is true, which callers pass when the user has made no pick since the request
     * was sent. A value type matching neither known string maps to index 0.
     */
    private void applyYataiPlayState(JSONObject object, boolean resetSelection) {
        topTitle = optText(object, H2725822d._se_v1("").intern(), topTitle);
        statusText = optText(object, H2725822d._se_v1("").intern(), statusText);
        assistantName = optText(object, H2725822d._se_v1("").intern(), assistantName);
        badgeText = optText(object, H2725822d._se_v1("").intern(), badgeText);
        if (conversation != null) conversation.setIdentity(assistantName, badgeText);
        downloadUrl = optText(object, H2725822d._se_v1("").intern(), downloadUrl);
        applyGames(object.optJSONArray(H2725822d._se_v1("").intern()));
        applyCategories(object.optJSONArray(H2725822d._se_v1("").intern()));
        applyFormulas(object.optJSONArray(H2725822d._se_v1("").intern()));
        if (resetSelection) {
            selectedCategoryIndex = object.optInt(H2725822d._se_v1("").intern(), 0);
            selectedFormulaIndex = object.optInt(H2725822d._se_v1("").intern(), 0);
            String valueType = object.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            selectedValueTypeIndex = H2725822d._se_v1("").intern().equals(valueType) ? 1
                    : H2725822d._se_v1("").intern().equals(valueType) ? 2 : 0;
        }
        // Clamping keeps the indices inside the new lists: 5 formulas with index 7 gives 4, and an
        // empty list gives 0 because min(...,-1) is raised back to 0 by max.
        selectedCategoryIndex = Math.max(0, Math.min(selectedCategoryIndex, serverCategoryKeys.length - 1));
        selectedFormulaIndex = Math.max(0, Math.min(selectedFormulaIndex, serverFormulaIds.length - 1));
        applyLatestResult(object);
    }

    /**
     * A null or empty array leaves the current games untouched. At most seven entries are kept
     * (e.g. nine become seven), and all six arrays are filled in temporaries and swapped together
     * so they always share one length.
     */
    private void applyGames(JSONArray array) {
        if (array == null || array.length() <= 0) return;
        int count = Math.min(array.length(), DEFAULT_GAMES.length);
        String[] nextGames = new String[count];
        String[] nextKeys = new String[count];
        int[] nextModes = new int[count];
        String[] nextAutoLabels = new String[count];
        String[] nextThirdLabels = new String[count];
        String[] nextMoreLabels = new String[count];
        for (int i = 0; i < count; i++) {
            JSONObject game = array.optJSONObject(i);
            // An entry that is not a JSON object keeps the default label, the previous key,
            // position as mode, and the fallback labels.
            nextGames[i] = game != null ? optText(game, H2725822d._se_v1("").intern(), DEFAULT_GAMES[i]) : DEFAULT_GAMES[i];
            // The key fallback reads the previous key array at the same position, clamped to its
            // last entry when the old array was shorter.
            nextKeys[i] = game != null
                    ? optText(game, H2725822d._se_v1("").intern(), gameKeys[Math.min(i, gameKeys.length - 1)])
                    : gameKeys[Math.min(i, gameKeys.length - 1)];
            // Without a server mode, entry i is treated as mode i, matching the default mapping.
            nextModes[i] = game != null ? game.optInt(H2725822d._se_v1("").intern(), i) : i;
            String autoFallback = H2725822d._se_v1("").intern();
            nextAutoLabels[i] = game != null ? optText(game, H2725822d._se_v1("").intern(), autoFallback) : autoFallback;
            nextThirdLabels[i] = game != null ? optText(game, H2725822d._se_v1("").intern(), "") : "";
            String moreFallback = H2725822d._se_v1("").intern();
            nextMoreLabels[i] = game != null ? optText(game, H2725822d._se_v1("").intern(), moreFallback) : moreFallback;
        }
        games = nextGames;
        gameKeys = nextKeys;
        gameModes = nextModes;
        gameAutoLabels = nextAutoLabels;
        gameThirdLabels = nextThirdLabels;
        gameMoreLabels = nextMoreLabels;
    }

    /**
     * An absent or empty array clears both lists so no stale categories remain; missing fields
     * become empty strings while keeping the two arrays parallel.
     */
    private void applyCategories(JSONArray array) {
        if (array == null || array.length() == 0) {
            serverCategoryKeys = new String[0];
            serverCategoryLabels = new String[0];
            return;
        }
        serverCategoryKeys = new String[array.length()];
        serverCategoryLabels = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            serverCategoryKeys[i] = item != null ? optText(item, H2725822d._se_v1("").intern(), "") : "";
            serverCategoryLabels[i] = item != null ? optText(item, H2725822d._se_v1("").intern(), "") : "";
        }
    }

    /**
     * Same clearing rule as categories. A formula without a title gets the fixed prefix plus its
     * 1-based position, so the third entry gets the prefix followed by 3.
     */
    private void applyFormulas(JSONArray array) {
        if (array == null || array.length() == 0) {
            serverFormulaIds = new String[0];
            serverFormulaTitles = new String[0];
            return;
        }
        serverFormulaIds = new String[array.length()];
        serverFormulaTitles = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            serverFormulaIds[i] = item != null ? optText(item, H2725822d._se_v1("").intern(), "") : "";
            String titlePrefix = H2725822d._se_v1("").intern();
            serverFormulaTitles[i] = item != null
                    ? optText(item, H2725822d._se_v1("").intern(), titlePrefix + (i + 1))
                    : titlePrefix + (i + 1);
        }
    }

    /**
     * Reads the single-result field first and otherwise the first element of the list field. When
     * neither is present all three result fields are cleared; when a result exists, each missing
     * field keeps its old value.
     */
    private void applyLatestResult(JSONObject object) {
        if (object == null) return;
        JSONObject latest = object.optJSONObject(H2725822d._se_v1("").intern());
        if (latest == null) {
            JSONArray recent = object.optJSONArray(H2725822d._se_v1("").intern());
            if (recent != null && recent.length() > 0) latest = recent.optJSONObject(0);
        }
        if (latest == null) {
            latestResultTitle = "";
            latestResultText = "";
            latestResultSource = "";
            return;
        }
        latestResultTitle = optText(latest, H2725822d._se_v1("").intern(), latestResultTitle);
        latestResultText = optText(latest, H2725822d._se_v1("").intern(), latestResultText);
        latestResultSource = optText(latest, H2725822d._se_v1("").intern(), latestResultSource);
    }

    /**
     * Routes a bottom-bar or menu segment. Some segments are handed to the conversation (auto
     * toggle, history toggle, direct sends, and action commands chosen from the game key); every
     * other segment becomes a network query. Outside preview, nothing runs unless the selection
     * still belongs to the current user.
     */
    private void submitYataiQuery(String segment) {
        if (!qaPreview && !selectionCurrent()) return;
        if (!qaPreview && conversation != null && H2725822d._se_v1("").intern().equals(segment)) {
            conversation.toggleAuto(currentGameKey());
            return;
        }
        if (!qaPreview && conversation != null
                && (H2725822d._se_v1("").intern().equals(segment) || H2725822d._se_v1("").intern().equals(segment))) {
            // The history toggle also collapses the formula column and popups, since both would
            // cover the history view.
            if (H2725822d._se_v1("").intern().equals(segment)) {
                historySelected = !historySelected;
                formulaExpanded = false;
                closeActivePopupOnly();
                rebuild(root.getContext());
            } else {
                conversation.send(segment, currentGameKey(), "");
            }
            return;
        }
        if (!qaPreview && conversation != null
                && (H2725822d._se_v1("").intern().equals(segment) || H2725822d._se_v1("").intern().equals(segment)
                || H2725822d._se_v1("").intern().equals(segment))) {
            // Picks the action string to send: one segment has a fixed action, and the rest depend
            // on which group the current game key falls in, with a final default.
            String action = H2725822d._se_v1("").intern().equals(segment) ? H2725822d._se_v1("").intern() :
                    H2725822d._se_v1("").intern().equals(segment)
                            || H2725822d._se_v1("").intern().equals(currentGameKey())
                            || H2725822d._se_v1("").intern().equals(currentGameKey()) ? H2725822d._se_v1("").intern() :
                            H2725822d._se_v1("").intern().equals(currentGameKey())
                                    || H2725822d._se_v1("").intern().equals(currentGameKey()) ? H2725822d._se_v1("").intern()
                                    : H2725822d._se_v1("").intern();
            activeBottomPopup = POPUP_NONE;
            formulaExpanded = false;
            conversation.send(action, currentGameKey(), "");
            rebuild(root.getContext());
            return;
        }
        // Preview never queries, and a second query is refused while one is in flight.
        if (qaPreview || loadingQuery) return;
        // The id and game key are captured before the request so that the callback can tell
        // whether a newer query, a state load or a game switch has overtaken it.
        int requestId = ++queryRequestGeneration;
        String requestGameKey = currentGameKey();
        loadingQuery = true;
        if (root != null) rebuild(root.getContext());
        protocolRepository.submitYataiQuery(
                currentGameKey(),
                segment,
                currentFilterLabel(segment),
                mode,
                (ok, message, response) -> {
                    // Stale replies return without touching loadingQuery; whatever superseded them
                    // owns that flag (loadYataiPlayState clears it, for example).
                    if (!selectionCurrent()
                            || requestId != queryRequestGeneration
                            || !requestGameKey.equals(currentGameKey())) {
                        return;
                    }
                    loadingQuery = false;
                    // On success the result and download link are applied and drawn first, so the
                    // dialog or link that follows uses the fresh values; the result dialog appears
                    // only when there is text to show.
                    if (ok && response != null) {
                        applyLatestResult(response);
                        downloadUrl = optText(response, H2725822d._se_v1("").intern(), downloadUrl);
                        if (root != null) rebuild(root.getContext());
                        if (H2725822d._se_v1("").intern().equals(segment)) {
                            openDownloadUrl();
                        } else if (H2725822d._se_v1("").intern().equals(segment)
                                && !TextUtils.isEmpty(latestResultText)) {
                            showModal(H2725822d._se_v1("").intern(), latestResultText);
                        }
                        return;
                    }
                    // On failure the page is still rebuilt to remove the loading text, and a
                    // dialog appears only when the server sent a message.
                    if (root != null) rebuild(root.getContext());
                    if (!TextUtils.isEmpty(message)) {
                        showModal(H2725822d._se_v1("").intern(), GatUserMessage.forDisplay(
                                message,
                                H2725822d._se_v1("").intern()
                        ));
                    }
                }
        );
    }

    /**
     * Opens the current download link in an external app. A link that fails to parse or has no
     * accepted scheme, and a start that throws (for example when no app can handle it), all end in
     * an explanatory dialog instead.
     */
    private void openDownloadUrl() {
        if (getParentActivity() == null) return;
        Uri uri = null;
        try {
            uri = Uri.parse(downloadUrl);
        } catch (Exception ignored) {
        }
        String title = H2725822d._se_v1("").intern();
        // Only the two allowed link schemes are opened externally.
        if (uri != null && uri.getScheme() != null
                && (H2725822d._se_v1("").intern().equalsIgnoreCase(uri.getScheme())
                || H2725822d._se_v1("").intern().equalsIgnoreCase(uri.getScheme()))) {
            try {
                getParentActivity().startActivity(new Intent(H2725822d._se_v1("").intern(), uri));
            } catch (Exception e) {
                showModal(title, H2725822d._se_v1("").intern());
            }
            return;
        }
        showModal(title, H2725822d._se_v1("").intern());
    }

    /**
     * One home load at a time. The formula generation is captured before the request and passed to
     * the chained play-state load, so that load keeps the user's pick if they chose one while home
     * was loading.
     */
    private void loadYataiHome(Context context) {
        if (qaPreview || loadingHome || !selectionCurrent()) return;
        loadingHome = true;
        int optionsGeneration = formulaSelectionGeneration;
        protocolRepository.getYataiAssistantHome((ok, message, response) -> {
            // The loading flag is cleared before the user check so that an ignored reply cannot
            // leave it set.
            loadingHome = false;
            if (!selectionCurrent()) return;
            if (ok && response != null) {
                applyYataiHome(response);
                if (root != null) rebuild(context);
                loadYataiPlayState(context, optionsGeneration);
            } else if (!TextUtils.isEmpty(message)) {
                showModal(H2725822d._se_v1("").intern(),
                        GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()));
            }
        });
    }

    /**
     * Skipped while another load or save is in flight. A reply is accepted only when ok, the
     * status field matches and the seconds are not negative; anything else keeps the old value and
     * shows a dialog only when showError is set.
     */
    private void loadAssistantRetention(boolean showError) {
        if (qaPreview || !selectionCurrent() || retentionLoading || retentionSaving) return;
        int requestId = ++retentionRequestGeneration;
        retentionLoading = true;
        protocolRepository.getAssistantRetention(H2725822d._se_v1("").intern(), (ok, message, response) -> {
            if (!selectionCurrent() || requestId != retentionRequestGeneration) return;
            retentionLoading = false;
            long loadedSeconds = response != null ? response.optLong(H2725822d._se_v1("").intern(), -1L) : -1L;
            if (ok && response != null
                    && (H2725822d._se_v1("").intern().equals(response.optString(H2725822d._se_v1("").intern()))
                    && loadedSeconds >= 0L)) {
                retentionSeconds = loadedSeconds;
                if (root != null) rebuild(root.getContext());
                return;
            }
            if (showError) {
                String text = TextUtils.isEmpty(message)
                        ? H2725822d._se_v1("").intern()
                        : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern());
                showModal(H2725822d._se_v1("").intern(), text);
            }
        });
    }

    /**
     * Closes the formula column and popups so the menu stands alone, then reloads the retention
     * value and shows errors, since the user is now looking at it.
     */
    private void openRetentionMenu() {
        if (!selectionCurrent() || retentionSaving || root == null) return;
        retentionMenuOpen = true;
        formulaExpanded = false;
        closeActivePopupOnly();
        rebuild(root.getContext());
        loadAssistantRetention(true);
    }

    /**
     * Pressing the button of the open popup closes it, and a different button switches to its
     * popup; the third and more popups open only when their predicates allow, and any other
     * request closes everything. From bot mode the page first falls back to mode 0 and then loads
     * its play state.
     */
    private void openBottomPopup(int popup) {
        formulaExpanded = false;
        boolean botMode = mode == MODE_BOT;
        if (botMode) mode = MODE_QA_PAGE_001;
        StateSpec spec = spec();
        if (popup == POPUP_GAME || (popup == POPUP_THIRD && hasThirdPopup(spec))
                || (popup == POPUP_MORE && hasMorePopup(spec))) {
            activeBottomPopup = activeBottomPopup == popup ? POPUP_NONE : popup;
        } else {
            activeBottomPopup = POPUP_NONE;
        }
        if (root != null) {
            rebuild(root.getContext());
            if (botMode && mode != MODE_BOT) loadYataiPlayState(root.getContext());
        }
    }

    /**
     * Plain mode switches open the game popup afterwards.
     */
    private void switchMode(int newMode) {
        switchMode(newMode, POPUP_GAME);
    }

    /**
     * Clamps the mode to 0..7 and stores the game as the saved selection (except in preview or bot
     * mode). It clears every server list and index so the old game's options cannot be picked,
     * then rebuilds and reloads the play state for any game mode.
     */
    private void switchMode(int newMode, int nextPopup) {
        if (!qaPreview && !selectionCurrent()) return;
        if (conversation != null) conversation.dismissMediaOverlay();
        retentionMenuOpen = false;
        historySelected = false;
        mode = Math.max(MODE_QA_PAGE_001, Math.min(MODE_BOT, newMode));
        if (!qaPreview && mode != MODE_BOT) {
            GatYataiSelectionState.selectGame(currentAccount, selectionUserId, currentGameKey());
        }
        if (conversation != null) conversation.setGameFilter(currentGameKey());
        serverCategoryKeys = new String[0];
        serverCategoryLabels = new String[0];
        serverFormulaIds = new String[0];
        serverFormulaTitles = new String[0];
        selectedValueTypeIndex = 0;
        selectedFormulaIndex = 0;
        selectedCategoryIndex = 0;
        formulaExpanded = false;
        activeBottomPopup = mode == MODE_BOT ? POPUP_NONE : nextPopup;
        if (root != null) rebuild(root.getContext());
        if (mode != MODE_BOT && root != null) loadYataiPlayState(root.getContext());
    }

    /**
     * Returns early when nothing is open, so no rebuild is done for nothing.
     */
    private void closeActivePopup() {
        if (activeBottomPopup == POPUP_NONE && !formulaExpanded) return;
        formulaExpanded = false;
        closeActivePopupOnly();
        if (root != null) rebuild(root.getContext());
    }

    /**
     * Clears only the popup id, with no rebuild; callers rebuild once after changing other fields
     * too.
     */
    private void closeActivePopupOnly() {
        activeBottomPopup = POPUP_NONE;
    }

    /**
     * Uses the current generation, so the reply resets the selection unless the user picks
     * something before it arrives.
     */
    private void loadYataiPlayState(Context context) {
        loadYataiPlayState(context, formulaSelectionGeneration);
    }

    /**
     * Raising the query generation and clearing loadingQuery cancels any pending query, and the
     * last result is blanked because it belonged to the old state. The reply is applied only if it
     * is still the newest state request for the same game, and a rebuild always follows to drop
     * the loading view.
     */
    private void loadYataiPlayState(Context context, int optionsGeneration) {
        if (qaPreview || mode == MODE_BOT || !selectionCurrent()) return;
        int requestId = ++stateRequestGeneration;
        queryRequestGeneration++;
        loadingQuery = false;
        String requestGameKey = currentGameKey();
        latestResultTitle = latestResultText = latestResultSource = "";
        loadingState = true;
        if (root != null) rebuild(context);
        protocolRepository.getYataiPlayState(currentGameKey(), mode, (ok, message, response) -> {
            if (!selectionCurrent()
                    || requestId != stateRequestGeneration
                    || !requestGameKey.equals(currentGameKey())) return;
            loadingState = false;
            if (ok && response != null) {
                applyYataiPlayState(response, optionsGeneration == formulaSelectionGeneration);
            } else if (!TextUtils.isEmpty(message)) {
                showModal(H2725822d._se_v1("").intern(),
                        GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()));
            }
            if (root != null) rebuild(context);
        });
    }

    /**
     * Refuses to run while any load or save is pending or when no category or formula is chosen.
     * It raises the state counter so that an in-flight play-state reply is discarded in favour of
     * this one, and it cancels any pending query.
     */
    private void saveYataiFormulaSelection(String segment) {
        if (qaPreview || !selectionCurrent() || mode == MODE_BOT || loadingHome || loadingState || formulaSaving
                || TextUtils.isEmpty(currentCategoryKey()) || TextUtils.isEmpty(currentFormulaId())) return;
        int stateRequestId = ++stateRequestGeneration;
        int optionsGeneration = formulaSelectionGeneration;
        queryRequestGeneration++;
        loadingQuery = false;
        String requestGameKey = currentGameKey();
        formulaSaving = true;
        if (root != null) rebuild(root.getContext());
        protocolRepository.saveYataiFormulaSelection(
                currentGameKey(),
                currentCategoryKey(),
                currentFilterLabel(segment),
                currentFormulaId(),
                mode,
                new String[]{
                        H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern()
                }[selectedValueTypeIndex],
                (ok, message, response) -> {
                    // formulaSaving is cleared only for the current user; for a stale user the
                    // callback exits first.
                    if (!selectionCurrent()) return;
                    formulaSaving = false;
                    if (ok && response != null) {
                        // The returned state is applied only if no newer state request or game
                        // switch happened, but the formula is still sent to the conversation under
                        // the game key captured when the request was made.
                        if (stateRequestId == stateRequestGeneration && requestGameKey.equals(currentGameKey())) {
                            applyYataiPlayState(response, optionsGeneration == formulaSelectionGeneration);
                        }
                        if (H2725822d._se_v1("").intern().equals(segment) && conversation != null) {
                            JSONObject gameSpecific = response.optJSONObject(H2725822d._se_v1("").intern());
                            conversation.sendFormula(gameSpecific, requestGameKey);
                        }
                    } else {
                        // A failure without a server message shows a fixed fallback text.
                        String text = TextUtils.isEmpty(message)
                                ? H2725822d._se_v1("").intern()
                                : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern());
                        showModal(H2725822d._se_v1("").intern(), text);
                    }
                    if (root != null) rebuild(root.getContext());
                }
        );
    }

    /**
     * False after destroy or once the selection state reports a different user than the one
     * captured at creation; most request starts and callbacks check it first.
     */
    private boolean selectionCurrent() {
        return !destroyed && GatYataiSelectionState.isCurrentUser(currentAccount, selectionUserId);
    }

    /**
     * True for one fixed game key, and for a second key only in preview.
     */
    private boolean hasThirdPopup(StateSpec spec) {
        String gameKey = currentGameKey();
        return H2725822d._se_v1("").intern().equals(gameKey)
                || (qaPreview && H2725822d._se_v1("").intern().equals(gameKey));
    }

    /**
     * Always true, so the more button opens its popup in every mode.
     */
    private boolean hasMorePopup(StateSpec spec) {
        return true;
    }

    /**
     * Outside preview one game key uses a fixed label. Otherwise it uses the server or spec label;
     * when the third popup exists, the last chosen menu label takes priority and an open or closed
     * mark is appended.
     */
    private String thirdBottomLabel(StateSpec spec) {
        if (!qaPreview && H2725822d._se_v1("").intern().equals(currentGameKey())) {
            return H2725822d._se_v1("").intern();
        }
        String base = gameLabel(gameThirdLabels, currentGameIndex(), spec.bottomThird);
        return hasThirdPopup(spec)
                ? popupLabel(!TextUtils.isEmpty(selectedThirdMenuLabel)
                        ? selectedThirdMenuLabel : base, activeBottomPopup == POPUP_THIRD, true)
                : base;
    }

    /**
     * Uses the per-game server label when present, otherwise the spec label, with the popup mark
     * appended.
     */
    private String moreBottomLabel(StateSpec spec) {
        return hasMorePopup(spec)
                ? popupLabel(gameLabel(gameMoreLabels, currentGameIndex(), spec.bottomMore),
                activeBottomPopup == POPUP_MORE, true) : spec.bottomMore;
    }

    /**
     * Returns the fallback for an out-of-range index or an empty entry.
     */
    private String gameLabel(String[] labels, int index, String fallback) {
        return index >= 0 && index < labels.length && !TextUtils.isEmpty(labels[index])
                ? labels[index] : fallback;
    }

    /**
     * Treats a missing key and an empty string alike, so the server can never blank a field that
     * already has a value.
     */
    private String optText(JSONObject object, String key, String fallback) {
        if (object == null) return fallback;
        String value = object.optString(key, "");
        return !TextUtils.isEmpty(value) ? value : fallback;
    }

    /**
     * No dialog is shown once the fragment is detached from its activity.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) return;
        new AlertDialog.Builder(getParentActivity()).setTitle(title).setMessage(message)
                .setPositiveButton(H2725822d._se_v1("").intern(), null).show();
    }

    /**
     * Asks for the unit first: the first item means 86400 seconds per unit (one day) and the
     * second 3600 (one hour), and the chosen pair is passed to the input dialog.
     */
    private void showCustomRetentionUnit() {
        if (getParentActivity() == null || !selectionCurrent()) return;
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(H2725822d._se_v1("").intern())
                .setItems(new String[]{H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                        (d, which) -> showCustomRetentionInput(
                                which == 0 ? 86400 : 3600,
                                which == 0 ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()))
                .setNegativeButton(H2725822d._se_v1("").intern(), null)
                .create();
        showDialog(dialog);
    }

    /**
     * Pre-fills the field only when the current value divides evenly by the unit: 172800 seconds
     * in days shows 2, while 5400 seconds in hours stays blank.
     */
    private void showCustomRetentionInput(int unitSeconds, String unitName) {
        if (getParentActivity() == null || !selectionCurrent()) return;
        EditText input = new EditText(getParentActivity());
        input.setTag(H2725822d._se_v1("").intern());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setHint(H2725822d._se_v1("").intern() + unitName + H2725822d._se_v1("").intern());
        input.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8),
                AndroidUtilities.dp(20), AndroidUtilities.dp(8));
        if (retentionSeconds > 0L && retentionSeconds % unitSeconds == 0L) {
            input.setText(String.valueOf(retentionSeconds / unitSeconds));
        }
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(H2725822d._se_v1("").intern() + unitName + H2725822d._se_v1("").intern())
                .setView(input)
                .setPositiveButton(H2725822d._se_v1("").intern(), null)
                .setNegativeButton(H2725822d._se_v1("").intern(), null)
                .create();
        showDialog(dialog);
        // The listener is attached after the dialog is shown, and dismiss is called only once the
        // value checks out, so bad input leaves the dialog open with an error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            long value = 0L;
            try {
                value = Long.parseLong(input.getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
            // Empty or non-numeric input parses to 0 and is rejected. The upper bound keeps the
            // product within int range: 2147483647 / 86400 allows 24855 days, and / 3600 allows
            // 596523 hours.
            if (value <= 0L || value > Integer.MAX_VALUE / unitSeconds) {
                input.setError(H2725822d._se_v1("").intern() + (Integer.MAX_VALUE / unitSeconds)
                        + H2725822d._se_v1("").intern());
                return;
            }
            dialog.dismiss();
            // The multiplication is done in long, and the bound above keeps it at or below
            // Integer.MAX_VALUE.
            saveAssistantRetention(value * unitSeconds);
        });
    }

    /**
     * Refused while another retention load or save is pending. Success requires an ok reply whose
     * status matches and whose echoed seconds equal exactly what was sent; any other reply shows a
     * dialog and keeps the old value.
     */
    private void saveAssistantRetention(long retentionValue) {
        if (!selectionCurrent() || retentionSaving || retentionLoading) return;
        int requestId = ++retentionRequestGeneration;
        retentionSaving = true;
        protocolRepository.saveAssistantRetention(H2725822d._se_v1("").intern(), retentionValue, (ok, message, response) -> {
            if (!selectionCurrent() || requestId != retentionRequestGeneration) return;
            retentionSaving = false;
            if (!ok || response == null || !H2725822d._se_v1("").intern().equals(response.optString(""))
                    || response.optLong("", -1L) != retentionValue) {
                showModal("", TextUtils.isEmpty(message)
                        ? "" : GatUserMessage.forDisplay(message, ""));
                return;
            }
            // On success the menu closes and the conversation reloads, since the retention period
            // may change what it shows.
            retentionSeconds = retentionValue;
            retentionMenuOpen = false;
            if (conversation != null) conversation.reload();
            if (root != null) rebuild(root.getContext());
        });
    }

    /**
     * The live header is built from source-pixel assets in buildCurrentHeader; the preview path
     * below places static images at fixed design coordinates.
     */
    private void buildTopBar(Context context) {
        if (!qaPreview) {
            buildCurrentHeader(context);
            return;
        }
        View headerBackground = new View(context);
        headerBackground.setBackgroundColor(0xFFF0F0F0);
        addView(root, headerBackground, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);
        addImage(root, context, R.drawable.im_aocai_top_bar,
                DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        ImageView bot = addImage(root, context, R.drawable.im_aocai_back_arrow,
                14f, 17.33f, 17f, 73.33f, ImageView.ScaleType.FIT_CENTER);
        bot.setClickable(true);
        bot.setOnClickListener(v -> finishAssistantOrCancelSelection());

        TextView topText = text(context, topTitle, 16f, 0xFF000000, true);
        topText.setGravity(Gravity.CENTER);
        addImage(root, context, R.drawable.im_assistant_yatai_logo, 27.67f, 27.67f,
                130.67f, 68.67f, ImageView.ScaleType.FIT_CENTER);
        addView(root, topText, 74, 19.33f, 163f, 73.33f);

        TextView subText = text(context, statusText, 12f, 0xFF0F8300, true);
        subText.setGravity(Gravity.CENTER);
        addView(root, subText, 74, 16f, 163f, 91.67f);

        FrameLayout more = new FrameLayout(context);
        more.setClickable(true);
        more.setOnClickListener(v -> openBottomPopup(POPUP_MORE));
        addView(root, more, 45f, 36f, 314f, 72.33f);
        more.addView(cutImage(context, R.drawable.im_aocai_more_dots, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(21.33f), s(7f), Gravity.LEFT | Gravity.TOP,
                        s(13.67f), s(9.67f), 0, 0));
    }

    /**
     * Builds the live header in source pixels: a white background from y=167 down to the strip
     * top, back and more icons with larger invisible hit targets, the assistant avatar, the
     * retention badge, and the title and status texts.
     */
    private void buildCurrentHeader(Context context) {
        View headerBackground = new View(context);
        headerBackground.setBackgroundColor(0xFFFFFFFF);
        addSourceView(root, headerBackground, 0f, 167f, 1125f, currentStripTop() - 167f);

        addSourceImage(context, R.drawable.im_assistant_header_back_202609,
                46f, 217f, 60f, 69f);
        sourceAction(context, H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), 0f, 167f, 132f, 162f,
                this::finishAssistantOrCancelSelection);

        addSourceImage(context, R.drawable.im_assistant_header_more_202609,
                971f, 243f, 85f, 34f);
        sourceAction(context, H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), 930f, 167f, 165f, 162f,
                () -> openBottomPopup(POPUP_MORE));

        // The avatar shrinks or grows with the font scale around its centre: at scale 0.8 the size
        // is 87.2 and the inset is 10.9, so the centre stays where it was.
        float avatarScale = GatChatAppearanceSettings.getFontScale(currentAccount);
        float avatarInset = (1f - avatarScale) * 109f / 2f;
        float avatarSize = avatarScale * 109f;
        addSourceImage(context, R.drawable.im_assistant_list_avatar_yatai,
                186f + avatarInset, 190f + avatarInset, avatarSize, avatarSize);

        addSourceImage(context, R.drawable.im_assistant_header_period_202609, 254f, 245f, 56f, 55f);
        String customPeriodText = H2725822d._se_v1("").intern();
        // Known periods get their own labels (604800 = 7 x 86400, 2592000 = 30 days, 7776000 = 90
        // days); any other positive value gets the custom label, and 0 or -1 gives no badge text.
        String periodText = retentionSeconds == 604800L ? H2725822d._se_v1("").intern()
                : retentionSeconds == 2592000L ? H2725822d._se_v1("").intern()
                : retentionSeconds == 7776000L ? H2725822d._se_v1("").intern()
                : retentionSeconds > 0L ? customPeriodText : "";
        if (!periodText.isEmpty()) {
            // The custom label is drawn slightly smaller than the fixed period labels.
            float periodTextSize = customPeriodText.equals(periodText) ? 4f : 4.33f;
            sourceText(context, H2725822d._se_v1("").intern(), periodText, 266f, 259f, 30f, 24f,
                    periodTextSize, 0xFF000000, Gravity.CENTER, true);
        }
        sourceAction(context, H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), 232f, 223f, 108f, 104f,
                this::openRetentionMenu);

        sourceText(context, H2725822d._se_v1("").intern(), topTitle, 314f, 195f, 330f, 60f, 15.67f,
                0xFF000000, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);
        sourceText(context, H2725822d._se_v1("").intern(), statusText, 342f, 264f, 330f, 40f, 10f,
                0xFF0F8300, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);
    }

    /**
     * Tab positions come from per-game source-pixel tables and are divided by 3 here because
     * addFormulaCategory multiplies them back. Labels beyond the table length are not drawn; e.g.
     * 12 server labels with a 10-entry table show 10 tabs.
     */
    private void buildCurrentFormulaStrip(Context context, StateSpec spec) {
        float stripTop = currentStripTop();
        addSourceImage(context, R.drawable.im_assistant_header_strip_202609,
                0f, stripTop, 1125f, getAssistantConversationTopSourcePx() - stripTop);
        String[] labels = serverCategoryLabels.length > 0 ? serverCategoryLabels : spec.categories;
        float[] lefts = currentTabLefts();
        for (int index = 0; index < Math.min(labels.length, lefts.length); index++) {
            // A tab is shown as selected only while its formula column is open.
            boolean selected = formulaExpanded && index == selectedCategoryIndex;
            float cssLeft = lefts[index] / 3f;
            float cssTop = currentTabTop(index) / 3f;
            addFormulaCategory(context, labels[index], cssLeft, cssTop, index, selected);
        }
        // The pointer under the open tab is placed relative to that tab's source left, with the
        // index clamped to the table length.
        if (formulaExpanded) {
            int selectedIndex = selectedCategoryFor(lefts.length);
            float arrowWidth = 21f;
            addSourceImage(context, R.drawable.im_aocai_formula_s1_029,
                    lefts[selectedIndex] + 23f,
                    getAssistantConversationTopSourcePx() - 4f,
                    arrowWidth, 18f);
        }
    }

    /**
     * Draws the avatar, the name plate with badge, and a speech bubble showing the latest result,
     * or a loading or placeholder text when there is none.
     */
    private void buildBotHeader(Context context, float nameTop, float avatarTop, float bubbleTop) {
        addImage(root, context, R.drawable.im_chat_assistant_yatai, 70.67f, 70.67f,
                14f, avatarTop, ImageView.ScaleType.FIT_CENTER);
        FrameLayout nameBackground = new FrameLayout(context);
        nameBackground.setBackgroundResource(R.drawable.im_aocai_name_bg);
        addView(root, nameBackground, 72.33f, 19.67f, 89.67f, nameTop);
        TextView name = text(context, assistantName, 16f, 0xFF000000, true);
        name.setGravity(Gravity.CENTER);
        nameBackground.addView(name, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        addImage(root, context, R.drawable.im_yatai_robot_badge_bg, 27f, 8.67f, 164.33f,
                nameTop, ImageView.ScaleType.FIT_XY);
        addImage(root, context, R.drawable.im_yatai_robot_badge_text, 24f, 8f, 166f,
                nameTop, ImageView.ScaleType.FIT_CENTER);

        addImage(root, context, R.drawable.im_aocai_chat_bubble, 114.33f, 47.33f, 90.33f, bubbleTop,
                ImageView.ScaleType.FIT_XY);
        String bubbleText = latestResultText;
        if (TextUtils.isEmpty(bubbleText)) {
            bubbleText = loadingQuery ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
        }
        TextView result = text(context, bubbleText, 8.7f, TEXT_BLUE, true);
        result.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        result.setMaxLines(2);
        result.setEllipsize(TextUtils.TruncateAt.END);
        result.setPadding(s(5), 0, s(4), 0);
        addView(root, result, 104, 31, 96.33f, bubbleTop + 8.33f);
    }

    /**
     * In preview, lefts above the design width are treated as source pixels and divided by 3, and
     * the selected tab comes from the spec rather than from formulaExpanded.
     */
    private void buildFormulaStrip(Context context, StateSpec spec) {
        if (!qaPreview) {
            buildCurrentFormulaStrip(context, spec);
            return;
        }
        addImage(root, context, R.drawable.im_aocai_formula_bar,
                377f, 40f, -0.33f, 112.33f, ImageView.ScaleType.FIT_XY);
        String[] labels = serverCategoryLabels.length > 0 ? serverCategoryLabels : spec.categories;
        int count = Math.min(labels.length, spec.categoryLefts.length);
        for (int i = 0; i < count; i++) {
            float left = spec.categoryLefts[i];
            if (left > DESIGN_WIDTH_DP) left /= 3f;
            addFormulaCategory(context, labels[i], left, 117.33f, i, i == spec.selectedCategoryIndex);
        }
    }

    /**
     * Draws one category tab and wires its tap. In the live layout, each character of a two- or
     * three-character label gets its own view: three characters sit at source tops 6, 30 and 54
     * with size 8, and two sit at 12 and 48 with size 10.
     */
    private void addFormulaCategory(Context context, String label, float left, float top, int index, boolean selected) {
        label = label.replace(H2725822d._se_v1("").intern(), "");
        String display = label;
        // Two- and three-character labels are stacked vertically.
        if (display.length() >= 2 && display.length() <= 3) {
            StringBuilder vertical = new StringBuilder();
            for (int i = 0; i < display.length(); i++) {
                if (i > 0) vertical.append('\n');
                vertical.append(display.charAt(i));
            }
            display = vertical.toString();
        }
        View tab;
        if (qaPreview) {
            TextView text = text(context, display, 10f, selected ? 0xFFFFFFFF : TEXT_BLUE, true);
            text.setGravity(Gravity.CENTER);
            text.setMaxLines(3);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setBackgroundResource(selected ? R.drawable.im_aocai_formula_tab_selected : R.drawable.im_aocai_formula_tab);
            tab = text;
        } else {
            String finalLabel = label;
            FrameLayout segmented = new FrameLayout(context);
            segmented.setBackgroundResource(selected
                    ? R.drawable.im_aocai_formula_tab_selected
                    : R.drawable.im_yatai_header_tab_gray_202609);
            int length = finalLabel.length();
            if (length >= 2 && length <= 3) {
                for (int i = 0; i < length; i++) {
                    TextView glyph = text(context, finalLabel.substring(i, i + 1),
                            length == 3 ? 8f : 10f,
                            selected ? 0xFFFFFFFF : TEXT_BLUE, true);
                    glyph.setGravity(Gravity.CENTER);
                    addSourceView(segmented, glyph, 0f,
                            length == 3 ? 6f + i * 24f : 12f + i * 36f,
                            65f, length == 3 ? 28f : 36f);
                }
            } else {
                TextView text = text(context, finalLabel, 10f, selected ? 0xFFFFFFFF : TEXT_BLUE, true);
                text.setGravity(Gravity.CENTER);
                addSourceView(segmented, text, 0f, 0f, 65f, 93f);
            }
            tab = segmented;
        }
        tab.setTag(H2725822d._se_v1("").intern() + index);
        tab.setContentDescription(label);
        tab.setClickable(true);
        // Tapping the tab of an open column closes it, and tapping any other tab opens that tab's
        // column. The generation bump marks this as a user pick, and a play-state load starts if
        // categories have not arrived yet.
        tab.setOnClickListener(v -> {
            closeActivePopupOnly();
            // Only !open stays false when the column is open and the same tab is tapped, so only
            // that case collapses it.
            formulaExpanded = !formulaExpanded || selectedCategoryIndex != index;
            selectedCategoryIndex = index;
            formulaSelectionGeneration++;
            if (root != null) rebuild(root.getContext());
            if (formulaExpanded && !qaPreview && !loadingHome && !loadingState
                    && serverCategoryKeys.length == 0) {
                loadYataiPlayState(context);
            }
        });
        if (qaPreview) {
            addView(root, tab, 23, 33.67f, left, top);
        } else {
            // Converts design units back to source pixels; live tabs are 71x105 source px.
            addSourceView(root, tab, left * 3f, top * 3f, 71f, 105f);
        }
        // The preview draws its own pointer under the selected, open tab.
        if (qaPreview && selected && formulaExpanded) {
            addImage(root, context, R.drawable.im_aocai_formula_s1_029,
                    7f, 6f, left + 8f, 150.33f, ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Shows the formula column under the selected tab, plus a value-type column to its left in
     * modes 5 and 6. Preview uses three fixed formula labels, and the live page uses the server
     * titles.
     */
    private void buildFormulaOptions(Context context, StateSpec spec) {
        String[] formulaOptions = qaPreview
                ? new String[]{H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()}
                : serverFormulaTitles;
        boolean showValueTypes = mode == MODE_QA_PAGE_006 || mode == MODE_QA_PAGE_007;
        float[] categoryLefts = qaPreview ? spec.categoryLefts : currentTabLefts();
        // Live tab lefts are in source px and divided by 3; any value still above the design width
        // is treated as source px and divided again.
        float tabLeft = categoryLefts[selectedCategoryFor(categoryLefts.length)] / (qaPreview ? 1 : 3);
        if (tabLeft > DESIGN_WIDTH_DP) tabLeft /= 3f;
        // Centres the 48.33-wide column under the 23-wide tab (11.5 - 24.165) and clamps it
        // between 8 and 367 minus the total width. E.g. tab 335.67 gives 323.0, clamped to 318.67;
        // with two columns (48.33 + 52.67 offset = 101 total) the limit becomes 266.
        float left = Math.max(8f, Math.min(367f - (showValueTypes ? 101f : 48.33f), tabLeft + 11.5f - 24.165f));
        float top = qaPreview ? 158.33f : (getAssistantConversationTopSourcePx() + 16f) / 3f;
        if (showValueTypes) {
            buildSelectorColumn(context,
                    new String[]{H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                    left, top, selectedValueTypeIndex, false);
            buildSelectorColumn(context, formulaOptions,
                    left + 52.67f, top, selectedFormulaIndex, true);
        } else {
            buildSelectorColumn(context, formulaOptions, left, top, selectedFormulaIndex, true);
        }
    }

    /**
     * The column box is 48.33x81.33, which fits three 25-unit rows. While a save or load is
     * running, the live formula column shows only a status text and returns before drawing any
     * rows.
     */
    private void buildSelectorColumn(Context context, String[] labels, float left, float top,
                                      int selectedIndex, boolean formulaColumn) {
        FrameLayout column = new FrameLayout(context);
        column.setBackground(roundRect(0xFFA6D0FF, 2.67f, 0xFF86A7B8));
        addView(root, column, 48.33f, 81.33f, left, top);
        String loadingText = H2725822d._se_v1("").intern();
        if (formulaColumn && !qaPreview && (formulaSaving || loadingHome || loadingState)) {
            TextView tip = text(context, formulaSaving ? H2725822d._se_v1("").intern() : loadingText,
                    10f, TEXT_BLUE, false);
            tip.setGravity(Gravity.CENTER);
            column.addView(tip, LayoutHelper.createFrame(-1, -1f));
            return;
        }
        FrameLayout scrollContent = column;
        // More than three labels go into a scroller whose content is labels*25+6 tall, e.g. 6
        // labels give 156.
        if (labels.length > 3) {
            ScrollView scrollView = new ScrollView(context);
            scrollContent = new FrameLayout(context);
            scrollView.addView(scrollContent, new FrameLayout.LayoutParams(
                    -1, AndroidUtilities.dp(s(labels.length * 25 + 6))));
            column.addView(scrollView, LayoutHelper.createFrame(-1, -1f));
            // The scroll is posted until after layout and moves the selected row to the bottom
            // visible slot: index 5 scrolls by (5-2)*25 = 75.
            scrollView.post(() -> scrollView.scrollTo(0,
                    AndroidUtilities.dp(s(Math.max(0, selectedIndex - 2) * 25))));
        }
        // An empty list shows the loading text while data is pending, and otherwise a fixed empty
        // text.
        if (labels.length == 0) {
            TextView empty = text(context,
                    loadingHome || loadingState ? loadingText : H2725822d._se_v1("").intern(),
                    10f, TEXT_BLUE, false);
            empty.setGravity(Gravity.CENTER);
            column.addView(empty, LayoutHelper.createFrame(-1, -1f));
        }
        for (int index = 0; index < labels.length; index++) {
            boolean selected = selectedIndex == index;
            TextView item = text(context, labels[index], 10f, selected ? 0xFFFFFFFF : TEXT_BLUE, true);
            item.setTag((formulaColumn ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()) + index);
            item.setGravity(Gravity.CENTER);
            item.setSingleLine(true);
            item.setBackground(roundRect(selected ? BLUE : 0xFFF8F8F8, 8f, 0xFF9A9A9A));
            if (formulaColumn) {
                item.setClickable(true);
                final int valueIndex = index;
                item.setOnClickListener(v -> {
                    // Picks are ignored while a save or load is running, so the save below never
                    // starts with stale lists.
                    if (formulaSaving || (!qaPreview && (loadingHome || loadingState))) return;
                    // Picking a formula collapses the column and saves right away; picking a value
                    // type only redraws, and it is sent with the next formula save.
                    selectedFormulaIndex = valueIndex;
                    formulaSelectionGeneration++;
                    formulaExpanded = false;
                    if (root != null) rebuild(root.getContext());
                    saveYataiFormulaSelection(H2725822d._se_v1("").intern());
                });
            } else {
                final int valueIndex = index;
                item.setOnClickListener(v -> {
                    selectedValueTypeIndex = valueIndex;
                    formulaSelectionGeneration++;
                    rebuild(context);
                });
            }
            scrollContent.addView(item, LayoutHelper.createFrame(s(39), s(20), Gravity.LEFT | Gravity.TOP,
                    s(4), s(5 + index * 25), 0, 0));
        }
    }

    /**
     * The live page hands three tabs (game, auto, third) to GatYataiAssistantBottomBar, 229 source
     * px tall and pinned to the bottom, then returns. The preview path draws four fixed buttons
     * spaced 93 design units apart.
     */
    private void buildBottomBar(Context context) {
        String activeMark = H2725822d._se_v1("").intern();
        String inactiveMark = H2725822d._se_v1("").intern();
        if (!qaPreview) {
            int gameIndex = currentGameIndex();
            String gameLabel = gameIndex < games.length ? games[gameIndex] : H2725822d._se_v1("").intern();
            boolean autoEnabled = conversation != null && conversation.isAutoEnabled(currentGameKey());
            boolean hasThirdPopup = hasThirdPopup(spec());
            // Both popup marks are removed from the third label before it is passed to the bar.
            String thirdLabel = thirdBottomLabel(spec())
                    .replace(activeMark, "").replace(inactiveMark, "");
            Runnable[] nativeTabActions = {
                    () -> openBottomPopup(POPUP_GAME),
                    () -> {
                        closeActivePopupOnly();
                        formulaExpanded = false;
                        rebuild(context);
                        submitYataiQuery(H2725822d._se_v1("").intern());
                    },
                    () -> {
                        if (hasThirdPopup) openBottomPopup(POPUP_THIRD);
                        else {
                            closeActivePopupOnly();
                            submitYataiQuery(H2725822d._se_v1("").intern());
                        }
                    }
            };
            // The arrays are parallel: labels, active states, whether each tab opens a popup, and
            // tap actions.
            GatYataiAssistantBottomBar bar = new GatYataiAssistantBottomBar(context, scaleFactor,
                    new String[]{gameLabel,
                            autoEnabled ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(),
                            thirdLabel
                    },
                    new boolean[]{activeBottomPopup == POPUP_GAME, autoEnabled,
                            activeBottomPopup == POPUP_THIRD
                    },
                    new boolean[]{true, false, hasThirdPopup},
                    nativeTabActions, currentGameKey());
            root.addView(bar, new FrameLayout.LayoutParams(-1, sourcePx(229f), Gravity.LEFT | Gravity.BOTTOM));
            return;
        }
        StateSpec spec = spec();
        FrameLayout bottom = new FrameLayout(context);
        bottom.setBackgroundColor(0xFFE8F7FF);
        addView(root, bottom, DESIGN_WIDTH_DP, BOTTOM_HEIGHT_DP, 0, BOTTOM_TOP_DP);
        View bottomBorder = new View(context);
        bottomBorder.setBackgroundColor(0xFF7F7F7F);
        bottom.addView(bottomBorder, LayoutHelper.createFrame(-1, 1, Gravity.TOP));
        // Bot-mode preview: the first button opens the game popup, and the second leaves bot mode
        // before submitting its segment.
        if (mode == MODE_BOT) {
            addBottomButton(context, H2725822d._se_v1("").intern(), 3.67f, true, 11f, () -> openBottomPopup(POPUP_GAME));
            addBottomButton(context, H2725822d._se_v1("").intern(), 96.67f, true, 16f, () -> {
                switchMode(MODE_QA_PAGE_001, POPUP_NONE);
                submitYataiQuery(H2725822d._se_v1("").intern());
            });
            String thirdLabel = !TextUtils.isEmpty(selectedThirdMenuLabel)
                    ? selectedThirdMenuLabel : H2725822d._se_v1("").intern();
            addBottomButton(context, thirdLabel + (activeBottomPopup == POPUP_THIRD ? activeMark : inactiveMark),
                    189.67f, false, 16f, () -> openBottomPopup(POPUP_THIRD));
            addBottomButton(context, H2725822d._se_v1("").intern(), 282.67f, false, 16f,
                    () -> openBottomPopup(POPUP_MORE));
            return;
        }
        int gameIndex = currentGameIndex();
        // The game button prefers the server game name and uses the spec label, with its mark
        // removed, only when the index is past the games list.
        addBottomButton(context, popupLabel(gameIndex < games.length ? games[gameIndex] : stripPopupMark(spec.bottomGame),
                activeBottomPopup == POPUP_GAME, true),
                3.67f, spec.firstBlue, 10.7f, () -> openBottomPopup(POPUP_GAME));
        addBottomButton(context, gameLabel(gameAutoLabels, gameIndex, spec.bottomAuto), 96.67f, spec.secondBlue, 16f,
                () -> {
                    closeActivePopupOnly();
                    submitYataiQuery(H2725822d._se_v1("").intern());
                });
        addBottomButton(context, thirdBottomLabel(spec), 189.67f, spec.thirdBlue, 16f,
                () -> {
                    if (hasThirdPopup(spec)) openBottomPopup(POPUP_THIRD);
                    else {
                        closeActivePopupOnly();
                        submitYataiQuery(H2725822d._se_v1("").intern());
                    }
                });
        addBottomButton(context, moreBottomLabel(spec), 282.67f, spec.fourthBlue, 16f,
                () -> {
                    if (hasMorePopup(spec)) openBottomPopup(POPUP_MORE);
                    else {
                        closeActivePopupOnly();
                        submitYataiQuery(H2725822d._se_v1("").intern());
                    }
                });
    }

    /**
     * Draws the open popup, if any; the third and more menus are drawn only when their predicates
     * allow, so an id left over from an earlier state draws nothing.
     */
    private void buildActiveBottomPopup(Context context) {
        if (mode == MODE_BOT || activeBottomPopup == POPUP_NONE) return;
        StateSpec spec = spec();
        if (activeBottomPopup == POPUP_GAME) {
            buildGameDropdown(context, spec.selectedGameIndex, spec.dropdownLeft, spec.dropdownTop);
        } else if (activeBottomPopup == POPUP_THIRD && hasThirdPopup(spec)) {
            buildMiniMenu(context, 199.67f, 669f,
                    new String[]{H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()}, POPUP_THIRD);
        } else if (activeBottomPopup == POPUP_MORE && hasMorePopup(spec)) {
            buildMiniMenu(context, 294.33f, 669.33f,
                    new String[]{H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()}, POPUP_MORE);
        }
    }

    /**
     * The live dropdown lists every game except the current one. Picking a mode-0 game replaces
     * this fragment through forGame, and picking any other switches in place and submits a query.
     * The preview draws all games, highlighting the current one with a dot.
     */
    private void buildGameDropdown(Context context, int selectedIndex, float left, float top) {
        if (!qaPreview) {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<Runnable> actions = new ArrayList<>();
            for (int i = 0; i < games.length; i++) {
                if (i == currentGameIndex()) continue;
                names.add(games[i]);
                int nativeMode = gameModes[i];
                // The user is checked again at tap time, since the menu may outlive an account
                // switch.
                actions.add(() -> {
                    if (!selectionCurrent()) return;
                    if (nativeMode == MODE_QA_PAGE_001) {
                        presentFragment(forGame(nativeMode), true);
                    } else {
                        switchMode(nativeMode, POPUP_NONE);
                        submitYataiQuery(H2725822d._se_v1("").intern());
                    }
                });
            }
            GatYataiAssistantBottomBar.addGamesPopup(root, scaleFactor,
                    names.toArray(new String[0]), actions.toArray(new Runnable[0]));
            return;
        }
        FrameLayout dropdown = new FrameLayout(context);
        dropdown.setClickable(true);
        dropdown.setBackground(roundRect(0xFFA6D0FF, 4f, 0xFF7E7E7E));
        addView(root, dropdown, 89.67f, 170f, left, top);
        int currentIndex = currentGameIndex();
        for (int i = 0; i < games.length; i++) {
            TextView item = text(context, games[i], 10f, i == currentIndex ? 0xFFFFFFFF : TEXT_BLUE, true);
            item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            item.setSingleLine(true);
            item.setEllipsize(TextUtils.TruncateAt.END);
            // The current row gets extra right padding to leave room for its dot.
            item.setPadding(s(3), 0, i == currentIndex ? s(17) : 0, 0);
            item.setBackground(roundRect(i == currentIndex ? BLUE : 0xFFF4F4F4, 2.67f, 0xFF8A8A8A));
            int nativeMode = i < gameModes.length ? gameModes[i] : MODE_QA_PAGE_001;
            item.setClickable(true);
            item.setOnClickListener(v -> {
                if (!qaPreview && nativeMode == MODE_QA_PAGE_001) {
                    presentFragment(forGame(nativeMode), true);
                    return;
                }
                switchMode(nativeMode, POPUP_GAME);
                submitYataiQuery(H2725822d._se_v1("").intern());
            });
            // Rows are 22.33 design units apart starting at 8, so seven games end near 8 + 6*22.33
            // + 19 = 161, inside the 170-tall box.
            dropdown.addView(item, LayoutHelper.createFrame(s(80.33f), s(19), Gravity.LEFT | Gravity.TOP,
                    s(4.33f), s(8 + i * 22.33f), 0, 0));
            if (i == currentIndex) {
                View dot = new View(context);
                dot.setBackground(roundRect(0xFFFFFFFF, 6f, 0xFF777777));
                dropdown.addView(dot, LayoutHelper.createFrame(s(10.67f), s(10.67f), Gravity.LEFT | Gravity.TOP,
                        s(69.33f), s(12.67f + i * 22.33f), 0, 0));
            }
        }
        addBottomPopupArrow(context, POPUP_GAME);
    }

    /**
     * Live menus close themselves, rebuild, map two labels to their segment names, and submit the
     * query. The preview menu remembers the third-menu pick so it stays highlighted and shown on
     * the button.
     */
    private void buildMiniMenu(Context context, float left, float top, String[] labels, int popup) {
        if (!qaPreview) {
            Runnable[] actions = new Runnable[labels.length];
            for (int i = 0; i < labels.length; i++) {
                String label = labels[i];
                actions[i] = () -> {
                    closeActivePopupOnly();
                    rebuild(context);
                    String segment = label;
                    if (H2725822d._se_v1("").intern().equals(segment)) segment = H2725822d._se_v1("").intern();
                    else if (H2725822d._se_v1("").intern().equals(segment)) segment = H2725822d._se_v1("").intern();
                    submitYataiQuery(segment);
                };
            }
            GatYataiAssistantBottomBar.addMenu(root, scaleFactor, popup == POPUP_MORE, labels, actions);
            return;
        }
        FrameLayout menu = new FrameLayout(context);
        menu.setClickable(true);
        menu.setBackground(roundRect(0xFFA6D0FF, 4f, 0xFF7E7E7E));
        addView(root, menu, 58f, 53.67f, left, top);
        for (int i = 0; i < labels.length; i++) {
            boolean selected = popup == POPUP_THIRD && i == selectedThirdMenuIndex;
            final String itemLabel = labels[i];
            final int itemIndex = i;
            TextView item = text(context, labels[i], 10f, selected ? 0xFFFFFFFF : TEXT_BLUE, true);
            item.setGravity(Gravity.CENTER);
            item.setSingleLine(true);
            item.setBackground(roundRect(selected ? BLUE : 0xFFF4F4F4,
                    2.67f, selected ? 0xFFFFFFFF : 0xFF8A8A8A));
            item.setClickable(true);
            item.setSelected(selected);
            item.setContentDescription(itemLabel
                    + (selected ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()));
            item.setOnClickListener(v -> {
                if (popup == POPUP_THIRD) {
                    selectedThirdMenuIndex = itemIndex;
                    selectedThirdMenuLabel = itemLabel;
                    activeBottomPopup = POPUP_THIRD;
                } else {
                    activeBottomPopup = POPUP_NONE;
                }
                rebuild(context);
                if (H2725822d._se_v1("").intern().equals(itemLabel)) submitYataiQuery(H2725822d._se_v1("").intern());
                else if (H2725822d._se_v1("").intern().equals(itemLabel)) submitYataiQuery(H2725822d._se_v1("").intern());
                else submitYataiQuery(itemLabel);
            });
            menu.addView(item, LayoutHelper.createFrame(s(51.67f), s(19), Gravity.LEFT | Gravity.TOP,
                    s(3), s(5 + i * 23), 0, 0));
        }
        addBottomPopupArrow(context, popup);
    }

    /**
     * Draws a dimming scrim below the header (from source y=167) that closes the menu when tapped,
     * then a 586x896 panel holding five 144-tall rows starting at 339.
     */
    private void buildRetentionMenu(Context context) {
        View scrim = new View(context);
        scrim.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(-1, -1);
        scrimParams.topMargin = sourcePx(167f);
        root.addView(scrim, scrimParams);
        scrim.setOnClickListener(v -> {
            retentionMenuOpen = false;
            rebuild(context);
        });
        View panel = new View(context);
        panel.setTag(H2725822d._se_v1("").intern());
        panel.setBackground(roundRect(0xFFFFFFFF, 5.3333335f, 0));
        panel.setClickable(true);
        addSourceView(root, panel, 207f, 339f, 586f, 896f);
        String[] labels = {
                H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern()
        };
        // Three fixed periods in seconds, then -1 for the custom entry and 0, which is sent as is.
        long[] retentionOptions = {604_800L, 2_592_000L, 7_776_000L, -1L, 0L};
        for (int i = 0; i < 5; i++) {
            long seconds = retentionOptions[i];
            // Row i starts at 339 + i*144, so the last row spans 915 to 1059, just past the
            // divider at 1056.
            float rowTop = i * 144 + 339;
            if (i < 3) {
                addSourceImage(context, R.drawable.im_assistant_retention_clock_202609, 262f, rowTop + 36f, 69f, 67f);
                sourceText(context, H2725822d._se_v1("").intern() + i,
                        i == 0 ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(),
                        274f, rowTop + 52f, 43f, 32f, 7.7f, 0xFF000000, Gravity.CENTER, true);
            } else {
                addSourceImage(context,
                        i == 3 ? R.drawable.im_assistant_retention_custom_202609
                                : R.drawable.im_assistant_retention_off_202609,
                        i == 3 ? 263f : 262f, rowTop + (i == 3 ? 39 : 38),
                        i == 3 ? 65f : 68f, i == 3 ? 60f : 66f);
            }
            // Tags include the option's seconds, so every row's text view has a distinct tag.
            sourceText(context, H2725822d._se_v1("").intern() + seconds, labels[i], 390f, rowTop + 32f, 340f, 88f, 16f,
                    i == 4 ? 0xFFCB4649 : 0xFF000000, Gravity.LEFT | Gravity.CENTER_VERTICAL, false);
            sourceAction(context,
                    H2725822d._se_v1("").intern() + (i == 3 ? H2725822d._se_v1("").intern() : String.valueOf(seconds)),
                    labels[i], 207f, rowTop, 586f, 144f, () -> {
                        if (retentionLoading || retentionSaving) return;
                        // A negative option asks for a custom period.
                        if (seconds < 0L) {
                            showCustomRetentionUnit();
                        } else {
                            saveAssistantRetention(seconds);
                        }
                    });
        }
        View divider = new View(context);
        divider.setBackgroundColor(0xFFF3F3F3);
        addSourceView(root, divider, 207f, 1056f, 586f, 23f);
        TextView note = text(context, H2725822d._se_v1("").intern(), 12f, 0xFF000000, false);
        note.setLineSpacing(sourcePx(14f), 1f);
        addSourceView(root, note, 245f, 1106f, 510f, 112f);
    }

    /**
     * Places a pointer just above the bottom bar under the button of the open popup; any other
     * popup id draws no arrow.
     */
    private void addBottomPopupArrow(Context context, int popup) {
        float left;
        if (popup == POPUP_GAME) left = 35f;
        else if (popup == POPUP_THIRD) left = 221.67f;
        else if (popup == POPUP_MORE) left = 315.67f;
        else return;
        addImage(root, context, R.drawable.im_aocai_triangle_blue, 15.33f, 13.33f,
                left, 723.67f, ImageView.ScaleType.FIT_XY);
    }

    /**
     * Fills the area between the per-game conversation top and the 229 source px bottom bar; the
     * background, conversation, history and scrim all share this box.
     */
    private void addConversationContent(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1, Gravity.LEFT | Gravity.TOP);
        params.topMargin = sourcePx(getAssistantConversationTopSourcePx());
        params.bottomMargin = sourcePx(229f);
        root.addView(view, params);
    }

    /**
     * Invisible tap target with a tag and an accessibility description, laid over the icons it
     * stands for.
     */
    private void sourceAction(Context context, String tag, String description, float left, float top,
                              float width, float height, Runnable action) {
        View target = new View(context);
        target.setTag(tag);
        target.setContentDescription(description);
        target.setOnClickListener(v -> action.run());
        addSourceView(root, target, left, top, width, height);
    }

    /**
     * The text size uses the same design-unit scaling as text(). Labels whose tag has a fixed
     * prefix scale their height with the font scale and keep their centre: scale 1.2 and height 60
     * give height 72 and a top moved up by 6.
     */
    private void sourceText(Context context, String tag, String value, float left, float top,
                            float width, float height, float textSizeSourcePx, int color,
                            int gravity, boolean bold) {
        TextView label = text(context, value, textSizeSourcePx, color, bold);
        label.setTag(tag);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(gravity);
        float outputHeight = height;
        if (tag.startsWith(H2725822d._se_v1("").intern())) {
            float scale = GatChatAppearanceSettings.getFontScale(currentAccount);
            outputHeight = scale * height;
            top = (1f - scale) * height / 2f + top;
        }
        addSourceView(root, label, left, top, width, outputHeight);
    }

    /**
     * All four values are source pixels converted by sourcePx.
     */
    private void addSourceView(FrameLayout parent, View view, float left, float top, float width, float height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sourcePx(width), sourcePx(height));
        params.leftMargin = sourcePx(left);
        params.topMargin = sourcePx(top);
        parent.addView(view, params);
    }

    private void addSourceImage(Context context, int resId, float left, float top, float width, float height) {
        ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        addSourceView(root, image, left, top, width, height);
    }

    // Source coordinates are three times the 375dp design width.
    private int sourcePx(float sourcePx) {
        // E.g. 229 source px at scale 1.097 and density 2.625 gives 229*1.097*2.625/3 = 219.8,
        // which rounds to 220 px.
        return Math.round(sourcePx * scaleFactor * AndroidUtilities.density / 3f);
    }

    /**
     * Top edge of the conversation area in source px; it varies by game so that it meets that
     * game's strip image.
     */
    float getAssistantConversationTopSourcePx() {
        String gameKey = currentGameKey();
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 448f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 444f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 446f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 450f;
        return 452f;
    }

    /**
     * Per-game top for the media dimming layer; games not listed use the conversation top.
     */
    float getAssistantMediaDimTopSourcePx() {
        String gameKey = currentGameKey();
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 328f;
        if (H2725822d._se_v1("").intern().equals(gameKey)
                || H2725822d._se_v1("").intern().equals(gameKey)) return 326f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 334f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 330f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 329f;
        return getAssistantConversationTopSourcePx();
    }

    /**
     * Per-game top of the category strip in source px; the header background stretches down to it.
     */
    private float currentStripTop() {
        String gameKey = currentGameKey();
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 328f;
        if (H2725822d._se_v1("").intern().equals(gameKey)
                || H2725822d._se_v1("").intern().equals(gameKey)) return 326f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 327f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return 330f;
        return 329f;
    }

    /**
     * Per-game tab lefts in source px; the array length caps how many tabs are drawn and clamps
     * the index used for the pointer and the column.
     */
    private float[] currentTabLefts() {
        String gameKey = currentGameKey();
        if (H2725822d._se_v1("").intern().equals(gameKey)) {
            return new float[]{
                    123f,
                    295f,
                    464f,
                    636f,
                    807f,
                    976f
            };
        }
        if (H2725822d._se_v1("").intern().equals(gameKey)) {
            return new float[]{
                    224f,
                    555f,
                    880f
            };
        }
        if (H2725822d._se_v1("").intern().equals(gameKey)) {
            return new float[]{
                    203f,
                    377f,
                    550f,
                    718f,
                    890f
            };
        }
        if (H2725822d._se_v1("").intern().equals(gameKey)) {
            return new float[]{
                    33f,
                    144f,
                    254f,
                    366f,
                    475f,
                    585f,
                    694f,
                    806f,
                    916f,
                    1025f
            };
        }
        if (H2725822d._se_v1("").intern().equals(gameKey)) {
            return new float[]{
                    64f,
                    180f,
                    302f,
                    420f,
                    535f,
                    652f,
                    775f,
                    883f,
                    1003f
            };
        }
        if (H2725822d._se_v1("").intern().equals(gameKey)) {
            return new float[]{
                    174f,
                    413f,
                    654f,
                    892f
            };
        }
        return new float[]{
                32f,
                143f,
                252f,
                365f,
                475f,
                583f,
                693f,
                806f,
                915f,
                1025f
        };
    }

    /**
     * Per-game tab tops in source px, with small offsets for particular tab positions.
     */
    private float currentTabTop(int index) {
        String gameKey = currentGameKey();
        if (H2725822d._se_v1("").intern().equals(gameKey)) return index != 0 ? 344f : 342f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return index == 0 ? 340f : 342f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return index == 0 ? 347f : 348f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return index == 0 ? 341f : 348f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return index == 0 ? 343f : 346f;
        if (H2725822d._se_v1("").intern().equals(gameKey)) return index != 0 && index != 3 ? 349f : 348f;
        return 348f;
    }

    /**
     * Removes both marks so that popupLabel can append exactly one, even to a label that already
     * carried one.
     */
    private String stripPopupMark(String label) {
        if (TextUtils.isEmpty(label)) return "";
        return label.replace(H2725822d._se_v1("").intern(), "").replace(H2725822d._se_v1("").intern(), "");
    }

    private String popupLabel(String label, boolean active, boolean smallMenu) {
        if (!smallMenu) return label;
        return stripPopupMark(label) + (active ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
    }

    /**
     * Fixed-size preview button at design top 736.67, with a blue or grey background image under
     * centred single-line text.
     */
    private void addBottomButton(Context context, String label, float left, boolean blue, float textSize,
                                 Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        addView(root, button, 81.33f, 33.33f, left, 736.67f);
        button.addView(cutImage(context, blue
                        ? R.drawable.im_aocai_button_blue_wide
                        : R.drawable.im_aocai_button_gray_wide,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1f));
        TextView text = text(context, label, textSize, blue ? 0xFFFFFFFF : TEXT_BLUE, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        button.addView(text, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, float width,
                               float height, float left, float top, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Converts every size and margin from design units with s(), anchored at the top-left corner.
     */
    private void addView(FrameLayout parent, View child, float width, float height, float left, float top) {
        parent.addView(child, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP,
                s(left), s(top), 0, 0));
    }

    /**
     * The dip size is multiplied by scaleFactor so that text grows with the rest of the layout.
     */
    private TextView text(Context context, String value, float textSizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(textSizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        return textView;
    }

    /**
     * A strokeColor of 0 means no border; the radius and the 1-unit stroke are both scaled.
     */
    private GradientDrawable roundRect(int color, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) drawable.setStroke(px(1f), strokeColor);
        return drawable;
    }

    private GradientDrawable triangleUp(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(px(1f));
        return drawable;
    }

    // Scales a value from the 375dp design to the current screen width.
    private int s(float dp) {
        // Negative values skip scaling so layout flags such as -1 (match parent) reach
        // LayoutHelper unchanged; e.g. s(81.33) at scale 1.097 is 89.
        return dp < 0f ? Math.round(dp) : Math.round(dp * scaleFactor);
    }

    private float sf(float dp) {
        return dp * scaleFactor;
    }

    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    /**
     * Builds a new StateSpec for the current mode on each call, holding the preview layout data:
     * tab labels and lefts, the clamped selected tab, the game index, button labels, blue flags,
     * bot header tops (-1 for none) and the dropdown position. MODE_BOT falls into the default
     * branch and gets the mode-6 data.
     */
    private StateSpec spec() {
        switch (mode) {
            case MODE_QA_PAGE_001:
                return new StateSpec(new String[]{
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                        new float[]{
                                22.67f, 61.67f, 101.33f, 141f, 179.33f, 219f, 259.33f, 296f, 335.67f
                        },
                        selectedCategoryFor(9), 0,
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        true, true, true, false, 276.33f, 291f, 302.67f, 4f, 552.67f);
            case MODE_QA_PAGE_002:
                return new StateSpec(new String[]{
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                        new float[]{
                                41.33f, 98f, 154.67f, 211.67f, 268.33f, 325f
                        },
                        selectedCategoryFor(6), 1,
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        true, true, true, false, 284.33f, 286.67f, 310.33f, 2.67f, 552.67f);
            case MODE_QA_PAGE_003:
                return new StateSpec(new String[]{
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern()},
                        new float[]{
                                11.33f, 48f, 84.67f, 121.67f, 158.33f, 195f, 231.67f,
                                268.67f, 305.33f, 342f
                        },
                        selectedCategoryFor(10), 2,
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        true, true, false, false, 285.33f, 288f, 311.67f, 5f, 554.33f);
            case MODE_QA_PAGE_004:
                return new StateSpec(new String[]{
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern()},
                        new float[]{
                                10f, 46.67f, 83.33f, 120.33f, 157f, 193.67f, 230.33f,
                                267.33f, 304f, 340.67f
                        },
                        selectedCategoryFor(10), 3,
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        true, true, false, false, -1f, -1f, -1f, 5f, 554.33f);
            case MODE_QA_PAGE_005:
                return new StateSpec(new String[]{
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                        new float[]{
                                58f, 138f, 218f, 298f
                        },
                        selectedCategoryFor(4), 4,
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        true, true, false, false, -1f, -1f, -1f, 5f, 554.33f);
            case MODE_QA_PAGE_006:
                return new StateSpec(new String[]{
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                        new float[]{
                                68f, 125f, 182f, 239f, 296f
                        },
                        selectedCategoryFor(5), 5,
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        true, true, false, false, -1f, -1f, -1f, 5f, 554.33f);
            default:
                return new StateSpec(new String[]{
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                        new float[]{
                                75f, 184f, 293f
                        },
                        selectedCategoryFor(3), 6,
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                        true, true, false, false, -1f, -1f, -1f, 5f, 554.33f);
        }
    }

    /**
     * Clamps the selection to a list of the given length; a length of 0 yields 0.
     */
    private int selectedCategoryFor(int length) {
        return Math.max(0, Math.min(selectedCategoryIndex, Math.max(0, length - 1)));
    }

    /**
     * Immutable layout data for one preview mode; showSmallMenus is true only for game indices 0
     * and 1.
     */
    private static final class StateSpec {
        final String[] categories;
        final float[] categoryLefts;
        final int selectedCategoryIndex;
        final int selectedGameIndex;
        final String bottomGame;
        final String bottomAuto;
        final String bottomThird;
        final String bottomMore;
        final boolean firstBlue;
        final boolean secondBlue;
        final boolean thirdBlue;
        final boolean fourthBlue;
        final float botHeaderNameTop;
        final float botHeaderAvatarTop;
        final float botHeaderBubbleTop;
        final float dropdownLeft;
        final float dropdownTop;
        final boolean showSmallMenus;

        StateSpec(String[] categories, float[] categoryLefts, int selectedCategoryIndex, int selectedGameIndex,
                  String bottomGame, String bottomAuto, String bottomThird, String bottomMore,
                  boolean firstBlue, boolean secondBlue, boolean thirdBlue, boolean fourthBlue,
                  float botHeaderNameTop, float botHeaderAvatarTop, float botHeaderBubbleTop,
                  float dropdownLeft, float dropdownTop) {
            this.categories = categories;
            this.categoryLefts = categoryLefts;
            this.selectedCategoryIndex = selectedCategoryIndex;
            this.selectedGameIndex = selectedGameIndex;
            this.bottomGame = bottomGame;
            this.bottomAuto = bottomAuto;
            this.bottomThird = bottomThird;
            this.bottomMore = bottomMore;
            this.firstBlue = firstBlue;
            this.secondBlue = secondBlue;
            this.thirdBlue = thirdBlue;
            this.fourthBlue = fourthBlue;
            this.botHeaderNameTop = botHeaderNameTop;
            this.botHeaderAvatarTop = botHeaderAvatarTop;
            this.botHeaderBubbleTop = botHeaderBubbleTop;
            this.dropdownLeft = dropdownLeft;
            this.dropdownTop = dropdownTop;
            this.showSmallMenus = selectedGameIndex <= 1;
        }
    }
}
