package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
	private final long sessionUserId = UserConfig.getInstance(currentAccount).getClientUserId();
	private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
	private final ArrayList<JSONObject> history = new ArrayList<>();
	private final HashSet<String> selectedRecordIds = new HashSet<>();
	private FrameLayout root;
	private JSONObject openedResult;
	private String market = H2725822d._se_v1("").intern();
	private int mode = 1, bottomSelection = 0;
	private int historyGeneration, requestGeneration;
	private int resultGeneration;
	private String historyOffset = "", pendingReference = "", referenceOperation = "";
	private boolean panelVisible, topMenuVisible, moreMenuVisible, leftDropdownVisible, centerDropdownVisible, rightDropdownVisible, historyLoading, requestInFlight, numberHelperLoading, sharing, selectingRecords, historyAtBottom = true, preparingRecords;
	private boolean destroyed, qaPreview, formulaLayout, animalOnlyContent;
	private int recordSelectionGeneration;
	private int historyPrependHeight;

	private void forwardResult(JSONObject result) {
		if (!isCurrentNumber() || sharing || selectingRecords) return;
		Bundle args = new Bundle();
		args.putBoolean(H2725822d._se_v1("").intern(), true);
		args.putInt(H2725822d._se_v1("").intern(), 3);
		args.putBoolean(H2725822d._se_v1("").intern(), false);
		args.putBoolean(H2725822d._se_v1("").intern(), true);
		args.putBoolean(H2725822d._se_v1("").intern(), true);
		DialogsActivity dialogs = new DialogsActivity(args);
		dialogs.setCurrentAccount(currentAccount);
		dialogs.setDelegate((fragment, dids, message, param, notify, scheduleDate, topicsFragment) -> {
			dialogs.finishFragment();
			return true;
		});
		presentFragment(dialogs);
	}

	private void forwardSelectedRecords() {
		if (!isCurrentNumber() || preparingRecords || sharing) return;
		ArrayList<JSONObject> selectedItems = new ArrayList<>();
		for (JSONObject item : history) {
			if (selectedRecordIds.contains(item.optString(H2725822d._se_v1("").intern()))) selectedItems.add(item);
		}
		if (selectedItems.isEmpty()) return;
		preparingRecords = true;
		rebuild(root.getContext());
		prepareSelectedRecords(selectedItems, new ArrayList<>(), recordSelectionGeneration);
	}

	private boolean hasPickerCategoryColumn() {
		if (formulaLayout || animalOnlyContent) return false;
		return mode == 1 || mode == 3 || mode == 0 || mode == 2;
	}

	private boolean hasVisibleOverlay() {
		return topMenuVisible || moreMenuVisible || leftDropdownVisible || centerDropdownVisible || rightDropdownVisible;
	}

	private void hidePanel(Context c) {
		if (!panelVisible && !hasVisibleOverlay()) return;
		panelVisible = false;
		closeAllMenus();
		rebuild(c);
	}

	private boolean isCurrentNumber() {
		return !destroyed && currentAccount == UserConfig.selectedAccount && sessionUserId > 0 && UserConfig.getInstance(currentAccount).getClientUserId() == sessionUserId;
	}

	private TextView killSelect(Context c, String label, int selected, int min) {
		TextView b = text(c, label, 12, min, true);
		b.setGravity(Gravity.CENTER);
		b.setSingleLine(true);
		if (selected == -1) {
			b.setBackgroundResource(R.drawable.im_number_small_button_bg);
		} else {
			b.setBackground(roundRect(selected, 2, 0xff8a8a8a));
		}
		return b;
	}

	private void loadHistory(boolean append) {
		if (qaPreview || !isCurrentNumber() || historyLoading) return;
		historyLoading = true;
		final int requestID = ++historyGeneration;
		JSONObject obj = new JSONObject();
		try {
			obj.put(H2725822d._se_v1("").intern(), 20);
			if (append && !historyOffset.isEmpty()) {
				obj.put(H2725822d._se_v1("").intern(), Long.parseLong(historyOffset));
			}
		} catch (Exception ignored) {
		}
		protocolRepository.invokeBizRaw("", obj, (ok, error, response) -> {
			if (!isCurrentNumber() || requestID != historyGeneration) return;
			historyLoading = false;
			if (!ok || response == null) {
				if (root != null) Toast.makeText(root.getContext(), TextUtils.isEmpty(error) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
				return;
			}
			// remember the current content height so the scroll position survives the prepend
			if (append && root != null) {
				ScrollView targetScroll = root.findViewWithTag(H2725822d._se_v1("").intern());
				if (targetScroll != null && targetScroll.getChildCount() > 0) {
					historyPrependHeight = targetScroll.getChildAt(0).getHeight();
				}
			}
			if (!append) history.clear();
			JSONArray records = response.optJSONArray(H2725822d._se_v1("").intern());
			if (records != null) {
				for (int index = 0; index < records.length(); index++) {
					JSONObject item = records.optJSONObject(index);
					if (item == null) continue;
					// skip records that are already in the list
					boolean replaced = false;
					for (JSONObject oldItem : history) {
						String idKey = H2725822d._se_v1("").intern();
						if (oldItem.optString(idKey).equals(item.optString(idKey))) {
							replaced = true;
							break;
						}
					}
					if (!replaced) history.add(item);
				}
			}
			java.util.Collections.sort(history, (a, b) -> {
				String timeKey = H2725822d._se_v1("").intern();
				return Long.compare(a.optLong(timeKey), b.optLong(timeKey));
			});
			applyRetention(response);
			String incomingOffset = historyOffset = response.optString(H2725822d._se_v1("").intern());
			if (H2725822d._se_v1("").intern().equals(incomingOffset) || H2725822d._se_v1("").intern().equals(historyOffset)) {
				historyOffset = "";
			}
			if (root != null) rebuild(root.getContext());
		});
	}

	private void loadNumberHelperConfig(Context c) {
		if (qaPreview || numberHelperLoading) return;
		numberHelperLoading = true;
		int request = requestGeneration;
		JSONObject obj = new JSONObject();
		try {
			obj.put(H2725822d._se_v1("").intern(), market);
		} catch (Exception ignored) {
		}
		protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), obj, (ok, error, response) -> {
			numberHelperLoading = false;
			if (!isCurrentNumber() || request != requestGeneration) return;
			if (ok && response != null) {
				applyNumberHelperConfig(response);
				if (root != null) rebuild(c);
			} else if (!TextUtils.isEmpty(error)) {
				String message = GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern());
				showModal(H2725822d._se_v1("").intern(), message);
			}
		});
	}

	private void loadResultPage(String issue, int page) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(H2725822d._se_v1("").intern(), issue);
			obj.put(H2725822d._se_v1("").intern(), page);
			obj.put(H2725822d._se_v1("").intern(), 50);
		} catch (Exception ignored) {
		}
		int reference = ++resultGeneration;
		protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), obj, (ok, error, response) -> {
			if (!isCurrentNumber() || reference != resultGeneration || openedResult == null) return;
			if (ok) {
				showCalculationResult(response);
			} else {
				String message = GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern());
				showModal(H2725822d._se_v1("").intern(), message);
			}
		});
	}

	private void loadRetention() {
		if (qaPreview) return;
		protocolRepository.getAssistantRetention(H2725822d._se_v1("").intern(), (ok, error, response) -> {
			if (isCurrentNumber() && ok && response != null) {
				applyRetention(response);
				if (root != null) rebuild(root.getContext());
			}
		});
	}

	private String numberModeKey() {
		if (formulaLayout) return H2725822d._se_v1("").intern();
		switch (mode) {
			case 1:
				return H2725822d._se_v1("").intern();
			case 2:
				return H2725822d._se_v1("").intern();
			case 3:
				return H2725822d._se_v1("").intern();
			case 4:
			case 5:
			case 6:
				return H2725822d._se_v1("").intern();
			default:
				return H2725822d._se_v1("").intern();
		}
	}

	private void openNumberHelperReference(String label) {
		if (qaPreview || !isCurrentNumber() || requestInFlight) return;
		String cleanLabel = H2725822d._se_v1("").intern().equals(label) ? H2725822d._se_v1("").intern() : label;
		String referenceKey = cleanLabel + H2725822d._se_v1("").intern() + market;
		// a new operation id only when the reference changed, so retries reuse the same one
		if (!pendingReference.equals(referenceKey)) {
			pendingReference = referenceKey;
			referenceOperation = UUID.randomUUID().toString();
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put(H2725822d._se_v1("").intern(), cleanLabel);
			obj.put(H2725822d._se_v1("").intern(), market);
			obj.put(H2725822d._se_v1("").intern(), referenceOperation);
		} catch (Exception ignored) {
		}
		requestInFlight = true;
		protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), obj, (ok, error, response) -> {
			requestInFlight = false;
			if (!isCurrentNumber()) return;
			if (ok && response != null && response.optJSONObject(H2725822d._se_v1("").intern()) != null) {
				referenceOperation = "";
				pendingReference = "";
				panelVisible = false;
				bottomSelection = -1;
				historyAtBottom = true;
				historyLoading = false;
				historyGeneration++;
				loadHistory(false);
			} else {
				String message = TextUtils.isEmpty(error) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern());
				showModal(H2725822d._se_v1("").intern(), message);
			}
		});
	}

	private String optText(JSONObject obj, String key, String fallback) {
		if (obj == null) return fallback;
		String value = obj.optString(key, "");
		return TextUtils.isEmpty(value) ? fallback : value;
	}

	private String optionCategory(String key) {
		if (H2725822d._se_v1("").intern().contains(key) && key.length() == 1) return H2725822d._se_v1("").intern();
		if (H2725822d._se_v1("").intern().contains(key) && key.length() == 1) return H2725822d._se_v1("").intern();
		if (key.endsWith(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
		if (key.endsWith(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
		if (key.endsWith(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
		if (key.startsWith(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
		if (key.endsWith(H2725822d._se_v1("").intern())) return H2725822d._se_v1("").intern();
		if (key.startsWith(H2725822d._se_v1("").intern()) || key.startsWith(H2725822d._se_v1("").intern())
				|| key.startsWith(H2725822d._se_v1("").intern())) {
			return H2725822d._se_v1("").intern();
		}
		if (H2725822d._se_v1("").intern().equals(key) || H2725822d._se_v1("").intern().equals(key)) return H2725822d._se_v1("").intern();
		if (H2725822d._se_v1("").intern().equals(key) || H2725822d._se_v1("").intern().equals(key)) return H2725822d._se_v1("").intern();
		if (H2725822d._se_v1("").intern().equals(key) || H2725822d._se_v1("").intern().equals(key)) return H2725822d._se_v1("").intern();
		if (H2725822d._se_v1("").intern().equals(key) || H2725822d._se_v1("").intern().equals(key)) return H2725822d._se_v1("").intern();
		if (H2725822d._se_v1("").intern().equals(key) || H2725822d._se_v1("").intern().equals(key)) return H2725822d._se_v1("").intern();
		if (H2725822d._se_v1("").intern().equals(key) || H2725822d._se_v1("").intern().equals(key)) return H2725822d._se_v1("").intern();
		return H2725822d._se_v1("").intern();
	}
}
