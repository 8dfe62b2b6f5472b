/*
 * Shows a full-screen voice call page in one of four states (incoming, outgoing, active muted,
 * active open), with all sizes laid out for a 375 dp wide design and multiplied by a factor taken
 * from the screen width. createView computes that factor, creates one root FrameLayout and calls
 * rebuild, which clears the root and builds every view again from callState, micOn, speakerOn and
 * the peer fields. Each click handler changes callState and then calls rebuild, so there is no
 * partial view update. setInitialStateForQa and setPeerInfo only set fields that rebuild reads, so
 * calling them before createView makes the first build show them. When neither a peer name nor a
 * uid is set, rebuild hands the whole screen to GatSliceStateRenderer and adds fixed hit areas
 * instead of its own views.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

public class GatVoiceCallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
	/**
	 * Every dp size and offset in this layout is for a screen of this width and goes through
	 * scalePx or scaleFloat before use.
	 */
	private static final int DESIGN_WIDTH_DP = 375;

	/**
	 * The order matters: cycleState wraps these with modulo 4, and the toggles treat any value
	 * from STATE_ACTIVE_MUTED upward as an active call.
	 */
	private static final int STATE_INCOMING = 0;
	private static final int STATE_OUTGOING = 1;
	private static final int STATE_ACTIVE_MUTED = 2;
	private static final int STATE_ACTIVE_OPEN = 3;

	private FrameLayout root;
	/**
	 * Screen width in dp divided by DESIGN_WIDTH_DP; set in createView before any view is built.
	 */
	private float scaleFactor = 1f;
	private int callState;
	/**
	 * Both flags are overwritten during rebuild before buildControls reads them to choose icons.
	 */
	private boolean micOn = true;
	private boolean speakerOn = false;
	/**
	 * Never null: setPeerInfo stores an empty string in place of null, and whether either field is
	 * non-empty decides between the built layout and the slice page.
	 */
	private String peerDisplayName = "";
	private String peerDisplayUid = "";

	@Override
	public boolean shouldDimParentTabs() {
		return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
	}

	@Override
	public String toString() {
		// Returns the interned result of the decoder call.
		return StringDecoder._se_v1("").intern();
	}

	@Override
	public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
		// Parent tabs may never slide from this screen, whatever the event or direction.
		return false;
	}

	@Override
	public BlurredBackgroundSourceRenderNode getGlassSource() {
		return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
	}

	@Override
	public void onParentScrollToTop() {
		MainTabsActivity.TabFragmentDelegate.super.onParentScrollToTop();
	}

	@Override
	public int parentTabsDimColor() {
		return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
	}

	/**
	 * Each branch accepts any of four strings; anything else, null included (String.equals returns
	 * false for null), falls to STATE_INCOMING. Returns this for chaining.
	 */
	public GatVoiceCallActivity setInitialStateForQa(String state) {
		if (StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
			callState = STATE_OUTGOING;
		} else if (StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
			callState = STATE_ACTIVE_MUTED;
		} else if (StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
			callState = STATE_ACTIVE_OPEN;
		} else {
			callState = STATE_INCOMING;
		}
		return this;
	}

	public GatVoiceCallActivity setPeerInfo(String displayName, String uid) {
		// Trimming means a name of only spaces becomes empty and counts as no peer info, so "  "
		// with a null uid still leads to the slice page.
		peerDisplayName = displayName == null ? "" : displayName.trim();
		peerDisplayUid = uid == null ? "" : uid.trim();
		return this;
	}

	@Override
	public View createView(Context context) {
		// The screen draws its own back button, so the action bar is not put in the container.
		actionBar.setAddToContainer(false);
		// Must run before rebuild, because scalePx reads scaleFactor.
		updateScaleFactor();
		root = new FrameLayout(context);
		rebuild(context);
		fragmentView = root;
		return fragmentView;
	}

	private void rebuild(Context context) {
		// Old views and their listeners are dropped here; each listener holds the same context and
		// calls rebuild again.
		root.removeAllViews();
		root.setBackground(verticalGradient(0xFF292BD9, 0xFF67CDF8));
		// When the slice page is drawn, none of the views below are added.
		if (buildSlicePage(context)) {
			return;
		}

		ImageView back = addImage(root, context, R.drawable.im_voice_call_collapse, 18, 18, 20, 22, ImageView.ScaleType.FIT_CENTER);
		back.setClickable(true);
		back.setOnClickListener(v -> finishFragment());

		// Incoming and outgoing share buildInviteState; outgoing also gets a title line that puts
		// the peer name between two fixed pieces.
		if (callState == STATE_INCOMING) {
			buildInviteState(context, R.drawable.im_voice_call_avatar_duck_large, displayPeerName(StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern(), false);
		} else if (callState == STATE_OUTGOING) {
			String peerName = displayPeerName(StringDecoder._se_v1("").intern());
			TextView title = text(context, StringDecoder._se_v1("").intern() + peerName + StringDecoder._se_v1("").intern(), 18, 0xffffffff, true);
			title.setGravity(Gravity.CENTER);
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);
			addView(root, title, DESIGN_WIDTH_DP, 28, 0, 68);
			buildInviteState(context, R.drawable.im_voice_call_avatar_nezha_large, peerName, StringDecoder._se_v1("").intern(), true);
		} else {
			TextView title = text(context, StringDecoder._se_v1("").intern(), 18, 0xffffffff, true);
			title.setGravity(Gravity.CENTER);
			addView(root, title, DESIGN_WIDTH_DP, 26, 0, 69);

			// Active states use a larger 190 dp avatar; tapping it moves to the next state.
			View avatar = addAvatar(root, context, R.drawable.im_voice_call_avatar_nezha_large, 190, 190, 93, 202);
			avatar.setClickable(true);
			avatar.setOnClickListener(v -> cycleState(context));

			String partnerName = displayPeerName(StringDecoder._se_v1("").intern());
			TextView partner = text(context, partnerName, 19, 0xffffffff, true);
			partner.setGravity(Gravity.CENTER);
			partner.setSingleLine(true);
			partner.setEllipsize(TextUtils.TruncateAt.END);
			addView(root, partner, DESIGN_WIDTH_DP, 28, 0, 412);

			// Mic and speaker are both on only in STATE_ACTIVE_OPEN and both off when muted, and
			// the control labels follow the same flags.
			micOn = callState == STATE_ACTIVE_OPEN;
			speakerOn = callState == STATE_ACTIVE_OPEN;
			buildControls(context, micOn ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
					speakerOn ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
		}
	}

	// Without peer info, shows the static slice page with pixel-positioned hit areas.
	private boolean buildSlicePage(Context context) {
		// Returns true after drawing so rebuild stops early; the hit rectangles are passed as
		// given and do not go through scalePx.
		if (hasDynamicPeerInfo()) {
			return false;
		}
		// voiceSliceState picks which drawing the renderer uses for the current callState.
		GatSliceStateRenderer.drawChatDetailState(root, context, voiceSliceState());
		// The top-left area and the bottom centre close the screen, the large middle area cycles
		// the state, and the two bottom side areas switch between the active states.
		addSliceHit(context, 0, 40, 180, 180, v -> finishFragment());
		addSliceHit(context, 250, 520, 620, 650, v -> cycleState(context));
		addSliceHit(context, 70, 1880, 240, 260, v -> toggleActiveControls(context));
		addSliceHit(context, 360, 1860, 420, 260, v -> finishFragment());
		addSliceHit(context, 820, 1880, 250, 260, v -> toggleActiveControls(context));
		return true;
	}

	private void buildInviteState(Context context, int avatarRes, String name, String tip, boolean outgoing) {
		// The outgoing layout sits a few dp lower (177 against 174, and likewise below) to leave
		// room for its title.
		View avatar = addAvatar(root, context, avatarRes, 152, 152, 111, outgoing ? 177 : 174);
		avatar.setClickable(true);
		avatar.setOnClickListener(v -> cycleState(context));

		TextView partner = text(context, name, 18, 0xffffffff, true);
		partner.setGravity(Gravity.CENTER);
		partner.setSingleLine(true);
		partner.setEllipsize(TextUtils.TruncateAt.END);
		addView(root, partner, DESIGN_WIDTH_DP, 28, 0, outgoing ? 389 : 385);

		TextView status = text(context, tip, 17, 0xffffffff, true);
		status.setGravity(Gravity.CENTER);
		addView(root, status, DESIGN_WIDTH_DP, 28, 0, outgoing ? 444 : 440);

		// Invite states always show the mic-on icon and the speaker-off icon.
		micOn = true;
		speakerOn = false;
		buildControls(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
	}

	private void buildControls(Context context, String leftLabel, String rightLabel) {
		// The navigation bar height in dp is added to every bottom margin so the controls stay
		// above it; at 126 px and density 3 that is 42 dp, giving controlY 120 before scaling.
		int safeBottom = safeBottomDp();
		int controlY = 78 + safeBottom;

		FrameLayout left = iconButton(context);
		root.addView(left, LayoutHelper.createFrame(scalePx(54), scalePx(54), Gravity.BOTTOM | Gravity.LEFT, scalePx(37), 0, 0, scalePx(controlY)));
		left.setOnClickListener(v -> {
			// Only active states react; taps while incoming or outgoing do nothing.
			if (callState >= STATE_ACTIVE_MUTED) {
				callState = callState == STATE_ACTIVE_OPEN ? STATE_ACTIVE_MUTED : STATE_ACTIVE_OPEN;
				rebuild(context);
			}
		});
		left.addView(cutImage(context, micOn ? R.drawable.im_voice_call_mic_on : R.drawable.im_voice_call_mic_off, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));

		FrameLayout hangup = new FrameLayout(context);
		hangup.setClickable(true);
		hangup.setOnClickListener(v -> finishFragment());
		// The hang-up pill is 119 by 42 dp and sits 7 dp higher than the side buttons (85 against
		// 78).
		root.addView(hangup, LayoutHelper.createFrame(scalePx(119), scalePx(42), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, scalePx(85 + safeBottom)));
		hangup.addView(cutImage(context, R.drawable.im_voice_call_hangup_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
		hangup.addView(cutImage(context, R.drawable.im_voice_call_hangup_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scalePx(36), scalePx(13), Gravity.CENTER));

		FrameLayout right = iconButton(context);
		root.addView(right, LayoutHelper.createFrame(scalePx(54), scalePx(54), Gravity.BOTTOM | Gravity.RIGHT, 0, 0, scalePx(37), scalePx(controlY)));
		right.setOnClickListener(v -> {
			if (callState >= STATE_ACTIVE_MUTED) {
				callState = callState == STATE_ACTIVE_OPEN ? STATE_ACTIVE_MUTED : STATE_ACTIVE_OPEN;
				rebuild(context);
			}
		});
		right.addView(cutImage(context, R.drawable.im_voice_call_speaker_bg, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));
		// Speaker on uses the platform icon tinted white; speaker off uses the app drawable at its
		// own size.
		if (speakerOn) {
			ImageView icon = cutImage(context, android.R.drawable.ic_lock_silent_mode_off, ImageView.ScaleType.FIT_CENTER);
			icon.setColorFilter(0xffffffff);
			right.addView(icon, LayoutHelper.createFrame(scalePx(39), scalePx(39), Gravity.CENTER));
		} else {
			right.addView(cutImage(context, R.drawable.im_voice_call_speaker_off, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scalePx(42), scalePx(37), Gravity.CENTER));
		}

		TextView leftText = text(context, leftLabel, 17, 0xffffffff, true);
		leftText.setGravity(Gravity.CENTER);
		// All three labels share a bottom margin 34 dp above the navigation bar; the right one is
		// 128 dp wide, the others 118.
		root.addView(leftText, LayoutHelper.createFrame(scalePx(118), scalePx(28), Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, scalePx(safeBottomDp() + 34)));

		TextView centerText = text(context, StringDecoder._se_v1("").intern(), 17, 0xffffffff, true);
		centerText.setGravity(Gravity.CENTER);
		root.addView(centerText, LayoutHelper.createFrame(scalePx(118), scalePx(28), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, scalePx(safeBottomDp() + 34)));

		TextView rightText = text(context, rightLabel, 17, 0xffffffff, true);
		rightText.setGravity(Gravity.CENTER);
		root.addView(rightText, LayoutHelper.createFrame(scalePx(128), scalePx(28), Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 0, scalePx(safeBottomDp() + 34)));
	}

	private void cycleState(Context context) {
		// Goes 0, 1, 2, 3 and back, so STATE_ACTIVE_OPEN (3) wraps to STATE_INCOMING (0).
		callState = (callState + 1) % 4;
		rebuild(context);
	}

	private void toggleActiveControls(Context context) {
		// Swaps muted and open; in the two invite states nothing changes and no rebuild happens.
		if (callState >= STATE_ACTIVE_MUTED) {
			callState = callState == STATE_ACTIVE_OPEN ? STATE_ACTIVE_MUTED : STATE_ACTIVE_OPEN;
			rebuild(context);
		}
	}

	/**
	 * Maps each state to the slice number the renderer draws; incoming and any other value give
	 * 17.
	 */
	private int voiceSliceState() {
		if (callState == STATE_OUTGOING) {
			return 14;
		}
		if (callState == STATE_ACTIVE_MUTED) {
			return 15;
		}
		if (callState == STATE_ACTIVE_OPEN) {
			return 16;
		}
		return 17;
	}

	private void addSliceHit(Context context, int left, int top, int width, int height, View.OnClickListener listener) {
		View hit = new View(context);
		hit.setClickable(true);
		hit.setOnClickListener(listener);
		GatSliceStateRenderer.addViewPx(root, hit, left, top, width, height);
	}

	private int safeBottomDp() {
		// Returns 0 when the bar height or density is not known, which also keeps the division
		// below from dividing by zero.
		if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0f) {
			return 0;
		}
		return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
	}

	private FrameLayout iconButton(Context context) {
		FrameLayout button = new FrameLayout(context);
		button.setClickable(true);
		return button;
	}

	private void updateScaleFactor() {
		// For example, 1080 px at density 2.625 is about 411.4 dp, giving a factor of about 1.097;
		// a width of zero or less gives a factor of 1.
		float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
		if (width <= 0) {
			width = DESIGN_WIDTH_DP;
		}
		scaleFactor = width / DESIGN_WIDTH_DP;
	}

	private float scaleFloat(float value) {
		return value * scaleFactor;
	}

	private int scalePx(int value) {
		// Negative sizes such as -1 pass through unscaled; otherwise 54 at factor 1.097 rounds to
		// 59.
		if (value < 0) {
			return value;
		}
		return Math.round(value * scaleFactor);
	}

	private View addAvatar(FrameLayout parent, Context context, int drawable, int width, int height, int leftDp, int topDp) {
		// The avatar is center-cropped and then clipped to an oval the size of the view.
		CircleClipImageView image = new CircleClipImageView(context);
		image.setImageResource(drawable);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(parent, image, width, height, leftDp, topDp);
		return image;
	}

	private ImageView addImage(FrameLayout parent, Context context, int drawable, int width, int height, int leftDp, int topDp, ImageView.ScaleType scaleType) {
		ImageView image = cutImage(context, drawable, scaleType);
		addView(parent, image, width, height, leftDp, topDp);
		return image;
	}

	private void addView(FrameLayout parent, View view, int width, int height, int leftDp, int topDp) {
		// Views placed this way are anchored top-left, and both the size and the margins are
		// scaled.
		parent.addView(view, LayoutHelper.createFrame(scalePx(width), scalePx(height), Gravity.TOP | Gravity.LEFT, scalePx(leftDp), scalePx(topDp), 0, 0));
	}

	private ImageView cutImage(Context context, int drawable, ImageView.ScaleType scaleType) {
		ImageView image = new ImageView(context);
		image.setImageResource(drawable);
		image.setScaleType(scaleType);
		return image;
	}

	private TextView text(Context context, String value, int size, int color, boolean bold) {
		TextView view = new TextView(context);
		view.setText(value);
		// Text size is scaled too, so 18 becomes about 19.75 at factor 1.097.
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(size));
		view.setTextColor(color);
		view.setIncludeFontPadding(false);
		if (bold) {
			view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
		}
		return view;
	}

	private GradientDrawable verticalGradient(int topColor, int bottomColor) {
		// The fixed middle color gives a three-stop gradient from top to bottom.
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
				topColor,
				0xFF3580EA,
				bottomColor
		});
	}

	private String displayPeerName(String fallback) {
		// The name wins over the uid, and the fallback is used only when both are empty.
		if (!TextUtils.isEmpty(peerDisplayName)) {
			return peerDisplayName;
		}
		if (!TextUtils.isEmpty(peerDisplayUid)) {
			return peerDisplayUid;
		}
		return fallback;
	}

	private boolean hasDynamicPeerInfo() {
		// Uses the same emptiness test as displayPeerName, so the two methods agree on when a peer
		// is set.
		return !TextUtils.isEmpty(peerDisplayName) || !TextUtils.isEmpty(peerDisplayUid);
	}

	/**
	 * An image view whose drawing is clipped to the oval that fills its bounds.
	 */
	private static class CircleClipImageView extends AppCompatImageView {
		private final Path path = new Path();

		CircleClipImageView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The oval is rebuilt at each size change so the clip follows the current width and
			// height.
			path.reset();
			path.addOval(0, 0, w, h, Path.Direction.CW);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Saving and restoring the canvas keeps the clip from affecting anything drawn after
			// this view.
			int save = canvas.save();
			canvas.clipPath(path);
			super.onDraw(canvas);
			canvas.restoreToCount(save);
		}
	}
}
