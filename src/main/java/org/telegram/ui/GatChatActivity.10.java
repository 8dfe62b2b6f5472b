package org.telegram.ui;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout root;
    private View inputBarView;
    private View replyPreviewView;
    private View activeBottomPanel;
    private View panelSeamCover;
    private int panelMode;
    private int longPressMode;
    private boolean chatEmojiCatalogLoading;
    private boolean chatEmojiCatalogLoaded;

    private static final String[] EMOJI_VALUES;

    private void bindMessageAvatarClick(Context context, View avatar, boolean outgoing) {
        if (avatar == null) {
            return;
        }
        avatar.setClickable(true);
        disableTapFeedback(avatar);
        avatar.setOnClickListener(view -> openAvatarProfile(context, outgoing));
    }

    private void bindMoreItemHitRect(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, int channel, String tag, int x, int y, int width, int height) {
        FrameLayout parent = renderedSliceParent(slices);
        if (parent == null) {
            bindMoreItemSlices(context, slices, tag, x, y, width, height);
            return;
        }
        // Transparent overlay that takes the touches for this item
        View hit = new View(parent.getContext());
        hit.setBackgroundColor(0x00000000);
        attachMoreItemTouch(context, hit, channel, tag);
        GatSliceStateRenderer.addViewPx(parent, hit, x, y, width, height);
    }

    private void bindTelegramImage(BackupImageView imageView, TLRPC.Message message, int maxWidth, int maxHeight, boolean cropFill) {
        bindTelegramImage(imageView, message, maxWidth, maxHeight, cropFill, false);
    }

    private void bindTelegramImage(BackupImageView imageView, TLRPC.Message message, int maxWidth, int maxHeight, boolean cropFill, boolean detailView) {
        imageView.setAspectFit(cropFill);
        ColorDrawable placeholder = new ColorDrawable(0xffe6e6e6);
        int safeWidth = Math.max(480, maxWidth);
        int safeHeight = Math.max(360, maxHeight);
        // The detail view loads without a size filter
        String bestSize = detailView ? null : safeWidth + StringDecoder.decode("").intern() + safeHeight;
        File localImage = localImageFile(message);
        if (localImage != null) {
            imageView.setImage(localImage.getAbsolutePath(), bestSize, placeholder);
            return;
        }
        TLRPC.Photo photo = messagePhoto(message);
        if (photo != null) {
            int bestMaxSize = detailView ? Integer.MAX_VALUE : Math.max(safeWidth, safeHeight);
            TLRPC.PhotoSize small = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, bestMaxSize, false, null, true);
            TLRPC.PhotoSize thumb = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, 80, true, small, false);
            if (small == null) {
                imageView.setImageDrawable(placeholder);
                return;
            }
            ImageLocation mediaLocation = ImageLocation.getForPhoto(small, photo);
            ImageLocation thumbLocation = ImageLocation.getForPhoto(thumb, photo);
            long size = small.size;
            imageView.setImage(mediaLocation, bestSize, thumbLocation, StringDecoder.decode("").intern(), placeholder, StringDecoder.decode("").intern(), size, 1, photo);
            return;
        }
        TLRPC.Document document = messageImageDocument(message);
        if (document != null) {
            int bestMaxSize = detailView ? Integer.MAX_VALUE : Math.max(safeWidth, safeHeight);
            TLRPC.PhotoSize mediaThumb = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, bestMaxSize, false, null, true);
            TLRPC.PhotoSize smallThumb = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, 80, true, mediaThumb, false);
            if (mediaThumb != null) {
                ImageLocation mediaLocation = ImageLocation.getForDocument(mediaThumb, document);
                ImageLocation thumbLocation = ImageLocation.getForDocument(smallThumb, document);
                long size = mediaThumb.size;
                imageView.setImage(mediaLocation, bestSize, thumbLocation, StringDecoder.decode("").intern(), placeholder, StringDecoder.decode("").intern(), size, 1, document);
            } else {
                imageView.setImage(ImageLocation.getForDocument(document), bestSize, placeholder, document);
            }
            return;
        }
        imageView.setImageDrawable(placeholder);
    }

    private void bindVoiceInputSlices(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        bindVoiceTouchSlices(context, slices, 42, 2264, 111, 117);
        bindVoiceTouchSlices(context, slices, 42, 1610, 111, 117);
    }

    private void bindVoiceTouchSlices(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.widthPx > width || slice.heightPx > height) {
                continue;
            }
            if (!slice.centerIn(x, y, width, height)) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnTouchListener((view, event) -> handleVoiceTouch(context, event));
        }
    }

    private void bringInputStackToFront() {
        if (replyPreviewView != null) {
            replyPreviewView.bringToFront();
        }
        if (inputBarView != null) {
            inputBarView.bringToFront();
        }
        if (panelSeamCover != null) {
            panelSeamCover.bringToFront();
        }
    }

    private void buildEmojiGridPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(true);
        panel.setClipToPadding(true);
        panel.setBackgroundColor(0xffffffff);
        root.addView(panel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(200), Gravity.BOTTOM, 0, 0, 0, 0));
        activeBottomPanel = panel;
        addEmojiTabs(context, panel, 0);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setClipChildren(true);
        scrollView.setClipToPadding(true);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        panel.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, sourceDp(137), 0, 0));
        FrameLayout grid = new FrameLayout(context);
        grid.setClipChildren(true);
        grid.setClipToPadding(true);
        // Six columns of 62 x 50 cells
        scrollView.addView(grid, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s((int) Math.ceil((float) EMOJI_VALUES.length / 6) * 50 + 26), Gravity.TOP));
        for (int i = 0; i < EMOJI_VALUES.length; i++) {
            final String emoji = EMOJI_VALUES[i];
            TextView tile = text(context, emoji, 30, 0xff000000, false);
            tile.setGravity(Gravity.CENTER);
            tile.setClickable(true);
            tile.setOnClickListener(view -> insertDraftText(emoji));
            grid.addView(tile, LayoutHelper.createFrame(s(62), s(50), Gravity.TOP | Gravity.LEFT, s(2 + i % 6 * 62), s(8 + i / 6 * 50), 0, 0));
        }
    }

    private void buildFavoritePanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        panel.setBackgroundColor(0xffffffff);
        root.addView(panel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(200), Gravity.BOTTOM, 0, 0, 0, 0));
        activeBottomPanel = panel;
        addEmojiTabs(context, panel, selectedFavoriteTab());
        if (!chatEmojiCatalogLoaded && !chatEmojiCatalogLoading) {
            loadChatEmojiCatalog(false);
        }
        ArrayList<ChatEmojiItem> items = selectedChatEmojiItems();
        // In panel mode 1 the first cell holds the custom emoji picker button
        int offset = panelMode == 1 ? 1 : 0;
        int rows = Math.max(1, (int) Math.ceil((float) (items.size() + offset) / 6.0F));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setClipChildren(true);
        scrollView.setClipToPadding(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        panel.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(144), Gravity.TOP | Gravity.LEFT, 0, s(56), 0, 0));
        FrameLayout grid = new FrameLayout(context);
        scrollView.addView(grid, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(rows * 58 + 8), Gravity.TOP));
        if (panelMode == 1) {
            ImageView settings = cutImage(context, R.drawable.im_chat_detail_s2_1_x61_y2035_w127_h127, ImageView.ScaleType.FIT_CENTER);
            settings.setClickable(true);
            settings.setContentDescription(StringDecoder.decode("").intern());
            settings.setOnClickListener(view -> openCustomEmojiPicker(context));
            grid.addView(settings, LayoutHelper.createFrame(s(48), s(48), Gravity.TOP | Gravity.LEFT, s(18), s(5), 0, 0));
        }
        for (int i = 0; i < items.size(); i++) {
            addChatEmojiCell(context, grid, items.get(i), i + offset);
        }
    }

    private void bindMemberLongPressMenuSlices(List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (longPressMode == 7) {
            bindMenuRow(slices, 302, 624, 305, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 302, 748, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 302, 876, 306, 109, StringDecoder.decode("").intern());
            return;
        }
        if (longPressMode == 8) {
            bindMenuRow(slices, 297, 624, 305, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 297, 748, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 296, 872, 307, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 297, 995, 306, 109, StringDecoder.decode("").intern());
            return;
        }
        if (longPressMode == 5) {
            bindMenuRow(slices, 151, 479, 305, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 593, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 708, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 822, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 150, 936, 307, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1050, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1165, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1279, 306, 109, StringDecoder.decode("").intern());
            return;
        }
        if (longPressMode == 6) {
            bindMenuRow(slices, 151, 464, 305, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 574, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 691, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 804, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 150, 917, 307, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1030, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1139, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1252, 306, 109, StringDecoder.decode("").intern());
        }
    }

    private void bindMenuRow(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height, String tag) {
        // The complaint entry stays unbound while reporting is disabled for the account
        if (StringDecoder.decode("").intern().equals(tag) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        bindSlicesInRect(slices, x, y, width, height, () -> onLongPressMenuClicked(root.getContext(), tag));
    }

    private void bindMoreItemSlices(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, String tag, int x, int y, int width, int height) {
        bindSlicesInRect(slices, x, y, width, height, () -> onMoreItemClicked(context, tag));
    }

    private void bindMorePanelSlices(Context context, int channel, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (channel == 8) {
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 0, 1783, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 280, 1783, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 560, 1783, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 840, 1783, 285, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 0, 2070, 260, 180);
            hideMoreItemSlices(slices, 280, 2070, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 560, 2070, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 840, 2070, 285, 180);
            return;
        }
        if (channel == 9) {
            hideMoreItemSlices(slices, 300, 1783, 300, 300);
            moveMoreItemSlices(slices, 600, 1783, 525, 300, -282);
            bindMoreItemHitRect(context, slices, channel, StringDecoder.decode("").intern(), 0, 1783, 300, 300);
            bindMoreItemHitRect(context, slices, channel, StringDecoder.decode("").intern(), 300, 1783, 300, 300);
        }
    }

    private void bindMorePanelSwipe(Context context, int channel, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (channel != 8 && channel != 9) {
            return;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (!slice.centerIn(0, 1783, 1125, 653)) {
                continue;
            }
            attachMorePanelSwipe(context, slice.view, channel);
        }
    }

    // Makes every slice that fits inside the rectangle and is centered in it run the action on click
    private void bindSlicesInRect(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.widthPx > width || slice.heightPx > height) {
                continue;
            }
            if (!slice.centerIn(x, y, width, height)) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnClickListener(view -> action.run());
        }
    }
}
