/*
 * Keeps one controller per account that fetches sticker sets by short name. It tracks which names
 * are being fetched and which have loaded, so repeat requests are skipped.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.HashSet;

public class MediaDataController {
    /**
     * One controller per account number, created on first request while holding a lock on this
     * array.
     */
    private static final SparseArray<MediaDataController> instances = new SparseArray<>();

    private final int currentAccount;
    private final HashSet<String> loadedStickerSets = new HashSet<>();
    private final HashSet<String> loadingStickerSets = new HashSet<>();

    public static MediaDataController getInstance(int num) {
        synchronized (instances) {
            MediaDataController instance = instances.get(num);
            if (instance == null) {
                instance = new MediaDataController(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    private MediaDataController(int account) {
        currentAccount = account;
    }

    public void loadStickersByEmojiOrName(String name, boolean isEmoji, boolean cache) {
        // The add call also acts as the in-flight check: it returns false when the name is already
        // being fetched, so a second call returns early. With cache false, a name that has already
        // loaded is fetched again.
        if (name == null || cache && loadedStickerSets.contains(name) || !loadingStickerSets.add(name)) {
            return;
        }
        TLRPC.TL_inputStickerSetShortName set = new TLRPC.TL_inputStickerSetShortName();
        set.short_name = name;
        TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
        req.stickerset = set;
        // The name leaves the loading set on the UI thread whatever the outcome, so a failed name
        // can be retried. Only a full sticker-set response marks it loaded.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingStickerSets.remove(name);
            if (response instanceof TLRPC.TL_messages_stickerSet) {
                loadedStickerSets.add(name);
            }
        }));
    }
}
