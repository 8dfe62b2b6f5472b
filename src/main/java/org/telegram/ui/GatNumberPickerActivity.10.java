package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment
		implements MainTabsActivity.TabFragmentDelegate {
	private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
	private FrameLayout root;
	private float scaleFactor = 1f;
	private boolean layingOutPanel;

	private int mode = 1;
	private int bottomSelection = 0;
	private int filterStyle = 0;
	private String[] selectedNumbers = new String[0];
	private final String[] selectedFormulaKeys = {"", "", "", ""};
	private final Map<String, LinkedHashSet<String>> filters = new LinkedHashMap<>();
	private final LinkedHashSet<String> excludedNumbers = new LinkedHashSet<>();
	private final LinkedHashSet<String> excludedAnimals = new LinkedHashSet<>();
	private final LinkedHashSet<String> combinationItems = new LinkedHashSet<>();
	private int groupSize = 2;
	private int exclusionMode;
	private boolean formulaLayout;
	private boolean animalOnlyContent;
	private boolean topMenuVisible;
	private boolean selectingRecords;
	private LinearLayout pickerTabs;
	private LinearLayout pickerOptions;
	private FrameLayout recordMenu;
	private boolean moreMenuVisible;

	private FrameLayout imageResultOverlay;
	private JSONObject openedResult;

	private long serverTimeOffset;
	private long retentionSeconds;
	private boolean retentionSaving;
	private int historyGeneration;
	private boolean historyLoading;
	private boolean destroyed;

	private final ArrayList<JSONObject> history = new ArrayList<>();

	private void restoreSelection(JSONObject selection) {
		if (selection == null) {
			return;
		}
		filters.clear();
		JSONObject savedFilters =
				selection.optJSONObject(StringDecoder.decode("")
						.intern());
		if (savedFilters != null) {
			Iterator<String> keys = savedFilters.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				LinkedHashSet<String> values = new LinkedHashSet<>();
				restoreValues(values, savedFilters.optJSONArray(key));
				filters.put(key, values);
			}
		}
		restoreValues(excludedNumbers,
				selection.optJSONArray(StringDecoder.decode("")
						.intern()));
		restoreValues(excludedAnimals,
				selection.optJSONArray(StringDecoder.decode("")
						.intern()));
		restoreValues(combinationItems,
				selection.optJSONArray(StringDecoder.decode("").intern()));
		groupSize = Math.max(2,
				selection.optInt(StringDecoder.decode("").intern(), 2));
	}

	private void restoreValues(LinkedHashSet<String> values, JSONArray source) {
		values.clear();
		if (source != null) {
			for (int index = 0; index < source.length(); index++) {
				values.add(source.optString(index));
			}
		}
	}

	private String resultLabel(JSONObject result) {
		return GatNumberResultView.title(result);
	}

	private String resultTime(JSONObject result) {
		return GatNumberResultView.time(result);
	}

	private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(px(radiusDp));
		if (Color.alpha(strokeColor) != 0) {
			drawable.setStroke(px(1), strokeColor);
		}
		return drawable;
	}

	private int s(float dp) {
		return dp < 0 ? (int) dp : Math.round(dp * scaleFactor);
	}

	private void saveReference(JSONObject details) {
		if (getParentActivity() == null) {
			return;
		}
		if (Build.VERSION.SDK_INT < 29) {
			String storagePermission =
					StringDecoder.decode("")
							.intern();
			if (getParentActivity().checkSelfPermission(storagePermission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
				getParentActivity().requestPermissions(new String[] {storagePermission}, 6119);
				Toast.makeText(root.getContext(),
						StringDecoder.decode("").intern(),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		referenceFile(details,
				file -> AndroidUtilities.runOnUIThread(
						() -> Toast.makeText(root.getContext(), file == null
										? StringDecoder.decode("").intern()
										: StringDecoder.decode("") + file.getName(),
								Toast.LENGTH_SHORT).show()));
	}

	private void saveRetention(long seconds) {
		if (retentionSaving || !isCurrentNumber()) {
			return;
		}
		retentionSaving = true;
		protocolRepository.saveAssistantRetention(
				StringDecoder.decode("").intern(), seconds, (success, message, response) -> {
					retentionSaving = false;
					if (!isCurrentNumber()) {
						return;
					}
					if (success && response != null && StringDecoder.decode("")
							.intern()
							.equals(response.optString(
									StringDecoder.decode("")
											.intern())) && response.optLong(
							StringDecoder.decode("")
									.intern(), -1) ==
							seconds) {
						topMenuVisible = false;
						applyRetention(response);
						historyGeneration++;
						historyLoading = false;
						loadHistory(false);
						if (root != null) {
							rebuild(root.getContext());
						}
					} else {
						showModal("",
								success || TextUtils.isEmpty(message) ? ""
										: GatUserMessage.forDisplay(message,
												"")
												);
					}
				});
	}

	private void scheduleHistoryExpiry() {
		AndroidUtilities.cancelRunOnUIThread(expireHistory);
		if (destroyed || retentionSeconds <= 0) {
			return;
		}
		long nextExpiry = Long.MAX_VALUE;
		for (JSONObject record : history) {
			long created =
					record.optLong(StringDecoder.decode("").intern());
			long expiry = record.optLong(StringDecoder.decode("")
					.intern(), created);
			if (expiry > 0) {
				nextExpiry =
						Math.min(nextExpiry,
						expiry + retentionSeconds);
			}
		}
		if (nextExpiry != Long.MAX_VALUE) {
			long localExpiry =
					nextExpiry * 1000L - System.currentTimeMillis() -
							serverTimeOffset;
			AndroidUtilities.runOnUIThread(expireHistory, Math.max(1, localExpiry));
		}
	}

	private void selectFormulaType(Context context, int style, int type, String unusedKey) {
		filterStyle = style;
		mode = type;
		formulaLayout = true;
		animalOnlyContent = mode == 1;
		bottomSelection = 1;
		closeDropdowns();
		combinationItems.clear();
		groupSize = 2;
		draftChanged();
		rebuild(context);
	}

	private org.json.JSONArray selectedNumbersJson() {
		org.json.JSONArray numbers = new org.json.JSONArray();
		for (String number : selectedNumbers) {
			numbers.put(number);
		}
		return numbers;
	}

	private void setPickerCategory(Context context, int categoryMode, String unusedLabel) {
		if (mode == categoryMode && exclusionMode == 0 && !formulaLayout) {
			return;
		}
		boolean reuseTabs =
				pickerTabs != null && pickerOptions != null && !hasVisibleOverlay();
		exclusionMode = 0;
		mode = categoryMode;
		formulaLayout = false;
		animalOnlyContent = false;
		bottomSelection = 0;
		filterStyle = TextUtils.isEmpty(selectedFormulaKeys[pickerCategoryIndex()]) ? 0 : 1;
		moreMenuVisible = false;
		closeDropdowns();
		if (reuseTabs) {
			updatePickerCategoryContent(context);
			return;
		}
		rebuild(context);
	}

	private float sf(float dp) {
		return dp * scaleFactor * (layingOutPanel ? 1.126f : 1f);
	}

	private void showCalculationResult(JSONObject result) {
		if (destroyed || getParentActivity() == null || result == null) {
			return;
		}
		if (StringDecoder.decode("").intern()
				.equals(result.optString(
						StringDecoder.decode("")
								.intern()))) {
			String value =
					result.optString(StringDecoder.decode("")
							.intern());
			showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(value).setItems(
							new String[] {StringDecoder.decode("").intern()},
							(dialog, which) -> GatNumberResultView.copy(getParentActivity(),
									value))
					.setNegativeButton(StringDecoder.decode("").intern(), null).create());
		} else {
			openedResult = result;
			if (!result.optString(StringDecoder.decode("")
					.intern()).isEmpty() && root != null) {
				if (imageResultOverlay != null) {
					root.removeView(imageResultOverlay);
				}
				buildResultOverlay(root.getContext(), result);
			} else {
				rebuild(getParentActivity());
			}
		}
	}

	private void showModal(String title, String message) {
		if (getParentActivity() == null) {
			return;
		}
		new AlertDialog.Builder(getParentActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(StringDecoder.decode("").intern(), null).show();
	}

	private void showRecordForwardChooser(ArrayList<JSONObject> records, ArrayList<Object> groupedIds,
												  int groupedType) {
		Bundle arguments = new Bundle();
		arguments.putBoolean(StringDecoder.decode("")
				.intern(), true);
		arguments.putInt(StringDecoder.decode("")
				.intern(), 3);
		arguments.putBoolean(StringDecoder.decode("")
				.intern(), false);
		arguments.putBoolean(StringDecoder.decode("")
				.intern(), true);
		arguments.putBoolean(StringDecoder.decode("")
				.intern(), true);
		arguments.putInt(StringDecoder.decode("")
				.intern(), groupedIds.size());
		DialogsActivity dialogs = new DialogsActivity(arguments);
		dialogs.setCurrentAccount(currentAccount);
		boolean[] forwarded = {false};
		GatForwardPermissions[] permissions = {null};
		dialogs.setDelegate((fragment, dialogIds, message, param, notify, scheduleDate,
				topicsFragment) -> {
			// Only the first selection is handled.
			if (forwarded[0]) {
				return true;
			}
			forwarded[0] = true;
			dialogs.finishFragment();
			return true;
		});
		presentFragment(dialogs);
	}

	private void showRecordMenu(JSONObject record, View anchor) {
		if (getParentActivity() == null || !isCurrentNumber() || selectingRecords) {
			return;
		}
		dismissRecordMenu();
		Context context = root.getContext();
		boolean forwardable =
				record.optString(StringDecoder.decode("")
						.intern()).isEmpty();
		// Without the reference key the first (save) row is left out.
		int forwardOffset = forwardable ? 0 : 1;
		recordMenu = new FrameLayout(context);
		recordMenu.setTag(StringDecoder.decode("")
				.intern());
		recordMenu.setOnClickListener(view -> dismissRecordMenu());
		View scrim = new View(context);
		scrim.setBackgroundColor(0x66000000);
		FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(-1, -1);
		scrimParams.topMargin = px(113.0F);
		recordMenu.addView(scrim, scrimParams);
		root.addView(recordMenu, new FrameLayout.LayoutParams(-1, -1));
		FrameLayout menu = new FrameLayout(context);
		menu.setTag(StringDecoder.decode("")
				.intern());
		menu.setBackground(roundRect(Color.WHITE, 12, 0));
		menu.setClickable(true);
		int[] rootLocation = new int[2];
		int[] anchorLocation = new int[2];
		root.getLocationOnScreen(rootLocation);
		anchor.getLocationOnScreen(anchorLocation);
		FrameLayout.LayoutParams menuParams =
				new FrameLayout.LayoutParams(px(196.33F),
				px(forwardable ? 214.33F : 255.67F));
		menuParams.leftMargin = (root.getWidth() - menuParams.width) / 2;
		menuParams.topMargin = Math.max(scrimParams.topMargin, Math.min(
				anchorLocation[1] - rootLocation[1] + anchor.getHeight() +
						px(28.67F),
				root.getHeight() - menuParams.height - px(40.0F)));
		recordMenu.addView(menu, menuParams);
		String[] labels = forwardable ? new String[] {
				StringDecoder.decode("").intern(),
				StringDecoder.decode("").intern(),
				StringDecoder.decode("").intern(),
				StringDecoder.decode("").intern()} : new String[] {
				StringDecoder.decode("").intern(),
				StringDecoder.decode("").intern(),
				StringDecoder.decode("").intern(),
				StringDecoder.decode("").intern(),
				StringDecoder.decode("").intern()};
		int[] icons = {R.drawable.im_assistant_message_save,
				R.drawable.im_assistant_message_forward,
				R.drawable.im_assistant_message_favorite,
				R.drawable.im_assistant_message_delete, R.drawable.msg_select};
		int[][] iconFrames = forwardable ? new int[][] {} : new int[][] {};
		int[] rowTops = forwardable ? new int[] {116, 258, 402, 534}
				: new int[] {112, 240, 381, 525, 657};
		for (int index = 0; index < labels.length; index++) {
			FrameLayout row = new FrameLayout(context);
			row.setTag(StringDecoder.decode("")
					.intern() + index);
			row.setContentDescription(labels[index]);
			float top = rowTops[index] / 3.0F - 22.0F;
			addView(menu, row, 196.33F,
					44.0F, 0.0F, top);
			int iconIndex = index - forwardOffset;
			int[] frame = iconFrames[index];
			ImageView icon =
					addImage(row, context, icons[iconIndex + 1],
							frame[2] / 3.0F,
							frame[3] / 3.0F,
							frame[0] / 3.0F,
							(frame[1] - rowTops[index] + 66) / 3.0F,
							ImageView.ScaleType.FIT_XY);
			if (iconIndex == 3) {
				icon.setColorFilter(Color.BLACK);
			}
			TextView label =
					text(context, labels[index], 15.33F, Color.BLACK,
					forwardOffset != 0);
			label.setGravity(Gravity.CENTER_VERTICAL);
			addView(row, label, 125.0F, 44.0F,
					(forwardable ? 184 : 181) / 3.0F,
					-0.67F);
			final int menuAction = iconIndex;
			row.setOnClickListener(view -> {
				dismissRecordMenu();
				if (menuAction == -1) {
					saveReference(record);
				} else if (menuAction == 0) {
					forwardResult(record);
				} else if (menuAction == 1) {
					recordAction(StringDecoder.decode("")
							.intern(), record);
				} else if (menuAction == 3) {
					startRecordSelection(record);
				} else {
					new AlertDialog.Builder(getParentActivity()).setTitle(
									StringDecoder.decode("")
											.intern()).setMessage(StringDecoder.decode("").intern())
							.setNegativeButton(
									StringDecoder.decode("").intern(),
									null).setPositiveButton(StringDecoder.decode("").intern(),
									(dialog, which) -> recordAction(
											StringDecoder.decode("")
													.intern(), record)).show();
				}
			});
		}
	}
}
