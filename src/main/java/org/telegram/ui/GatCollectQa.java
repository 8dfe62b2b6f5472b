/*
 * Builds mock list and detail screens for debug builds, replacing their network calls with canned
 * responses that arrive on the UI thread after 120 ms. list() seeds 25 JSON rows and returns a
 * list activity whose collect requests either page those rows twenty at a time or put a newly
 * created row at the front, and whose detail screens come from detail(). detail() returns a plain
 * detail activity when users are present or remind is zero; otherwise its note requests return
 * either the stored text fields or a generated Base64 PNG. The paging and creation branches share
 * the rows list, so a created row shifts later pages by one.
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

import apkmanager.stringen.decode.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;

final class GatCollectQa {
    // Mock screens are only allowed in debug builds.
    private static void allowed() {
        // The screen factories call this first, so a release build fails with
        // IllegalStateException before any mock screen is made.
        if (!BuildVars.DEBUG_VERSION) throw new IllegalStateException(StringDecoder._se_v1("").intern());
    }

    static GatCollectDetailActivity detail() {
        allowed();
        // Empty users and remind 9 steer the overload into its mocked branch, and true makes the
        // second image fail once.
        return detail(1L, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), new ArrayList<>(), 9, null, true);
    }

    static String card() {
        // new char[64] holds 64 '\0' characters, and each is replaced with 'a', so a run of 64 'a'
        // sits between two constant strings.
        return StringDecoder._se_v1("").intern() + new String(new char[64]).replace('\0', 'a') + StringDecoder._se_v1("").intern();
    }

    static GatCollectActivity list() {
        allowed();
        ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
        // Rows get ids 1 to 25 in list order, and only row 1 gets 9 in its count field while the
        // others get 0.
        for (int row = 1; row <= 25; row++) {
            try {
                rows.add(new JSONObject()
                        .put(StringDecoder._se_v1("").intern(), row)
                        .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                        .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + row)
                        .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                        .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + row)
                        .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + row)
                        .put(StringDecoder._se_v1("").intern(), row == 1 ? 9 : 0)
                        .put(StringDecoder._se_v1("").intern(), true)
                        .put(StringDecoder._se_v1("").intern(), true));
            } catch (Exception e) {
                // JSONObject.put declares a checked JSONException, which is rethrown here as
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
        return new GatCollectActivity() {
            @Override
            void requestCollect(String method, JSONObject body, GatProtocolRepository.BizRawCallback callback) {
                // Answering after 120 ms on the UI thread keeps the callback asynchronous, as a
                // real request would be.
                AndroidUtilities.runOnUIThread(() -> {
                    String store = StringDecoder._se_v1("").intern(), code = StringDecoder._se_v1("").intern(), offset = StringDecoder._se_v1("").intern(), page = StringDecoder._se_v1("").intern();
                    try {
                        JSONObject data = new JSONObject();
                        if (StringDecoder._se_v1("").intern().equals(method)) {
                            // Pages of 20 rows, starting at the requested offset.
                            int start = Integer.parseInt(body.optString(page, offset).isEmpty() ? offset : body.optString(page));
                            JSONArray paged = new JSONArray();
                            for (int i = start; i < rows.size() && i < start + 20; i++) paged.put(rows.get(i));
                            data.put(StringDecoder._se_v1("").intern(), paged)
                                    .put(StringDecoder._se_v1("").intern(), true)
                                    .put(StringDecoder._se_v1("").intern(), start + 20 < rows.size() ? StringDecoder._se_v1("").intern() : "");
                        } else if (StringDecoder._se_v1("").intern().equals(method)) {
                            // The created row copies code and store from the request body and
                            // stores the length of an array taken from the body.
                            JSONObject created = new JSONObject().put(StringDecoder._se_v1("").intern(), 101)
                                    .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                    .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                    .put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())
                                    .put(code, body.optString(code))
                                    .put(store, body.optString(store))
                                    .put(StringDecoder._se_v1("").intern(), body.optJSONArray(StringDecoder._se_v1("").intern()).length())
                                    .put(StringDecoder._se_v1("").intern(), true)
                                    .put(StringDecoder._se_v1("").intern(), true);
                            // Inserting at index 0 lists the new row first and moves every
                            // existing row down one position in later pages.
                            rows.add(0, created);
                            data.put(StringDecoder._se_v1("").intern(), created);
                        } else {
                            // Any other method name gets a failure result with no data.
                            callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                            return;
                        }
                        callback.onResult(true, StringDecoder._se_v1("").intern(), data);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }, 120L);
            }

            @Override
            GatCollectDetailActivity createDetail(long id, String title, String detail, List<String> users, int remind, Runnable refresh) {
                // Details opened from the mock list never inject the one-time image failure.
                return GatCollectQa.detail(id, title, detail, users, remind, refresh, false);
            }
        };
    }

    static GatCollectDetailActivity detail(long id, String title, String detail, List<String> users, int remind, Runnable refresh, boolean transientUserErrorOnce) {
        allowed();
        // Only empty users combined with a non-zero remind reach the override below; the other
        // cases use the constructor that takes the detail text directly.
        if (!users.isEmpty() || remind == 0) return new GatCollectDetailActivity(title, detail, users, refresh);
        // Holds image indexes that have already failed once. It is captured by this one screen, so
        // the failure happens once per screen.
        HashSet<Integer> errorOnce = new HashSet<Integer>();
        return new GatCollectDetailActivity(id, title, users, refresh) {
            @Override
            void requestNote(JSONObject body, GatProtocolRepository.BizRawCallback callback) {
                AndroidUtilities.runOnUIThread(() -> {
                    String index = StringDecoder._se_v1("").intern();
                    JSONObject data = new JSONObject();
                    try {
                        // A body with the index key asks for one image. Without it, the request
                        // gets the title, detail and remind values captured from the factory
                        // arguments.
                        if (body.has(index)) {
                            int current = body.optInt(index);
                            // Optionally fail the second image once to exercise retry handling.
                            if (transientUserErrorOnce && current == 1 && errorOnce.add(current)) {
                                // A retry of index 1 finds it already in errorOnce, so add returns
                                // false and the image is returned.
                                callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                                return;
                            }
                            data.put(StringDecoder._se_v1("").intern(), image(current));
                        } else data.put(StringDecoder._se_v1("").intern(), title)
                                .put(StringDecoder._se_v1("").intern(), detail)
                                .put(StringDecoder._se_v1("").intern(), remind);
                        callback.onResult(true, StringDecoder._se_v1("").intern(), data);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }, 120L);
            }
        };
    }

    static String image(int seed) {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // seed * 0x0100 raises the green channel, so seed 1 gives 0xFFE1F5FF and each index gets a
        // slightly different background.
        canvas.drawColor(0xFFE1F4FF + seed * 0x0100);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40f);
        paint.setColor(0xFF167ACC);
        // The label shows seed + 1, so index 0 is drawn as 1.
        canvas.drawText(StringDecoder._se_v1("").intern() + (seed + 1), 110f, 290f, paint);
        canvas.drawText(StringDecoder._se_v1("").intern(), 60f, 355f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The pixels are already encoded in out, so the bitmap memory is released right away.
        bitmap.recycle();
        // NO_WRAP keeps the Base64 text on one line after the constant prefix.
        return StringDecoder._se_v1("").intern() + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
