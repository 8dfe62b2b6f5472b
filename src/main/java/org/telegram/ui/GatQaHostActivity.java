package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;

import apkmanager.stringen.decode.StringDecoder;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

// QA 전용 호스트 화면.
public class GatQaHostActivity extends Activity {
    private static final long DEFAULT_QA_PEER_USER_ID = 2L;
    private static final long DEFAULT_QA_GROUP_CHAT_ID = 1001L;

    private ActionBarLayout actionBarLayout;
    private boolean replacingFragments;
    private OnBackInvokedCallback backInvokedCallback;

    private boolean addInitialFragments(Intent intent) {
        String page = getQaPage(intent);
        if (shouldAddMineParent(page)) {
            prepareGatMineQa(intent);
            // 5 번 탭을 초기 탭으로 둔 메인 탭 화면을 부모로 먼저 쌓는다.
            MainTabsActivity mineActivity = new MainTabsActivity().setInitialTab(5);
            if (!actionBarLayout.addFragmentToStack(mineActivity)) {
                return false;
            }
        }
        BaseFragment fragment = createFragment(intent, page);
        return fragment != null && actionBarLayout.addFragmentToStack(fragment);
    }

    private GatChatActivity applyChatPeerForQa(Intent intent, GatChatActivity fragment) {
        long peerUserId = getQaLongExtra(intent,
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern());
        if (peerUserId <= 0) {
            peerUserId = DEFAULT_QA_PEER_USER_ID;
        }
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
        long peerUserId = getQaLongExtra(intent,
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern());
        if (peerUserId <= 0) {
            return fragment;
        }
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

    private void configureWindow() {
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        applyEdgeToEdgeSystemUi();
    }

    // 상태바/내비게이션 바 뒤까지 그리도록 decor view 의 system UI 플래그를 설정한다.
    private void applyEdgeToEdgeSystemUi() {
        View decorView = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
