/*
 * Holds fixed layout data for a five-state screen: for each state, one array of drawable slices
 * and one array of text boxes, each placed in a 375×812 design frame. Callers pick a state in one
 * of two ways: they index SKINS and TEXTS with a STATE_ value, or they call slicesForType and
 * textsForType. Both ways return the same shared arrays. All arrays are built once in the class's
 * static initializer through the slice and text factory helpers, and nothing in this class changes
 * them afterward.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.messenger.R;

/**
 * The class cannot be instantiated: it is final and its constructor is private, so only its static
 * members can be used.
 */
public final class GatBindingAccountMaterial {
    /**
     * Width of the design frame that every left and width value is measured against. Index 0 of
     * every slice array spans exactly 0 to 375, so a left of 19 lies 19/375, about 5.1%, across
     * the frame.
     */
    public static final float DESIGN_WIDTH = 375f;
    /**
     * Height of the same frame. Every top value here is below 812, and index 0 of each slice array
     * is 375 by 812.
     */
    public static final float DESIGN_HEIGHT = 812f;
    /**
     * State codes are also row indexes into SKINS and TEXTS, so they must stay 0 to 4 in the order
     * those arrays list their rows.
     */
    public static final int STATE_VERIFY = 0;
    public static final int STATE_ALIPAY = 1;
    public static final int STATE_WECHAT = 2;
    public static final int STATE_BANK = 3;
    public static final int STATE_USDT = 4;
    /**
     * The TYPE_ names carry the same values as the STATE_ names. A TYPE_ code therefore indexes
     * SKINS and TEXTS the same way, and a STATE_ code works in slicesForType and textsForType.
     */
    public static final int TYPE_VERIFY = STATE_VERIFY;
    public static final int TYPE_ALIPAY = STATE_ALIPAY;
    public static final int TYPE_WECHAT = STATE_WECHAT;
    public static final int TYPE_BANK = STATE_BANK;
    public static final int TYPE_USDT = STATE_USDT;

    private GatBindingAccountMaterial() {
    }

    /**
     * Immutable placement of one drawable resource: a resource id plus a rectangle in design-frame
     * units.
     */
    public static final class SliceSpec {
        /**
         * Label produced by StringDecoder._se_v1; no code in this class reads it.
         */
        public final String role;
        public final int drawableRes;
        /**
         * Holds the same id as drawableRes, because the constructor assigns both from one
         * parameter, so either field can be read.
         */
        public final int resId;
        /**
         * left and top give the top-left corner and width and height give the size, all in units
         * of the 375×812 frame rather than pixels.
         */
        public final float left;
        public final float top;
        public final float width;
        public final float height;

