package org.telegram.ui;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** The assistant's automatic mode per game: the state the server confirmed and the changes still to save. */
class GatAssistantAutoState {

    static final class Request {
        final String game;
        final boolean enabled;
        final boolean save;
        final boolean notify;

        Request(String game, boolean enabled, boolean save) {
            this.game = game;
            this.enabled = enabled;
            this.save = save;
            this.notify = save;
        }
    }

    private final HashMap<String, Boolean> confirmed = new HashMap<>();
    private final LinkedHashMap<String, Boolean> wanted = new LinkedHashMap<>();
    private String game = "";
    private Request inFlight;

    boolean selectGame(String game) {
        String value = game == null ? "" : game;
        if (value.equals(this.game)) {
            return false;
        }
        this.game = value;
        return true;
    }

    boolean isEnabled(String game) {
        return Boolean.TRUE.equals(confirmed.get(game));
    }

    void toggle(String game) {
        if (TextUtils.isEmpty(game)) {
            return;
        }
        Boolean pending = wanted.remove(game);
        boolean next = !(pending != null ? pending : isEnabled(game));
        if (next != isEnabled(game) || inFlight != null && inFlight.save && game.equals(inFlight.game)) {
            wanted.put(game, next);
        }
    }

    // The next call to make: a pending change first, else a read of the selected game; null while one is running.
    Request next() {
        if (inFlight != null) {
            return null;
        }
        if (!wanted.isEmpty()) {
            String first = wanted.keySet().iterator().next();
            return inFlight = new Request(first, wanted.get(first), true);
        }
        if (game.isEmpty()) {
            return null;
        }
        return inFlight = new Request(game, isEnabled(game), false);
    }

    boolean isCurrent(Request request) {
        return request != null && request == inFlight && request.game.equals(game);
    }

    // Accepted when the call succeeded for the game it was made for; the server's state then counts.
    boolean complete(Request request, boolean ok, String answeredGame, boolean enabled) {
        if (request == null || request != inFlight) {
            return false;
        }
        inFlight = null;
        if (request.save && Boolean.valueOf(request.enabled).equals(wanted.get(request.game))) {
            wanted.remove(request.game);
        }
        if (!ok || !request.game.equals(answeredGame)) {
            return false;
        }
        confirmed.put(request.game, enabled);
        return true;
    }
}
