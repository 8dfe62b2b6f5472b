/*
 * Builds screens from pre-sliced drawables: the layers for one state are found by reflecting over
 * R.drawable names that embed a prefix, an index and bounds in 3x source pixels. They are then
 * sorted into paint order, filtered, and added to a FrameLayout as absolutely positioned
 * ImageViews. Every position and size goes through sourceDp, so images and the tap targets from
 * addClickPx scale together with the display width. Callers get back RenderedSlice records holding
 * each view and its source-pixel bounds, for hit-testing with centerIn or matches.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.decode.StringDecoder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;

final class GatSliceStateRenderer {
    // 切图坐标按 3 倍图像素给出，再按 375dp 设计宽度等比缩放。
    private static final float SOURCE_SCALE = 3.0f;

    private GatSliceStateRenderer() {
    }

    /**
     * Adds an invisible view that is still clickable, so it absorbs taps over the given
     * source-pixel rectangle even when onClick is null.
     */
    static void addClickPx(FrameLayout parent, int leftPx, int topPx, int widthPx, int heightPx, Runnable onClick) {
        View clickView = new View(parent.getContext());
        clickView.setClickable(true);
        clickView.setOnClickListener(view -> {
            if (onClick != null) {
                onClick.run();
            }
        });
        addViewPx(parent, clickView, leftPx, topPx, widthPx, heightPx);
    }

    /**
     * Converts all four source-pixel values with sourceDp and pins the view by left and top
     * margins, so it lands where the slice sits on the 3x design.
     */
    static void addViewPx(FrameLayout parent, View view, int leftPx, int topPx, int widthPx, int heightPx) {
        parent.addView(view, LayoutHelper.createFrame(
                sourceDp(widthPx),
                sourceDp(heightPx),
                Gravity.LEFT | Gravity.TOP,
                sourceDp(leftPx),
                sourceDp(topPx),
                0,
                0
        ));
    }

    /**
     * Scans every R.drawable field and keeps those whose full name matches the pattern built
     * around the quoted prefix; group 1 being present marks a text layer, and groups 2 to 6 give
     * index, left, top, width and height.
     */
    private static List<SliceLayer> collectLayers(String prefix) {
        Pattern pattern = Pattern.compile(StringDecoder._se_v1("").intern()
                + Pattern.quote(prefix)
                + StringDecoder._se_v1("").intern());

        ArrayList<SliceLayer> layers = new ArrayList<>();
        for (Field field : R.drawable.class.getFields()) {
            Matcher matcher = pattern.matcher(field.getName());
            if (!matcher.matches()) {
                continue;
            }
            // A field that cannot be read or a number that fails to parse, for example one too
            // large for an int, drops only that entry; the rest of the scan goes on.
            try {
                int resId = field.getInt(null);
                boolean text = matcher.group(1) != null;
                int index = Integer.parseInt(matcher.group(2));
                int leftPx = Integer.parseInt(matcher.group(3));
                int topPx = Integer.parseInt(matcher.group(4));
                int widthPx = Integer.parseInt(matcher.group(5));
                int heightPx = Integer.parseInt(matcher.group(6));
                layers.add(new SliceLayer(resId, text, index, leftPx, topPx, widthPx, heightPx));
            } catch (Exception ignored) {
            }
        }
        return layers;
    }

    static List<RenderedSlice> drawAddFriendState(FrameLayout parent, Context context, int state, boolean withText) {
        // Draws a state with its full-screen background left out, since clipTopToBottom is true.
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, withText, true, Integer.MIN_VALUE, true);
    }

    static List<RenderedSlice> drawAdminLongPressMenuOverlay(FrameLayout parent, Context context, int state, int translateX, int translateY) {
        // Places the overlay shifted by the translation, but the returned slices keep their
        // untranslated coordinates because explicitCoordinates is true.
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, true, true, Integer.MIN_VALUE, true, translateX, translateY, true);
    }

    static List<RenderedSlice> drawAdminLongPressState(FrameLayout parent, Context context, int state) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, true, true);
    }

    static List<RenderedSlice> drawChatDetailState(FrameLayout parent, Context context, int state) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, true, true);
    }

    static List<RenderedSlice> drawChatDetailStateRegion(FrameLayout parent, Context context, int clipTopPx, int clipBottomPx) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + clipTopPx, true, true, clipBottomPx);
    }

    static List<RenderedSlice> drawCollectState(FrameLayout parent, Context context, int state, boolean withText) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, withText, true);
    }

    static List<RenderedSlice> drawMemberGroupPageState(FrameLayout parent, Context context, int state) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, true, true);
    }

    static List<RenderedSlice> drawMemberLongPressMenuOverlay(FrameLayout parent, Context context, int state) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, true, true, Integer.MIN_VALUE, true);
    }

    static List<RenderedSlice> drawMemberLongPressMenuOverlay(FrameLayout parent, Context context, int state, int translateX, int translateY) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, true, true, Integer.MIN_VALUE, true, translateX, translateY, true);
    }

    static List<RenderedSlice> drawMemberLongPressState(FrameLayout parent, Context context, int state) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, true, true);
    }

    /**
     * The overload chain fills defaults: Integer.MIN_VALUE means no bottom clip, then no
     * background skip, no translation and translated coordinates in the result.
     */
    private static List<RenderedSlice> drawState(FrameLayout parent, Context context, String prefix, boolean withText, boolean keepBackgroundFirst) {
        return drawState(parent, context, prefix, withText, keepBackgroundFirst, Integer.MIN_VALUE);
    }

    private static List<RenderedSlice> drawState(FrameLayout parent, Context context, String prefix, boolean withText, boolean keepBackgroundFirst, int clipBottomPx) {
        return drawState(parent, context, prefix, withText, keepBackgroundFirst, clipBottomPx, false);
    }

    private static List<RenderedSlice> drawState(FrameLayout parent, Context context, String prefix, boolean withText, boolean keepBackgroundFirst, int clipBottomPx, boolean clipTopToBottom) {
        return drawState(parent, context, prefix, withText, keepBackgroundFirst, clipBottomPx, clipTopToBottom, 0, 0, false);
    }

    private static List<RenderedSlice> drawState(FrameLayout parent, Context context, String prefix, boolean withText, boolean keepBackgroundFirst, int clipBottomPx, boolean clipTopToBottom, int translateXPx, int translateYPx, boolean explicitCoordinates) {
        List<SliceLayer> layers = collectLayers(prefix);
        ArrayList<RenderedSlice> rendered = new ArrayList<>();
        // Only the two prefixes compared here switch the sort to rank layers with
        // memberGroupRedPacketRank first.
        boolean memberGroupLayout = (StringDecoder._se_v1("").intern().equals(prefix) || StringDecoder._se_v1("").intern().equals(prefix));
        // Views added later draw on top in a FrameLayout, so this order decides stacking: full
        // backgrounds first, images before text, larger areas first when keepBackgroundFirst is
        // set, then by index.
        Collections.sort(layers, (a, b) -> {
            if (memberGroupLayout) {
                int aRed = memberGroupRedPacketRank(a);
                int bRed = memberGroupRedPacketRank(b);
                if (aRed != bRed) {
                    return Integer.compare(aRed, bRed);
                }
            }
            if (a.fullBackground != b.fullBackground) {
                return a.fullBackground ? -1 : 1;
            }
            if (a.text != b.text) {
                return a.text ? 1 : -1;
            }
            if (keepBackgroundFirst) {
                int areaCompare = Integer.compare(b.areaPx(), a.areaPx());
                if (areaCompare != 0) {
                    return areaCompare;
                }
            }
            return Integer.compare(a.index, b.index);
        });

        for (SliceLayer layer : layers) {
            // With a clip limit, full backgrounds and any layer starting above it are skipped;
            // with clipBottomPx 900, a layer at top 600 is dropped and one at top 950 is kept.
            if (clipTopToBottom && layer.fullBackground) {
                continue;
            }
            if (clipBottomPx != Integer.MIN_VALUE && (layer.fullBackground || layer.topPx < clipBottomPx)) {
                continue;
            }
            if (layer.text && !withText) {
                continue;
            }
            // Slices are decorative, so they are hidden from accessibility and stretched with
            // FIT_XY to the exact slice bounds.
            ImageView image = new ImageView(context);
            image.setImageResource(layer.resId);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addViewPx(parent, image, layer.leftPx + translateXPx, layer.topPx + translateYPx, layer.widthPx, layer.heightPx);
            // When explicitCoordinates is set, the record keeps design coordinates while the view
            // itself is drawn translated, so hit tests stay in the untranslated source space.
            rendered.add(new RenderedSlice(
                    image,
                    layer.text,
                    layer.index,
                    explicitCoordinates ? layer.leftPx : layer.leftPx + translateXPx,
                    explicitCoordinates ? layer.topPx : layer.topPx + translateYPx,
                    layer.widthPx,
                    layer.heightPx
            ));
        }
        return rendered;
    }

    static List<RenderedSlice> drawTransferState(FrameLayout parent, Context context, int state, boolean withText) {
        return drawState(parent, context, StringDecoder._se_v1("").intern() + state, withText, true);
    }

    /**
     * Ranks, lowest painted first: full backgrounds 0, a full-width strip under 500 px at the
     * origin 1, a non-text slice 979 px wide and over 1500 px tall 2, other images 3, text 4.
     */
    private static int memberGroupRedPacketRank(SliceLayer layer) {
        if (layer.fullBackground) {
            return 0;
        }
        if (!layer.text && layer.leftPx == 0 && layer.topPx == 0 && layer.widthPx == 1125 && layer.heightPx < 500) {
            return 1;
        }
        if (!layer.text && layer.widthPx == 979 && layer.heightPx > 1500) {
            return 2;
        }
        return layer.text ? 4 : 3;
    }

    /**
     * Converts the display width to dp and divides it by the 375 dp design width; a width of 0 or
     * less falls back to 375, giving a factor of 1.
     */
    private static float scaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) {
            width = 375.0f;
        }
        return width / 375.0f;
    }

    /**
     * Example: a 1125 px source width becomes 375 dp on a 375 dp screen and about 411 dp on a 411
     * dp screen (factor 1.096).
     */
    private static float sourceDp(int sourcePx) {
        return sourcePx / SOURCE_SCALE * scaleFactor();
    }

    /**
     * Result record for one drawn slice; its bounds are in source pixels, not dp.
     */
    static final class RenderedSlice {
        final ImageView view;
        final boolean text;
        final int index;
        final int leftPx;
        final int topPx;
        final int widthPx;
        final int heightPx;

        RenderedSlice(ImageView view, boolean text, int index, int leftPx, int topPx, int widthPx, int heightPx) {
            this.view = view;
            this.text = text;
            this.index = index;
            this.leftPx = leftPx;
            this.topPx = topPx;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
        }

        /**
         * Uses integer division for the centre and inclusive edges: a slice at left 100 and width
         * 51 has centreX 125, which lies inside a box spanning 125 to 200.
         */
        boolean centerIn(int leftPx, int topPx, int widthPx, int heightPx) {
            int centerX = this.leftPx + this.widthPx / 2;
            int centerY = this.topPx + this.heightPx / 2;
            return centerX >= leftPx && centerX <= leftPx + widthPx
                    && centerY >= topPx && centerY <= topPx + heightPx;
        }

        /**
         * Requires all four bounds to be exactly equal, so it only finds a slice by its precise
         * source rectangle.
         */
        boolean matches(int leftPx, int topPx, int widthPx, int heightPx) {
            return this.leftPx == leftPx && this.topPx == topPx && this.widthPx == widthPx && this.heightPx == heightPx;
        }
    }

    /**
     * One drawable parsed from its resource name, before filtering and drawing.
     */
    private static final class SliceLayer {
        final int resId;
        final boolean text;
        final int index;
        final int leftPx;
        final int topPx;
        final int widthPx;
        final int heightPx;
        final boolean fullBackground;

        SliceLayer(int resId, boolean text, int index, int leftPx, int topPx, int widthPx, int heightPx) {
            this.resId = resId;
            this.text = text;
            this.index = index;
            this.leftPx = leftPx;
            this.topPx = topPx;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            // A slice counts as a full background when it is an image at the origin covering at
            // least 1125 by 2436 source pixels, which is 375 by 812 dp at 3x.
            this.fullBackground = !text && leftPx == 0 && topPx == 0 && widthPx >= 1125 && heightPx >= 2436;
        }

        /**
         * Used only for ordering; no overflow arises as long as slice sizes stay in screen ranges.
         */
        int areaPx() {
            return widthPx * heightPx;
        }
    }
}
