/*
 * Stores per-account chat appearance choices, a font size value and a background identifier, in
 * account-specific shared preferences and applies them to views. save and the merge methods
 * normalize values before storing or returning them, and each effective change bumps a revision
 * counter that invalidateBackgrounds also bumps. Font scaling maps the stored value to a
 * multiplier and walks a view tree, remembering each TextView's base size in a weak map so
 * repeated passes do not compound the scale; FontScaleBinding reruns that pass before a draw that
 * follows a layout. Backgrounds resolve to a catalog drawable first, then bundled resources or
 * flat colors, then JPEG files imported into a per-account directory.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.WeakHashMap;

public final class GatChatAppearanceSettings {
    public static final String BACKGROUND_DEFAULT = "";
    public static final String BACKGROUND_HARBOR = "";
    public static final String BACKGROUND_JADE = "";
    public static final String BACKGROUND_LIGHT_BLUE = "";
    public static final String BACKGROUND_GOLD = "";
    public static final String BACKGROUND_CUSTOM = "";

    private static final String KEY_FONT_SIZE = "";
    private static final String KEY_BACKGROUND = "";
    private static final String KEY_REVISION = "";
    private static final String BACKGROUND_CUSTOM_PREFIX = "";

    /**
     * Weak keys let TextViews be collected once nothing else holds them; each entry records the
     * unscaled base size, the last size this class applied, and whether the view follows the fixed
     * message size instead.
     */
    private static final WeakHashMap<TextView, TextSizeState> ORIGINAL_TEXT_SIZES = new WeakHashMap<>();

    private GatChatAppearanceSettings() {
    }

    /**
     * One preferences file per account, named by the decoded name with the account number
     * appended, so accounts never share settings.
     */
    private static SharedPreferences preferences(int currentAccount) {
        return ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder.decode("").intern() + currentAccount,
                Context.MODE_PRIVATE
        );
    }

    /**
     * Returns the raw stored value without normalizing it; getFontScaleForValue maps any
     * unrecognized value to 1.0.
     */
    public static String getFontSize(int currentAccount) {
        return preferences(currentAccount).getString(
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()
        );
    }

    /**
     * Reads 0 until something has been saved; save and invalidateBackgrounds each add one.
     */
    public static long getRevision(int currentAccount) {
        return preferences(currentAccount).getLong(StringDecoder.decode("").intern(), 0L);
    }

    /**
     * Both values are normalized first, so an unrecognized font size, or a custom background whose
     * file no longer exists, is stored as the fallback value instead.
     */
    public static void save(int currentAccount, String fontSize, String background) {
        SharedPreferences preferences = preferences(currentAccount);
        fontSize = normalizeFontSize(fontSize);
        background = normalizeBackground(currentAccount, background);
        String fontSizeKey = StringDecoder.decode("").intern();
        // The early return also requires the font key to exist; otherwise a first save whose
        // values equal the defaults would be skipped, the key would stay absent, and
        // mergeServerFontSize would keep preferring the remote value.
        boolean contains = preferences.contains(fontSizeKey);
        String backgroundKey = StringDecoder.decode("").intern();
        // Skips when both normalized values equal what is stored, so an unchanged save neither
        // writes nor bumps the revision.
        if (contains && fontSize.equals(preferences.getString(
                fontSizeKey,
                StringDecoder.decode("").intern()
        )) && background.equals(
                preferences.getString(backgroundKey, StringDecoder.decode("").intern())
        )) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit()
                .putString(fontSizeKey, fontSize)
                .putString(backgroundKey, background);
        String revisionKey = StringDecoder.decode("").intern();
        // The revision grows by one per effective change, e.g. a stored 4 becomes 5, so readers
        // comparing getRevision values can detect a change.
        long revision = preferences.getLong(revisionKey, 0L) + 1L;
        editor.putLong(revisionKey, revision)
                .apply();
    }

    /**
     * Once a font size has ever been saved for this account, the local value wins; only before
     * that is the server value used, and either way the result is normalized.
     */
    public static String mergeServerFontSize(int currentAccount, String remoteFontSize) {
        SharedPreferences preferences = preferences(currentAccount);
        String fontSizeKey = StringDecoder.decode("").intern();
        return preferences.contains(fontSizeKey)
                ? normalizeFontSize(preferences.getString(
                fontSizeKey,
                StringDecoder.decode("").intern()
        )) : normalizeFontSize(remoteFontSize);
    }

    /**
     * Same rule for backgrounds: if the checked key exists, the local background, already
     * normalized by getBackground, is returned; otherwise the remote value is normalized, which
     * also requires a custom background's file to exist for this account.
     */
    public static String mergeServerBackground(int currentAccount, String remoteBackground) {
        SharedPreferences preferences = preferences(currentAccount);
        return preferences.contains(StringDecoder.decode("").intern())
                ? getBackground(currentAccount)
                : normalizeBackground(currentAccount, remoteBackground);
    }

    public static float getFontScale(int currentAccount) {
        return getFontScaleForValue(getFontSize(currentAccount));
    }

    /**
     * Six recognized values map to fixed multipliers from 0.78 to 1.22; anything else, null
     * included, returns 1.0, because equals is called on the decoded constant rather than on
     * value.
     */
    public static float getFontScaleForValue(String value) {
        if (StringDecoder.decode("").intern().equals(value)) {
            return 0.78f;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return 0.86f;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return 0.94f;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return 1.07f;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return 1.14f;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return 1.22f;
        }
        return 1.0f;
    }

    public static void applyFontScale(View root, int currentAccount) {
        applyFontScale(root, getFontScale(currentAccount));
    }

    /**
     * Recursive pass that returns whether any TextView's size actually changed, which
     * FontScaleBinding uses to decide whether to cancel a draw and relayout.
     */
    private static boolean applyFontScale(View root, float scale) {
        if (root == null) {
            return false;
        }
        boolean changed = false;
        if (root instanceof TextView) {
            final TextView textView = (TextView) root;
            final float currentSize = textView.getTextSize();
            // The first visit records the current size as the base and later visits reuse it, so
            // applying 1.14 twice to a 14px view yields 15.96px both times rather than growing to
            // about 18.19px.
            TextSizeState state = ORIGINAL_TEXT_SIZES.get(textView);
            if (state == null) {
                state = new TextSizeState(currentSize);
                ORIGINAL_TEXT_SIZES.put(textView, state);
            } else if (!state.messageText && Math.abs(currentSize - state.applied) > 0.01f) {
                // size was changed elsewhere, take it as the new base
                state.original = currentSize;
            }
            // Message text ignores the stored base and gets the absolute message size; e.g. scale
            // 1.07 on a phone gives round(16 * 1.07) = 17 dp, converted to pixels.
            final float targetSize = state.messageText
                    ? AndroidUtilities.dp(getMessageFontSizeForScale(scale))
                    : state.original * scale;
            // The 0.01px tolerance avoids redundant setTextSize calls, each of which would request
            // another layout.
            if (Math.abs(currentSize - targetSize) > 0.01f) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize);
                // The comparison uses the size the view reports after the call, so a view that
                // ignores or adjusts the new size is not counted as changed.
                changed = Math.abs(currentSize - textView.getTextSize()) > 0.01f;
            }
            // Records the size actually in effect, so the next pass can tell a size set elsewhere
            // from its own.
            state.applied = textView.getTextSize();
        }
        // Children get the same multiplier, and the OR means one changed descendant makes the
        // whole pass report a change.
        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                changed |= applyFontScale(viewGroup.getChildAt(i), scale);
            }
        }
        return changed;
    }

    /**
     * Non-message views scale original by the multiplier; messageText views are sized absolutely
     * from the scale; applied lets the next pass notice a size set by other code.
     */
    private static final class TextSizeState {
        float original;
        float applied;
        boolean messageText;

        /**
         * Both fields start from the same size, so the first later pass sees no outside change.
         */
        TextSizeState(float scaledSize) {
            applied = scaledSize;
            original = scaledSize;
        }
    }

    public static int getMessageFontSize(int currentAccount) {
        return getMessageFontSizeForScale(getFontScale(currentAccount));
    }

    /**
     * The base is 18 on tablets and 16 otherwise, scaled and rounded to a whole number; e.g. a
     * tablet at 0.86 gives round(15.48) = 15.
     */
    private static int getMessageFontSizeForScale(float scale) {
        return Math.round((AndroidUtilities.isTablet() ? 18 : 16) * scale);
    }

    /**
     * Sets the size at once and replaces any earlier entry with one marked messageText, so later
     * applyFontScale passes keep this view at the message size instead of scaling whatever size it
     * has.
     */
    public static void applyMessageFontSize(TextView textView, int currentAccount) {
        final float size = AndroidUtilities.dp(getMessageFontSize(currentAccount));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        TextSizeState state = new TextSizeState(size);
        state.messageText = true;
        ORIGINAL_TEXT_SIZES.put(textView, state);
    }

    /**
     * Center-cropped image showing the account's current background, reloaded whenever the global
     * didSetNewWallpapper notification arrives while the view is attached.
     */
    private static final class BackgroundView extends ImageView implements NotificationCenter.NotificationCenterDelegate {
        private final int currentAccount;

        BackgroundView(Context context, int currentAccount) {
            super(context);
            this.currentAccount = currentAccount;
            setScaleType(ScaleType.CENTER_CROP);
            updateImage();
        }

        private void updateImage() {
            setImageDrawable(getBackgroundDrawable(
                    getContext(),
                    currentAccount,
                    GatChatAppearanceSettings.getBackground(currentAccount)
            ));
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            // Reloads for this notification whatever its account argument, always reading this
            // view's own account setting.
            if (id == NotificationCenter.didSetNewWallpapper) {
                updateImage();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The observer is registered only while attached and removed on detach, so the global
            // notification center does not hold a detached view; reloading here picks up changes
            // made while detached.
            NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.didSetNewWallpapper);
            updateImage();
        }

        @Override
        protected void onDetachedFromWindow() {
            NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewWallpapper);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Asks the background catalog to refresh for the account before the view reads its first
     * image.
     */
    public static View createBackgroundView(Context context, int currentAccount, int currentType) {
        refreshBackgrounds(currentAccount);
        return new BackgroundView(context, currentAccount);
    }

    public static void refreshBackgrounds(int currentAccount) {
        GatChatBackgroundCatalog.refresh(currentAccount);
    }

    /**
     * Builds the list in a fixed order: three decoded built-in ids, then one extra id only while
     * it is the current selection, then the single-file custom id if that file exists, then
     * imported files sorted oldest first by modification time.
     */
    public static ArrayList<String> getAvailableBackgrounds(int currentAccount) {
        ArrayList<String> backgrounds = new ArrayList<>();
        backgrounds.add(StringDecoder.decode("").intern());
        backgrounds.add(StringDecoder.decode("").intern());
        backgrounds.add(StringDecoder.decode("").intern());
        String current = getBackground(currentAccount);
        String extraBackground = StringDecoder.decode("").intern();
        if (extraBackground.equals(current)) {
            backgrounds.add(extraBackground);
        }
        if (getCustomBackgroundFile(currentAccount).isFile()) {
            backgrounds.add(StringDecoder.decode("").intern());
        }
        // Only regular files whose names carry the decoded prefix and suffix are listed; listFiles
        // returns null when the directory does not exist, which the null check below handles.
        File[] files = getCustomBackgroundDirectory(currentAccount).listFiles(file -> file.isFile()
                && file.getName().startsWith(StringDecoder.decode("").intern())
                && file.getName().endsWith(StringDecoder.decode("").intern()));
        if (files != null) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                backgrounds.add(StringDecoder.decode("").intern() + file.getName());
            }
        }
        return backgrounds;
    }

    /**
     * The stored value is normalized on every read, so a custom background whose file was deleted
     * reads back as the default without the stored value being rewritten.
     */
    public static String getBackground(int currentAccount) {
        String current = preferences(currentAccount).getString(
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
        return normalizeBackground(currentAccount, current);
    }

    /**
     * A catalog drawable wins whenever the catalog supplies one; otherwise the default and one
     * other id are flat colors, two ids map to bundled drawables, and custom ids load their file
     * downscaled to at most 1080x1920. Any other case ends in the same light gray as the default.
     */
    public static Drawable getBackgroundDrawable(Context context, int currentAccount, String background) {
        // One id is treated as an alias of the default before any lookup.
        boolean replaced = StringDecoder.decode("").intern().equals(background);
        String defaultBackground = StringDecoder.decode("").intern();
        if (replaced) {
            background = defaultBackground;
        }
        Drawable catalogDrawable = GatChatBackgroundCatalog.drawable(context, currentAccount, background);
        if (catalogDrawable != null) {
            return catalogDrawable;
        }
        if (defaultBackground.equals(background)) {
            return new ColorDrawable(0xffededed);
        }
        int resId = 0;
        if (StringDecoder.decode("").intern().equals(background)) {
            resId = R.drawable.im_chat_wallpaper_harbor;
        } else if (StringDecoder.decode("").intern().equals(background)) {
            resId = R.drawable.im_chat_wallpaper_jade;
        }
        if (resId != 0) {
            // mutate gives this drawable its own state, so changing it does not affect other
            // drawables from the same resource.
            return context.getResources().getDrawable(resId).mutate();
        }
        if (StringDecoder.decode("").intern().equals(background)) {
            return new ColorDrawable(0xffc8edff);
        }
        if (isCustomBackground(background)) {
            File file = getBackgroundFile(currentAccount, background);
            // The bitmap is decoded on the calling thread on every call; a missing or unreadable
            // file yields null and falls through to gray.
            Bitmap bitmap = ImageLoader.loadBitmap(file.getAbsolutePath(), null, 1080, 1920, true);
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        return new ColorDrawable(0xffededed);
    }

    /**
     * Maps an id to a file: one id to the single custom file, prefixed ids to a file named by the
     * rest of the string in the account directory, and anything else to a fixed name in that
     * directory.
     */
    public static File getBackgroundFile(int currentAccount, String background) {
        if (StringDecoder.decode("").intern().equals(background)) {
            return getCustomBackgroundFile(currentAccount);
        }
        if (background != null && background.startsWith(StringDecoder.decode("").intern())) {
            // strip the custom background prefix
            String fileName = background.substring(7);
            // The remainder is used as a file name only when it contains neither decoded
            // substring; otherwise the fixed fallback name below is returned.
            if (!fileName.contains(StringDecoder.decode("").intern())
                    && !fileName.contains(StringDecoder.decode("").intern())) {
                return new File(getCustomBackgroundDirectory(currentAccount), fileName);
            }
        }
        return new File(getCustomBackgroundDirectory(currentAccount),
                StringDecoder.decode("").intern());
    }

    /**
     * Returns a display string for five known ids and one decoded fallback for everything else,
     * custom ids included.
     */
    public static String getBackgroundName(String background) {
        if (StringDecoder.decode("").intern().equals(background)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(background)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(background)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(background)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(background)) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    /**
     * Exactly four ids count as built in; they need no file, and deleteBackground refuses them.
     */
    public static boolean isBuiltInBackground(String background) {
        return StringDecoder.decode("").intern().equals(background)
                || StringDecoder.decode("").intern().equals(background)
                || StringDecoder.decode("").intern().equals(background)
                || StringDecoder.decode("").intern().equals(background);
    }

    /**
     * Custom means the single-file id or any id starting with the decoded prefix; null is never
     * custom.
     */
    private static boolean isCustomBackground(String background) {
        return StringDecoder.decode("").intern().equals(background)
                || (background != null && background.startsWith(StringDecoder.decode("").intern()));
    }

    /**
     * Seven values are accepted as they are (three here, then the fallback and three more below);
     * anything else, null included, becomes the fallback.
     */
    private static String normalizeFontSize(String value) {
        if (StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)) {
            return value;
        }
        String fallback = StringDecoder.decode("").intern();
        if (fallback.equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)) {
            return value;
        }
        return fallback;
    }

    /**
     * Order matters: the alias maps to the default, built-ins are kept, custom ids are kept only
     * while their file exists, one more retained id is kept, and anything else becomes the
     * default.
     */
    private static String normalizeBackground(int currentAccount, String background) {
        boolean replaced = StringDecoder.decode("").intern().equals(background);
        String defaultBackground = StringDecoder.decode("").intern();
        if (replaced) {
            return defaultBackground;
        }
        if (isBuiltInBackground(background)) {
            return background;
        }
        if (isCustomBackground(background)
                && getBackgroundFile(currentAccount, background).isFile()) {
            return background;
        }
        String retainedBackground = StringDecoder.decode("").intern();
        if (retainedBackground.equals(background)) {
            return retainedBackground;
        }
        return defaultBackground;
    }

    /**
     * Copies the content at uri into a temporary file, decodes it to confirm it is an image,
     * re-encodes it as JPEG at quality 90 under a unique name in the account directory, and
     * returns the prefixed id; it does not select the background.
     */
    public static String importCustomBackground(Context context, int currentAccount, Uri uri) throws Exception {
        if (context == null || uri == null) {
            throw new IllegalArgumentException(
                    StringDecoder.decode("").intern()
            );
        }
        final File directory = getCustomBackgroundDirectory(currentAccount);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException(
                    StringDecoder.decode("").intern()
            );
        }
        // The name uses the current time in milliseconds, incremented until unused, so two imports
        // in the same millisecond still get distinct files.
        long stamp = System.currentTimeMillis();
        String namePrefix = StringDecoder.decode("").intern();
        String nameSuffix = StringDecoder.decode("").intern();
        File destination = new File(directory, namePrefix + stamp + nameSuffix);
        while (destination.exists()) {
            stamp++;
            destination = new File(directory, namePrefix + stamp + nameSuffix);
        }
        File temporary = new File(destination.getParentFile(),
                destination.getName() +
                        StringDecoder.decode("").intern());
        // copy into a temporary file, rejecting oversized input
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(temporary, false)) {
            if (input == null) {
                throw new IllegalArgumentException(
                        StringDecoder.decode("").intern()
                );
            }
            // Reads 32 KiB chunks and aborts once the running total passes 24 MiB (25165824
            // bytes); the catch below then deletes the partial temporary file.
            final byte[] buffer = new byte[32 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > 24L * 1024L * 1024L) {
                    throw new IllegalArgumentException(
                            StringDecoder.decode("").intern()
                    );
                }
                output.write(buffer, 0, read);
            }
        } catch (Exception exception) {
            temporary.delete();
            throw exception;
        }
        // Decoding is bounded by 1080x1920, the same limit getBackgroundDrawable uses when showing
        // the file.
        final Bitmap bitmap = ImageLoader.loadBitmap(
                temporary.getAbsolutePath(),
                null,
                1080,
                1920,
                true
        );
        if (bitmap == null) {
            temporary.delete();
            throw new IllegalArgumentException(
                    StringDecoder.decode("").intern()
            );
        }
        // The finally block recycles the bitmap and removes the temporary file whether or not
        // compression succeeds; on failure the partial destination is deleted as well.
        try (FileOutputStream output = new FileOutputStream(destination)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                throw new IllegalStateException(
                        StringDecoder.decode("").intern()
                );
            }
        } catch (Exception exception) {
            destination.delete();
            throw exception;
        } finally {
            bitmap.recycle();
            temporary.delete();
        }
        return StringDecoder.decode("").intern() + destination.getName();
    }

    /**
     * Built-in ids are refused. The single-file id reports success without touching its file;
     * other custom ids succeed when the file is already gone or is removed. If the deleted id was
     * active, the decoded default is saved, keeping the current font size.
     */
    public static boolean deleteBackground(int currentAccount, String background) {
        if (isBuiltInBackground(background)) {
            return false;
        }
        // Checked before deleting because getBackground turns a missing file into the default, so
        // after deletion this comparison would no longer match.
        final boolean activeBackground = background != null
                && background.equals(getBackground(currentAccount));
        final boolean deleted;
        if (StringDecoder.decode("").intern().equals(background)) {
            deleted = true;
        } else if (isCustomBackground(background)) {
            File file = getBackgroundFile(currentAccount, background);
            deleted = !file.exists() || file.delete();
        } else {
            deleted = false;
        }
        if (deleted && activeBackground) {
            save(currentAccount, getFontSize(currentAccount), StringDecoder.decode("").intern());
        }
        return deleted;
    }

    /**
     * Per-account directory for imported backgrounds, named by a decoded prefix plus the account
     * number.
     */
    private static File getCustomBackgroundDirectory(int currentAccount) {
        return new File(
                ApplicationLoader.getFilesDirFixed(StringDecoder.decode("").intern()),
                StringDecoder.decode("").intern() + currentAccount
        );
    }

    /**
     * The single custom file sits directly in the files directory, not the per-account directory,
     * named with the account number between a decoded prefix and suffix.
     */
    public static File getCustomBackgroundFile(int currentAccount) {
        final File directory = ApplicationLoader.getFilesDirFixed(
                StringDecoder.decode("").intern()
        );
        return new File(
                directory,
                StringDecoder.decode("").intern() + currentAccount +
                        StringDecoder.decode("").intern()
        );
    }

    /**
     * Bumps the revision without touching stored values, so code comparing getRevision sees a
     * change even when save was not called.
     */
    static void invalidateBackgrounds(int currentAccount) {
        SharedPreferences preferences = preferences(currentAccount);
        SharedPreferences.Editor editor = preferences.edit();
        String revisionKey = StringDecoder.decode("").intern();
        long revision = preferences.getLong(revisionKey, 0L) + 1L;
        editor.putLong(revisionKey, revision)
                .apply();
    }

    /**
     * Keeps a view tree scaled to the account's font size: while root is attached, each global
     * layout marks it dirty and the next pre-draw applies the scale once. dispose ends the
     * binding, and matches lets callers find a live binding for a given view and account.
     */
    public static final class FontScaleBinding implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnPreDrawListener {
        private final View root;
        private final int currentAccount;
        private ViewTreeObserver observer;
        /**
         * Starts dirty so the first pre-draw after attaching applies the scale.
         */
        private boolean dirty = true;
        private boolean disposed;

        public FontScaleBinding(View root, int currentAccount) {
            this.root = root;
            this.currentAccount = currentAccount;
            root.addOnAttachStateChangeListener(this);
            if (root.isAttachedToWindow()) {
                onViewAttachedToWindow(root);
            }
        }

        private void removeTreeListeners() {
            // Listeners can only be removed from a live observer; a dead one is simply dropped,
            // and clearing the field prevents a second removal.
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(this);
                observer.removeOnPreDrawListener(this);
            }
            observer = null;
        }

        public void dispose() {
            disposed = true;
            // Setting disposed first makes callbacks that still arrive return without work.
            root.removeOnAttachStateChangeListener(this);
            removeTreeListeners();
        }

        public boolean matches(View candidate, int candidateAccount) {
            return root == candidate && currentAccount == candidateAccount && !disposed;
        }

        @Override
        public void onGlobalLayout() {
            dirty = true;
        }

        @Override
        public boolean onPreDraw() {
            if (disposed || !dirty) {
                return true;
            }
            dirty = false;
            // When sizes changed, this draw is cancelled and layout requested so the frame uses
            // new measurements; that layout marks dirty again, the next pass finds nothing to
            // change, and drawing proceeds.
            if (applyFontScale(root, getFontScale(currentAccount))) {
                root.requestLayout();
                return false;
            }
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            if (disposed) {
                return;
            }
            // Removing first prevents double registration when attach is seen more than once, and
            // the observer is fetched again because the one a view returns can differ between
            // attachments.
            removeTreeListeners();
            observer = root.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
            observer.addOnPreDrawListener(this);
            refresh();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            removeTreeListeners();
        }

        /**
         * Call after the font setting changes; marking dirty and requesting layout makes the next
         * pre-draw reapply the scale.
         */
        public void refresh() {
            dirty = true;
            root.requestLayout();
        }
    }
}