        /**
         * Private, so instances come only from the slice helper inside this class.
         */
        private SliceSpec(String role, int drawableRes, float left, float top, float width, float height) {
            this.role = role;
            this.drawableRes = drawableRes;
            this.resId = drawableRes;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Immutable description of one text box: its content, its styling and its rectangle in
     * design-frame units.
     */
    public static final class TextSpec {
        public final String typographyRole;
        public final String text;
        /**
         * Size in sp, kept separate from the box height: the single STATE_VERIFY text is 16 sp in
         * a box 17 units tall.
         */
        public final float sizeSp;
        /**
         * Packed ARGB int. Every value used here starts with 0xFF, so all text is fully opaque.
         * For example, 0xFFC10000 has red C1 and no green or blue.
         */
        public final int color;
        public final boolean bold;
        public final float left;
        public final float top;
        public final float width;
        public final float height;

        /**
         * Private, so only the text helper creates instances.
         */
        private TextSpec(String typographyRole, String text, float sizeSp, int color, boolean bold, float left, float top, float width, float height) {
            this.typographyRole = typographyRole;
            this.text = text;
            this.sizeSp = sizeSp;
            this.color = color;
            this.bold = bold;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Short factory so that each table row reads as one call. It adds no checks, so a negative
     * size or an unknown resource id passes through unchanged.
     */
    private static SliceSpec slice(String role, int drawableRes, float left, float top, float width, float height) {
        return new SliceSpec(role, drawableRes, left, top, width, height);
    }

    /**
     * Six slices, with index 0 covering the whole frame. Index 4 (55, 162.667, 259.667×34.333)
     * spans x 55 to 314.667 and y 162.667 to 197, which encloses the single box of
     * STATE_VERIFY_TEXTS at x 65.667 to 300 and y 169.667 to 186.667.
     */
    private static final SliceSpec[] STATE_VERIFY_SLICES = {
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s1_001, 0f, 0f, 375f, 812f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s1_002, 0f, 69.333f, 375f, 55.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s1_003, 19f, 87.667f, 16f, 19.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s1_004, 132.333f, 88f, 113f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s1_005, 55f, 162.667f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s1_006, 43.667f, 251.333f, 289.667f, 54f),
    };
    /**
     * 24 slices, and indexes 0 to 3 repeat the geometry used at indexes 0 to 3 of every state.
     * Index 10 (17×14.667 at top 191) is the piece whose left follows the state: 51 here, 138.333
     * in STATE_WECHAT_SLICES and 228.333 in STATE_BANK_SLICES. STATE_USDT_SLICES places it at
     * index 9 instead, at left 326 and top 206.333.
     */
    private static final SliceSpec[] STATE_ALIPAY_SLICES = {
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_001, 0f, 0f, 375f, 812f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_002, 0f, 69.333f, 375f, 55.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_003, 19f, 87.667f, 16f, 19.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_004, 132.333f, 88f, 113f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_005, 0f, 122.667f, 375f, 65.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_006, 18f, 140.667f, 75.667f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_007, 24.333f, 144f, 20.667f, 20.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_008, 112f, 141f, 62f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_009, 117f, 145.667f, 21f, 21f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_010, 22.667f, 203f, 332.667f, 233.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_011, 51f, 191f, 17f, 14.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_012, 192f, 141f, 79.667f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_013, 197.667f, 147.667f, 26f, 16f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_014, 290f, 141f, 67.333f, 28f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_015, 296f, 146.333f, 18.667f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_016, 50f, 239f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_017, 50f, 305.333f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_018, 50f, 374.667f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_019, 27f, 450.333f, 327.667f, 92.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_020, 24.333f, 561f, 334f, 119.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_021, 31f, 458.333f, 20.667f, 20.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_022, 172f, 464.333f, 37.333f, 37f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_023, 31.667f, 593.667f, 319.667f, 71f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s2_024, 126.667f, 711.333f, 106.667f, 32.333f),
    };
    /**
     * Also 24 slices, but from index 19 the order differs from STATE_ALIPAY_SLICES. Here the 21×21
     * square at 35.333, 454.333 comes before the 334×119.667 box, whereas ALIPAY lists that box at
     * index 19 and its square at index 20. Index-based code therefore cannot assume the same
     * element at the same index across states.
     */
    private static final SliceSpec[] STATE_WECHAT_SLICES = {
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_001, 0f, 0f, 375f, 812f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_002, 0f, 69.333f, 375f, 55.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_003, 19f, 87.667f, 16f, 19.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_004, 132.333f, 88f, 113f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_005, 0f, 122.667f, 375f, 65.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_006, 18f, 140.667f, 75.667f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_007, 24.333f, 144f, 20.667f, 20.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_008, 112f, 141f, 62f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_009, 117f, 145.667f, 21f, 21f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_010, 22.667f, 203f, 332.667f, 233.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_011, 138.333f, 191f, 17f, 14.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_012, 192f, 141f, 79.667f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_013, 197.667f, 147.667f, 26f, 16f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_014, 290f, 141f, 67.333f, 28f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_015, 296f, 146.333f, 18.667f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_016, 50f, 239f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_017, 50f, 305.333f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_018, 50f, 374.667f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_019, 27f, 450.333f, 327.667f, 92.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_020, 35.333f, 454.333f, 21f, 21f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_021, 165.333f, 464.333f, 37.333f, 37f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_022, 22.667f, 561f, 334f, 119.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_023, 30f, 593.667f, 319.667f, 71f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s3_024, 132f, 712.667f, 106.667f, 32.333f),
    };
    /**
     * 21 slices. Index 18 is the 334×119.667 box at top 451.333 instead of 561, so everything
     * below the three 259.667-wide rows moves up by about 110 units. As a result, the final
     * 106.667×32.333 piece sits at top 600.667 rather than 711.333.
     */
    private static final SliceSpec[] STATE_BANK_SLICES = {
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_001, 0f, 0f, 375f, 812f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_002, 0f, 69.333f, 375f, 55.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_003, 19f, 87.667f, 16f, 19.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_004, 132.333f, 88f, 113f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_005, 0f, 122.667f, 375f, 65.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_006, 18f, 140.667f, 75.667f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_007, 24.333f, 144f, 20.667f, 20.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_008, 112f, 141f, 62f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_009, 117f, 145.667f, 21f, 21f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_010, 22.667f, 203f, 332.667f, 233.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_011, 228.333f, 191f, 17f, 14.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_012, 192f, 141f, 79.667f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_013, 197.667f, 147.667f, 26f, 16f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_014, 290f, 141f, 67.333f, 28f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_015, 296f, 146.333f, 18.667f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_016, 50f, 239f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_017, 50f, 305.333f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_018, 50f, 374.667f, 259.667f, 34.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_019, 24.333f, 451.333f, 334f, 119.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_020, 31.667f, 484f, 319.667f, 71f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s4_021, 132f, 600.667f, 106.667f, 32.333f),
    };
    /**
     * 18 slices. There is no 332.667×233.333 panel and there are no 259.667-wide rows, so the
     * 327.667×92.667 box moves up to top 221 and the last piece sits at top 343.
     */
    private static final SliceSpec[] STATE_USDT_SLICES = {
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_001, 0f, 0f, 375f, 812f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_002, 0f, 69.333f, 375f, 55.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_003, 19f, 87.667f, 16f, 19.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_004, 132.333f, 88f, 113f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_005, 0f, 122.667f, 375f, 65.333f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_006, 18f, 140.667f, 75.667f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_007, 24.333f, 144f, 20.667f, 20.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_008, 112f, 141f, 62f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_009, 117f, 145.667f, 21f, 21f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_010, 326f, 206.333f, 17f, 14.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_011, 192f, 141f, 79.667f, 28.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_012, 197.667f, 147.667f, 26f, 16f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_013, 290f, 141f, 67.333f, 28f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_014, 296f, 146.333f, 18.667f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_015, 27.333f, 221f, 327.667f, 92.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_016, 32.333f, 225.667f, 18.667f, 18.667f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_017, 172.333f, 235f, 37.333f, 37f),
            slice(StringDecoder._se_v1("").intern(), R.drawable.im_bind_s5_018, 138f, 343f, 106.667f, 32.333f),
    };
    /**
     * One text, which lies within slice index 4 of STATE_VERIFY_SLICES.
     */
    private static final TextSpec[] STATE_VERIFY_TEXTS = {
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16f, 0xFF414141, false, 65.667f, 169.667f, 234.333f, 17f),
    };
    /**
     * Indexes 0 to 3 are four 12 sp labels in a row near top 149, at lefts 48, 141, 225.667 and
     * 320. The label whose index equals the state minus one is 0xFFFFFFFF and the other three are
     * 0xFF001DBA, so index 0 is white here. The last entry (16 sp at 146, 719.333, 68×15.333) lies
     * inside slice index 23, which spans x 126.667 to 233.333 and y 711.333 to 743.667.
     */
    private static final TextSpec[] STATE_ALIPAY_TEXTS = {
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFFFFFFFF, true, 48f, 149f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 141f, 149.333f, 24.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 225.667f, 149f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 320f, 151f, 31.333f, 9f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 53f, 219.667f, 46f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 52.667f, 286f, 59.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 52.667f, 355.333f, 59.667f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF454545, true, 145f, 516.333f, 98f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFFC10000, true, 160.333f, 574f, 54f, 11.333f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 10f, 0xFFC10000, true, 42.667f, 605.667f, 298f, 45f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16f, 0xFFFFFFFF, true, 146f, 719.333f, 68f, 15.333f),
    };
    /**
     * Index 1 is the white label because STATE_WECHAT is 2. Compared with ALIPAY, indexes 5 and 6
     * narrow to widths 35.333 and 47.667, and index 7 widens to 127 at left 123.
     */
    private static final TextSpec[] STATE_WECHAT_TEXTS = {
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 48f, 149f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFFFFFFFF, true, 141f, 149.333f, 24.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 225.667f, 149f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 320f, 151f, 31.333f, 9f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 53f, 219.667f, 46f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 52.667f, 286f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 52.667f, 355.333f, 47.667f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF454545, true, 123f, 516.333f, 127f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFFC10000, true, 158.667f, 574f, 54f, 11.333f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 10f, 0xFFC10000, true, 41f, 605.667f, 298f, 45f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16f, 0xFFFFFFFF, true, 151.333f, 720.667f, 68f, 15.333f),
    };
    /**
     * Index 2 is the white label for STATE_BANK. The two 0xFFC10000 texts and the 16 sp text move
     * up to tops 464.333, 496 and 608.667, about 110 units above ALIPAY's, matching the shifted
     * slices.
     */
    private static final TextSpec[] STATE_BANK_TEXTS = {
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 48f, 149f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 141f, 149.333f, 24.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFFFFFFFF, true, 225.667f, 149f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 320f, 151f, 31.333f, 9f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 53f, 219.667f, 34f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 53f, 286f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 53f, 355.333f, 47f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFFC10000, true, 160.333f, 464.333f, 54f, 11.333f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 10f, 0xFFC10000, true, 42.667f, 496f, 298f, 45f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16f, 0xFFFFFFFF, true, 151.333f, 608.667f, 68f, 15.333f),
    };
    /**
     * Index 3 is the white label for STATE_USDT. The last of the seven texts (157.333 to 225.333
     * across, 351 to 366.333 down) lies inside slice index 17, which spans x 138 to 244.667 and y
     * 343 to 375.333.
     */
    private static final TextSpec[] STATE_USDT_TEXTS = {
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 48f, 149f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 141f, 149.333f, 24.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true, 225.667f, 149f, 35.333f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFFFFFFFF, true, 320f, 151f, 31.333f, 9f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF000000, true, 32.667f, 198f, 47f, 11.333f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12f, 0xFF6C6C6C, true, 145.333f, 287f, 98f, 11.667f),
            text(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16f, 0xFFFFFFFF, true, 157.333f, 351f, 68f, 15.333f),
    };

    /**
     * Row order must match the STATE_ values: SKINS[STATE_BANK] is SKINS[3], which is
     * STATE_BANK_SLICES. Unlike slicesForType, indexing with a value outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException. This field must stay below the arrays it lists, because Java
     * rejects a simple-name forward reference in a static initializer.
     */
    public static final SliceSpec[][] SKINS = {
            STATE_VERIFY_SLICES,
            STATE_ALIPAY_SLICES,
            STATE_WECHAT_SLICES,
            STATE_BANK_SLICES,
            STATE_USDT_SLICES,
    };

    /**
     * Follows the same order and bounds rule as SKINS, so TEXTS[s] and SKINS[s] describe the same
     * state for each s from 0 to 4.
     */
    public static final TextSpec[][] TEXTS = {
            STATE_VERIFY_TEXTS,
            STATE_ALIPAY_TEXTS,
            STATE_WECHAT_TEXTS,
            STATE_BANK_TEXTS,
            STATE_USDT_TEXTS,
    };

    /**
     * Returns the shared array, not a copy, so replacing an element through the result also
     * changes what SKINS and later calls see. Any code other than 1 to 4, such as -1 or 7, falls
     * through to STATE_VERIFY_SLICES.
     */
    public static SliceSpec[] slicesForType(int type) {
        switch (type) {
            case TYPE_ALIPAY:
                return STATE_ALIPAY_SLICES;
            case TYPE_WECHAT:
                return STATE_WECHAT_SLICES;
            case TYPE_BANK:
                return STATE_BANK_SLICES;
            case TYPE_USDT:
                return STATE_USDT_SLICES;
            // TYPE_VERIFY shares the default branch, so 0 and unknown codes give the same six
            // slices.
            case TYPE_VERIFY:
            default:
                return STATE_VERIFY_SLICES;
        }
    }

    /**
     * Uses the same mapping and fallback as slicesForType, so textsForType(9) returns the
     * one-entry STATE_VERIFY_TEXTS. Called with the same code, the two methods always return
     * arrays for the same state.
     */
    public static TextSpec[] textsForType(int type) {
        switch (type) {
            case TYPE_ALIPAY:
                return STATE_ALIPAY_TEXTS;
            case TYPE_WECHAT:
                return STATE_WECHAT_TEXTS;
            case TYPE_BANK:
                return STATE_BANK_TEXTS;
            case TYPE_USDT:
                return STATE_USDT_TEXTS;
            case TYPE_VERIFY:
            default:
                return STATE_VERIFY_TEXTS;
        }
    }

    /**
     * Counterpart of slice for TextSpec. Although it is declared below the tables, a static method
     * can be called from earlier static initializers, so the text tables can use it.
     */
    private static TextSpec text(String typographyRole, String text, float sizeSp, int color, boolean bold, float left, float top, float width, float height) {
        return new TextSpec(typographyRole, text, sizeSp, color, bold, left, top, width, height);
    }
}
