/*
 * Shows a slider puzzle built from a JSON challenge and turns the user's drag into a JSON answer
 * string. The constructor checks the challenge's declared sizes against fixed constants and
 * decodes two base64 images, a background and a full-height piece strip. Touch events move pieceX
 * between 0 and MAX_X and sample it into trace through record, while onDraw paints both images and
 * a track whose knob follows pieceX. On release, answer holds the final position, the elapsed
 * milliseconds and the trace, and the completion callback runs. Every reset sets answer back to
 * null.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

final class GatCaptchaView extends View {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 180;
	private static final int PIECE_WIDTH = 52;
	/**
	 * 320 - 52 = 268, the rightmost left edge the piece can take while staying inside the
	 * background.
	 */
	private static final int MAX_X = WIDTH - PIECE_WIDTH;

	private final Bitmap background;
	private final Bitmap piece;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF rect = new RectF();
	/**
	 * Samples of pieceX with a time in milliseconds since startedAt; record keeps at most 60
	 * entries.
	 */
	private final ArrayList<JSONObject> trace = new ArrayList<>();
	private int pieceX;
	private String answer;
	private Runnable onDragComplete;
	private boolean dragging;
	private float touchStart;
	private long startedAt;
	private long lastTime;

	/**
	 * Throws if any declared size differs from the constants or if either image fails to decode,
	 * so a built view always holds both bitmaps at their expected pixel sizes.
	 */
	GatCaptchaView(Context context, JSONObject challenge) throws Exception {
		super(context);
		if (challenge.getInt(StringDecoder._se_v1("").intern()) != WIDTH || challenge.getInt(StringDecoder._se_v1("").intern()) != HEIGHT || challenge.getInt(StringDecoder._se_v1("").intern()) != PIECE_WIDTH) {
			throw new IllegalArgumentException();
		}
		background = decode(challenge.getString(StringDecoder._se_v1("").intern()), WIDTH, HEIGHT);
		piece = decode(challenge.getString(StringDecoder._se_v1("").intern()), PIECE_WIDTH, HEIGHT);
		setContentDescription(StringDecoder._se_v1("").intern());
	}

	/**
	 * Rejects input longer than two million characters before base64 decoding. It then decodes
	 * only the bounds, so an image of the wrong size is refused before its pixels are allocated.
	 * It throws IllegalArgumentException on a size mismatch or on undecodable data.
	 */
	private static Bitmap decode(String value, int width, int height) {
		if (value.length() > 2_000_000) {
			throw new IllegalArgumentException();
		}
		byte[] bytes = Base64.decode(value, Base64.DEFAULT);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		if (options.outWidth != width || options.outHeight != height) {
			throw new IllegalArgumentException();
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) {
			throw new IllegalArgumentException();
		}
		return bitmap;
	}

	private float imageHeight() {
		// Keeps the 320:180 ratio at the current view width; for example, a width of 640 gives
		// 360.
		return getWidth() * HEIGHT / (float) WIDTH;
	}

	private float knobWidth() {
		// 48dp, but never wider than the view itself.
		return Math.min(getWidth(), AndroidUtilities.dp(48));
	}

	private void record(long now, boolean force) throws Exception {
		// A sample that is not forced and comes within 16 ms of the previous one is dropped. The
		// first sample and forced ones, on down and up, always go in.
		if (!force && !trace.isEmpty() && now - lastTime < 16) {
			return;
		}
		// Keep the trace bounded by dropping every other inner point, keeping the first and last
		if (trace.size() == 60) {
			// With 60 entries, i runs 58, 56, down to 2 and removes 29 entries, leaving 31;
			// indices 0 and 59 survive, and removing from the high end first keeps the lower
			// indices valid.
			for (int i = trace.size() - 2; i > 0; i -= 2) {
				trace.remove(i);
			}
		}
		JSONObject item = new JSONObject();
		item.put(StringDecoder._se_v1("").intern(), pieceX);
		item.put(StringDecoder._se_v1("").intern(), now);
		trace.add(item);
		lastTime = now;
	}

	/**
	 * Puts the view back at its start: no answer, piece at the left, empty trace, and the parent
	 * may intercept touches again.
	 */
	private void resetDrag() {
		dragging = false;
		answer = null;
		pieceX = 0;
		trace.clear();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		invalidate();
	}

	/**
	 * Null until a drag ends with an up event, and null again after any reset.
	 */
	String answer() {
		return answer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float imageHeight = imageHeight();
		float scale = width / WIDTH;
		rect.set(0, 0, width, imageHeight);
		canvas.drawBitmap(background, null, rect, paint);
		// pieceX is in challenge pixels and is scaled to the view; at width 640 the scale is 2, so
		// pieceX 100 spans 200 to 304.
		rect.set(pieceX * scale, 0, (pieceX + PIECE_WIDTH) * scale, imageHeight);
		canvas.drawBitmap(piece, null, rect, paint);

		// The track starts 12dp below the image and is 44dp tall; onTouchEvent hit-tests this same
		// band.
		float top = imageHeight + AndroidUtilities.dp(12);
		float bottom = top + AndroidUtilities.dp(44);
		paint.setColor(0xffedf0f4);
		rect.set(0, top, width, bottom);
		canvas.drawRoundRect(rect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), paint);
		paint.setColor(0xff667085);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(AndroidUtilities.dp(14));
		float textY = top + (bottom - top - paint.ascent() - paint.descent()) / 2;
		canvas.drawText(StringDecoder._se_v1("").intern(), width / 2f, textY, paint);

		float knob = knobWidth();
		// Maps pieceX 0..268 onto a knob left edge of 0..width-knob, so the knob reaches the right
		// end exactly when the piece does.
		float knobLeft = pieceX * (width - knob) / MAX_X;
		paint.setColor(0xff2388ed);
		rect.set(knobLeft, top, knobLeft + knob, bottom);
		canvas.drawRoundRect(rect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), paint);
		paint.setColor(0xffffffff);
		paint.setTextSize(AndroidUtilities.dp(24));
		float iconY = top + (bottom - top - paint.ascent() - paint.descent()) / 2;
		canvas.drawText(StringDecoder._se_v1("").intern(), knobLeft + knob / 2, iconY, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the scaled image height plus 60dp, which covers the 12dp gap and the 44dp
		// track.
		int width = resolveSize(AndroidUtilities.dp(WIDTH), widthMeasureSpec);
		int height = Math.round(width * HEIGHT / (float) WIDTH);
		setMeasuredDimension(width, height + AndroidUtilities.dp(60));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// A second pointer or a cancel throws away the drag but still consumes the event.
		if (event.getPointerCount() != 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			resetDrag();
			return true;
		}
		try {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				float top = imageHeight() + AndroidUtilities.dp(12);
				// A drag can only start inside the leftmost knobWidth of the track band; touches
				// elsewhere are not consumed.
				if (event.getX() < 0 || event.getX() > knobWidth() || event.getY() < top || event.getY() > top + AndroidUtilities.dp(44)) {
					return false;
				}
				resetDrag();
				dragging = true;
				touchStart = event.getX();
				startedAt = SystemClock.elapsedRealtime();
				// The forced record at time 0 makes the first trace point (pieceX 0, t 0).
				lastTime = 0;
				record(0, true);
				if (getParent() != null) {
					// Keeps scrolling parents from taking over the horizontal drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}
			if (!dragging) {
				return false;
			}
			long now = SystemClock.elapsedRealtime() - startedAt;
			// A drag held for more than five minutes is thrown away.
			if (now > 5 * 60 * 1000L) {
				resetDrag();
				return true;
			}
			// Finger travel maps to pieceX by the same ratio that onDraw uses for the knob. For
			// example, a 640px view with a 96px knob leaves 544px, so moving 272px gives
			// round(272*268/544) = 134. The max(1, …) guard avoids dividing by zero when the view
			// is no wider than the knob.
			pieceX = Math.max(0, Math.min(MAX_X, Math.round((event.getX() - touchStart) * MAX_X / Math.max(1, getWidth() - knobWidth()))));
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				record(now, false);
				invalidate();
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// An up event in the same millisecond as the down counts as no drag.
				if (now < 1) {
					resetDrag();
					return true;
				}
				// Forced, so the final position always closes the trace even within 16 ms of the
				// last sample.
				record(now, true);
				dragging = false;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				JSONObject result = new JSONObject();
				result.put(StringDecoder._se_v1("").intern(), pieceX);
				result.put(StringDecoder._se_v1("").intern(), now);
				JSONArray traces = new JSONArray();
				for (JSONObject item : trace) {
					traces.put(item);
				}
				result.put(StringDecoder._se_v1("").intern(), traces);
				answer = result.toString();
				invalidate();
				if (onDragComplete != null) {
					onDragComplete.run();
				}
			}
			return true;
		} catch (Exception ignored) {
			resetDrag();
			return true;
		}
	}

	void setOnDragComplete(Runnable value) {
		onDragComplete = value;
	}
}
