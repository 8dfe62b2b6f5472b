/*
 * Drives the program under Robolectric as the launcher would and gives tests ways to act as a
 * signed-in account. launch starts the splash activity from a launcher intent and records the
 * intent it hands over to. startNext then builds that activity. signIn runs the code-login
 * exchange on the in-process server and loads the result into the account's config, storage and
 * controllers. request turns the callback-based sendRequest into a blocking call. layout and
 * screenshot inspect and capture a running activity.
 */
package org.telegram.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.GatSplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the program as the launcher does: the manifest's launcher activity, then whatever it hands over to. */
public class AppStart {
    public final ActivityController<GatSplashActivity> splash;
    /**
     * The intent the splash started, or null when it started none.
     */
    public final Intent handover;

    private AppStart(ActivityController<GatSplashActivity> splash, Intent handover) {
        this.splash = splash;
        this.handover = handover;
    }

    public static AppStart launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, the same steps the launcher would cause.
        ActivityController<GatSplashActivity> splash = Robolectric.buildActivity(GatSplashActivity.class, launcher).setup();
        // Advances the main looper 1.5 s so that delayed work in the splash, such as its handover,
        // runs before the check.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        return new AppStart(splash, next);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> startNext() throws ClassNotFoundException {
        Class<T> clazz = (Class<T>) Class.forName(handover.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(clazz, handover).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /** Signs the account in on the server replacement (registering the phone if it is new) and stores it as the code-login success path does. */
    public static TLRPC.User signIn(int account, String phone, String firstName) throws InterruptedException {
        // Takes the code and its hash directly from the server, so no SMS step is needed.
        Server.SentCode code = Server.get().sendCode(phone);
        TLRPC.TL_auth_signIn signIn = new TLRPC.TL_auth_signIn();
        signIn.phone_number = phone;
        signIn.phone_code_hash = code.hash;
        signIn.phone_code = code.code;
        signIn.flags |= 1;
        // No session exists yet, so the request goes out without login; server errors come back to
        // the callback as the error.
        int flags = ConnectionsManager.RequestFlagWithoutLogin | ConnectionsManager.RequestFlagFailOnServerErrors;
        TLObject[] result = request(account, signIn, flags);
        // An unknown phone gets a sign-up-required answer and is registered under the given first
        // name.
        if (result[0] instanceof TLRPC.TL_auth_authorizationSignUpRequired) {
            TLRPC.TL_auth_signUpByPassword signUp = new TLRPC.TL_auth_signUpByPassword();
            signUp.phone_number = phone;
            signUp.phone_code = code.code;
            signUp.first_name = firstName;
            signUp.password = code.hash;
            result = request(account, signUp, flags);
        }
        if (!(result[0] instanceof TLRPC.TL_auth_authorization)) {
            // On any result other than an authorization, the error text is thrown, or "no
            // authorization" when there was no error.
            throw new IllegalStateException(result[1] != null ? ((TLRPC.TL_error) result[1]).text : "no authorization");
        }
        TLRPC.User user = ((TLRPC.TL_auth_authorization) result[0]).user;
        // The old account state is cleared before the new user is set, so nothing from a prior
        // session mixes in. Storage is emptied before the user is written into it.
        MessagesController.getInstance(account).cleanup();
        ConnectionsManager.getInstance(account).setUserId(user.id);
        UserConfig.getInstance(account).clearConfig();
        UserConfig.getInstance(account).setCurrentUser(user);
        UserConfig.getInstance(account).saveConfig(true);
        MessagesStorage.getInstance(account).cleanup(true);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(user);
        MessagesStorage.getInstance(account).putUsersAndChats(users, null, true, true);
        MessagesController.getInstance(account).putUser(user, false);
        ContactsController.getInstance(account).checkAppAccount();
        MessagesController.getInstance(account).checkPromoInfo(true);
        ConnectionsManager.getInstance(account).updateDcSettings();
        MessagesController.getInstance(account).loadAppConfig();
        return user;
    }

    /** Sends a request through the account's ConnectionsManager and waits for its callback: {response, error}. */
    public static TLObject[] request(int account, TLObject request, int flags) throws InterruptedException {
        // Slot 0 holds the response and slot 1 the error. The latch's countDown/await pair makes
        // the callback's writes visible to this thread.
        TLObject[] result = new TLObject[2];
        CountDownLatch done = new CountDownLatch(1);
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> {
            result[0] = response;
            result[1] = error;
            done.countDown();
        }, flags);
        // Throws after 10 s with no callback, naming the request class.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no reply to " + request.getClass().getSimpleName());
        }
        return result;
    }

    // The launch activity's fragment stack, found in its views.
    public static ActionBarLayout layout(Activity activity) {
        // A breadth-first search from the decor view returns the ActionBarLayout nearest the root,
        // or null if the tree has none.
        ArrayList<View> queue = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!queue.isEmpty()) {
            View next = queue.remove(0);
            if (next instanceof ActionBarLayout) {
                return (ActionBarLayout) next;
            }
            if (next instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) next).getChildCount(); i++) {
                    queue.add(((ViewGroup) next).getChildAt(i));
                }
            }
        }
        return null;
    }

    /**
     * Renders the decor view into a PNG under target/screenshots, overwriting any file with the
     * same name.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // A view that has not been laid out reports 0, so the size falls back to 720 by 1280.
        int width = view.getWidth() > 0 ? view.getWidth() : 720;
        int height = view.getHeight() > 0 ? view.getHeight() : 1280;
        // The view is measured and laid out at exactly that size before drawing, so an unlaid tree
        // still renders.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
