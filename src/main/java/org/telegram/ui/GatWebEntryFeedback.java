/*
 * Keeps a bounded, ordered log of sanitized events for one account and trace at a time, and turns
 * that log into a JSON report body that is cached as a single Snapshot. Both record and capture
 * first call selectTrace, so moving to a different account or trace discards the old events and
 * snapshot before anything new is stored. Callers use isCurrent to check that a snapshot they hold
 * still belongs to the active pair. The static acceptedId reads an id from a receipt object and
 * does not touch the recorded state.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Collects recent WebEntry events and builds one report snapshot per user and trace. */
final class GatWebEntryFeedback {
    private static final String HOST_LABEL = "";
    /**
     * When the log holds this many events, each new one evicts the oldest.
     */
    private static final int MAX_EVENTS = 24;

    /**
     * Events sit in arrival order, and capture writes them to the report in that order.
     */
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    private long userId;
    private String traceId = "";
    /**
     * Stays null until capture runs and is cleared again by reset.
     */
    private Snapshot snapshot;

    /** Returns the receipt's id when enabled, both flags are true and the id is well formed; else empty. */
    static String acceptedId(boolean remoteEnabled, JSONObject receipt) {
        // A null receipt or a disabled remote returns before any field is read.
        if (!remoteEnabled || receipt == null
                || !Boolean.TRUE.equals(receipt.opt(StringDecoder._se_v1("").intern()))
                || !Boolean.TRUE.equals(receipt.opt(StringDecoder._se_v1("").intern()))) {
            return "";
        }
        Object raw = receipt.opt(StringDecoder._se_v1("").intern());
        // Only a String value that matches the whole pattern passes; numbers, booleans and null
        // give an empty result.
        return raw instanceof String && ((String) raw).matches(StringDecoder._se_v1("").intern())
                ? (String) raw : "";
    }

    /**
     * The code must not be null, because calling matches on null throws NullPointerException.
     */
    private static String safeCode(String code) {
        if (code.matches(StringDecoder._se_v1("").intern())) {
            return code;
        }
        // The fallback is also in the known list, so passing it in returns it unchanged.
        String fallback = StringDecoder._se_v1("").intern();
        // Codes outside the pattern pass only when they are one of the known values.
        String[] known = {
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), fallback,
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        for (String value : known) {
            if (code.equals(value)) return code;
        }
        return fallback;
    }

    private void selectTrace(long account, String trace) {
        // The same account and trace keep the log; a change in either one clears it.
        if (userId != account || !traceId.equals(trace)) {
            reset();
            userId = account;
            traceId = trace;
        }
    }

    /** Returns the cached snapshot for this trace, building it from the recorded events on first use. */
    Snapshot capture(long account, String trace, String platform, String app, String apiLevel,
            String model) throws JSONException {
        selectTrace(account, trace);
        // Once built, the snapshot is not rebuilt for the same trace, so events recorded after
        // capture are missing from the cached body until a reset.
        if (snapshot == null) {
            JSONArray telemetry = new JSONArray();
            for (JSONObject event : events) telemetry.put(event);
            JSONObject body = new JSONObject();
            body.put(StringDecoder._se_v1("").intern(), trace);
            body.put(StringDecoder._se_v1("").intern(), platform);
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), app);
            body.put(StringDecoder._se_v1("").intern(), apiLevel);
            body.put(StringDecoder._se_v1("").intern(), model);
            body.put(StringDecoder._se_v1("").intern(), telemetry);
            // The body is frozen as text here, so later changes to events cannot alter it.
            snapshot = new Snapshot(body.toString());
        }
        return snapshot;
    }

    boolean hasSnapshot() {
        return snapshot != null;
    }

    boolean isCurrent(Snapshot reviewed, long account, String trace) {
        // This compares references, so a snapshot kept from before a reset or a trace change never
        // counts as current.
        return snapshot == reviewed && userId == account && traceId.equals(trace);
    }

    /** Bounds and sanitizes one local event before it can be included in a report. */
    void record(long account, String trace, String category, String event, String reason,
            String flow, int time, long revision) {
        // Invalid events are dropped before selectTrace, so they cannot clear another trace's log.
        if (!category.matches(StringDecoder._se_v1("").intern())
                || !event.matches(StringDecoder._se_v1("").intern())) return;
        selectTrace(account, trace);
        // A flow that is too long or does not match is blanked, and the event is still kept.
        if (flow.length() > 253 || !flow.matches(StringDecoder._se_v1("").intern())) flow = "";
        // If the JSON cannot be built, the event is dropped without an error.
        try {
            JSONObject item = new JSONObject();
            item.put(StringDecoder._se_v1("").intern(), category);
            item.put(StringDecoder._se_v1("").intern(), event);
            item.put(StringDecoder._se_v1("").intern(), safeCode(reason));
            item.put(StringDecoder._se_v1("").intern(), flow);
            // Time is clamped to 0..10, so 15 is stored as 10 and -3 as 0.
            item.put(StringDecoder._se_v1("").intern(), Math.max(0, Math.min(10, time)));
            // Revision is clamped to 0..600000 in the same way.
            item.put(StringDecoder._se_v1("").intern(), Math.max(0L, Math.min(600000L, revision)));
            // With 24 events held, adding a 25th removes the first one, so the size never goes
            // above MAX_EVENTS.
            if (events.size() == MAX_EVENTS) events.removeFirst();
            events.addLast(item);
        } catch (JSONException ignored) {
        }
    }

    void reset() {
        events.clear();
        snapshot = null;
        userId = 0;
        traceId = "";
    }

    static final class Snapshot {
        final String body;
        /**
         * Starts empty and is not set anywhere in this class.
         */
        String feedbackId = "";

        Snapshot(String body) {
            this.body = body;
        }
    }
}
