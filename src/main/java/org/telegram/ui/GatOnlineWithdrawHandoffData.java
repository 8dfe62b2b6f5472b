package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.messenger.R;

final class GatOnlineWithdrawHandoffData {

    static final int STATE_CHAT_CANCEL = 0;
    static final int STATE_CHAT_CONFIRM = 1;
    static final int STATE_DETAIL_REVIEWING = 2;
    static final int STATE_DETAIL_SUCCESS = 3;
    static final int STATE_DETAIL_CANCELLED = 4;

    private GatOnlineWithdrawHandoffData() {
    }

    static final class SliceSpec {
        final int state;
        final int resId;
        final float x;
        final float y;
        final float w;
        final float h;
        final String action;

        SliceSpec(int state, int resId, float x, float y, float w, float h, String action) {
            this.state = state;
            this.resId = resId;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }

    static final class TextSpec {
        final int state;
        final String key;
        final String value;
        final float textSize;
        final int color;
        final boolean bold;
        final int gravity;
        final float x;
        final float y;
        final float w;
        final float h;
        final String action;

        TextSpec(int state, String key, String value, float textSize, int color, boolean bold, int gravity, float x, float y, float w, float h, String action) {
            this.state = state;
            this.key = key;
            this.value = value;
            this.textSize = textSize;
            this.color = color;
            this.bold = bold;
            this.gravity = gravity;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }

