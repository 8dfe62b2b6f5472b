package org.telegram.ui;

import org.telegram.messenger.GatYataiSelectionState;
import org.telegram.messenger.UserConfig;

/** The assistant of the first game: the Yatai assistant's screen, opened on the game of its variant. */
public class GatAocaiAssistantActivity extends GatYataiAssistantActivity {

    public GatAocaiAssistantActivity setAssistantVariant(String variant) {
        GatYataiSelectionState.selectGame(currentAccount, UserConfig.getInstance(currentAccount).getClientUserId(), variant);
        return this;
    }
}
