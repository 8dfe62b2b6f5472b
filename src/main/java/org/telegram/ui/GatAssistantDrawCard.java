/*
 * Builds an Android View that renders one draw result from a JSONObject as a card, drawn in a
 * fixed design coordinate space and scaled to the view's measured size at draw time. The private
 * constructor parses the JSON once into final fields (a game key normalized by renderGameKey,
 * issue, phase, numbers, zodiacs and an open time) and builds the accessibility text from them.
 * onDraw then hands off to one of several layout routines, picked by game key; they all share one
 * Paint, Path and RectF, so each helper sets the paint style and color it needs before drawing.
 * The static helpers (widthDp, heightDp, summaryValues, lucky28Values, resultTime) need no
 * instance, and export renders a laid-out card into a bitmap at twice its size with an optional
 * time band below.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import apkmanager.stringen.decode.StringDecoder;

import j$.util.DesugarTimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;

public final class GatAssistantDrawCard extends View {
    private static final int ORANGE = 0xffff6400;
    private static final int BLUE = 0xff1939ff;
    private static final String ZODIACS = "";
    private static final int[] ZODIAC_ICONS = new int[]{R.drawable.im_assistant_zodiac_rat, R.drawable.im_assistant_zodiac_ox, R.drawable.im_assistant_zodiac_tiger, R.drawable.im_assistant_zodiac_rabbit, R.drawable.im_assistant_zodiac_dragon, R.drawable.im_assistant_zodiac_snake, R.drawable.im_assistant_zodiac_horse, R.drawable.im_assistant_zodiac_goat, R.drawable.im_assistant_zodiac_monkey, R.drawable.im_assistant_zodiac_rooster, R.drawable.im_assistant_zodiac_dog, R.drawable.im_assistant_zodiac_pig};
    private static final int[] PK_COLORS = new int[]{};
    private static final int[] AIRSHIP_COLORS = new int[]{};

    /**
     * Game key after renderGameKey. Every layout choice and every summary calculation compares
     * against this value, not the raw JSON key.
     */
    private final String game;
    private final float scale;
    private final boolean showOpenedTime;
    /**
     * Width and height in design units, three times the dp values from widthDp and heightDp.
     * onDraw scales the canvas by view size over these, so every hard-coded coordinate below lives
     * in this space (for example 173 dp gives 519 units).
     */
    private final float sourceWidth;
    private final float sourceHeight;
    /**
     * Cached isSix(game). It selects the drawSix layout and a corner radius of 30 instead of 20.
     */
    private final boolean six;
    private final boolean preparation;
    /**
     * True only for a "six" game that is not in preparation and has exactly seven opened numbers.
     * It switches the header colors, ball positions and card height.
     */
    private final boolean complete;
    private final String gameName;
    private final String issueHeading;
    private final String issue;
    private final String phase;
    /**
     * Opened numbers, trimmed and capped at 10 or 7 entries by values(). Missing JSON yields an
     * empty array, never null.
     */
    private final String[] numbers;
    private final String[] zodiacs;
    /**
     * Marks a draw still in progress: the group-draw routines then draw every slot, filling the
     * missing ones with gray placeholders and graying out the summaries.
     */
    private final boolean partialGroupDraw;
    private final String openedTime;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Drawables loaded lazily by image() and keyed by resource id, so each resource is inflated
     * and mutated once per view. Because they are mutated, setBounds here does not change the
     * shared drawable state.
     */
    private final SparseArray<Drawable> artwork = new SparseArray<>();

    /**
     * Public entry point that always shows the open time under complete six cards.
     */
    public static View create(Context context, float scale, JSONObject object, String channelName) {
        return create(context, scale, object, channelName, true);
    }

    static View create(Context context, float scale, JSONObject object, String channelName, boolean showOpenedTime) {
        return new GatAssistantDrawCard(context, scale, object, channelName, showOpenedTime);
    }

    private GatAssistantDrawCard(Context context, float scale, JSONObject object, String channelName, boolean showOpenedTime) {
        super(context);
        // A non-positive scale falls back to 1, so onMeasure never asks for a zero or negative
        // width.
        this.scale = scale > 0f ? scale : 1f;
        this.showOpenedTime = showOpenedTime;
        // The raw key is kept so partialGroupDraw can tell whether renderGameKey remapped it.
        String rawGame = object.optString(StringDecoder._se_v1("").intern());
        game = renderGameKey(rawGame);
        issue = object.optString(StringDecoder._se_v1("").intern());
        issueHeading = issueHeading(object);
        phase = object.optString(StringDecoder._se_v1("").intern());
        gameName = gameName(object.optString(StringDecoder._se_v1("").intern()), channelName);
        // dp sizes are multiplied by 3 to reach the design units that all drawing coordinates use.
        sourceWidth = widthDp(object) * 3f;
        sourceHeight = heightDp(object) * 3f;
        six = isSix(game);
        preparation = isPreparation(object);
        complete = isCompleteSix(object);
        JSONArray openedNumbers = object.optJSONArray(StringDecoder._se_v1("").intern());
        // Two specific game keys keep up to 10 numbers; every other game keeps at most 7, and
        // extra JSON entries are dropped.
        numbers = values(openedNumbers, StringDecoder._se_v1("").intern().equals(game) || StringDecoder._se_v1("").intern().equals(game) ? 10 : 7);
        zodiacs = values(object.optJSONArray(StringDecoder._se_v1("").intern()), 7);
        // Expected group size per game key: 5, 3, 10, or 0 for any other key. With 0, the length
        // check below can never pass, so partialGroupDraw stays false.
        int maximumGroupNumbers = StringDecoder._se_v1("").intern().equals(game) ? 5 : StringDecoder._se_v1("").intern().equals(game) || StringDecoder._se_v1("").intern().equals(game) ? 3 : StringDecoder._se_v1("").intern().equals(game) || StringDecoder._se_v1("").intern().equals(game) ? 10 : 0;
        // Example: a raw key that renderGameKey remaps, with 2 of 3 expected numbers, gives true.
        // With all 3 numbers, or with a key that was not remapped, it gives false.
        partialGroupDraw = !rawGame.equals(game) && (numbers.length > 0 || StringDecoder._se_v1("").intern().equals(phase)) && numbers.length < maximumGroupNumbers;
        String openedTime = "";
        long time = object.optLong(StringDecoder._se_v1("").intern());
        // The value is in seconds. The upper bound keeps time * 1000 within long range:
        // 9223372036854775 * 1000 is just below Long.MAX_VALUE.
        if (time > 0 && time <= 9223372036854775L) {
            String format = StringDecoder._se_v1("").intern().equals(game) || StringDecoder._se_v1("").intern().equals(game) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.CHINA);
            // The time zone is fixed by name, so the shown time does not depend on the device's
            // zone.
            formatter.setTimeZone(DesugarTimeZone.getTimeZone(StringDecoder._se_v1("").intern()));
            openedTime = formatter.format(new Date(time * 1000));
        }
        this.openedTime = openedTime;
        // Description order: game name, heading, then either the phase notice or each number
        // followed by its zodiac (when present), then any summary labels.
        StringBuilder accessibility = new StringBuilder(gameName).append(' ').append(issueHeading);
        if (preparation) {
            accessibility.append(' ').append(phaseNotice(phase));
        } else {
            for (int i = 0; i < numbers.length; ++i) {
                accessibility.append(' ').append(numbers[i]);
                if (i < zodiacs.length && !zodiacs[i].isEmpty()) {
                    accessibility.append(' ').append(zodiacs[i]);
                }
            }
        }
        for (String summary : summaryValues(game, numbers)) {
            accessibility.append(' ').append(summary);
        }
        // The time is spoken only for complete six draws, and this is independent of
        // showOpenedTime, which only affects drawing.
        if (!this.openedTime.isEmpty() && complete) {
            accessibility.append(' ').append(this.openedTime);
        }
        setContentDescription(accessibility.toString());
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The tag is a fixed prefix joined with the normalized game key.
        setTag(StringDecoder._se_v1("").intern() + game);
    }

    /**
     * Maps a number to a ring drawable: values outside 1..49 (including the -1 that integer()
     * returns for non-numeric text) get gray. Otherwise the red table is checked first, then blue,
     * and any other value in range gets green.
     */
    private static int sixRing(int number) {
        if (number < 1 || number > 49) {
            return R.drawable.im_assistant_draw_ring_gray;
        }
        int[] red = new int[]{};
        for (int i = 0; i < 17; ++i) {
            if (number == red[i]) {
                return R.drawable.im_assistant_draw_ring_red;
            }
        }
        int[] blue = new int[]{};
        for (int i = 0; i < 16; ++i) {
            if (number == blue[i]) {
                return R.drawable.im_assistant_draw_ring_blue;
            }
        }
        return R.drawable.im_assistant_draw_ring_green;
    }

    /**
     * Returns the issue wrapped in a fixed prefix and suffix when present. Otherwise a second
     * field is used, but only during preparation and only when it matches a pattern; in every
     * other case the result is empty.
     */
    static String issueHeading(JSONObject object) {
        String issue = object.optString(StringDecoder._se_v1("").intern()).trim();
        if (!issue.isEmpty()) {
            return StringDecoder._se_v1("").intern() + issue + StringDecoder._se_v1("").intern();
        }
        String fallback = object.optString(StringDecoder._se_v1("").intern()).trim();
        return isPreparation(object) && fallback.matches(StringDecoder._se_v1("").intern()) ? fallback : "";
    }

    /**
     * Preparation is true when one state field equals any of three specific values.
     */
    private static boolean isPreparation(JSONObject object) {
        String key = StringDecoder._se_v1("").intern();
        return StringDecoder._se_v1("").intern().equals(object.optString(key)) || StringDecoder._se_v1("").intern().equals(object.optString(key)) || StringDecoder._se_v1("").intern().equals(object.optString(key));
    }

    /**
     * Requires exactly seven opened numbers, so a six draw with six numbers still counts as
     * incomplete.
     */
    private static boolean isCompleteSix(JSONObject object) {
        JSONArray numbers = object.optJSONArray(StringDecoder._se_v1("").intern());
        return isSix(object.optString(StringDecoder._se_v1("").intern())) && !isPreparation(object) && numbers != null && numbers.length() == 7;
    }

    /**
     * Normalizes first, so raw and rendered keys both work. A null key stays null after
     * renderGameKey and matches nothing.
     */
    private static boolean isSix(String game) {
        String renderGame = renderGameKey(game);
        return StringDecoder._se_v1("").intern().equals(renderGame) || StringDecoder._se_v1("").intern().equals(renderGame) || StringDecoder._se_v1("").intern().equals(renderGame);
    }

    /**
     * Incomplete six cards use a fixed 174 dp (522 units). Every other card takes its width from
     * the game key alone.
     */
    public static float widthDp(JSONObject object) {
        String game = StringDecoder._se_v1("").intern();
        return isSix(object.optString(game)) && !isCompleteSix(object) ? 174f : widthDp(object.optString(game));
    }

    /**
     * Picks one of three notice texts from the state. drawSix splits the notice into one character
     * per ball, and its phase branch has only seven positions.
     */
    private static String phaseNotice(String state) {
        return StringDecoder._se_v1("").intern().equals(state) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern().equals(state) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    /**
     * Width is the design width in dp times scale, resolved against the parent spec. Height keeps
     * the design aspect ratio: for 516 by 123 units at scale 1, the width is dp(172) and the
     * height is width * 123 / 516.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(AndroidUtilities.dp(sourceWidth / 3f * scale), widthMeasureSpec);
        int height = resolveSize(Math.round(width * sourceHeight / sourceWidth), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // From here on, every coordinate is in design units. The save/restore pair keeps this
        // scale from leaking to later drawing on the same canvas.
        canvas.scale(getWidth() / sourceWidth, getHeight() / sourceHeight);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        rect.set(0, 0, sourceWidth, sourceHeight);
        path.reset();
        float radius = six ? 30f : 20f;
        // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top-left corner stays square.
        path.addRoundRect(rect, new float[]{0, 0, radius, radius, radius, radius, radius, radius}, Path.Direction.CW);
        canvas.drawPath(path, paint);
        // A non-six game that matches none of the keys below gets only the background and header.
        if (six) {
            drawSix(canvas);
        } else {
            drawSmallHeader(canvas);
            if (game.equals(StringDecoder._se_v1("").intern())) {
                drawRace(canvas, true);
            } else if (game.equals(StringDecoder._se_v1("").intern())) {
                drawZodiacResult(canvas);
            } else if (game.equals(StringDecoder._se_v1("").intern())) {
                draw3d(canvas);
            } else if (game.equals(StringDecoder._se_v1("").intern())) {
                drawSsc(canvas);
            } else if (game.equals(StringDecoder._se_v1("").intern())) {
                drawRace(canvas, false);
            } else if (game.equals(StringDecoder._se_v1("").intern())) {
                drawLucky28(canvas);
            }
        }
        canvas.restore();
    }

    /**
     * A specific phase shows one gray placeholder ball. Otherwise the ring is drawn and the first
     * number is used as the zodiac if it maps to an icon, falling back to the first zodiac entry.
     * If neither yields an icon, the raw number is printed.
     */
    private void drawZodiacResult(Canvas canvas) {
        if (StringDecoder._se_v1("").intern().equals(phase)) {
            ball(canvas, StringDecoder._se_v1("").intern(), 232f, 31f, 51f, R.drawable.im_assistant_draw_ring_gray, 23f);
            return;
        }
        if (numbers.length == 0) {
            return;
        }
        String zodiac = zodiacIcon(numbers[0]) != 0 ? numbers[0] : zodiacs.length > 0 ? zodiacs[0] : "";
        image(canvas, R.drawable.im_assistant_draw_ring_zodiac_202609, 232f, 31f, 51f, 51f, false);
        int icon = zodiacIcon(zodiac);
        if (icon != 0) {
            image(canvas, icon, 244f, 43f, 28f, 28f, true);
        } else {
            centeredText(canvas, numbers[0], 257.5f, 56.5f, 23f, Color.BLACK, true);
        }
    }

    /**
     * The title starts at 19 and shrinks in proportion when it would overflow the width minus an
     * 18-unit margin. For example, 600 units measured on a 516-wide card gives 19 * 498 / 600 ≈
     * 15.8. Math.max guards an empty title.
     */
    private void drawSmallHeader(Canvas canvas) {
        String title = StringDecoder._se_v1("").intern() + issue + StringDecoder._se_v1("").intern() + gameName;
        textPaint(19f, Color.BLACK, true);
        float size = Math.min(19f, (sourceWidth - 18f) * 19f / Math.max(1f, paint.measureText(title)));
        text(canvas, title, 9f, 28f, size, Color.BLACK, true);
    }

    private void drawSix(Canvas canvas) {
        boolean firstSixGame = StringDecoder._se_v1("").intern().equals(game);
        boolean gangcai = StringDecoder._se_v1("").intern().equals(game);
        // These games always show all seven ball slots.
        boolean allSlots = firstSixGame || gangcai;
        boolean yatai = StringDecoder._se_v1("").intern().equals(game);
        boolean luckyResult = complete && yatai;
        // An issue containing '*' gets a different x offset and keeps the larger header size even
        // when complete.
        boolean specialIssue = issue.indexOf('*') >= 0;
        float issueX = complete ? specialIssue ? 18f : 14f : 22f;
        float headerSize = complete && !specialIssue ? 30f : 33.6f;
        String issueHeading = this.issueHeading;
        // Complete cards without the avatar leave a 15-unit right margin; cards that draw the
        // avatar reserve 77 units for it.
        float maximumHeaderWidth = sourceWidth - (complete && !luckyResult ? 15f : 77f);
        textPaint(headerSize, Color.BLACK, true);
        float gameNameWidth = paint.measureText(gameName);
        float issueWidth = paint.measureText(issueHeading);
        // Both parts shrink by one factor. Example: issueX 14, issue 200 and name 300 against a
        // 504 limit gives 532, over the limit, so the size scales by (504 - 14 - 18) / 500 =
        // 0.944. Only issueWidth is re-measured, because nameX depends on it.
        if (issueX + issueWidth + 18f + gameNameWidth > maximumHeaderWidth) {
            headerSize *= (maximumHeaderWidth - issueX - 18f) / (issueWidth + gameNameWidth);
            textPaint(headerSize, Color.BLACK, true);
            issueWidth = paint.measureText(issueHeading);
        }
        float headerY = complete ? 43f : 39f;
        // Three header forms: an empty issue draws the heading alone; a complete card without '*'
        // draws the whole heading in red; otherwise only the issue part is red, between black
        // prefix and suffix texts measured in place.
        if (issue.isEmpty()) {
            text(canvas, issueHeading, issueX, headerY, headerSize, Color.BLACK, true);
        } else if (complete && !specialIssue) {
            text(canvas, issueHeading, issueX, headerY, headerSize, 0xffe81708, true);
        } else {
            text(canvas, StringDecoder._se_v1("").intern(), issueX, headerY, headerSize, Color.BLACK, true);
            float partX = issueX + paint.measureText(StringDecoder._se_v1("").intern());
            text(canvas, issue, partX, headerY, headerSize, 0xffe81708, true);
            partX += paint.measureText(issue);
            text(canvas, StringDecoder._se_v1("").intern(), partX, headerY, headerSize, Color.BLACK, true);
        }
        // On complete cards the name never starts before x 210, so it aligns across cards whose
        // issue widths differ.
        float nameX = complete ? Math.max(210f, issueX + issueWidth + 18f) : issueX + issueWidth + 18f;
        float nameSize = complete && !luckyResult ? 30f : headerSize;
        int nameColor = gangcai ? 0xffde2810 : complete ? 0xff038975 : 0xff01795e;
        text(canvas, gameName, nameX, headerY, nameSize, nameColor, true);
        // The avatar is drawn for incomplete cards and for the one complete layout that keeps its
        // header avatar. The image depends on the game key.
        if (!complete || luckyResult) {
            image(canvas, gangcai ? R.drawable.im_assistant_list_avatar_gangcai : yatai ? R.drawable.im_assistant_list_avatar_yatai : R.drawable.im_assistant_header_aocai_202609, sourceWidth - (luckyResult ? 57 : 60), luckyResult ? 10f : 6f, 40f, luckyResult ? 40f : 41f, false);
        }
        // This phase draws its notice as characters in gray balls, including a separator before
        // the seventh slot, and then returns without drawing numbers.
        if (StringDecoder._se_v1("").intern().equals(phase)) {
            String notice = phaseNotice(phase);
            float[] noticeX = new float[]{14f, 80f, 147f, 213f, 279f, 345f, 452f};
            for (int i = 0; i < notice.length(); ++i) {
                ball(canvas, notice.substring(i, i + 1), noticeX[i], 53f, 55f, R.drawable.im_assistant_draw_ring_gray, 32f);
            }
            text(canvas, StringDecoder._se_v1("").intern(), 414f, 89f, 32f, Color.BLACK, true);
            return;
        }
        // Preparation spreads the notice characters at a 72.7-unit step and skips numbers, zodiacs
        // and time.
        if (preparation) {
            String notice = phaseNotice(phase);
            for (int i = 0; i < notice.length(); ++i) {
                ball(canvas, notice.substring(i, i + 1), i * 72.7f + 14f, 58f, 54f, R.drawable.im_assistant_draw_ring_gray, 26.9f);
            }
            return;
        }
        float[] ballX = new float[]{14f, 80f, 147f, 213f, 279f, 345f, 452f};
        // Two games always draw seven slots, blank past the opened numbers; other games draw only
        // the opened ones.
        int limit = allSlots ? 7 : Math.min(7, numbers.length);
        for (int i = 0; i < limit; ++i) {
            // Complete cards use the fixed ballX positions. Otherwise slots 0..5 sit at 14 + 65 *
            // i (14, 79, … 339) and the seventh at 452, leaving room for the separator at 414.
            float x = complete ? ballX[i] : i == 6 ? 452f : i * 65 + 14;
            String value = i < numbers.length ? numbers[i] : "";
            int number = integer(value);
            // Numbers 1..49 are reformatted with a fixed pattern; other values are shown as
            // received.
            if (number >= 1 && number <= 49) {
                value = String.format(Locale.US, StringDecoder._se_v1("").intern(), number);
            }
            int ring = sixRing(number);
            ball(canvas, value, x, luckyResult ? 67f : 53f, 55f, ring, 32f);
            if (i == 6) {
                text(canvas, StringDecoder._se_v1("").intern(), 414f, luckyResult ? 103f : 89f, 32f, Color.BLACK, true);
            }
            // A zodiac is shown only under a slot that has a real number. An icon is used when the
            // entry maps to one; otherwise non-empty text is centered under the ball.
            if (i < numbers.length && i < zodiacs.length) {
                int icon = zodiacIcon(zodiacs[i]);
                if (icon != 0) {
                    image(canvas, icon, x, luckyResult ? 137f : complete ? 120f : 117f, 55f, 40f, true);
                } else if (!zodiacs[i].isEmpty()) {
                    centeredText(canvas, zodiacs[i], x + 27.5f, luckyResult ? 157f : complete ? 140f : 137f, 25f, Color.BLACK, true);
                }
            }
        }
        // The time is drawn inside the card only when requested and complete, and not in the
        // layout that draws the header avatar.
        if (showOpenedTime && complete && !luckyResult && !openedTime.isEmpty()) {
            centeredText(canvas, openedTime, sourceWidth / 2f, 179f, 21f, Color.BLACK, false);
        }
    }

    /**
     * Up to three balls at fixed centers. During a partial draw all three slots show, and the
     * missing ones get a placeholder in a gray ring.
     */
    private void draw3d(Canvas canvas) {
        float[] centers = new float[]{133f, 220f, 306f};
        int limit = partialGroupDraw ? 3 : Math.min(3, numbers.length);
        for (int i = 0; i < limit; ++i) {
            String value = i < numbers.length ? numbers[i] : StringDecoder._se_v1("").intern();
            ball(canvas, value, centers[i], 41f, 54f, i < numbers.length ? R.drawable.im_assistant_draw_ring_lightblue_202609 : R.drawable.im_assistant_draw_ring_gray, 34f);
        }
    }

    /**
     * Draws up to four values from lucky28Values. The separator between two balls appears only
     * when the later ball exists, so three separators need four values.
     */
    private void drawLucky28(Canvas canvas) {
        String[] values = lucky28Values(numbers);
        float[] x = new float[]{118f, 203f, 278f, 363f};
        int[] rings = new int[]{R.drawable.im_assistant_draw_ring_blue, R.drawable.im_assistant_draw_ring_red, R.drawable.im_assistant_draw_ring_gray, R.drawable.im_assistant_draw_ring_blue};
        int limit = partialGroupDraw ? 4 : values.length;
        for (int i = 0; i < limit; ++i) {
            String value = i < values.length ? values[i] : StringDecoder._se_v1("").intern();
            ball(canvas, value, x[i], 39f, 50f, i < values.length ? rings[i] : R.drawable.im_assistant_draw_ring_gray, 30f);
        }
        if (limit > 1) {
            centeredText(canvas, StringDecoder._se_v1("").intern(), 184f, 65f, 28f, Color.BLACK, true);
        }
        if (limit > 2) {
            centeredText(canvas, StringDecoder._se_v1("").intern(), 264f, 65f, 28f, Color.BLACK, true);
        }
        if (limit > 3) {
            centeredText(canvas, StringDecoder._se_v1("").intern(), 344f, 65f, 28f, Color.BLACK, true);
        }
    }

    /**
     * Five balls, then four summary boxes. Boxes 0 and 3 share one color, and box 3 is wider, to
     * fit the number total. During a partial draw all four boxes show a placeholder in gray.
     */
    private void drawSsc(Canvas canvas) {
        float[] x = new float[]{137f, 183f, 231f, 279f, 325f};
        String placeholder = StringDecoder._se_v1("").intern();
        int limit = partialGroupDraw ? 5 : Math.min(5, numbers.length);
        for (int i = 0; i < limit; ++i) {
            String value = i < numbers.length ? numbers[i] : placeholder;
            ball(canvas, value, x[i], 35f, 42f, i < numbers.length ? R.drawable.im_assistant_draw_ring_red : R.drawable.im_assistant_draw_ring_gray, 25f);
        }
        String[] summary = partialGroupDraw ? new String[]{placeholder, placeholder, placeholder, placeholder} : summaryValues(game, numbers);
        float[] summaryX = new float[]{155f, 199f, 244f, 288f};
        for (int i = 0; i < summary.length; ++i) {
            boolean extreme = i == 0 || i == 3;
            summaryBox(canvas, summary[i], summaryX[i], 79f, i == 3 ? 54f : 34f, 34f, partialGroupDraw ? 0xff858585 : extreme ? 0xff265e9e : 0xffff3d00, true);
        }
    }

    /**
     * One routine covers both race layouts; the airship flag switches the geometry (hexagons
     * instead of squares) and the color tables.
     */
    private void drawRace(Canvas canvas, boolean airship) {
        float startX = airship ? 48f : 60f;
        float step = airship ? 43f : 37.7f;
        float y = airship ? 41f : 44f;
        float width = airship ? 37f : 31f;
        float height = airship ? 43f : 31f;
        String placeholder = StringDecoder._se_v1("").intern();
        int limit = partialGroupDraw ? 10 : Math.min(10, numbers.length);
        for (int i = 0; i < limit; ++i) {
            String value = i < numbers.length ? numbers[i] : placeholder;
            int number = integer(value);
            // Colors are indexed by number - 1, so only 1..10 get a table color; placeholders and
            // other values get gray.
            int color = number >= 1 && number <= 10 ? (airship ? AIRSHIP_COLORS : PK_COLORS)[number - 1] : 0xff858585;
            float x = startX + i * step;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            if (airship) {
                hexagon(x, y, width, height);
                canvas.drawPath(path, paint);
            } else {
                canvas.drawRect(x, y, x + width, y + height, paint);
            }
            // A parsed number is printed in canonical form (for example "05" becomes "5"). Text
            // that failed to parse, such as the placeholder, is printed raw.
            String label = number >= 0 ? String.valueOf(number) : value;
            outlinedNumber(canvas, label, x + width / 2f, y + height / 2f, airship ? 28f : 24f, airship && number == 1 ? Color.BLACK : Color.WHITE, airship);
        }
        String[] summary = partialGroupDraw ? new String[]{placeholder, placeholder, placeholder, placeholder, placeholder, placeholder, placeholder, placeholder} : summaryValues(game, numbers);
        float summaryStartX = airship ? 70f : 89f;
        float summaryY = airship ? 84f : 83f;
        float[] airshipX = new float[]{70f, 119f, 168f, 215f, 265f, 313f, 362f, 411f};
        for (int i = 0; i < summary.length; ++i) {
            int color;
            if (partialGroupDraw) {
                color = 0xff858585;
            } else if (i != 0 && !StringDecoder._se_v1("").intern().equals(summary[i]) && !StringDecoder._se_v1("").intern().equals(summary[i]) && !StringDecoder._se_v1("").intern().equals(summary[i])) {
                color = airship ? 0xffff954b : ORANGE;
            } else {
                color = airship ? 0xff265e9e : BLUE;
            }
            if (airship) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.3f);
                // The hexagon outline color follows the fill choice above: a light blue outline
                // for the blue text, otherwise light orange.
                paint.setColor(partialGroupDraw ? 0xff858585 : color == 0xff265e9e ? 0xff1b9bc7 : 0xfff19149);
                hexagon(airshipX[i] + 0.65f, summaryY, 36f, 40f);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                centeredText(canvas, summary[i], airshipX[i] + 18.65f, summaryY + 20f, 27f, color, true);
            } else {
                summaryBox(canvas, summary[i], summaryStartX + i * 40.3f, summaryY, 31f, 31f, color, false);
            }
        }
    }

    /**
     * Draws the ring image in a size-by-size square and centers the label on it.
     */
    private void ball(Canvas canvas, String label, float x, float y, float size, int ringResource, float fontSize) {
        image(canvas, ringResource, x, y, size, size, false);
        float center = size / 2f;
        centeredText(canvas, label, x + center, y + center, fontSize, Color.BLACK, true);
    }

    /**
     * The stroke pass is drawn first at the same position, so the fill covers the inner half of
     * the outline. The outline is white around black text and dark gray otherwise. The outline
     * flag also selects the bold typeface through textPaint.
     */
    private void outlinedNumber(Canvas canvas, String text, float cx, float cy, float fontSize, int fill, boolean outline) {
        textPaint(fontSize, fill, outline);
        float x = cx - paint.measureText(text) / 2f;
        // Baseline that centers the glyphs vertically: ascent is negative, so with ascent -20 and
        // descent 5 the baseline sits 7.5 below cy.
        float y = cy - (paint.ascent() + paint.descent()) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outline ? 2f : 1.5f);
        paint.setColor(fill == Color.BLACK ? Color.WHITE : 0xff363636);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawText(text, x, y, paint);
    }

    private void centeredText(Canvas canvas, String text, float cx, float cy, float fontSize, int color, boolean bold) {
        textPaint(fontSize, color, bold);
        float x = cx - paint.measureText(text) / 2f;
        float y = cy - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(text, x, y, paint);
    }

    private void text(Canvas canvas, String text, float x, float y, float fontSize, int color, boolean bold) {
        textPaint(fontSize, color, bold);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Every text helper calls this first, so the fill style and color left over from earlier
     * stroke drawing never carry into text.
     */
    private void textPaint(float fontSize, int color, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * With fitInside, the drawable keeps its aspect ratio and is centered in the box. A 100 by 100
     * icon in a 55 by 40 box scales by 0.4 to 40 by 40, shifted 7.5 right. Drawables without an
     * intrinsic size are stretched to the box.
     */
    private void image(Canvas canvas, int resource, float x, float y, float width, float height, boolean fitInside) {
        Drawable drawable = artwork.get(resource);
        if (drawable == null) {
            drawable = getResources().getDrawable(resource).mutate();
            artwork.put(resource, drawable);
        }
        if (fitInside && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float ratio = Math.min(width / drawable.getIntrinsicWidth(), height / drawable.getIntrinsicHeight());
            float fittedWidth = drawable.getIntrinsicWidth() * ratio;
            float fittedHeight = drawable.getIntrinsicHeight() * ratio;
            x += (width - fittedWidth) / 2f;
            y += (height - fittedHeight) / 2f;
            width = fittedWidth;
            height = fittedHeight;
        }
        drawable.setBounds(Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + height));
        drawable.draw(canvas);
    }

    /**
     * Builds a point-top hexagon in the shared path, replacing its previous contents, so callers
     * draw it before anything else resets the path.
     */
    private void hexagon(float x, float y, float width, float height) {
        path.reset();
        path.moveTo(x + width / 2f, y);
        path.lineTo(x + width, y + height / 4f);
        path.lineTo(x + width, y + 0.75f * height);
        path.lineTo(x + width / 2f, y + height);
        path.lineTo(x, y + 0.75f * height);
        path.lineTo(x, y + height / 4f);
        path.close();
    }

    /**
     * Optionally draws a gray shadow rect offset below, then a white box with a colored border and
     * centered text. The shadow variant gets rounded corners, a thicker border and larger text.
     */
    private void summaryBox(Canvas canvas, String text, float x, float y, float width, float height, int color, boolean draw3dShadow) {
        if (draw3dShadow) {
            paint.setColor(0xffd6d6d6);
            paint.setStyle(Paint.Style.FILL);
            rect.set(x - 2f, y + 2f, x + width + 2f, y + height + 4f);
            canvas.drawRoundRect(rect, 5f, 5f, paint);
        }
        rect.set(x, y, x + width, y + height);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, draw3dShadow ? 5f : 0f, draw3dShadow ? 5f : 0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(draw3dShadow ? 1.5f : 0.8f);
        paint.setColor(color);
        canvas.drawRoundRect(rect, draw3dShadow ? 5f : 0f, draw3dShadow ? 5f : 0f, paint);
        paint.setStyle(Paint.Style.FILL);
        centeredText(canvas, text, x + width / 2f, y + height / 2f, draw3dShadow ? 25f : 23f, color, true);
    }

    /**
     * Only single-character values are looked up. Their index in a fixed string selects from
     * ZODIAC_ICONS, so that string's order must match the twelve icons. No match returns 0, which
     * callers treat as no icon.
     */
    private static int zodiacIcon(String value) {
        if (value.length() != 1) {
            return 0;
        }
        int index = StringDecoder._se_v1("").intern().indexOf(value);
        return index < 0 ? 0 : ZODIAC_ICONS[index];
    }

    /**
     * Returns an empty string for a null result, during preparation, or when the time is missing
     * or out of range. Otherwise it formats the seconds value like the constructor, but with its
     * own pattern.
     */
    static String resultTime(JSONObject result) {
        if (result == null || isPreparation(result)) {
            return "";
        }
        long time = result.optLong(StringDecoder._se_v1("").intern());
        if (time <= 0 || time > 9223372036854775L) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.CHINA);
        formatter.setTimeZone(DesugarTimeZone.getTimeZone(StringDecoder._se_v1("").intern()));
        return formatter.format(new Date(time * 1000));
    }

    /**
     * Card pixels per design unit: a card 519 pixels wide with widthDp 173 gives 1, so the time
     * band is 36 pixels. The card must already be laid out, because Bitmap.createBitmap rejects a
     * zero size.
     */
    static Bitmap export(View card, JSONObject result) {
        String openedTime = resultTime(result);
        float scale = result == null ? 0f : card.getWidth() / (widthDp(result) * 3f);
        // Reserve a band below the card for the timestamp.
        int timeBand = openedTime.isEmpty() ? 0 : Math.max(1, Math.round(36f * scale));
        // The bitmap is twice the card size, and the canvas scale of 2 lets the card draw at its
        // normal pixel coordinates.
        Bitmap bitmap = Bitmap.createBitmap(card.getWidth() * 2, (card.getHeight() + timeBand) * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(2f, 2f);
        if (result != null) {
            // The white rounded container spans card plus time band, and the clip keeps the card's
            // drawing inside the same corners. With a null result, scale is 0, no container is
            // drawn and no time band is added.
            Path containerPath = new Path();
            float radius = (isSix(result.optString(StringDecoder._se_v1("").intern())) ? 30 : 20) * scale;
            containerPath.addRoundRect(0f, 0f, card.getWidth(), card.getHeight() + timeBand, radius, radius, Path.Direction.CW);
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(Color.WHITE);
            canvas.drawPath(containerPath, fillPaint);
            canvas.clipPath(containerPath);
        }
        card.draw(canvas);
        if (!openedTime.isEmpty()) {
            Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            timePaint.setColor(Color.BLACK);
            timePaint.setTextSize(scale * 21f);
            timePaint.setTextAlign(Paint.Align.CENTER);
            float x = card.getWidth() / 2f;
            // Centers the time text vertically in the band below the card, using the same
            // ascent/descent offset as centeredText.
            float y = card.getHeight() + timeBand / 2f - (timePaint.ascent() + timePaint.descent()) / 2f;
            canvas.drawText(openedTime, x, y, timePaint);
        }
        return bitmap;
    }

    /**
     * Non-numeric text becomes -1. Negative numeric text also parses, so callers range-check the
     * result instead of testing for -1 alone.
     */
    private static int integer(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    /**
     * Three digits 0..9 gain their total as a fourth value: 3, 5, 9 gives 3, 5, 9, 17. Any digit
     * outside 0..9 returns the input unchanged. Longer arrays are cut to four entries.
     */
    static String[] lucky28Values(String[] draw) {
        if (draw.length == 3) {
            int total = 0;
            for (String part : draw) {
                int number = integer(part);
                if (number < 0 || number > 9) {
                    return draw;
                }
                total += number;
            }
            return new String[]{draw[0], draw[1], draw[2], String.valueOf(total)};
        }
        return draw.length <= 4 ? draw : new String[]{draw[0], draw[1], draw[2], draw[3]};
    }

    /**
     * Returns null unless there are exactly count values, each within range and, when unique, not
     * repeated. A bit mask records seen values, which works because the maximum used here is 10;
     * repeating 4 in a ten-number draw returns null.
     */
    private static int[] numericValues(String[] draw, int count, int minimum, int maximum, boolean unique) {
        if (draw.length != count) {
            return null;
        }
        int[] values = new int[count];
        int seen = 0;
        for (int i = 0; i < count; ++i) {
            int value = integer(draw[i]);
            if (value < minimum || value > maximum || unique && (seen & (1 << value)) != 0) {
                return null;
            }
            values[i] = value;
            seen |= 1 << value;
        }
        return values;
    }

    /**
     * The first four keys are matched as received; the rest are matched after renderGameKey. An
     * unknown key returns the fallback, and a null fallback gives an empty string.
     */
    static String gameName(String game, String fallback) {
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        String renderGame = renderGameKey(game);
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (renderGame.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        return fallback == null ? "" : fallback;
    }

    /**
     * Maps several raw keys onto shared render keys so layout code handles each family once.
     * Unknown keys are returned as they are, and null stays null.
     */
    static String renderGameKey(String game) {
        if (game == null) return null;
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern()) || game.equals(StringDecoder._se_v1("").intern()) || game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        if (game.equals(StringDecoder._se_v1("").intern())) return StringDecoder._se_v1("").intern();
        return game;
    }

    /**
     * Five-digit game: the sum, small below 23 and big otherwise, odd or even, and a special
     * label. The special label uses sum % 10 only when some three digits sum to a multiple of ten.
     * For 1, 2, 7, 3, 5: sum 18, small, even, and since 1 + 2 + 7 = 10, the point is 8.
     */
    static String[] summaryValues(String game, String[] draw) {
        boolean fiveDigits = StringDecoder._se_v1("").intern().equals(game);
        String bigLabel = StringDecoder._se_v1("").intern();
        String smallLabel = StringDecoder._se_v1("").intern();
        String evenLabel = StringDecoder._se_v1("").intern();
        String oddLabel = StringDecoder._se_v1("").intern();
        if (fiveDigits) {
            int[] values = numericValues(draw, 5, 0, 9, false);
            if (values == null) return new String[0];
            int sum = 0;
            for (int value : values) sum += value;
            // Whether any three of the five digits add up to a multiple of ten.
            boolean tripleSumsToTen = false;
            for (int first = 0; first < 3; ++first)
                for (int second = first + 1; second < 4; ++second)
                    for (int third = second + 1; third < 5; ++third)
                        if ((values[first] + values[second] + values[third]) % 10 == 0) tripleSumsToTen = true;
            String special;
            if (!tripleSumsToTen) {
                special = StringDecoder._se_v1("").intern();
            } else {
                int point = sum % 10;
                special = point == 0 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() + StringDecoder._se_v1("").intern().charAt(point);
            }
            return new String[]{String.valueOf(sum), sum < 23 ? smallLabel : bigLabel, sum % 2 != 0 ? oddLabel : evenLabel, special};
        }
        // Only two other game keys have summaries; every other game, and any invalid draw, yields
        // an empty array and so draws and speaks no summaries.
        if (!StringDecoder._se_v1("").intern().equals(game) && !StringDecoder._se_v1("").intern().equals(game)) {
            return new String[0];
        }
        int[] values = numericValues(draw, 10, 1, 10, true);
        if (values == null) return new String[0];
        // Race summaries use the first two positions: for 7 and 4 the sum is 11, odd and small
        // (below 12). The last five labels compare position i with position 9 - i, such as the
        // first against the tenth.
        int sum = values[0] + values[1];
        String[] summary = new String[8];
        summary[0] = String.valueOf(sum);
        summary[1] = sum % 2 != 0 ? oddLabel : evenLabel;
        summary[2] = sum < 12 ? smallLabel : bigLabel;
        for (int i = 0; i < 5; ++i) {
            summary[i + 3] = values[i] > values[9 - i] ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        }
        return summary;
    }

    /**
     * Six cards are 154, 198 or 179 design units tall, for preparation, complete and other states,
     * then divided by 3 to give dp. Other games have fixed heights, and 66 dp covers any unknown
     * key.
     */
    public static float heightDp(JSONObject result) {
        String game = renderGameKey(result.optString(StringDecoder._se_v1("").intern()));
        if (isSix(game)) {
            return (isPreparation(result) ? 154f : isCompleteSix(result) ? 198f : 179f) / 3f;
        }
        if (game.equals(StringDecoder._se_v1("").intern())) return 46.666668f;
        if (game.equals(StringDecoder._se_v1("").intern())) return 35f;
        if (game.equals(StringDecoder._se_v1("").intern())) return 39f;
        if (game.equals(StringDecoder._se_v1("").intern())) return 41f;
        if (game.equals(StringDecoder._se_v1("").intern())) return 45.333332f;
        if (game.equals(StringDecoder._se_v1("").intern())) return 33.666668f;
        return 66f;
    }

    /**
     * Design widths of 519, 518 or 516 units, divided by 3 to give dp; for example, 516 gives 172
     * dp.
     */
    public static float widthDp(String game) {
        String renderGame = renderGameKey(game);
        return (isSix(renderGame) ? 519f : StringDecoder._se_v1("").intern().equals(renderGame) ? 518f : 516f) / 3f;
    }

    /**
     * A missing array gives an empty result. JSON nulls become empty strings, and other entries
     * are trimmed, so callers never see null elements.
     */
    private static String[] values(JSONArray values, int maximum) {
        if (values == null) {
            return new String[0];
        }
        int count = Math.min(maximum, values.length());
        String[] result = new String[count];
        for (int i = 0; i < count; ++i) {
            result[i] = values.isNull(i) ? "" : values.optString(i).trim();
        }
        return result;
    }
}
