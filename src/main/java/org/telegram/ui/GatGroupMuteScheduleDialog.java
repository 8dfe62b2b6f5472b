/*
 * Builds a dialog for editing a group's mute schedule: an on/off switch above a height-capped,
 * scrollable list of start/end period rows. Rows are seeded from `current`, and each time button
 * opens its own hour/minute picker that writes the chosen time back into the button's text, which
 * is the only place a period's times are held. The positive button reads the rows back in order,
 * validates them, writes the schedule into `contextJson` and sends it through the repository. The
 * dialog closes only after a successful reply, which is then passed to the caller's callback.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.NumberPicker;

final class GatGroupMuteScheduleDialog {
	/**
	 * Converts density-independent pixels to device pixels and is used for every size and padding
	 * here.
	 */
	private static int dp(int value) {
		return AndroidUtilities.dp(value);
	}

	/**
	 * Number picker whose arrow or tap steps move by exactly one value and whose tap timeout is
	 * the system long-press timeout.
	 */
	private static final class TimeNumberPicker extends NumberPicker {
		@Override
		protected void changeValueByOne(boolean increment) {
			// Settles any running fling first, so the step starts from a fixed value and is not
			// overwritten by the scroll.
			finishScroll(true);
			setValue(getValue() + (increment ? 1 : -1));
		}

		@Override
		protected int getTapTimeout() {
			return ViewConfiguration.getLongPressTimeout();
		}

		TimeNumberPicker(Context context) {
			super(context);
		}
	}

	/**
	 * The one-element array lets the click handler, the picker's dismiss listener and
	 * onDetachedFromWindow share the picker that is currently open, if any.
	 */
	private static Button timeButton(Context context, String value, String contentDescription) {
		var pickerDialog = new AlertDialog[1];
		Button button = new Button(context) {
			@Override
			protected void onDetachedFromWindow() {
				// Closes a still-open picker when the button leaves the window, for example after
				// the delete label removes its row.
				if (pickerDialog[0] != null)
					pickerDialog[0].dismiss();
				super.onDetachedFromWindow();
			}
		};
		button.setText(value);
		button.setTextSize(16);
		button.setContentDescription(contentDescription);
		button.setOnClickListener(view -> {
			// Ignores taps while detached or while a picker is already open, so repeated taps open
			// at most one picker.
			if (!button.isAttachedToWindow() || pickerDialog[0] != null)
				return;
			// The text must split into at least two integer parts, hour then minute; otherwise the
			// indexing or parseInt below throws.
			var parts = button.getText().toString()
					.split(StringDecoder.decode("").intern());
			var content = new LinearLayout(context);
			content.setPadding(dp(24), 0, dp(24), 0);
			var hour = new TimeNumberPicker(context);
			hour.setMinValue(0);
			hour.setMaxValue(23);
			// A fixed US locale keeps the digits unlocalized, so the same text can be parsed back
			// later.
			hour.setFormatter(n -> String.format(Locale.US,
					StringDecoder.decode("").intern(),
					n));
			hour.setValue(Integer.parseInt(parts[0]));
			content.addView(hour, new LinearLayout.LayoutParams(0, dp(180), 1));
			var minute = new TimeNumberPicker(context);
			minute.setMinValue(0);
			minute.setMaxValue(59);
			minute.setFormatter(n -> String.format(Locale.US,
					StringDecoder.decode("").intern(),
					n));
			minute.setValue(Integer.parseInt(parts[1]));
			content.addView(minute, new LinearLayout.LayoutParams(0, dp(180), 1));
			var pickerAlert = new AlertDialog.Builder(context)
					.setTitle(contentDescription)
					.setView(content)
					.setNegativeButton(StringDecoder.decode("").intern(), null)
					.setPositiveButton(
							StringDecoder.decode("").intern(),
							(dialog, which) -> {
								// Skips the write if the row was removed while the picker was
								// open.
								if (!button.isAttachedToWindow())
									return;
								// Settles both wheels so getValue returns the value the user
								// scrolled to, not one taken mid-fling.
								hour.finishScroll(true);
								minute.finishScroll(true);
								// Written in the format the click handler splits, so the next tap
								// reopens the picker at this time.
								button.setText(String.format(Locale.US,
										StringDecoder.decode("").intern(),
										hour.getValue(),
										minute.getValue()));
							})
					.create();
			// The dismiss listener clears the slot, so a later tap can open a new picker.
			pickerDialog[0] = pickerAlert;
			pickerAlert.setOnDismissListener(d -> pickerDialog[0] = null);
			pickerAlert.show();
		});
		return button;
	}

	/**
	 * Rows hold the start button, separator, end button and delete label at child indices 0 to 3;
	 * the save handler reads indices 0 and 2, so this addView order must stay.
	 */
	private static void addPeriod(Context context,
			LinearLayout periods,
			String start,
			String end) {
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(
				timeButton(context, start, StringDecoder.decode("").intern()),
				new LinearLayout.LayoutParams(0, dp(48), 1));
		TextView arrow = new TextView(context);
		arrow.setText(StringDecoder.decode("").intern());
		arrow.setGravity(Gravity.CENTER);
		row.addView(arrow, new LinearLayout.LayoutParams(dp(24), dp(48)));
		row.addView(
				timeButton(context, end, StringDecoder.decode("").intern()),
				new LinearLayout.LayoutParams(0, dp(48), 1));

		TextView delete = new TextView(context);
		delete.setText(StringDecoder.decode("").intern());
		delete.setTextColor(0xFFD43838);
		delete.setGravity(Gravity.CENTER);
		// Removing the row also detaches its time buttons, which dismisses any picker they opened.
		delete.setOnClickListener(v -> periods.removeView(row));
		row.addView(delete, new LinearLayout.LayoutParams(dp(40), dp(48)));
		var params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = dp(8);
		periods.addView(row, params);
	}

	/**
	 * Returns without showing anything when the fragment has no parent activity. A null `current`
	 * gives an unchecked switch and no rows. `contextJson` is changed in place before it is sent.
	 */
	static void show(BaseFragment fragment,
			JSONObject current,
			GatProtocolRepository repository,
			JSONObject contextJson,
			GatProtocolRepository.BizRawCallback callback) {
		var context = fragment.getParentActivity();
		if (context == null)
			return;
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(20), 0, dp(20), dp(12));
		var enabled = new Switch(context);
		enabled.setText(StringDecoder.decode("").intern());
		enabled.setTextSize(16f);
		// optBoolean yields false when the key is missing, so the switch starts on only when the
		// flag is present and true.
		enabled.setChecked(current != null
				&& current.optBoolean(StringDecoder.decode("").intern()));
		content.addView(enabled,
				new LinearLayout.LayoutParams(-1, dp(48)));
		TextView hint = new TextView(context);
		hint.setText(StringDecoder.decode("")
				.intern());
		hint.setTextSize(13f);
		hint.setPadding(0, dp(4), 0, dp(8));
		content.addView(hint);
		LinearLayout periods = new LinearLayout(context);
		periods.setOrientation(LinearLayout.VERTICAL);
		// Caps the period list height so long lists scroll
		var scroll = new ScrollView(context) {
			@Override
			protected void onMeasure(int widthSpec, int heightSpec) {
				int maxHeight = dp(180);
				// An UNSPECIFIED parent spec uses the cap itself; otherwise the smaller value
				// wins, e.g. 300dp offered gives 180dp and 100dp gives 100dp. AT_MOST lets a short
				// list stay shorter than the cap.
				int measuredHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
						? maxHeight
						: Math.min(maxHeight,
								MeasureSpec.getSize(heightSpec));
				super.onMeasure(widthSpec,
						MeasureSpec.makeMeasureSpec(measuredHeight,
								MeasureSpec.AT_MOST));
			}
		};
		scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		scroll.addView(periods);
		content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
		// optJSONArray returns null when the key is missing or not an array; non-object entries
		// are skipped below.
		var definedPeriods = current == null
				? null
				: current.optJSONArray(StringDecoder.decode("").intern());
		if (definedPeriods != null) {
			for (int i = 0; i < definedPeriods.length(); i++) {
				var period = definedPeriods.optJSONObject(i);
				if (period == null)
					continue;
				// Missing start or end fields fall back to the defaults passed as the second
				// optString argument.
				addPeriod(
						context,
						periods,
						period.optString(StringDecoder.decode("").intern(),
								StringDecoder.decode("").intern()),
						period.optString(StringDecoder.decode("").intern(),
								StringDecoder.decode("").intern()));
			}
		}

		Button add = new Button(context);
		add.setText(StringDecoder.decode("").intern());
		add.setOnClickListener(v -> {
			// At most 24 rows can be added through this button; further taps only show a toast.
			if (periods.getChildCount() >= 24) {
				Toast.makeText(context,
						StringDecoder.decode("").intern(), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			addPeriod(context, periods,
					StringDecoder.decode("")
							.intern(),
					StringDecoder.decode("")
							.intern());
			// Adding a period also switches the schedule on.
			enabled.setChecked(true);
		});
		var addParams = new LinearLayout.LayoutParams(-1, -2);
		addParams.topMargin = dp(8);
		content.addView(add, addParams);
		var builder = new AlertDialog.Builder(context).setTitle(
				StringDecoder.decode("")
						.intern())
				.setView(content);
		var dialog = builder.setNegativeButton(
				StringDecoder.decode("").intern(),
				(d, w) -> d.dismiss())
				.setPositiveButton(StringDecoder.decode("").intern(),
						null)
				.create();
		// Keeps the dialog open when the buttons are pressed, so failed validation or a failed
		// request leaves the user's edits in place; the negative button dismisses explicitly.
		dialog.setDismissDialogByButtons(false);
		fragment.showDialog(dialog);
		// Replaces the null listener given to the builder with the real save handler.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
			try {
				var result = new JSONArray();
				// Reads rows in on-screen order; the casts assume every child was built by
				// addPeriod.
				for (int i = 0; i < periods.getChildCount(); i++) {
					var row = (LinearLayout) periods.getChildAt(i);
					var start = ((Button) row.getChildAt(0)).getText().toString();
					var end = ((Button) row.getChildAt(2)).getText().toString();
					// A period whose start equals its end stops the whole save, and nothing is
					// sent.
					if (start.equals(end)) {
						Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					result.put(new JSONObject()
							.put(StringDecoder.decode("").intern(), start)
							.put(StringDecoder.decode("").intern(), end));
				}
				// An empty list is accepted only while the switch is off, so a disabled schedule
				// can be saved with no periods.
				if (enabled.isChecked() && result.length() == 0) {
					Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				contextJson.put(StringDecoder.decode("").intern(),
						new JSONObject()
								.put(StringDecoder.decode("").intern(),
										enabled.isChecked())
								.put(StringDecoder.decode("").intern(), result));
				// Disabled while the request is in flight so repeated taps send nothing more; the
				// reply re-enables it on success or failure.
				view.setEnabled(false);
				repository.invokeBizRaw(StringDecoder.decode("")
						.intern(), contextJson,
						(success, err, data) -> {
							view.setEnabled(true);
							// Only success dismisses and reaches the caller's callback; a failure
							// shows a toast and keeps the dialog open for another try.
							if (success) {
								dialog.dismiss();
								callback.onResult(true, err, data);
							} else {
								// A non-empty server error is shown through
								// GatUserMessage.forDisplay; a null or empty one gets a fixed
								// message.
								Toast.makeText(context, err != null && !err.isEmpty()
										? GatUserMessage.forDisplay(
												err,
												StringDecoder.decode("").intern())
										: StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
							}
						});
			} catch (Exception ignored) {
				// JSON errors or failed casts while reading rows end here, with only a toast and
				// no request.
				Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
