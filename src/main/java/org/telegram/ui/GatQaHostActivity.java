/*
 * Activity gated by isQaAllowed that opens a screen named by its launch intent inside one
 * ActionBarLayout, preloaded with canned state. onCreate sets up an edge-to-edge window and the
 * layout, registers back handling, then calls addInitialFragments. That method reads the page
 * through getQaPage, may first push a MainTabsActivity on the profile tab, and then pushes what
 * createFragment returns. createFragment matches the page to a case index and builds the fragment,
 * often after a prepare* helper writes SharedPreferences entries or after JSON test data is
 * assembled from extras. onNewIntent rebuilds the stack under replacingFragments, and both back
 * paths end in handleQaBackPressed.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

// QA 전용 호스트 화면.
public class GatQaHostActivity extends Activity {
    /**
     * Peer id used by the GatChatActivity overload of applyChatPeerForQa when none of its extras
     * holds a positive number. The GatChatInfoActivity overload does not use it; it skips setPeer
     * instead.
     */
    private static final long DEFAULT_QA_PEER_USER_ID = 2L;
    /**
     * Has the same value as the 1001L literal that createMemberGroupRedPacketForQa,
     * createRealGroupChatForQa and case 308 of createFragment use as their group id fallback.
     * Those sites use the literal, so changing this constant alone does not change them.
     */
    private static final long DEFAULT_QA_GROUP_CHAT_ID = 1001L;

    /**
     * Created in onCreate only after isQaAllowed passes, so it stays null when the activity
     * finishes early. onNewIntent, onActivityResult and handleQaBackPressed all check for null
     * before using it.
     */
    private ActionBarLayout actionBarLayout;
    /**
     * Set only while onNewIntent removes and re-adds fragments. While it is set, the stack-changed
     * listener from onCreate ignores the moment the stack is empty. Without it, removeAllFragments
     * could finish the activity before the new page is pushed.
     */
    private boolean replacingFragments;
    /**
     * Holds the callback registered on API 33 and later, so that onDestroy can unregister the same
     * instance. It stays null on older releases, where back presses reach onBackPressed.
     */
    private OnBackInvokedCallback backInvokedCallback;

    /**
     * Returns true only if every push succeeds. Both pushes go to the same stack, so the optional
     * parent sits below the page and a back press on the page returns to it. A false result makes
     * onCreate and onNewIntent call finish().
     */
    private boolean addInitialFragments(Intent intent) {
        String page = getQaPage(intent);
        if (shouldAddMineParent(page)) {
            // The preferences are written before MainTabsActivity is constructed, so any values
            // the profile tab reads are already in place when the parent fragment is built.
            prepareGatMineQa(intent);
            // 5 번 탭을 초기 탭으로 둔 메인 탭 화면을 부모로 먼저 쌓는다.
            MainTabsActivity mineActivity = new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_PROFILE);
            // If the parent cannot be pushed, the page itself is never built. This stops its
            // prepare* helper from writing preferences for a stack that is about to be abandoned.
            if (!actionBarLayout.addFragmentToStack(mineActivity)) {
                return false;
            }
        }
        // createFragment returns null for an unknown page and for several branches whose JSON
        // extras fail to parse. Both cases short-circuit here to false, so the host closes instead
        // of showing an empty layout.
        BaseFragment fragment = createFragment(intent, page);
        return fragment != null && actionBarLayout.addFragmentToStack(fragment);
    }

    /**
     * Builds the peer for a one-to-one chat from extras, each field taken from the first of three
     * extra keys that holds a usable value. The id goes through getQaLongExtra, which ignores zero
     * and negative values. The display string falls back to the id in decimal, so peer 2 with no
     * name extra is shown as "2". The second string falls back to a fixed value. The last one is
     * passed on as getQaStringExtra returns it, which is "" rather than null when absent. The same
     * fragment is returned so callers can chain it.
     */
    private GatChatActivity applyChatPeerForQa(Intent intent, GatChatActivity fragment) {
        long peerUserId = getQaLongExtra(intent,
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern());
        // getQaLongExtra returns 0 both when no key is present and when every value is zero or
        // negative, so both cases end up using DEFAULT_QA_PEER_USER_ID.
        if (peerUserId <= 0) {
            peerUserId = DEFAULT_QA_PEER_USER_ID;
        }
        // String.valueOf(peerUserId) runs after the fallback above, so even without any extras the
        // name argument is "2" and never empty.
        fragment.setPeer(
            peerUserId,
            defaultString(getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()), String.valueOf(peerUserId)),
            defaultString(getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()),
            getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern())
        );
        return fragment;
    }

    // QA 채팅정보 화면에 peer 값을 전달한다. peer id 가 없으면 화면을 그대로 돌려준다.
    private GatChatInfoActivity applyChatPeerForQa(Intent intent, GatChatInfoActivity fragment) {
        // Reads the peer id from the same kind of three-key list as the GatChatActivity overload,
        // with the first positive value winning.
        long peerUserId = getQaLongExtra(intent,
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern());
        // With no positive id, setPeer is never called and the fragment keeps whatever peer
        // setInitialModeForQa left it with. There is no default id here, unlike the chat overload.
        if (peerUserId <= 0) {
            return fragment;
        }
        // The three string arguments get no fallback. Each one is the first non-empty extra among
        // its keys, or "" when none is set.
        fragment.setPeer(
            peerUserId,
            getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()),
            getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()),
            getQaStringExtra(intent,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern())
        );
        return fragment;
    }

    /**
     * Prepares the window before setContentView in onCreate. The soft input mode resizes the
     * layout for the keyboard and asks for the keyboard whenever the window gains focus.
     * Transparent bars together with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS let the white root view
     * show behind the status and navigation bars.
     */
    private void configureWindow() {
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // From API 30 this tells the window not to inset its content for the system bars. Older
        // releases get the same layout from the SYSTEM_UI_FLAG_LAYOUT_* flags set in
        // applyEdgeToEdgeSystemUi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        // setStatusBarColor and setNavigationBarColor only take effect while this flag is set, so
        // it has to be added before the two calls below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Contrast enforcement exists from API 29; turning it off stops the system from drawing
        // its own scrim over the transparent bars set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        applyEdgeToEdgeSystemUi();
    }

    // 상태바/내비게이션 바 뒤까지 그리도록 decor view 의 system UI 플래그를 설정한다.
    private void applyEdgeToEdgeSystemUi() {
        View decorView = getWindow().getDecorView();
        // LAYOUT_STABLE keeps insets constant as bars show and hide. LAYOUT_HIDE_NAVIGATION and
        // LAYOUT_FULLSCREEN extend the content under both bars, and LIGHT_STATUS_BAR draws dark
        // status icons so they stay visible on the white root background.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag only exists from API 26, so it is added conditionally to
        // the flags built above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        // Also called from onWindowFocusChanged, which re-applies these flags each time the window
        // regains focus.
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Works in two stages. The first switch turns the page into a case index: hashCode picks one
     * bucket and equals confirms the exact text, so two pages with the same hash cannot be
     * confused. The second switch builds the fragment for that index. The key comes from
     * getQaPage, so it is never null and already trimmed and lower-cased in Locale.US. Any case
     * constant that is not lower-case can therefore never match. An unmatched key leaves the index
     * at -1, which falls to the default branch and returns null.
     */
    private BaseFragment createFragment(Intent intent, String key) {
        // Maps the requested QA key to a case index first, then builds the fragment for that index.
        int caseIndex = -1;
        switch (key.hashCode()) {
            // Each bucket holds a single equals check. Case indices rise with the hash values, not
            // with the screen they open, so related pages are scattered. To add a page, a
            // maintainer needs its String.hashCode bucket here, a new unused index, and a matching
            // label in the second switch.
            case -2126172393:
                // The equals check is required because different strings can share a hashCode.
                // Without it, a colliding page would silently open another screen.
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 0;
                }
                break;
            case -2108344230:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 1;
                }
                break;
            case -2097299657:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 2;
                }
                break;
            case -2080036200:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 3;
                }
                break;
            case -2049984981:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 4;
                }
                break;
            case -2042910981:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 5;
                }
                break;
            case -2035098280:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 6;
                }
                break;
            case -2014361448:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 7;
                }
                break;
            case -2005052246:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 8;
                }
                break;
            case -1994244459:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 9;
                }
                break;
            case -1992216508:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 10;
                }
                break;
            case -1984306092:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 11;
                }
                break;
            case -1983821457:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 12;
                }
                break;
            case -1942846369:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 13;
                }
                break;
            case -1914029336:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 14;
                }
                break;
            case -1886221129:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 15;
                }
                break;
            case -1883881807:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 16;
                }
                break;
            case -1883819200:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 17;
                }
                break;
            case -1872051361:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 18;
                }
                break;
            case -1841344569:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 19;
                }
                break;
            case -1825638446:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 20;
                }
                break;
            case -1813145531:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 21;
                }
                break;
            case -1807355093:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 22;
                }
                break;
            case -1804690483:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 23;
                }
                break;
            case -1795900836:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 24;
                }
                break;
            case -1788820595:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 25;
                }
                break;
            case -1764266288:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 26;
                }
                break;
            case -1764261194:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 27;
                }
                break;
            case -1756333452:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 28;
                }
                break;
            case -1720345096:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 29;
                }
                break;
            case -1701882751:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 30;
                }
                break;
            case -1680287747:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 31;
                }
                break;
            case -1678612497:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 32;
                }
                break;
            case -1671123487:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 33;
                }
                break;
            case -1668075607:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 34;
                }
                break;
            case -1655029088:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 35;
                }
                break;
            case -1648354925:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 36;
                }
                break;
            case -1638831164:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 37;
                }
                break;
            case -1629490107:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 38;
                }
                break;
            case -1622208224:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 39;
                }
                break;
            case -1616362889:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 40;
                }
                break;
            case -1616224064:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 41;
                }
                break;
            case -1578663086:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 42;
                }
                break;
            case -1534586258:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 43;
                }
                break;
            case -1511932624:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 44;
                }
                break;
            case -1501302185:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 45;
                }
                break;
            case -1483362004:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 46;
                }
                break;
            case -1444311711:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 47;
                }
                break;
            case -1420263988:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 48;
                }
                break;
            case -1409710298:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 49;
                }
                break;
            case -1403149691:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 50;
                }
                break;
            case -1396553483:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 51;
                }
                break;
            case -1385907239:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 52;
                }
                break;
            case -1372344399:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 53;
                }
                break;
            case -1354792813:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 54;
                }
                break;
            case -1342367336:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 55;
                }
                break;
            case -1337857670:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 56;
                }
                break;
            case -1321095929:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 57;
                }
                break;
            case -1314392693:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 58;
                }
                break;
            case -1300899719:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 59;
                }
                break;
            case -1266673267:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 60;
                }
                break;
            case -1242434786:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 61;
                }
                break;
            case -1235046170:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 62;
                }
                break;
            case -1202430062:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 63;
                }
                break;
            case -1201823247:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 64;
                }
                break;
            case -1198373925:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 65;
                }
                break;
            case -1172801021:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 66;
                }
                break;
            case -1171180207:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 67;
                }
                break;
            case -1160758174:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 68;
                }
                break;
            case -1160226255:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 69;
                }
                break;
            case -1136271819:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 70;
                }
                break;
            case -1136073097:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 71;
                }
                break;
            case -1130959099:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 72;
                }
                break;
            case -1080450926:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 73;
                }
                break;
            case -1031190204:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 74;
                }
                break;
            case -1026255032:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 75;
                }
                break;
            case -978578404:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 76;
                }
                break;
            case -978439579:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 77;
                }
                break;
            case -961932781:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 78;
                }
                break;
            case -932021531:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 79;
                }
                break;
            case -926288038:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 80;
                }
                break;
            case -917830392:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 81;
                }
                break;
            case -915730674:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 82;
                }
                break;
            case -908148389:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 83;
                }
                break;
            case -877248331:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 84;
                }
                break;
            // Indices 85 to 88 from these four adjacent buckets open GatAocaiAssistantActivity in
            // states 1, 2, 3 and 4 in the second switch. Other pages share those states, for
            // example 295 with state 1 and 215 with state 4.
            case -822679133:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 85;
                }
                break;
            case -822679132:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 86;
                }
                break;
            case -822679131:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 87;
                }
                break;
            case -822679130:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 88;
                }
                break;
            case -798568499:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 89;
                }
                break;
            case -797540866:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 90;
                }
                break;
            case -797213743:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 91;
                }
                break;
            case -791554990:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 92;
                }
                break;
            case -790652034:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 93;
                }
                break;
            case -782474330:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 94;
                }
                break;
            case -774730039:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 95;
                }
                break;
            case -773751258:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 96;
                }
                break;
            case -751535360:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 97;
                }
                break;
            case -744589014:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 98;
                }
                break;
            case -709083223:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 99;
                }
                break;
            case -707583796:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 100;
                }
                break;
            case -705773270:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 101;
                }
                break;
            case -705069464:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 102;
                }
                break;
            case -695521469:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 103;
                }
                break;
            case -689245083:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 104;
                }
                break;
            case -684297857:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 105;
                }
                break;
            case -668174376:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 106;
                }
                break;
            case -662671729:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 107;
                }
                break;
            case -657904964:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 108;
                }
                break;
            case -653182922:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 109;
                }
                break;
            case -646215992:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 110;
                }
                break;
            case -617484643:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 111;
                }
                break;
            case -604559637:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 112;
                }
                break;
            case -600094315:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 113;
                }
                break;
            case -559697548:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 114;
                }
                break;
            case -541157372:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 115;
                }
                break;
            case -528159719:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 116;
                }
                break;
            case -527379500:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 117;
                }
                break;
            case -519924441:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 118;
                }
                break;
            case -513758174:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 119;
                }
                break;
            case -507477793:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 120;
                }
                break;
            case -494348249:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 121;
                }
                break;
            case -442532008:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 122;
                }
                break;
            case -436181133:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 123;
                }
                break;
            case -431957930:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 124;
                }
                break;
            case -407999968:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 125;
                }
                break;
            case -407582211:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 126;
                }
                break;
            case -405671154:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 127;
                }
                break;
            case -374170159:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 128;
                }
                break;
            case -373349885:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 129;
                }
                break;
            case -368019163:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 130;
                }
                break;
            case -363964504:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 131;
                }
                break;
            case -358379774:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 132;
                }
                break;
            case -354106843:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 133;
                }
                break;
            case -353427821:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 134;
                }
                break;
            case -337122533:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 135;
                }
                break;
            case -330648342:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 136;
                }
                break;
            case -313189886:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 137;
                }
                break;
            case -295345273:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 138;
                }
                break;
            case -279940043:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 139;
                }
                break;
            case -279337393:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 140;
                }
                break;
            case -278609825:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 141;
                }
                break;
            case -272418774:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 142;
                }
                break;
            case -270654150:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 143;
                }
                break;
            case -269591575:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 144;
                }
                break;
            case -266019044:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 145;
                }
                break;
            case -245018474:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 146;
                }
                break;
            case -245012876:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 147;
                }
                break;
            case -242394186:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 148;
                }
                break;
            case -241811160:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 149;
                }
                break;
            case -238735569:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 150;
                }
                break;
            case -228604113:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 151;
                }
                break;
            case -227036494:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 152;
                }
                break;
            case -194357453:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 153;
                }
                break;
            case -172949471:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 154;
                }
                break;
            case -169684193:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 155;
                }
                break;
            case -169474117:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 156;
                }
                break;
            case -158012255:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 157;
                }
                break;
            case -145664293:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 158;
                }
                break;
            case -144477306:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 159;
                }
                break;
            case -133775072:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 160;
                }
                break;
            case -124758470:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 161;
                }
                break;
            case -110097718:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 162;
                }
                break;
            case -105071423:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 163;
                }
                break;
            case -97063684:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 164;
                }
                break;
            case -82895045:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 165;
                }
                break;
            case -81745568:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 166;
                }
                break;
            case -52244809:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 167;
                }
                break;
            case -29880263:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 168;
                }
                break;
            case -18012611:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 169;
                }
                break;
            case -16508958:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 170;
                }
                break;
            case -9629204:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 171;
                }
                break;
            case 1114256:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 172;
                }
                break;
            case 3327275:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 173;
                }
                break;
            case 3343892:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 174;
                }
                break;
            case 3351635:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 175;
                }
                break;
            case 6459032:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 176;
                }
                break;
            case 11971598:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 177;
                }
                break;
            case 35790948:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 178;
                }
                break;
            case 40125835:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 179;
                }
                break;
            case 54991060:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 180;
                }
                break;
            case 77843371:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 181;
                }
                break;
            case 92986589:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 182;
                }
                break;
            case 94623771:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 183;
                }
                break;
            case 106223401:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 184;
                }
                break;
            case 114750356:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 185;
                }
                break;
            case 122456583:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 186;
                }
                break;
            case 136165544:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 187;
                }
                break;
            case 144261036:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 188;
                }
                break;
            case 147554245:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 189;
                }
                break;
            case 155111466:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 190;
                }
                break;
            case 178027519:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 191;
                }
                break;
            case 200916161:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 192;
                }
                break;
            case 205316937:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 193;
                }
                break;
            case 210422256:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 194;
                }
                break;
            case 218013264:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 195;
                }
                break;
            case 238135300:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 196;
                }
                break;
            case 240154970:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 197;
                }
                break;
            case 253580704:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 198;
                }
                break;
            case 260935749:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 199;
                }
                break;
            case 266141884:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 200;
                }
                break;
            case 272305458:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 201;
                }
                break;
            case 285876802:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 202;
                }
                break;
            case 290376544:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 203;
                }
                break;
            case 296243341:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 204;
                }
                break;
            case 298161732:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 205;
                }
                break;
            case 299446783:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 206;
                }
                break;
            case 300586936:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 207;
                }
                break;
            case 304323059:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 208;
                }
                break;
            case 306963804:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 209;
                }
                break;
            case 313137042:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 210;
                }
                break;
            case 313980712:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 211;
                }
                break;
            case 327844963:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 212;
                }
                break;
            case 335294917:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 213;
                }
                break;
            case 343406296:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 214;
                }
                break;
            case 343412460:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 215;
                }
                break;
            case 344763955:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 216;
                }
                break;
            case 348276720:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 217;
                }
                break;
            case 349251633:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 218;
                }
                break;
            case 371193595:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 219;
                }
                break;
            case 391149048:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 220;
                }
                break;
            case 392609712:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 221;
                }
                break;
            // Indices 221 to 223 all reach the same branch as index 1: chat info with the page as
            // its initial mode, followed by the peer from extras.
            case 392609713:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 222;
                }
                break;
            case 392609714:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 223;
                }
                break;
            case 432426212:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 224;
                }
                break;
            case 437323734:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 225;
                }
                break;
            case 449278161:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 226;
                }
                break;
            case 464049413:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 227;
                }
                break;
            case 465536679:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 228;
                }
                break;
            case 483042344:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 229;
                }
                break;
            case 494860042:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 230;
                }
                break;
            case 501489485:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 231;
                }
                break;
            case 518118813:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 232;
                }
                break;
            case 527735369:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 233;
                }
                break;
            case 543266295:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 234;
                }
                break;
            case 552243090:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 235;
                }
                break;
            case 555760419:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 236;
                }
                break;
            case 561511490:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 237;
                }
                break;
            case 580902733:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 238;
                }
                break;
            case 584302896:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 239;
                }
                break;
            case 584801442:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 240;
                }
                break;
            case 590416408:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 241;
                }
                break;
            case 608736221:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 242;
                }
                break;
            case 608920883:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 243;
                }
                break;
            case 613608120:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 244;
                }
                break;
            case 618562019:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 245;
                }
                break;
            case 624995039:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 246;
                }
                break;
            case 643255105:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 247;
                }
                break;
            case 656214366:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 248;
                }
                break;
            case 672737671:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 249;
                }
                break;
            case 683756931:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 250;
                }
                break;
            case 703210527:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 251;
                }
                break;
            case 715745754:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 252;
                }
                break;
            case 737621026:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 253;
                }
                break;
            case 739542972:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 254;
                }
                break;
            case 773088789:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 255;
                }
                break;
            case 812546976:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 256;
                }
                break;
            case 843512712:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 257;
                }
                break;
            case 843661402:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 258;
                }
                break;
            case 857811641:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 259;
                }
                break;
            case 857844189:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 260;
                }
                break;
            case 858394667:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 261;
                }
                break;
            case 859353715:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 262;
                }
                break;
            case 902377238:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 263;
                }
                break;
            case 913566780:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 264;
                }
                break;
            case 928260256:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 265;
                }
                break;
            case 940322616:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 266;
                }
                break;
            case 949122880:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 267;
                }
                break;
            case 949444906:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 268;
                }
                break;
            case 950248353:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 269;
                }
                break;
            case 984048215:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 270;
                }
                break;
            case 988013653:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 271;
                }
                break;
            case 988164368:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 272;
                }
                break;
            case 1006120929:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 273;
                }
                break;
            case 1047172572:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 274;
                }
                break;
            case 1050790300:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 275;
                }
                break;
            case 1053042612:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 276;
                }
                break;
            case 1074175322:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 277;
                }
                break;
            // Indices 278 to 288 from this run of buckets all open GatNumberPickerActivity, each
            // with the page itself as the initial state.
            case 1078514716:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 278;
                }
                break;
            case 1078514717:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 279;
                }
                break;
            case 1078514718:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 280;
                }
                break;
            case 1078514719:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 281;
                }
                break;
            case 1078514720:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 282;
                }
                break;
            case 1078514721:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 283;
                }
                break;
            case 1078514722:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 284;
                }
                break;
            case 1078514746:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 285;
                }
                break;
            case 1078514747:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 286;
                }
                break;
            case 1078514748:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 287;
                }
                break;
            case 1078514749:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 288;
                }
                break;
            case 1085935119:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 289;
                }
                break;
            case 1147805670:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 290;
                }
                break;
            case 1153027993:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 291;
                }
                break;
            case 1158049000:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 292;
                }
                break;
            case 1162456869:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 293;
                }
                break;
            case 1187448102:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 294;
                }
                break;
            case 1197005579:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 295;
                }
                break;
            case 1210389981:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 296;
                }
                break;
            case 1223570820:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 297;
                }
                break;
            case 1230172465:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 298;
                }
                break;
            // Indices 299 to 306 lead to different screens. 299 and 300 open member-group red
            // packets in modes 7 and 8, 301 and 302 open fixed group chat states, 303 and 304 open
            // fixed group info modes, and 305 and 306 open group transfer previews.
            case 1245837766:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 299;
                }
                break;
            case 1245837767:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 300;
                }
                break;
            case 1245837768:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 301;
                }
                break;
            case 1245837769:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 302;
                }
                break;
            case 1245837770:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 303;
                }
                break;
            case 1245837771:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 304;
                }
                break;
            case 1245837772:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 305;
                }
                break;
            case 1245837773:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 306;
                }
                break;
            case 1249178091:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 307;
                }
                break;
            case 1262465499:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 308;
                }
                break;
            case 1262828736:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 309;
                }
                break;
            case 1263264740:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 310;
                }
                break;
            case 1263355282:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 311;
                }
                break;
            case 1264086558:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 312;
                }
                break;
            case 1274038458:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 313;
                }
                break;
            case 1284103237:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 314;
                }
                break;
            case 1290934421:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 315;
                }
                break;
            case 1306722955:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 316;
                }
                break;
            case 1333012765:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 317;
                }
                break;
            case 1334516171:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 318;
                }
                break;
            case 1341837484:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 319;
                }
                break;
            case 1342274684:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 320;
                }
                break;
            case 1381255381:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 321;
                }
                break;
            case 1381891175:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 322;
                }
                break;
            case 1402281124:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 323;
                }
                break;
            case 1402728847:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 324;
                }
                break;
            case 1403300241:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 325;
                }
                break;
            case 1411838460:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 326;
                }
                break;
            case 1429828318:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 327;
                }
                break;
            case 1434631203:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 328;
                }
                break;
            case 1443410635:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 329;
                }
                break;
            case 1445337285:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 330;
                }
                break;
            case 1455171119:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 331;
                }
                break;
            case 1467478466:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 332;
                }
                break;
            case 1469589473:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 333;
                }
                break;
            case 1475785719:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 334;
                }
                break;
            case 1480135199:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 335;
                }
                break;
            case 1494935334:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 336;
                }
                break;
            case 1504821862:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 337;
                }
                break;
            case 1510236539:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 338;
                }
                break;
            case 1510552767:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 339;
                }
                break;
            case 1521226242:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 340;
                }
                break;
            case 1531043211:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 341;
                }
                break;
            // Indices 342 to 353 each open GatRedPacketActivity with one named MODE_PSD_*
            // constant. Index 343 is the exception: it also takes its group context from extras
            // through createMemberGroupRedPacketForQa.
            case 1543681706:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 342;
                }
                break;
            case 1543681707:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 343;
                }
                break;
            case 1543681708:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 344;
                }
                break;
            case 1543681709:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 345;
                }
                break;
            case 1543681710:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 346;
                }
                break;
            case 1543681711:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 347;
                }
                break;
            case 1543681712:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 348;
                }
                break;
            case 1543681713:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 349;
                }
                break;
            case 1543681714:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 350;
                }
                break;
            case 1543681736:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 351;
                }
                break;
            case 1543681737:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 352;
                }
                break;
            case 1543681738:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 353;
                }
                break;
            case 1559801053:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 354;
                }
                break;
            case 1580687779:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 355;
                }
                break;
            case 1595056008:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 356;
                }
                break;
            case 1616010308:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 357;
                }
                break;
            case 1619779893:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 358;
                }
                break;
            case 1619864869:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 359;
                }
                break;
            case 1626812903:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 360;
                }
                break;
            case 1646335787:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 361;
                }
                break;
            case 1649927986:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 362;
                }
                break;
            case 1656451855:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 363;
                }
                break;
            case 1668362000:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 364;
                }
                break;
            case 1669676536:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 365;
                }
                break;
            case 1679265560:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 366;
                }
                break;
            case 1685768188:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 367;
                }
                break;
            case 1737150855:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 368;
                }
                break;
            case 1753601213:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 369;
                }
                break;
            case 1758629952:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 370;
                }
                break;
            case 1768440082:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 371;
                }
                break;
            case 1790146620:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 372;
                }
                break;
            case 1803685827:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 373;
                }
                break;
            case 1824971102:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 374;
                }
                break;
            case 1825115155:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 375;
                }
                break;
            case 1832462120:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 376;
                }
                break;
            case 1851219062:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 377;
                }
                break;
            case 1866236441:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 378;
                }
                break;
            case 1866820768:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 379;
                }
                break;
            case 1874794195:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 380;
                }
                break;
            case 1892799628:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 381;
                }
                break;
            case 1905010279:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 382;
                }
                break;
            case 1909255365:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 383;
                }
                break;
            case 1918366018:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 384;
                }
                break;
            // Indices 385 to 392 map in order onto GatYataiAssistantActivity states 0 through 7,
            // so index 385 opens state 0 and index 392 opens state 7.
            case 1935896780:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 385;
                }
                break;
            case 1935896781:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 386;
                }
                break;
            case 1935896782:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 387;
                }
                break;
            case 1935896783:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 388;
                }
                break;
            case 1935896784:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 389;
                }
                break;
            case 1935896785:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 390;
                }
                break;
            case 1935896786:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 391;
                }
                break;
            case 1935896787:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 392;
                }
                break;
            case 1947784838:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 393;
                }
                break;
            case 1961033162:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 394;
                }
                break;
            case 1984153269:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 395;
                }
                break;
            case 1989774883:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 396;
                }
                break;
            case 2029240991:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 397;
                }
                break;
            case 2055329450:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 398;
                }
                break;
            case 2055443127:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 399;
                }
                break;
            case 2055562021:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 400;
                }
                break;
            case 2061583980:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 401;
                }
                break;
            case 2063390825:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 402;
                }
                break;
            case 2067174381:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 403;
                }
                break;
            case 2083280262:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 404;
                }
                break;
            case 2094073155:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 405;
                }
                break;
            case 2098684259:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 406;
                }
                break;
            case 2105159826:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 407;
                }
                break;
            case 2119021132:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 408;
                }
                break;
            case 2133656608:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 409;
                }
                break;
            case 2138601112:
                if (key.equals(StringDecoder._se_v1("").intern())) {
                    caseIndex = 410;
                }
                break;
            // A page whose hash matches no bucket keeps caseIndex at -1.
            default:
                break;
        }
        // These keys are resolved once and shared by several branches below, such as the payment
        // rows in cases 6, 94 and 152 and the red packet detail in cases 218 and 298. Renaming one
        // changes every branch that uses it.
        String statusKey = StringDecoder._se_v1("").intern();
        String typeKey = StringDecoder._se_v1("").intern();
        String idKey = StringDecoder._se_v1("").intern();
        String textKey = StringDecoder._se_v1("").intern();
        String detailKey = StringDecoder._se_v1("").intern();
        String jsonExtra = StringDecoder._se_v1("").intern();
        String defaultType = StringDecoder._se_v1("").intern();
        String amountKey = StringDecoder._se_v1("").intern();
        // Never assigned. Case 308 passes it on only when the intent is null, which makes the
        // member search null in that situation.
        String memberSearch = null;
        // Stays null unless case 181 parses a detail extra into it. Case 105 uses it as the
        // fallback for its second records argument, and on that path it is still null.
        JSONObject parsedDetail = null;
        // Several indices often share one branch. Many branches pass the page itself on through
        // setInitial...ForQa or a similar setter, so one fragment class can show several variants.
        // Branches that parse JSON handle failure in different ways: some return null, which
        // finishes the host, and others throw, which crashes the launch.
        switch (caseIndex) {
            case 0:
            case 14:
            case 20:
            case 53:
            case 64:
            case 122:
            case 230:
            case 267:
            case 324:
                // Writes a stateless flag and the page name to preferences before the fragment is
                // built. The fragment itself is built with no arguments.
                prepareGatSecurityQa(intent, key);
                return new GatSecurityActivity();
            case 1:
            case 39:
            case 93:
            case 160:
            case 221:
            case 222:
            case 223:
            case 358:
                // The mode is set before applyChatPeerForQa, so a peer from extras is applied on
                // top of the chosen mode. Without a positive peer id, only the mode is applied.
                return applyChatPeerForQa(intent, new GatChatInfoActivity().setInitialModeForQa(key));
            case 2: {
                // The list starts empty and the cancellation callback does nothing. Case 265
                // builds the same screen but passes null instead of this no-op runnable.
                ArrayList<String> sharedTargets = new ArrayList<>();
                Runnable cancellation = () -> {
                };
                return new GatCollectDetailActivity(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), sharedTargets, cancellation);
            }
            case 3:
                return new GatBuyCoinActivity().setInitialModeForQa(1);
            case 4:
                return new GatGroupTransferActivity(0).setMemberGroupSliceStateForQa(7);
            case 5:
                try {
                    GatGroupTransferActivity activity = new GatGroupTransferActivity(0);
                    // getStringExtra returns null when the extra is missing. Only JSONException is
                    // caught, and it returns null, which makes addInitialFragments report failure.
                    String membersJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                    return activity.setMembersForQa(new JSONArray(membersJson)).setInitialMemberSearchForQa(intent.getStringExtra(StringDecoder._se_v1("").intern()));
                } catch (JSONException ignored) {
                    return null;
                }
            case 6:
            case 94:
                try {
                    JSONObject data = new JSONObject();
                    JSONArray rows = new JSONArray();
                    JSONArray singleRows = new JSONArray();
                    JSONArray pairRows = new JSONArray();
                    JSONArray exchangeBills = new JSONArray();
                    // Pages ending with this suffix get all four arrays empty, so the payment home
                    // and exchange bills open with no rows. Every other page gets the sample rows
                    // built below.
                    if (!key.endsWith(StringDecoder._se_v1("").intern())) {
                        // The three amounts are used by index: row 0 gets 121, row 1 gets 111 and
                        // row 2 gets 200.
                        int[] amounts = {121, 111, 200};
                        for (int index = 0; index < 3; index++) {
                            // Each amount is wrapped between a fixed prefix and suffix, and the
                            // last field counts down as 100 - index. For index 2 this gives amount
                            // 200 and value 98.
                            rows.put(new JSONObject().put(idKey, StringDecoder._se_v1("").intern() + index).put(typeKey, defaultType).put(statusKey, StringDecoder._se_v1("").intern()).put(amountKey, StringDecoder._se_v1("").intern() + amounts[index] + StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), defaultType).put(StringDecoder._se_v1("").intern(), 100 - index));
                        }
                        singleRows.put(new JSONObject().put(idKey, StringDecoder._se_v1("").intern()).put(typeKey, StringDecoder._se_v1("").intern()).put(statusKey, StringDecoder._se_v1("").intern()).put(amountKey, StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), 102));
                        // This is the same JSONObject instance as singleRows[0], not a copy, so a
                        // later change to it would show up in both arrays.
                        pairRows.put(singleRows.getJSONObject(0));
                        // The second pair row has an empty amount and value 101, between the
                        // single row's 102 and the main rows' 100 down to 98.
                        pairRows.put(new JSONObject().put(idKey, StringDecoder._se_v1("").intern()).put(typeKey, StringDecoder._se_v1("").intern()).put(statusKey, StringDecoder._se_v1("").intern()).put(amountKey, "").put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), 101));
                        // The two exchange bills differ in their last field, 100 and 99. They are
                        // passed separately through setExchangeBillsForQa rather than inside data.
                        exchangeBills.put(new JSONObject().put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(amountKey, StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), 100));
                        exchangeBills.put(new JSONObject().put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(amountKey, StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).put(StringDecoder._se_v1("").intern(), 99));
                    }
                    // The same rows array is stored under two keys, so both lists in the payment
                    // home show the same three entries.
                    data.put(StringDecoder._se_v1("").intern(), rows).put(StringDecoder._se_v1("").intern(), rows).put(StringDecoder._se_v1("").intern(), singleRows).put(StringDecoder._se_v1("").intern(), pairRows);
                    GatPaymentActivity activity = new GatPaymentActivity();
                    activity.setPaymentHomeForQa(new JSONObject().put(StringDecoder._se_v1("").intern(), data));
                    activity.setExchangeBillsForQa(exchangeBills);
                    return activity;
                } catch (JSONException error) {
                    // A JSONException here can only come from building constants. It is rethrown
                    // to crash the launch instead of returning null and finishing quietly.
                    throw new IllegalStateException(error);
                }
            case 7:
                return new GatTransferActivity().setInitialModeForQa(0);
            case 8:
            case 18:
            case 243:
            case 254:
            case 374:
            case 375:
            case 407:
                return new GatGroupInfoActivity().setInitialModeForQa(key);
            case 9:
            case 19:
                // The page is stored in preferences before GatFriendSubpageActivity(1) is built.
                // Cases 21, 200 and 317 use the same helper with subpages 0 and 2.
                prepareGatFriendsQa(intent, key);
                return new GatFriendSubpageActivity(1);
            case 10:
            case 31:
            case 80:
            case 164:
            case 168:
            case 183:
            case 340:
            case 359:
                // Chat list state goes into preferences first, and then the main tabs open on the
                // chats tab. The page itself never reaches the fragment directly.
                prepareGatChatListQa(intent, key);
                return new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_CHATS);
            case 11:
            case 55:
            case 203:
            case 247:
            case 264:
                // Only the page text after its first 12 characters is passed on. Every page routed
                // here must be at least 12 characters long, or substring throws
                // StringIndexOutOfBoundsException.
                return new GatRechargeWithdrawActivity().setWithdrawalPreviewForQa(key.substring(12));
            case 12:
                return new GatPaymentActivity(24);
            case 13:
                return new GatMallActivity().setInitialModeForQa(2);
            case 15:
            case 76:
            case 136:
            case 141:
            case 189:
            case 195:
            case 197:
            case 213:
            case 225:
            case 234:
            case 236:
            case 336:
            case 366:
                // The constructor flag is true only when the page equals one of four fixed names.
                // After that, setInitialPanelForQa gets the full page and applyChatPeerForQa adds
                // the peer from extras.
                return applyChatPeerForQa(intent, new GatChatActivity(StringDecoder._se_v1("").intern().equals(key)
                        || StringDecoder._se_v1("").intern().equals(key)
                        || StringDecoder._se_v1("").intern().equals(key)
                        || StringDecoder._se_v1("").intern().equals(key)).setInitialPanelForQa(key));
            case 16:
            case 42:
            case 61:
            case 69:
            case 151:
            case 173:
                // Stores the stateless flag and the page under the lock preferences before the
                // lock screen is built.
                prepareGatLockQa(intent, key);
                return new GatLockPasswordActivity();
            case 17:
            case 68:
            case 71:
            case 121:
            case 165:
            case 274:
            case 371:
                // Fills the account security preferences, with the string value chosen from an
                // extra or from the page, before the screen is built without arguments.
                prepareGatAccountSecurityQa(intent, key);
                return new GatAccountSecurityActivity();
            case 21:
                prepareGatFriendsQa(intent, key);
                return new GatFriendSubpageActivity(0);
            case 22:
            case 29:
            case 36:
            case 37:
            case 38:
            case 47:
            case 67:
            case 75:
            case 98:
            case 99:
            case 100:
            case 102:
            case 103:
            case 128:
            case 155:
            case 156:
            case 158:
            case 163:
            case 166:
            case 176:
            case 178:
            case 179:
            case 180:
            case 186:
            case 211:
            case 216:
            case 232:
            case 241:
            case 249:
            case 252:
            case 262:
            case 313:
            case 325:
            case 331:
            case 335:
            case 363:
            case 364:
            case 376:
            case 380:
                // Every page in this group goes to GatNativeChatPreview.create with the page as
                // its only selector. Cases 23, 66 and 133 reach the same call from their own
                // labels.
                return GatNativeChatPreview.create(this, key);
            case 23:
            case 135:
            case 235:
            case 290:
                return GatNativeChatPreview.create(this, key);
            case 24:
            case 106:
            case 196:
                return new GatAocaiAssistantActivity().setInitialStateForQa(6);
            case 25:
            case 170:
            case 219:
            case 229:
            case 309:
                // These pages only select the initial long-press mode of the group chat; no group
                // context from extras is applied.
                return new GatGroupChatActivity().setInitialLongPressModeForQa(key);
            case 26:
            case 27:
            case 40:
            case 45:
            case 46:
            case 51:
            case 72:
            case 134:
            case 187:
            case 194:
            case 242:
            case 276:
            case 318:
            case 365:
                // Pages that start with neither of these two prefixes take the long-press path.
                // Pages with either prefix are routed to setInitialStateForQa instead.
                if (!key.startsWith(StringDecoder._se_v1("").intern()) && !key.startsWith(StringDecoder._se_v1("").intern())) {
                    return new GatGroupChatActivity().setInitialLongPressModeForQa(key);
                }
                return new GatGroupChatActivity().setInitialStateForQa(key);
            case 28:
            case 35:
            case 113:
            case 210:
                prepareGatFriendsQa(intent, key);
                // Friends preferences are written first, then the main tabs open on the friends
                // tab instead of a standalone subpage.
                return new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_FRIENDS);
            case 30:
            case 77:
            case 273:
            case 289:
            case 406:
                // Unlike the preview group above, this builds a GatChatActivity whose panel and
                // focus come from the page and whose peer comes from extras.
                return createRealChatForQa(intent, key);
            case 32:
            case 109:
            case 118:
            case 204:
            case 277:
                // Passes the page without its first 12 characters, so every page routed here must
                // be at least 12 characters long.
                return new GatBuyCoinActivity().setSellDetailStateForQa(key.substring(12));
            case 33:
            case 41:
            case 63:
            case 104:
            case 172:
            case 337:
                // Builds a group chat with a group id, name and owner from extras and a panel
                // derived from the page.
                return createRealGroupChatForQa(intent, key);
            case 34:
                return new GatPaymentActivity(3);
            case 43:
            case 108:
            case 403:
                return new GatGroupCreateActivity();
            case 44:
            case 339:
                return new GatRealNameAuthActivity();
            case 48:
            case 354: {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the fragment built next already sees the new value.
                SharedPreferences.Editor editor = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE).edit();
                // The flag defaults to true, both when the intent is null and when the extra is
                // absent.
                boolean reminder = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
                editor.putBoolean(StringDecoder._se_v1("").intern(), reminder).apply();
                return new GatDeviceManagementActivity();
            }
            case 49:
            case 370:
                try {
                    // The payload comes from the shared JSON extra. Only JSONException is caught,
                    // and it is turned into IllegalStateException.
                    JSONObject payload = new JSONObject(intent.getStringExtra(jsonExtra));
                    JSONArray rows = payload.optJSONArray(StringDecoder._se_v1("").intern());
                    if (rows != null) {
                        // Rows flagged true get the current account's client user id written into
                        // them. This happens before the mode is computed, so redPacketInitialMode
                        // sees the stamped ids.
                        for (int index = 0; index < rows.length(); index++) {
                            JSONObject row = rows.optJSONObject(index);
                            if (row != null && row.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                                row.put(StringDecoder._se_v1("").intern(), UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId());
                            }
                        }
                    }
                    boolean canSend = intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
                    // A missing extra counts as canSend true, which gives mode 28; an explicit
                    // false gives 27.
                    int defaultMode = !canSend ? 27 : 28;
                    // Only one specific page computes the mode from the payload, the current user
                    // id and two boolean extras, both defaulting to true. Every other page here
                    // uses defaultMode.
                    int mode = StringDecoder._se_v1("").intern().equals(key) ? GatNativeChat.redPacketInitialMode(canSend, intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true), payload, UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId()) : defaultMode;
                    GatRedPacketActivity activity = new GatRedPacketActivity(mode).setReadOnlyPreviewForQa();
                    if (canSend) {
                        // A group context is added only when sending is allowed. It has group id 0
                        // and a member count of 10.
                        activity.setGroupContext(StringDecoder._se_v1("").intern(), 0L, StringDecoder._se_v1("").intern(), 10);
                    }
                    // The payload is applied last, after the mode and group context are set, so it
                    // is read against that configuration.
                    activity.applyRedPacket(payload);
                    return activity;
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
            case 50:
                return new GatOnlineRechargeActivity().setInitialModeForQa(1);
            case 52:
            case 54:
            case 58:
            case 120:
            case 124:
            case 150:
            case 167:
            case 201:
            case 256:
            case 258:
            case 294:
            case 372:
                return new GatVoiceCallActivity().setInitialStateForQa(key);
            case 56:
            case 319:
            case 320:
            case 321:
            case 369:
            case 382:
            case 396:
                // This helper takes only the page, so intent extras have no effect on the exchange
                // hall state. The main tabs then open on the mall tab.
                prepareGatExchangeHallQa(key);
                return new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_MALL);
            case 57:
            case 177: {
                ChatActivity schedulePreview = GatNativeChatPreview.create(this, key);
                // Copies the raw JSON extra, which may be null, into the preview's arguments
                // before the fragment is returned and pushed. That is how the preview receives the
                // JSON.
                schedulePreview.getArguments().putString(StringDecoder._se_v1("").intern(), intent.getStringExtra(jsonExtra));
                return schedulePreview;
            }
            case 59:
            case 217:
                // Pages ending with the suffix mark the person as a group member; other pages in
                // this pair do not. The mode and id are fixed.
                return new GatPersonalInfoActivity(1, 920387028241L).setGroupMemberForQa(key.endsWith(StringDecoder._se_v1("").intern()));
            case 60:
            case 65:
            case 79:
            case 112:
            case 127:
            case 162:
            case 328:
                // The settings preferences hold a focus section taken from an extra or derived
                // from the page before GatSettingsActivity is built.
                prepareGatSettingsQa(intent, key);
                return new GatSettingsActivity();
            case 62:
                // Four of the six snapshot values are string extras that may be null when absent;
                // the last two are fixed.
                return new GatTransferActivity().setInitialModeForQa(3).setTransferSnapshot(intent.getStringExtra(StringDecoder._se_v1("").intern()), intent.getStringExtra(StringDecoder._se_v1("").intern()), intent.getStringExtra(StringDecoder._se_v1("").intern()), intent.getStringExtra(StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            case 66:
            case 78:
                return GatNativeChatPreview.create(this, key);
            case 70:
            case 157:
                return new GatBalanceConversionActivity();
            case 73:
            case 299:
                // Mode 7 with group context from extras, locked into read-only preview. Case 296
                // and case 300 use mode 8 in the same way.
                return createMemberGroupRedPacketForQa(intent, 7).setReadOnlyPreviewForQa();
            case 74:
                return new GatBindingAccountActivity(1);
            case 81:
                try {
                    JSONObject summary = new JSONObject();
                    // If the extra exists, it is used even when its value is empty or null. The
                    // fixed value applies only when the key is absent.
                    summary.put(StringDecoder._se_v1("").intern(), intent.hasExtra(StringDecoder._se_v1("").intern()) ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern());
                    summary.put(detailKey, StringDecoder._se_v1("").intern());
                    // The count defaults to 3 when the extra is missing.
                    summary.put(StringDecoder._se_v1("").intern(), intent.getIntExtra(StringDecoder._se_v1("").intern(), 3));
                    summary.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    summary.put(StringDecoder._se_v1("").intern(), intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false));
                    GatChatListActivity activity = new GatChatListActivity().setPaymentSummaryForQa(summary);
                    // When this extra is true, the summary just set is replaced by null, so the
                    // screen is shown with no payment summary.
                    if (intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)) {
                        activity.setPaymentSummaryForQa(null);
                    }
                    return activity;
                } catch (JSONException ignored) {
                    return null;
                }
            case 82:
                return new GatAocaiAssistantActivity();
            case 83:
                return new GatYingCaiBaoActivity(2).setQaPreview(true);
            case 84:
            case 268:
            case 275:
            case 360:
                // Collect preferences get a value chosen by the page before the collect screen is
                // built without arguments.
                prepareGatCollectQa(intent, key);
                return new GatCollectActivity();
            case 85:
            case 295:
                return new GatAocaiAssistantActivity().setInitialStateForQa(1);
            case 86:
            case 357:
                return new GatAocaiAssistantActivity().setInitialStateForQa(2);
            case 87:
            case 361:
                return new GatAocaiAssistantActivity().setInitialStateForQa(3);
            case 88:
            case 215:
                return new GatAocaiAssistantActivity().setInitialStateForQa(4);
            case 89:
            case 388:
                return new GatYataiAssistantActivity().setInitialStateForQa(3);
            case 90:
                return new GatOnlineRechargeActivity().setInitialModeForQa(8);
            case 91:
                // GatCollectQa.detail() supplies the whole fragment; case 231 uses
                // GatCollectQa.list() instead.
                return GatCollectQa.detail();
            case 92:
                return new GatBuyCoinActivity().setInitialModeForQa(4);
            case 95:
            case 395:
                return new GatServiceActivity().setInitialStateForQa(key);
            case 96:
                return new GatExchangeHallActivity().setOwnSellOrderForQa();
            case 97:
                return new GatPaymentActivity(22);
            case 101:
            case 385:
                return new GatYataiAssistantActivity().setInitialStateForQa(0);
            case 105:
                try {
                    JSONObject records;
                    // Records are parsed only when the extra exists. A missing extra leaves
                    // records null, and both setRecordsForQa arguments below then become null.
                    if (intent.hasExtra(StringDecoder._se_v1("").intern())) {
                        records = new JSONObject(intent.getStringExtra(StringDecoder._se_v1("").intern()));
                    } else {
                        records = null;
                    }
                    // The boolean extra picks mode 31 when true and 30 otherwise.
                    int mode = intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false) ? 31 : 30;
                    // The second argument falls back to parsedDetail. That is still null in this
                    // branch, because only case 181 assigns it.
                    GatRedPacketActivity activity = new GatRedPacketActivity(mode).setRecordsForQa(records == null ? null : records.optJSONObject(StringDecoder._se_v1("").intern()), records != null ? records.optJSONObject(StringDecoder._se_v1("").intern()) : parsedDetail, intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false));
                    if (intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)) {
                        // The same boolean key that picked the mode decides whether a group
                        // context with member count 4 is added, so mode 31 always comes with it.
                        activity.setGroupContext(StringDecoder._se_v1("").intern(), 0L, StringDecoder._se_v1("").intern(), 4);
                    }
                    return activity;
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
            case 107:
                return new GatOnlineRechargeActivity().setInitialModeForQa(4);
            case 110:
                return new GatOnlineRechargeActivity().setInitialModeForQa(2);
            case 111:
                return new GatPaymentActivity(21);
            case 114:
                return new GatAccountRealNameChangeActivity(3).setQaPreview(true);
            case 115:
                return new GatExchangeHallActivity().setInitialModeForQa(0);
            case 116:
            case 410:
                return new GatOnlineRechargeActivity(1);
            case 117:
                return new GatPaymentActivity(1);
            case 119:
            case 240:
            case 269:
                try {
                    // Three pages share one parsed JSON detail and are routed by exact page match.
                    // The first two matches return a different screen, and anything else becomes a
                    // group notice.
                    JSONObject detail = new JSONObject(intent.getStringExtra(jsonExtra));
                    if (StringDecoder._se_v1("").intern().equals(key)) {
                        return new GatBalanceConversionActivity().setSummaryForQa(detail);
                    }
                    if (StringDecoder._se_v1("").intern().equals(key)) {
                        return new GatSystemMessagesActivity().setMessagesForQa(detail);
                    }
                    // Both notice permissions default to false when their fields are missing from
                    // the detail.
                    return new GatGroupNoticeActivity().setNoticesForQa(detail).setCanManageNotices(detail.optBoolean(StringDecoder._se_v1("").intern(), false)).setDeleteOnlyNotices(detail.optBoolean(StringDecoder._se_v1("").intern(), false));
                } catch (Exception error) {
                    throw new IllegalArgumentException(StringDecoder._se_v1("").intern(), error);
                }
            case 123:
                return new GatBindingAccountActivity(0);
            case 125:
                return new GatBindingAccountActivity(2);
            case 126:
                try {
                    GatGroupInfoActivity activity = new GatGroupInfoActivity();
                    String profileJson = intent.getStringExtra(jsonExtra);
                    // Any failure while parsing or applying the profile is rethrown with a message
                    // instead of returning null.
                    return activity.setGroupProfileForQa(new JSONObject(profileJson));
                } catch (Exception error) {
                    throw new IllegalArgumentException(StringDecoder._se_v1("").intern(), error);
                }
            case 129:
                return new GatGroupManagementActivity();
            case 130:
                return new GatRealNameAuthActivity(1).setQaPreview(true);
            case 131: {
                GatBuyCoinActivity activity = new GatBuyCoinActivity().setInitialModeForQa(0);
                // Posted rather than called directly, so it runs after addInitialFragments has
                // pushed this fragment. The 700 ms is counted from this call.
                AndroidUtilities.runOnUIThread(activity::showPaymentProofNoticeForQa, 700L);
                return activity;
            }
            case 132:
                return new GatOnlineRechargeActivity().setInitialModeForQa(6);
            case 133:
                return GatNativeChatPreview.create(this, key);
            case 137:
                return new GatChatActivity(false).setFinanceOrderCardForQa();
            case 138:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(1);
            case 139:
            case 154:
                return new GatWalletPasswordActivity();
            case 140:
                return new GatAccountRealNameChangeActivity(0).setQaPreview(true);
            case 142:
            case 312:
            case 409:
                return new GatGroupMembersActivity().setInitialModeForQa(1);
            case 143:
                return new GatTransferActivity().setInitialModeForQa(1);
            case 144:
                // A throwaway fragment used to show the payment password dialog alone. The black
                // centred text is replaced by one of two fixed strings, one when a password is
                // confirmed and one when the dialog is cancelled.
                return new BaseFragment() {
                    @Override
                    public View createView(Context context) {
                        TextView view = new TextView(context);
                        view.setText(StringDecoder._se_v1("").intern());
                        view.setGravity(Gravity.CENTER);
                        view.setTextColor(0xff000000);
                        fragmentView = view;
                        // View.post delays the dialog until the view is attached. The parent
                        // activity check skips it if the fragment has already been removed by
                        // then.
                        fragmentView.post(() -> {
                            if (getParentActivity() != null) {
                                showDialog(new GatPaymentPasswordDialog(getParentActivity(), amount -> view.setText(StringDecoder._se_v1("").intern()), () -> view.setText(StringDecoder._se_v1("").intern())));
                            }
                        });
                        return fragmentView;
                    }
                };
            case 145:
            case 391:
                return new GatYataiAssistantActivity().setInitialStateForQa(6);
            case 146:
            case 147:
            case 233:
            case 270:
            case 271:
            case 272:
                // Passes the page without its first 13 characters, so every page in this group
                // must be at least 13 characters long.
                return new GatGroupAnnouncementActivity().setPreviewForQa(key.substring(13));
            case 148:
                return new GatBindingAccountActivity(3);
            case 149:
                return new GatBindingAccountActivity(4);
            case 152:
                try {
                    // The page object gets two booleans and a data object with three empty lists
                    // and one list of five rows, and it goes to setPaymentHomeForQa without an
                    // outer wrapper.
                    JSONObject page = new JSONObject();
                    page.put(StringDecoder._se_v1("").intern(), false);
                    page.put(StringDecoder._se_v1("").intern(), true);
                    JSONObject data = new JSONObject();
                    data.put(StringDecoder._se_v1("").intern(), new JSONArray());
                    data.put(StringDecoder._se_v1("").intern(), new JSONArray());
                    data.put(StringDecoder._se_v1("").intern(), new JSONArray());
                    JSONArray rows = new JSONArray();
                    for (int index = 0; index < 5; index++) {
                        JSONObject row = new JSONObject();
                        row.put(idKey, StringDecoder._se_v1("").intern() + index);
                        row.put(typeKey, defaultType);
                        row.put(statusKey, StringDecoder._se_v1("").intern());
                        row.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        // Amounts grow in steps of 100: index 0 gives 100 and index 4 gives 500,
                        // each between a fixed prefix and suffix.
                        row.put(amountKey, StringDecoder._se_v1("").intern() + (index * 100 + 100) + StringDecoder._se_v1("").intern());
                        row.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                        row.put(StringDecoder._se_v1("").intern(), defaultType);
                        row.put(StringDecoder._se_v1("").intern(), 1);
                        rows.put(row);
                    }
                    data.put(StringDecoder._se_v1("").intern(), rows);
                    page.put(StringDecoder._se_v1("").intern(), data);
                    GatPaymentActivity activity = new GatPaymentActivity();
                    activity.setPaymentHomeForQa(page);
                    return activity;
                } catch (JSONException error) {
                    // Unlike case 6, a JSONException here returns null, so the host finishes
                    // instead of crashing.
                    return null;
                }
            case 153:
            case 373:
                // Invite state is written with a fixed source screen rather than the page, and the
                // main tabs then open on the profile tab. Case 393 does the same with a different
                // fixed source.
                prepareGatMineInviteQa(intent, StringDecoder._se_v1("").intern());
                return new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_PROFILE);
            case 159:
                return new GatAccountRealNameChangeActivity(1).setQaPreview(true);
            case 161:
                return createPointsAddressFragment(1);
            case 169:
                return new GatAccountRealNameChangeActivity(2).setQaPreview(true);
            case 171:
            case 205:
            case 278:
            case 279:
            case 280:
            case 281:
            case 282:
            case 283:
            case 284:
            case 285:
            case 286:
            case 287:
            case 288:
            case 362:
                // One specific page is replaced by a fixed state string; every other page in this
                // group is passed as the state unchanged.
                return new GatNumberPickerActivity().setInitialStateForQa(StringDecoder._se_v1("").intern().equals(key) ? StringDecoder._se_v1("").intern() : key);
            case 174:
            case 263:
                return new GatMallActivity().setInitialModeForQa(0);
            case 175:
            case 191:
                // Writes the mine preferences, including removing two entries, before opening the
                // profile tab.
                prepareGatMineQa(intent);
                return new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_PROFILE);
            case 181:
                try {
                    GatTransferActivity activity = new GatTransferActivity().setInitialModeForQa(3);
                    if (intent.hasExtra(StringDecoder._se_v1("").intern())) {
                        // Only this branch assigns parsedDetail. Without the extra it stays null
                        // and setBillDetailForQa receives null.
                        parsedDetail = new JSONObject(intent.getStringExtra(StringDecoder._se_v1("").intern()));
                    }
                    return activity.setBillDetailForQa(parsedDetail);
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
            case 182:
                return new GatAocaiAssistantActivity().setInitialStateForQa(0);
            case 184:
                return new GatMallActivity().setInitialModeForQa(4);
            case 185:
            case 392:
            case 398:
                return new GatYataiAssistantActivity().setInitialStateForQa(7);
            case 188:
                return new GatBuyCoinActivity().setInitialModeForQa(0);
            case 190:
                return new GatPaymentActivity(2);
            case 192:
                return new GatOnlineRechargeActivity().setInitialModeForQa(3);
            case 193:
                return new GatTransferActivity().setInitialModeForQa(2);
            case 198:
            case 327:
            case 384:
                return new GatAocaiAssistantActivity().setInitialStateForQa(5);
            case 199:
                return new GatExchangeHallActivity().setInitialModeForQa(1);
            case 200:
            case 317:
                prepareGatFriendsQa(intent, key);
                return new GatFriendSubpageActivity(2);
            case 202:
                return new GatPaymentActivity(4);
            case 206:
                return new GatPointsActivity().setInitialModeForQa(2);
            case 207:
                return new GatPointsActivity().setInitialModeForQa(4);
            case 208:
                return new GatAocaiAssistantActivity().setAssistantVariant(StringDecoder._se_v1("").intern());
            case 209:
                return new GatYingCaiBaoActivity(3).setQaPreview(true);
            case 212:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(2);
            case 214:
            case 390:
                return new GatYataiAssistantActivity().setInitialStateForQa(5);
            case 218:
                try {
                    GatRedPacketActivity activity = new GatRedPacketActivity(GatRedPacketActivity.MODE_PSD_DETAIL_SINGLE).setReadOnlyPreviewForQa();
                    JSONObject details = new JSONObject();
                    details.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    details.put(textKey, StringDecoder._se_v1("").intern());
                    // The boolean extra, default false, picks between two fixed values for one
                    // detail field.
                    details.put(StringDecoder._se_v1("").intern(), intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                    details.put(StringDecoder._se_v1("").intern(), true);
                    details.put(StringDecoder._se_v1("").intern(), 1);
                    JSONObject log = new JSONObject();
                    // The single log entry is tied to the current account's client user id, so the
                    // detail lists the signed-in user as its one recipient.
                    log.put(StringDecoder._se_v1("").intern(), UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId());
                    log.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    log.put(amountKey, StringDecoder._se_v1("").intern());
                    log.put(detailKey, StringDecoder._se_v1("").intern());
                    details.put(StringDecoder._se_v1("").intern(), new JSONArray().put(log));
                    activity.applyRedPacket(details);
                    return activity;
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
            case 220:
                return new GatOnlineRechargeActivity().setInitialModeForQa(5);
            case 224:
                return new GatPaymentActivity(25);
            case 226:
            case 307:
                return new GatInviteCodeActivity(0).setInitialModeForQa(0);
            case 227:
                return new GatBuyCoinActivity().setInitialModeForQa(3);
            case 228:
                try {
                    // A missing status extra counts as not rejected, because equals on a constant
                    // returns false for null.
                    boolean rejected = StringDecoder._se_v1("").intern().equals(intent.getStringExtra(StringDecoder._se_v1("").intern()));
                    JSONObject order = new JSONObject();
                    // The type uses the fixed value only for one exact extra; any other value or a
                    // missing extra gives defaultType.
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern().equals(intent.getStringExtra(StringDecoder._se_v1("").intern())) ? StringDecoder._se_v1("").intern() : defaultType);
                    order.put(StringDecoder._se_v1("").intern(), rejected ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    order.put(amountKey, StringDecoder._se_v1("").intern());
                    order.put(textKey, StringDecoder._se_v1("").intern());
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    order.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    order.put(detailKey, StringDecoder._se_v1("").intern());
                    // When the boolean extra is missing or false, two more fields are added, each
                    // picked by rejected; when it is true they are left out.
                    if (!intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)) {
                        order.put(StringDecoder._se_v1("").intern(), rejected ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                        order.put(StringDecoder._se_v1("").intern(), rejected ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                    }
                    return new GatOnlineRechargeActivity().setOrderContextForQa(order);
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
            case 231:
                return GatCollectQa.list();
            case 237:
                return new GatMallActivity().setInitialModeForQa(5);
            case 238:
            case 297: {
                // Personal info preferences are written first, and then the constructor mode comes
                // from getPersonalInfoMode, so both read the intent.
                prepareGatPersonalInfoQa(intent);
                int personalInfoMode = getPersonalInfoMode(intent);
                return new GatPersonalInfoActivity(personalInfoMode);
            }
            case 239:
                return new GatOrderDetailActivity(1);
            case 244:
            case 311:
                return new GatInviteCodeActivity(1).setInitialModeForQa(1);
            case 245:
                return new GatChatActivity(false).setNativeMessageLayoutForQa();
            case 246:
                return new GatBuyCoinActivity().setInitialModeForQa(5);
            case 248:
                return orderDetailClosureForQa(intent);
            case 250:
            case 389:
                return new GatYataiAssistantActivity().setInitialStateForQa(4);
            case 251:
            case 341:
                return new GatWalletEncryptActivity();
            case 253:
                return new GatNumberPickerActivity();
            case 255:
                return new GatOnlineRechargeActivity().setInitialModeForQa(0);
            case 257:
                return new GatPaymentActivity();
            case 259:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(3);
            case 260:
            case 386:
                return new GatYataiAssistantActivity().setInitialStateForQa(1);
            case 261:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(4);
            case 265: {
                ArrayList<String> sharedTargets = new ArrayList<>();
                // Same screen as case 2, but the cancellation callback is null instead of a no-op
                // runnable.
                return new GatCollectDetailActivity(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), sharedTargets, null);
            }
            case 266:
                return new GatYingCaiBaoActivity(1).setQaPreview(true);
            case 291:
                return new GatPointsActivity().setInitialModeForQa(1);
            case 292:
            case 326:
            case 356:
                return new GatGroupNoticeActivity().setInitialModeForQa(key);
            case 293: {
                GatTransferActivity activity = new GatTransferActivity().setInitialModeForQa(3);
                // All six snapshot values are fixed, unlike case 62, which reads four of them from
                // extras.
                return activity.setTransferSnapshot(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            case 296:
            case 300:
                return createMemberGroupRedPacketForQa(intent, 8).setReadOnlyPreviewForQa();
            case 298:
                try {
                    // empty defaults to true and privateGroup to false, so a bare launch shows
                    // mode 28 with the non-private owner value.
                    boolean empty = intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
                    boolean privateGroup = intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false);
                    int mode = !empty ? 29 : 28;
                    GatRedPacketActivity activity = new GatRedPacketActivity(mode).setReadOnlyPreviewForQa().setGroupContext(StringDecoder._se_v1("").intern(), 0L, privateGroup ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 10);
                    JSONObject details = new JSONObject();
                    details.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    details.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    details.put(StringDecoder._se_v1("").intern(), privateGroup ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                    details.put(textKey, StringDecoder._se_v1("").intern());
                    details.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    // When empty is true the first count is 3, equal to the fixed second count of
                    // 3; otherwise 10 against 3.
                    details.put(StringDecoder._se_v1("").intern(), empty ? 3 : 10);
                    details.put(StringDecoder._se_v1("").intern(), 3);
                    details.put(StringDecoder._se_v1("").intern(), true);
                    JSONArray members = new JSONArray();
                    String[] names = {privateGroup ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()};
                    String[] amounts = {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), empty ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()};
                    for (int index = 0; index < 3; index++) {
                        JSONObject member = new JSONObject();
                        member.put(StringDecoder._se_v1("").intern(), names[index]);
                        member.put(detailKey, StringDecoder._se_v1("").intern());
                        member.put(textKey, amounts[index]);
                        // The first member is the current account; the others get ids -1 and -2
                        // from -index.
                        member.put(StringDecoder._se_v1("").intern(), index == 0 ? UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId() : -index);
                        members.put(member);
                    }
                    details.put(StringDecoder._se_v1("").intern(), members);
                    activity.applyRedPacket(details);
                    return activity;
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
            case 301:
                return new GatGroupChatActivity().setInitialStateForQa(StringDecoder._se_v1("").intern());
            case 302:
                return new GatGroupChatActivity().setInitialStateForQa(StringDecoder._se_v1("").intern());
            case 303:
                return new GatGroupInfoActivity().setInitialModeForQa(StringDecoder._se_v1("").intern());
            case 304:
                return new GatGroupInfoActivity().setInitialModeForQa(StringDecoder._se_v1("").intern());
            case 305:
                return new GatGroupTransferActivity(0).setMemberGroupSliceStateForQa(7).setReadOnlyPreviewForQa();
            case 306:
                return new GatGroupTransferActivity(1).setTarget(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()).setMemberGroupSliceStateForQa(8).setReadOnlyPreviewForQa();
            case 308:
                // Each intent read is guarded separately. The group id falls back to 1001 when the
                // intent is null or the extra is absent, and the strings become null in those
                // cases.
                return new GatGroupTransferActivity(0).setGroupContext(intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null, intent != null ? intent.getLongExtra(StringDecoder._se_v1("").intern(), 1001L) : 1001L, intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null).setInitialMemberSearchForQa(intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : memberSearch);
            case 310:
                return new GatOrderDetailActivity(3);
            case 314:
                return new GatPointsActivity().setInitialModeForQa(0);
            case 315:
                return new GatMallActivity().setInitialModeForQa(3);
            case 316:
                return new GatPaymentActivity(0);
            case 322:
                return new GatChatActivity(false).setTransferCardForQa(StringDecoder._se_v1("").intern());
            case 323:
                return new GatRechargeWithdrawActivity().setInitialModeForQa(0);
            case 329:
                return new GatOrderDetailActivity(2);
            case 330:
                try {
                    GatPaymentActivity activity = new GatPaymentActivity(20);
                    String rowsJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                    // The bill rows must be a JSON array string; a JSONException is rethrown to
                    // crash the launch.
                    return activity.setBillRowsForQa(new JSONArray(rowsJson));
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
            case 332:
                return new GatMallActivity().setInitialModeForQa(1);
            case 333:
                return new GatPaymentActivity(26);
            case 334:
                try {
                    GatChatListActivity activity = new GatChatListActivity();
                    String remarksJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                    // An unparseable remarks array makes this branch return null, which finishes
                    // the host.
                    return activity.setRemarkRowsForQa(new JSONArray(remarksJson));
                } catch (JSONException ignored) {
                    return null;
                }
            case 338:
                return new GatRealNameAuthActivity(0).setQaPreview(true);
            case 342:
                // Each page in this run selects exactly one named mode, with no group context and
                // no extras read.
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_SEND_PERSONAL);
            case 343:
                return createMemberGroupRedPacketForQa(intent, GatRedPacketActivity.MODE_PSD_SEND_GROUP);
            case 344:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_CHAT_CLAIMED);
            case 345:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_MORE_LEFT);
            case 346:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_MORE_RIGHT);
            case 347:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_OPEN_READY);
            case 348:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_OPEN_EMPTY);
            case 349:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_DETAIL_SINGLE);
            case 350:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_DETAIL_GROUP_DONE);
            case 351:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_DETAIL_GROUP_PROGRESS);
            case 352:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_RECORD_RECEIVED);
            case 353:
                return new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_RECORD_SENT);
            case 355:
                // A fragment with an empty FrameLayout used only to show the notification
                // permission dialog. The dialog is posted until the view is attached and is
                // skipped if the fragment has lost its activity.
                return new BaseFragment() {
                    @Override
                    public View createView(Context context) {
                        fragmentView = new FrameLayout(context);
                        fragmentView.post(() -> {
                            if (getParentActivity() != null) {
                                showDialog(new NotificationPermissionDialog(getParentActivity(), true, null));
                            }
                        });
                        return fragmentView;
                    }
                };
            case 367:
                return new GatAddFriendActivity();
            case 368:
                return new GatGroupTransferActivity(1);
            case 377:
                return new GatOrderDetailActivity(0);
            case 378:
                return createPointsAddressFragment(0);
            case 379:
                return new GatPointsActivity().setInitialModeForQa(3);
            case 381:
                return new GatOnlineRechargeActivity().setInitialModeForQa(9);
            case 383:
                return new GatOnlineRechargeActivity().setInitialModeForQa(7);
            case 387:
            case 400:
                return new GatYataiAssistantActivity().setInitialStateForQa(2);
            case 393:
                prepareGatMineInviteQa(intent, StringDecoder._se_v1("").intern());
                return new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_PROFILE);
            case 394:
                return new GatGroupChatActivity().setNativeMessageLayoutForQa();
            case 397:
                try {
                    // Mode 7 with a fixed group context and member count 4; the recipients come
                    // from a JSON array extra, and a parse failure returns null.
                    GatRedPacketActivity activity = new GatRedPacketActivity(7).setGroupContext(StringDecoder._se_v1("").intern(), 0L, StringDecoder._se_v1("").intern(), 4);
                    String membersJson = intent.getStringExtra(StringDecoder._se_v1("").intern());
                    return activity.setRecipientMembersForQa(new JSONArray(membersJson));
                } catch (JSONException e) {
                    return null;
                }
            case 399:
                return new GatYataiAssistantActivity();
            case 401:
                return new GatPaymentActivity(27);
            case 402:
                return new GatPaymentActivity(23);
            case 404:
                return new GatBuyCoinActivity().setInitialModeForQa(2);
            case 405:
                return new GatChatActivity(true).setPhoneCallHistoryForQa();
            case 408:
                return new GatPaymentActivity(20);
            // Indices with no label here, as well as -1, produce null, and addInitialFragments
            // then reports failure.
            default:
                return null;
        }
    }

    // Host activity that builds debug and QA screens from intent extras.

    private GatRedPacketActivity createMemberGroupRedPacketForQa(Intent intent, int mode) {
        // The group id is taken from the first of four keys holding a positive value, and falls
        // back to 1001 when none does.
        long groupId = getQaLongExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        if (groupId <= 0L) {
            groupId = 1001L;
        }
        String groupName = getQaStringExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(groupName)) {
            // A missing or empty name is built as a fixed prefix followed by the id, for example
            // the prefix plus 1001 when no id extra is given.
            groupName = StringDecoder._se_v1("").intern() + groupId;
        }
        String owner = getQaStringExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(owner)) {
            owner = StringDecoder._se_v1("").intern();
        }
        // Zero when none of the three keys holds a positive value. The narrowing cast to int wraps
        // any value above Integer.MAX_VALUE.
        int membersCount = (int) getQaLongExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        // The mode comes from the caller: 7 or 8 from the preview pages, or MODE_PSD_SEND_GROUP
        // from case 343.
        return new GatRedPacketActivity(mode).setGroupContext(groupName, groupId, owner, membersCount);
    }

    private GatPointsAddressActivity createPointsAddressFragment(int mode) {
        // Used by cases 161 and 378 with modes 1 and 0.
        return new GatPointsAddressActivity().setInitialModeForQa(mode);
    }

    private GatChatActivity createRealChatForQa(Intent intent, String page) {
        // String.replace removes every occurrence of each of the three substrings, not just a
        // prefix, and the removals run in this order. A null page uses a fixed panel instead.
        String panel = page == null ? StringDecoder._se_v1("").intern() : page.replace(StringDecoder._se_v1("").intern(), "")
                .replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "");
        // The constructor flag is true only when the derived panel equals one of two fixed values.
        GatChatActivity chat = new GatChatActivity(StringDecoder._se_v1("").intern().equals(panel)
                || StringDecoder._se_v1("").intern().equals(panel));
        chat.setInitialPanelForRealDebug(panel);
        // Input focus is requested for two exact pages, or when a boolean extra is true. That
        // extra is read only if the intent is not null.
        chat.setFocusInputOnCreateForQa(StringDecoder._se_v1("").intern().equals(page)
                || StringDecoder._se_v1("").intern().equals(page)
                || (intent != null && intent.getBooleanExtra(StringDecoder._se_v1("").intern(), false)));
        // The peer is applied last, so panel and focus are set before the peer id, with the
        // default of 2 when missing, is attached.
        return applyChatPeerForQa(intent, chat);
    }

    private GatGroupChatActivity createRealGroupChatForQa(Intent intent, String page) {
        // The panel is derived from the page exactly as in createRealChatForQa, removing every
        // occurrence of three substrings in order.
        String panel = page == null ? StringDecoder._se_v1("").intern() : page.replace(StringDecoder._se_v1("").intern(), "")
                .replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "");
        // The first positive value among four keys becomes the group id, with 1001 as the fallback
        // when none is positive.
        long groupId = getQaLongExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        if (groupId <= 0L) {
            groupId = 1001L;
        }
        String groupName = getQaStringExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(groupName)) {
            // A missing or empty name becomes a fixed prefix followed by the id.
            groupName = StringDecoder._se_v1("").intern() + groupId;
        }
        String owner = getQaStringExtra(intent, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(owner)) {
            owner = StringDecoder._se_v1("").intern();
        }
        // Unlike createMemberGroupRedPacketForQa, no member count is read; setGroupContext is
        // called with only name, id and owner.
        return new GatGroupChatActivity().setGroupContext(groupName, groupId, owner).setInitialPanelForRealDebug(panel);
    }

    private String defaultString(String value, String fallback) {
        // Treats null and "" the same way, so an extra set to an empty string still gets the
        // fallback.
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private int getPersonalInfoMode(Intent intent) {
        // Null intent or missing extra gives null, which equals neither constant, so the result is
        // 0.
        String type = intent == null ? null : intent.getStringExtra(StringDecoder._se_v1("").intern());

        if (StringDecoder._se_v1("").intern().equals(type)) {
            return 1;
        } else if (StringDecoder._se_v1("").intern().equals(type)) {
            return 2;
        }
        return 0;
    }

    /**
     * Walks the keys in order and returns the first positive value found, or 0L when there is
     * none. For each key it tries a numeric extra, then getLongExtra, then a trimmed string parse,
     * so an int extra 5, a long 5 and the string " 5 " all give 5. Zero and negative values are
     * skipped, and the search moves on to the next key.
     */
    private long getQaLongExtra(Intent intent, String... keys) {
        if (intent == null || keys == null) {
            return 0L;
        }
        for (String key : keys) {
            // Empty key names and keys not present in the intent are skipped without reading
            // anything.
            if (TextUtils.isEmpty(key) || !intent.hasExtra(key)) {
                continue;
            }
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
            if (value instanceof Number) {
                // longValue() truncates fractional types, so a double extra of 12.9 becomes 12.
                long result = ((Number) value).longValue();
                if (result > 0) {
                    return result;
                }
            }
            long result = intent.getLongExtra(key, 0L);
            if (result > 0) {
                return result;
            }
            // getStringExtra returns null for an extra stored with a non-string type, which
            // TextUtils.isEmpty then skips.
            String text = intent.getStringExtra(key);
            if (!TextUtils.isEmpty(text)) {
                try {
                    // A parse failure such as "abc" is swallowed, and the loop moves on to the
                    // next key.
                    result = Long.parseLong(text.trim());
                    if (result > 0) {
                        return result;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return 0L;
    }

    private String getQaPage(Intent intent) {
        // The page comes from one fixed extra. A null intent, a missing extra or an empty value
        // selects a fixed default page.
        String value = intent == null ? null : intent.getStringExtra(StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(value)) {
            value = StringDecoder._se_v1("").intern();
        }
        // Trimming and lower-casing with Locale.US make the match independent of case and of the
        // device locale. The result is never null, so callers can call equals and hashCode on it
        // directly.
        return value.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns the first non-empty string among the keys in order, and "" instead of null when
     * nothing matches, so callers can pass the result straight on.
     */
    private String getQaStringExtra(Intent intent, String... keys) {
        if (intent == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key) || !intent.hasExtra(key)) {
                continue;
            }
            String value = intent.getStringExtra(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Asks the top fragment first: a false return from onBackPressed(true) means the fragment
     * keeps the press, and nothing is closed. Otherwise the top fragment is closed without
     * animation. The activity finishes only once the stack is empty, or at once if the layout was
     * never built.
     */
    private void handleQaBackPressed() {
        if (actionBarLayout != null && !actionBarLayout.getFragmentStack().isEmpty()) {
            BaseFragment fragment = actionBarLayout.getLastFragment();
            if (fragment != null && !fragment.onBackPressed(true)) {
                return;
            }
            actionBarLayout.closeLastFragment(false);
            if (!actionBarLayout.getFragmentStack().isEmpty()) {
                return;
            }
        }
        finish();
    }

    private boolean isQaAllowed() {
        // Debug builds always pass. Other builds pass only when the package name equals one fixed
        // value.
        return BuildVars.DEBUG_VERSION || StringDecoder._se_v1("").intern().equals(getPackageName());
    }

    /**
     * Builds an order detail fragment for QA, reading the action from the intent and
     * assembling a canned detail response JSON for it.
     */
    private BaseFragment orderDetailClosureForQa(Intent intent) {
        String primaryKey = StringDecoder._se_v1("").intern();
        String removableKey = StringDecoder._se_v1("").intern();
        // Can be null. Every constant.equals(detailAction) check below is then false, which gives
        // order type 3 and the default JSON.
        String detailAction = intent.getStringExtra(StringDecoder._se_v1("").intern());
        boolean movedOrder = StringDecoder._se_v1("").intern().equals(detailAction);
        boolean homeCleaning = StringDecoder._se_v1("").intern().equals(detailAction);
        boolean topupOrder = StringDecoder._se_v1("").intern().equals(detailAction);
        String refillActionName = StringDecoder._se_v1("").intern();
        String balanceActionName = StringDecoder._se_v1("").intern();
        // Three different actions count as a refill, and each one shares the five-step refill
        // timeline unless overridden further down.
        boolean refillAction = topupOrder || refillActionName.equals(detailAction) || balanceActionName.equals(detailAction);
        // Precedence is refill, then moved, then home cleaning: refill gives 0, moved 2, home 1,
        // and anything else 3. A moved action gives 2.
        int orderType = refillAction ? 0 : movedOrder ? 2 : homeCleaning ? 1 : 3;
        // Built before the try block, but it is only returned if the JSON below is built without
        // exception.
        GatOrderDetailActivity fragment = new GatOrderDetailActivity(orderType, StringDecoder._se_v1("").intern());
        try {
            JSONObject response = new JSONObject();
            String refillPrimaryValue = StringDecoder._se_v1("").intern();
            // The primary value follows the same precedence as orderType, so the response always
            // agrees with the order type.
            response.put(primaryKey, refillAction ? refillPrimaryValue : movedOrder ? StringDecoder._se_v1("").intern() : homeCleaning ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            String defaultRemovableValue = StringDecoder._se_v1("").intern();
            String refillRemovableValue = StringDecoder._se_v1("").intern();
            // Refill uses its own value; an order that is neither moved nor home cleaning uses a
            // fixed value; moved and home cleaning share defaultRemovableValue.
            response.put(removableKey, refillAction ? refillRemovableValue : !movedOrder && !homeCleaning ? StringDecoder._se_v1("").intern() : defaultRemovableValue);
            JSONObject item = new JSONObject();
            String itemTypeKey = StringDecoder._se_v1("").intern();
            String firstStepValue = StringDecoder._se_v1("").intern();
            String secondStepValue = StringDecoder._se_v1("").intern();
            String refillFirstValue = StringDecoder._se_v1("").intern();
            String itemType;
            // itemType is read here, before firstStepValue and secondStepValue are reassigned
            // below, so it keeps their original values.
            if (refillAction) {
                itemType = refillFirstValue;
            } else if (movedOrder) {
                itemType = secondStepValue;
            } else if (homeCleaning) {
                itemType = StringDecoder._se_v1("").intern();
            } else {
                itemType = firstStepValue;
            }
            item.put(itemTypeKey, itemType);
            // Refill items get an empty string for this field; the other types get one fixed value
            // each.
            item.put(StringDecoder._se_v1("").intern(), !refillAction ? movedOrder ? StringDecoder._se_v1("").intern() : homeCleaning ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() : "");
            String refillFifthValue = StringDecoder._se_v1("").intern();
            String refillFourthValue = StringDecoder._se_v1("").intern();
            String refillThirdKey = StringDecoder._se_v1("").intern();
            String refillSecondValue = StringDecoder._se_v1("").intern();
            String timelineStartKey = StringDecoder._se_v1("").intern();
            String[][] rawTimeline;
            // Refill orders use a five-step timeline made of [key, value] pairs, converted to JSON
            // objects further down.
            if (refillAction) {
                rawTimeline = new String[][] {
                        {timelineStartKey, refillFirstValue},
                        {StringDecoder._se_v1("").intern(), refillSecondValue},
                        {refillThirdKey, StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), refillFourthValue},
                        {StringDecoder._se_v1("").intern(), refillFifthValue}
                };
            } else {
                // firstStepValue is reused for the first timeline step. Only moved and home
                // cleaning replace it; other orders keep the value already stored as itemType.
                if (movedOrder) {
                    firstStepValue = StringDecoder._se_v1("").intern();
                } else if (homeCleaning) {
                    firstStepValue = StringDecoder._se_v1("").intern();
                }
                String[] firstStep = {timelineStartKey, firstStepValue};
                String secondStepKey = movedOrder ? StringDecoder._se_v1("").intern() : homeCleaning ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                // A moved order keeps the original secondStepValue, the same value used as its
                // itemType, while the other types get their own.
                if (!movedOrder) {
                    if (homeCleaning) {
                        secondStepValue = StringDecoder._se_v1("").intern();
                    } else {
                        secondStepValue = StringDecoder._se_v1("").intern();
                    }
                }
                // Non-refill orders get four steps: the two built above and two fixed ones.
                rawTimeline = new String[][] {
                        firstStep,
                        {secondStepKey, secondStepValue},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}
                };
            }
            // For these two refill actions, the five-step timeline from above is replaced by six
            // steps, and an active status object is added. The top-up action keeps the five steps.
            if (refillActionName.equals(detailAction) || balanceActionName.equals(detailAction)) {
                rawTimeline = new String[][] {
                        {timelineStartKey, refillFirstValue},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), refillSecondValue},
                        {refillThirdKey, StringDecoder._se_v1("").intern()},
                        {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}
                };
                JSONObject activeStatus = new JSONObject();
                activeStatus.put(StringDecoder._se_v1("").intern(), refillFourthValue);
                // The balance action leaves the second status field out, so the two actions differ
                // only in that field.
                if (!balanceActionName.equals(detailAction)) {
                    activeStatus.put(StringDecoder._se_v1("").intern(), refillFifthValue);
                }
                response.put(StringDecoder._se_v1("").intern(), activeStatus);
            }
            JSONArray timeline = new JSONArray();
            // Each pair becomes an object with two fixed field names: step[0] for the first and
            // step[1] for the second.
            for (String[] step : rawTimeline) {
                JSONObject value = new JSONObject();
                value.put(StringDecoder._se_v1("").intern(), step[0]);
                value.put(StringDecoder._se_v1("").intern(), step[1]);
                timeline.put(value);
            }
            item.put(StringDecoder._se_v1("").intern(), timeline);
            response.put(StringDecoder._se_v1("").intern(), new JSONArray().put(item));
            // The null check comes first because startsWith would throw on null. A matching prefix
            // removes the field entirely instead of leaving an empty value.
            if (detailAction != null && detailAction.startsWith(StringDecoder._se_v1("").intern())) {
                response.remove(removableKey);
            } else if (StringDecoder._se_v1("").intern().equals(detailAction)) {
                response.put(removableKey, defaultRemovableValue);
            }
            // These overrides run after everything above, so the second one forces the refill
            // primary and removable values whatever the order type.
            if (StringDecoder._se_v1("").intern().equals(detailAction)) {
                response.put(StringDecoder._se_v1("").intern(), new JSONArray());
            } else if (StringDecoder._se_v1("").intern().equals(detailAction)) {
                response.put(primaryKey, refillPrimaryValue);
                response.put(removableKey, refillRemovableValue);
            }
            // This action discards all the JSON built above and passes null with a fixed second
            // argument.
            if (StringDecoder._se_v1("").intern().equals(detailAction)) {
                return fragment.setDetailResponseForQa(null, StringDecoder._se_v1("").intern());
            }
            // For one action, a fresh fragment with an empty second argument replaces the prebuilt
            // one, while still getting the response built above.
            return (StringDecoder._se_v1("").intern().equals(detailAction) ? new GatOrderDetailActivity(orderType, "") : fragment).setDetailResponseForQa(response, "");
        } catch (JSONException e) {
            // Returning null makes addInitialFragments fail, so the host finishes.
            return null;
        }
    }

    /**
     * Stores two values under the account security preferences: a stateless flag and a string. The
     * string comes from an explicit extra when one is present. Otherwise one of six pages picks a
     * fixed value, and any other page stores "".
     */
    private void prepareGatAccountSecurityQa(Intent intent, String mode) {
        String stringExtra;
        if (intent != null) {
            stringExtra = intent.getStringExtra(StringDecoder._se_v1("")
                    .intern());
        } else {
            stringExtra = null;
        }
        // Without an explicit extra, the value is derived from the QA mode
        if (TextUtils.isEmpty(stringExtra)) {
            if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("")
                        .intern();
            } else {
                stringExtra = "";
            }
        }
        // Mode 0 is Context.MODE_PRIVATE, the same mode the later helpers name explicitly.
        SharedPreferences.Editor editor = getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit();
        // Defaults to true, both when the intent is null and when the extra is absent.
        boolean extraFlag = intent == null
                || intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), true);
        editor.putBoolean(StringDecoder._se_v1("").intern(), extraFlag)
                .putString(StringDecoder._se_v1("").intern(), stringExtra).apply();
    }

    /**
     * Writes five chat list preferences in one apply. The string comes from an extra, or is
     * derived from the page when absent. A timestamp from System.currentTimeMillis() records when
     * the state was prepared.
     */
    private void prepareGatChatListQa(Intent intent, String mode) {
        String stringExtra;
        if (intent != null) {
            stringExtra = intent.getStringExtra(StringDecoder._se_v1("")
                    .intern());
        } else {
            stringExtra = null;
        }
        if (TextUtils.isEmpty(stringExtra)) {
            if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else if (!StringDecoder._se_v1("")
                    .intern().equals(mode)
                    && !StringDecoder._se_v1("")
                    .intern().equals(mode)) {
                stringExtra = StringDecoder._se_v1("").intern();
            } else {
                stringExtra = StringDecoder._se_v1("").intern();
            }
        }
        // && binds tighter than ||, so this is true for one exact page, or when the intent is
        // non-null and the boolean extra is true.
        boolean modeFlag = StringDecoder._se_v1("")
                .intern().equals(mode) || intent != null && intent.getBooleanExtra("", false);
        getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit()
                .putBoolean(StringDecoder._se_v1("").intern(),
                true)
                .putLong(StringDecoder._se_v1("")
                .intern(), System.currentTimeMillis())
                .putBoolean("",
                intent == null
                || intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), true))
                .putString(StringDecoder._se_v1("").intern(), stringExtra)
                .putBoolean(StringDecoder._se_v1("")
                .intern(), modeFlag).apply();
    }

    private void prepareGatCollectQa(Intent intent, String mode) {
        // Only two pages store the fixed value; every other page stores "".
        String value = !StringDecoder._se_v1("")
                .intern().equals(mode)
                && !StringDecoder._se_v1("")
                .intern().equals(mode) ? "" : StringDecoder._se_v1("").intern();
        SharedPreferences.Editor editor = getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit();
        boolean extraFlag = intent == null
                || intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), true);
        editor.putBoolean(StringDecoder._se_v1("").intern(), extraFlag)
                .putString(StringDecoder._se_v1("").intern(), value).apply();
    }

    private void prepareGatExchangeHallQa(String mode) {
        // Four exact pages map to four fixed values, checked in order. Any other page, including
        // the other pages routed here, gets the last value.
        String value = StringDecoder._se_v1("")
                .intern().equals(mode)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("")
                .intern().equals(mode) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("")
                .intern().equals(mode)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("")
                .intern().equals(mode) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit().putString(StringDecoder._se_v1("").intern(), value).apply();
    }

    private void prepareGatFriendsQa(Intent intent, String mode) {
        // True for one exact page, or when the intent is non-null and the extra is true, since &&
        // groups before ||.
        boolean modeFlag = StringDecoder._se_v1("")
                .intern().equals(mode) || intent != null
                && intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), false);
        SharedPreferences.Editor editor = getSharedPreferences(StringDecoder._se_v1("")
                .intern(), 0).edit()
                .putBoolean(StringDecoder._se_v1("").intern(),
                true);
        boolean extraFlag = intent == null
                || intent.getBooleanExtra(StringDecoder._se_v1("")
                .intern(), true);
        // putX returns the same Editor, so editor and chainedEditor are one object and the single
        // apply below commits every value.
        SharedPreferences.Editor chainedEditor = editor.putBoolean(StringDecoder._se_v1("")
                .intern(), extraFlag)
                .putBoolean(StringDecoder._se_v1("")
                .intern(), modeFlag);
        // Zero is stored when the intent is null or the long extra is missing.
        long longExtra = intent != null
                ? intent.getLongExtra(StringDecoder._se_v1("")
                .intern(), 0L) : 0L;
        chainedEditor.putLong(StringDecoder._se_v1("")
                .intern(), longExtra).apply();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The QA check comes straight after super.onCreate and returns before any setup. A
        // rejected launch therefore leaves actionBarLayout null, and the other callbacks treat it
        // as not built.
        super.onCreate(savedInstanceState);

        if (!isQaAllowed()) {
            finish();
            return;
        }

        // Application init and checkDisplaySize run before any fragment is built, so the fragments
        // created by addInitialFragments start from initialised app state and display metrics.
        ApplicationLoader.postInitApplication();
        configureWindow();
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());

        android.widget.FrameLayout rootView = new android.widget.FrameLayout(this);
        rootView.setBackgroundColor(Color.WHITE);
        actionBarLayout = new ActionBarLayout(this, false);
        // The layout gets an empty list to hold its fragments; fragments are added only later by
        // addInitialFragments.
        actionBarLayout.setFragmentStack(new ArrayList<>());
        actionBarLayout.setFragmentStackChangedListener(() -> {
            // While onNewIntent is replacing the stack, or once the activity is already finishing,
            // an empty stack is expected, so the listener does nothing.
            if (replacingFragments || isFinishing()) {
                return;
            }
            if (actionBarLayout != null && actionBarLayout.getFragmentStack().isEmpty()) {
                finish();
            }
        });
        // -1 with -1.0F asks LayoutHelper for a frame that fills the root in both directions.
        rootView.addView(actionBarLayout, LayoutHelper.createFrame(-1, -1.0F));
        setContentView(rootView);

        // Registered before the first fragment is pushed, so back presses are routed to
        // handleQaBackPressed from the start.
        registerBackCallback();
        if (!addInitialFragments(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was created with.
        setIntent(intent);

        // Does nothing when the QA check fails or onCreate never built the layout, leaving any
        // current stack untouched.
        if (!isQaAllowed() || actionBarLayout == null) {
            return;
        }

        replacingFragments = true;
        try {
            actionBarLayout.removeAllFragments();
            if (!addInitialFragments(intent)) {
                finish();
            }
        } finally {
            replacingFragments = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applies the flags from applyEdgeToEdgeSystemUi every time the window regains
            // focus.
            applyEdgeToEdgeSystemUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (actionBarLayout == null || actionBarLayout.getFragmentStack().isEmpty()) {
            return;
        }
        // Only the top fragment receives the result; fragments lower in the stack are not told.
        BaseFragment fragment = actionBarLayout.getLastFragment();
        if (fragment != null) {
            fragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Shares the API 33 callback's logic, so back behaves the same whichever path the platform
        // uses.
        handleQaBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same instance that registerBackCallback stored, then clears the field so
        // it is not unregistered twice.
        if (Build.VERSION.SDK_INT >= 33 && backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }
        super.onDestroy();
    }

    private void registerBackCallback() {
        // The null check stops a second registration if this is called again while a callback is
        // already held.
        if (Build.VERSION.SDK_INT >= 33 && backInvokedCallback == null) {
            backInvokedCallback = this::handleQaBackPressed;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    backInvokedCallback);
        }
    }

    private void prepareGatLockQa(android.content.Intent intent, String sourceScreen) {
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        // Defaults to true, both when the intent is null and when the extra is absent; the page is
        // stored as given.
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putString(StringDecoder._se_v1("").intern(), sourceScreen)
                .apply();
    }

    private void prepareGatSecurityQa(android.content.Intent intent, String sourceScreen) {
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        // Same two-value write as prepareGatLockQa, but into the security preferences.
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putString(StringDecoder._se_v1("").intern(), sourceScreen)
                .apply();
    }

    private void prepareGatSettingsQa(android.content.Intent intent, String sourceScreen) {
        // An explicit focus section wins. Otherwise one of six pages picks a fixed section, and
        // any other page stores "".
        String focusSection = intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(focusSection)) {
            if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else if (StringDecoder._se_v1("").intern().equals(sourceScreen)) {
                focusSection = StringDecoder._se_v1("").intern();
            } else {
                focusSection = "";
            }
        }
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putString(StringDecoder._se_v1("").intern(), focusSection)
                .apply();
    }

    private void prepareGatPersonalInfoQa(android.content.Intent intent) {
        // A missing or empty mode extra falls back to a fixed value, so a non-empty mode string is
        // always stored.
        String mode = intent != null ? intent.getStringExtra(StringDecoder._se_v1("").intern()) : null;
        if (TextUtils.isEmpty(mode)) {
            mode = StringDecoder._se_v1("").intern();
        }
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putString(StringDecoder._se_v1("").intern(), mode)
                .apply();
    }

    private void prepareGatMineQa(android.content.Intent intent) {
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        // Besides the stateless flag, two entries are removed, so values left by an earlier QA run
        // do not carry into this one. This can run twice, once here and once from
        // addInitialFragments.
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .remove(StringDecoder._se_v1("").intern())
                .remove(StringDecoder._se_v1("").intern())
                .apply();
    }

    private void prepareGatMineInviteQa(android.content.Intent intent, String sourceScreen) {
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        boolean stateless = intent == null || intent.getBooleanExtra(StringDecoder._se_v1("").intern(), true);
        // The second boolean is always true; the source is the fixed string passed by case 153,
        // 373 or 393, not the page.
        sharedPreferences.edit()
                .putBoolean(StringDecoder._se_v1("").intern(), stateless)
                .putBoolean(StringDecoder._se_v1("").intern(), true)
                .putString(StringDecoder._se_v1("").intern(), sourceScreen)
                .apply();
    }

    // Screens that are opened on top of the mine screen
    private boolean shouldAddMineParent(String childScreen) {
        // Exact, case-sensitive matches against the page returned by getQaPage. A page in this
        // list gets the profile tabs pushed below it, and prepareGatMineQa runs before its own
        // fragment is built.
        return childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern())
                || childScreen.equals(StringDecoder._se_v1("").intern());
    }
}