    static final SliceSpec[] SLICES = new SliceSpec[]{
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_001, 0.0f, 0.0f, 375.0f, 812.0f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_002, 0.0f, 54.667f, 375.0f, 57.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_003, 0.0f, 736.0f, 375.0f, 76.0f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_004, 106.333f, 144.333f, 180.0f, 95.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_005, 294.333f, 154.0f, 68.667f, 71.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_006, 16.333f, 72.667f, 15.333f, 20.667f, StringDecoder._se_v1("").intern()),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_007, 282.333f, 760.667f, 34.667f, 36.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_008, 326.667f, 763.667f, 32.0f, 32.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_009, 59.0f, 761.667f, 212.333f, 32.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_010, 11.0f, 757.333f, 37.0f, 39.0f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_011, 327.0f, 81.333f, 21.0f, 6.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_012, 10.667f, 253.0f, 68.667f, 71.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_013, 115.667f, 150.333f, 20.0f, 21.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_014, 182.333f, 175.667f, 64.333f, 23.667f, ""),
            new SliceSpec(STATE_CHAT_CANCEL, R.drawable.im_online_withdraw_s1_015, 174.0f, 207.333f, 45.0f, 23.667f, StringDecoder._se_v1("").intern()),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_001, 0.0f, 0.0f, 375.0f, 812.0f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_002, 0.0f, 54.667f, 375.0f, 57.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_003, 0.0f, 736.0f, 375.0f, 76.0f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_004, 89.667f, 144.333f, 180.0f, 95.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_005, 12.667f, 154.0f, 68.667f, 71.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_006, 16.333f, 72.667f, 15.333f, 20.667f, StringDecoder._se_v1("").intern()),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_007, 282.333f, 760.667f, 34.667f, 36.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_008, 326.667f, 763.667f, 32.0f, 32.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_009, 59.0f, 761.667f, 212.333f, 32.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_010, 11.0f, 757.333f, 37.0f, 39.0f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_011, 327.0f, 81.333f, 21.0f, 6.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_012, 290.333f, 267.0f, 68.667f, 71.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_013, 242.0f, 150.333f, 20.0f, 21.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_014, 165.667f, 175.667f, 64.333f, 23.667f, ""),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_015, 118.667f, 207.333f, 45.0f, 23.667f, StringDecoder._se_v1("").intern()),
            new SliceSpec(STATE_CHAT_CONFIRM, R.drawable.im_online_withdraw_s2_016, 202.667f, 207.333f, 45.0f, 23.667f, StringDecoder._se_v1("").intern()),
            new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_001, 0.0f, 0.0f, 375.0f, 812.0f, ""),
            new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_002, 0.0f, 51.0f, 375.0f, 57.667f, ""),
            new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_003, 31.667f, 69.0f, 15.333f, 20.667f, StringDecoder._se_v1("").intern()),
            new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_004, 30.667f, 427.667f, 326.0f, 160.0f, ""),
            new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_005, 34.333f, 502.667f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_006, 34.333f, 466.667f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_007, 34.333f, 540.333f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_REVIEWING, R.drawable.im_online_withdraw_s3_008, 158.0f, 154.0f, 59.333f, 61.0f, ""),
            new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_001, 0.0f, 0.0f, 375.0f, 812.0f, ""),
            new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_002, 0.0f, 51.0f, 375.0f, 57.667f, ""),
            new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_003, 31.667f, 69.0f, 15.333f, 20.667f, StringDecoder._se_v1("").intern()),
            new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_004, 158.0f, 154.0f, 59.333f, 61.0f, ""),
            new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_005, 24.667f, 416.667f, 326.0f, 160.0f, ""),
            new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_006, 28.333f, 491.667f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_007, 28.333f, 455.667f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_SUCCESS, R.drawable.im_online_withdraw_s4_008, 28.333f, 529.333f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_001, 0.0f, 0.0f, 375.0f, 812.0f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_002, 0.0f, 51.0f, 375.0f, 57.667f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_003, 31.667f, 69.0f, 15.333f, 20.667f, StringDecoder._se_v1("").intern()),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_004, 158.0f, 154.0f, 59.333f, 61.0f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_005, 34.333f, 501.667f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_006, 34.333f, 539.333f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_007, 30.667f, 416.667f, 326.0f, 160.0f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_008, 34.333f, 491.667f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_009, 34.333f, 455.667f, 317.333f, 1.333f, ""),
            new SliceSpec(STATE_DETAIL_CANCELLED, R.drawable.im_online_withdraw_s5_010, 34.333f, 529.333f, 317.333f, 1.333f, "")
    };

    static final TextSpec[] TEXTS = new TextSpec[]{
            new TextSpec(STATE_CHAT_CANCEL, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 15.333f, 0xffffffff, true, 17, 185.667f, 213.333f, 21.667f, 9.667f, StringDecoder._se_v1("").intern()),
            new TextSpec(STATE_CHAT_CANCEL, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12.0f, 0xff000000, false, 19, 190.667f, 182.0f, 47.333f, 9.0f, ""),
            new TextSpec(STATE_CHAT_CANCEL, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12.0f, 0xff000000, false, 19, 147.333f, 181.667f, 26.0f, 11.667f, ""),
            new TextSpec(STATE_CHAT_CANCEL, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12.0f, 0xff0f8300, true, 17, 169.333f, 93.667f, 23.667f, 11.667f, ""),
            new TextSpec(STATE_CHAT_CANCEL, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff000000, true, 17, 154.0f, 75.0f, 63.333f, 15.333f, ""),
            new TextSpec(STATE_CHAT_CANCEL, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12.0f, 0xff000000, true, 19, 170.0f, 154.667f, 54.333f, 11.667f, ""),
            new TextSpec(STATE_CHAT_CONFIRM, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 15.333f, 0xffffffff, true, 17, 214.0f, 213.333f, 22.0f, 9.667f, StringDecoder._se_v1("").intern()),
            new TextSpec(STATE_CHAT_CONFIRM, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 15.333f, 0xffffffff, true, 17, 130.333f, 213.333f, 21.667f, 9.667f, StringDecoder._se_v1("").intern()),
            new TextSpec(STATE_CHAT_CONFIRM, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12.0f, 0xff000000, false, 19, 174.0f, 182.0f, 47.333f, 9.0f, ""),
            new TextSpec(STATE_CHAT_CONFIRM, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12.0f, 0xff000000, false, 19, 130.667f, 181.667f, 26.0f, 11.667f, ""),
            new TextSpec(STATE_CHAT_CONFIRM, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12.0f, 0xff0f8300, true, 17, 175.667f, 93.667f, 23.667f, 11.667f, ""),
            new TextSpec(STATE_CHAT_CONFIRM, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff000000, true, 19, 172.0f, 75.0f, 31.0f, 15.0f, ""),
            new TextSpec(STATE_CHAT_CONFIRM, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 12.0f, 0xff000000, true, 19, 153.333f, 154.667f, 54.333f, 11.667f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 40.0f, 0xff000000, true, 17, 113.667f, 325.667f, 152.0f, 31.333f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff3f3f3f, false, 19, 159.0f, 480.0f, 151.0f, 12.333f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 158.667f, 554.667f, 190.667f, 12.333f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 159.0f, 441.333f, 46.333f, 15.0f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 159.0f, 515.0f, 125.333f, 16.667f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 45.333f, 553.333f, 46.333f, 14.667f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 45.333f, 515.333f, 61.0f, 15.333f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 45.0f, 441.333f, 29.333f, 15.0f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 45.333f, 480.0f, 62.0f, 15.333f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 20.0f, 0xff444444, false, 17, 111.333f, 237.333f, 156.0f, 18.667f, ""),
            new TextSpec(STATE_DETAIL_REVIEWING, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 20.0f, 0xff000000, true, 17, 150.333f, 68.667f, 78.667f, 19.0f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff3f3f3f, false, 19, 153.0f, 469.0f, 151.0f, 12.333f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 152.667f, 543.667f, 190.667f, 12.333f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 153.0f, 430.333f, 46.333f, 15.0f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 153.0f, 504.0f, 125.333f, 16.667f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 39.333f, 542.333f, 46.333f, 14.667f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 39.333f, 504.333f, 61.0f, 15.333f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 39.0f, 430.333f, 29.333f, 15.0f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 39.333f, 469.0f, 62.0f, 15.333f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 40.0f, 0xff000000, true, 17, 113.667f, 325.667f, 152.0f, 31.333f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 20.0f, 0xff444444, false, 17, 118.0f, 236.667f, 118.0f, 18.667f, ""),
            new TextSpec(STATE_DETAIL_SUCCESS, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 20.0f, 0xff000000, true, 17, 150.333f, 68.667f, 78.667f, 19.0f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff3f3f3f, false, 19, 159.0f, 469.0f, 151.0f, 12.333f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 158.667f, 543.667f, 190.667f, 12.333f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 159.0f, 430.333f, 46.333f, 15.0f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff484848, false, 19, 159.0f, 504.0f, 125.333f, 16.667f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 45.333f, 542.333f, 46.333f, 14.667f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 45.333f, 504.333f, 61.0f, 15.333f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 45.0f, 430.333f, 29.333f, 15.0f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 16.0f, 0xff5f5f5f, false, 19, 45.333f, 469.0f, 62.0f, 15.333f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 40.0f, 0xff000000, true, 17, 113.667f, 325.667f, 152.0f, 31.333f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 20.0f, 0xff7a0000, false, 17, 114.667f, 237.333f, 158.333f, 18.667f, ""),
            new TextSpec(STATE_DETAIL_CANCELLED, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 20.0f, 0xff000000, true, 17, 150.333f, 68.667f, 78.667f, 19.0f, "")
    };
}
