/*
 * Renders a product card on a fixed 1000×1500 logical canvas: a background colour, an optional
 * base image scaled to cover the canvas, wrapped headline text and up to three feature columns.
 * Every entry point runs init first, so the card JSON always has a design, a feature array and
 * text before layout reads it. The on-screen view (onDraw) and the export path (compose) both go
 * through the same static draw, so the preview matches the exported image. fit reuses wrap and
 * drawFeatures to shrink the text size until the block fits. Base images load on one background
 * thread, typefaces are cached in a lock-guarded shared map, and a load result is applied only if
 * the view still shows the same source.
 */
package ru.zenrivo.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Renders card designs for the preview and for card composition. */
final class CardDesign extends View {
    /**
     * IDS and NAMES are parallel arrays: the entry at each index in one matches the same index in
     * the other. Each id is also the asset file name fonts/<id>.ttf that font() loads.
     */
    static final String[] IDS = {"montserrat", "opensans", "oswald", "rubik", "playfairdisplay", "caveat", "lobster", "lora", "ptsans", "ptserif", "comfortaa", "manrope"};
    static final String[] NAMES = {"Montserrat", "Open Sans", "Oswald", "Rubik", "Playfair Display", "Caveat", "Lobster", "Lora", "PT Sans", "PT Serif", "Comfortaa", "Manrope"};
    /**
     * Keyed by "family:weight:italic" and read or written only inside synchronized (FONTS), so
     * calls from the loader thread and the UI thread do not race.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<>();
    /**
     * A single thread, so base-image loads run one at a time in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * The caller's card object itself, not a copy: init writes defaults into it, and later edits
     * made elsewhere show up on the next reload or invalidate.
     */
    private final JSONObject draft;
    /**
     * Stays null while a load is pending, after a failure, or when there is no source.
     */
    private Bitmap base;
    /**
     * The path whose image is wanted now; posted load results for any other path are dropped.
     */
    private String source = "";
    private boolean failed;

    /**
     * init runs before reload, so the first onDraw already finds design, card_features and
     * card_text in place.
     */
    CardDesign(Context context, JSONObject card) {
        super(context);
        draft = card;
        init(card);
        setContentDescription("Предпросмотр карточки товара");
        reload();
    }

    /**
     * Fills only missing keys and never replaces an existing design. The suggested design is
     * deep-copied, so later edits to design leave suggested_design unchanged. feature_size is
     * added even to an existing design that lacks it, and card_text falls back to the title, then
     * to a placeholder.
     */
    static void init(JSONObject card) {
        if (!card.has("design") && card.optJSONObject("suggested_design") != null)
            MainActivity.put(card, "design", copy(card.optJSONObject("suggested_design")));
        if (!card.has("design"))
            MainActivity.put(card, "design", MainActivity.json("font", "montserrat", "size", 80, "line", 1.15, "spacing", 0, "sx", 1, "sy", 1, "x", 7, "y", 7, "width", 86, "align", "left", "weight", 600, "italic", false, "rotation", 0, "stroke", 0, "shadow", 0));
        if (!card.optJSONObject("design").has("feature_size")) MainActivity.put(card.optJSONObject("design"), "feature_size", 40);
        if (card.optJSONArray("card_features") == null) MainActivity.put(card, "card_features", new JSONArray());
        if (!card.has("card_text")) MainActivity.put(card, "card_text", card.optString("title", "Ваш товар"));
    }

    /**
     * Round-tripping through text gives a deep copy, so nested objects are not shared; the checked
     * JSONException is rethrown unchecked.
     */
    static JSONObject copy(JSONObject source) { try { return new JSONObject(source.toString()); } catch (JSONException e) { throw new IllegalArgumentException(e); } }

    /**
     * Lowers design.size by 1 per pass while it is above 48. It stops at the first size where the
     * text wraps to at most two lines, no single word is wider than the box, and y*15 plus the
     * scaled block height is at most 450. Example: y=7 gives 105, so the scaled height may reach
     * 345. If no size fits, the loop ends at 48; a starting size of 48 or less is stored
     * unchanged.
     */
    static void fit(Context context, JSONObject card) {
        init(card);
        JSONObject design = card.optJSONObject("design");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTypeface(font(context, design.optString("font"), design.optInt("weight", 600), design.optBoolean("italic")));
        // The width is divided by sx because draw scales the canvas by sx after layout. With width
        // 86 and sx 1.25, wrapping uses 860/1.25 = 688 units, which renders as 860.
        float size = (float) design.optDouble("size", 72), width = (float) design.optDouble("width", 86) * 10 / (float) design.optDouble("sx", 1);
        // The 1×1 bitmap only gives drawFeatures a canvas to measure with; whatever it draws there
        // is thrown away.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            while (size > 48) {
                paint.setTextSize(size);
                List<String> lines = wrap(paint, card.optString("card_text"), width, (float) design.optDouble("spacing", 0));
                float height = lines.size() * size * (float) design.optDouble("line", 1.2) + 24;
                float featureBottom = drawFeatures(context, canvas, card, width, height);
                // drawFeatures returns 0 when there are no features, so the text-only height is
                // kept.
                if (featureBottom != 0) height = featureBottom;
                // wrap would split an over-long word into character chunks; this check rejects any
                // size at which that would happen.
                boolean wordsFit = true; for (String word : card.optString("card_text").split("\\s+")) wordsFit &= measure(paint, word, (float) design.optDouble("spacing", 0)) <= width;
                if (lines.size() <= 2 && wordsFit && (float) design.optDouble("y", 8) * 15 + height * (float) design.optDouble("sy", 1) <= 450) break;
                size -= 1;
            }
            MainActivity.put(design, "size", size);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * A family not listed in IDS becomes montserrat before the key is built, so all unknown ids
     * share one cache entry. The wght variation is set for every family except ptsans, ptserif and
     * lobster. A null build result is replaced by Typeface.DEFAULT and cached too, so a failed
     * font is not rebuilt on later calls.
     */
    static Typeface font(Context context, String family, int weight, boolean italic) {
        synchronized (FONTS) {
            if (!Arrays.asList(IDS).contains(family)) family = "montserrat";
            String key = family + ":" + weight + ":" + italic; Typeface result = FONTS.get(key);
            if (result != null) return result;
            Typeface.Builder builder = new Typeface.Builder(context.getAssets(), "fonts/" + family + ".ttf")
                    .setWeight(weight).setItalic(italic);
            if (!family.equals("ptsans") && !family.equals("ptserif") && !family.equals("lobster"))
                builder.setFontVariationSettings("'wght' " + weight);
            result = builder.build();
            if (result == null) result = Typeface.DEFAULT;
            FONTS.put(key, result); return result;
        }
    }

    /**
     * A generated image takes precedence over background_image. Only a changed path resets base
     * and failed and queues a load; the same path just redraws. The posted callbacks re-check
     * source, so an older load that finishes late cannot replace a newer image. An empty path
     * queues nothing.
     */
    void reload() {
        String path = draft.optString("generated").isEmpty() ? draft.optString("background_image") : draft.optString("generated");
        if (!path.equals(source)) { source = path; base = null; failed = false; if (!path.isEmpty()) IO.execute(() -> { try { Bitmap loaded = load(path); post(() -> { if (source.equals(path)) { base = loaded; invalidate(); } }); } catch (Exception e) { post(() -> { if (source.equals(path)) { failed = true; invalidate(); } }); } }); }
        invalidate();
    }

    /**
     * Height is always 1.5 × width, the 2:3 shape of the 1000×1500 canvas; the height spec is
     * ignored.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec); setMeasuredDimension(width, Math.round(width * 1.5f));
    }

    @Override protected void onDraw(Canvas canvas) {
        // Scaling lets draw work in the fixed 1000×1500 units at any view size.
        super.onDraw(canvas); canvas.save(); canvas.scale(getWidth() / 1000f, getHeight() / 1500f);
        // The status line appears only while a source is set but no bitmap is shown. failed
        // decides which of the two messages is drawn.
        draw(getContext(), canvas, draft, base); if (!source.isEmpty() && base == null) { Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setColor(MainActivity.INK); paint.setTextSize(28); canvas.drawText(failed ? "Не удалось загрузить основу" : "Загружаем основу…", 40, 1460, paint); }
        canvas.restore();
    }

    /**
     * Accepts either a data URL, decoded from the text after its first comma, or a server path
     * matching /uploads/<40 hex digits>.png, .jpeg or .webp; any other path throws. Redirects are
     * not followed, and any status other than 200 throws. The power-of-two step works like this: a
     * 4000 px long side gives 4000 > 1800, then 2000 > 1800, then 1000, so inSampleSize is 4.
     */
    static Bitmap load(String path) throws Exception {
        byte[] data;
        if (path.startsWith("data:image/")) data = Base64.decode(path.substring(path.indexOf(',') + 1), Base64.DEFAULT);
        else {
            if (!path.matches("/uploads/[a-f0-9]{40}\\.(png|jpeg|webp)")) throw new IOException("Некорректная основа карточки");
            HttpURLConnection connection = (HttpURLConnection) new URL("https://cards.example" + path).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
            // The size check runs after each chunk, so reading stops as soon as the body passes 12
            // << 20 = 12,582,912 bytes.
            try { if (connection.getResponseCode() != 200) throw new IOException("Не удалось загрузить основу"); try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] chunk = new byte[8192]; for (int count; (count = input.read(chunk)) > 0;) { output.write(chunk, 0, count); if (output.size() > 12 << 20) throw new IOException("Изображение слишком большое"); } data = output.toByteArray(); } } finally { connection.disconnect(); }
        }
        // The first pass decodes only the header to get the dimensions; data it cannot read leaves
        // them below 1 and is rejected here.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, options); if (options.outWidth < 1 || options.outHeight < 1) throw new IOException("Не удалось прочитать основу");
        // Downsample by powers of two until the longer side is at most 1800 px.
        int scale = 1; while (Math.max(options.outWidth, options.outHeight) / scale > 1800) scale *= 2; options.inJustDecodeBounds = false; options.inSampleSize = scale; Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options); if (bitmap == null) throw new IOException("Не удалось прочитать основу"); return bitmap;
    }

    /**
     * Sums per-code-point widths rather than measuring the string as a whole, which matches draw
     * placing one character at a time. It adds spacing once per gap between code points: "abc"
     * with spacing 5 adds 10. Empty text gives 0.
     */
    static float measure(Paint paint, String text, float spacing) {
        float result = 0; for (int codePoint : text.codePoints().toArray()) result += paint.measureText(new String(Character.toChars(codePoint))); return result + spacing * Math.max(0, text.codePointCount(0, text.length()) - 1);
    }

    /**
     * Splits on newlines with limit -1, so blank lines and a trailing newline each yield an empty
     * line; empty text yields one empty line. Words are placed greedily. A word that does not fit
     * starts a new line, and a word wider than the whole box is cut into character chunks.
     */
    static List<String> wrap(Paint paint, String text, float width, float spacing) {
        List<String> lines = new ArrayList<>();
        for (String raw : text.split("\n", -1)) {
            // The first alternative keeps designations such as "Mark II", "mk 5" or "Series 3"
            // together as one token, so they are never broken across lines; anything else splits
            // at whitespace.
            Matcher matcher = Pattern.compile("\\b(?:Mark|Mk|Type|Series)\\s+(?:[IVX]+|\\d+[A-Za-z]*)\\b|\\S+", Pattern.CASE_INSENSITIVE).matcher(raw);
            String line = "";
            while (matcher.find()) {
                String word = matcher.group();
                if (word.isEmpty()) continue;
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (measure(paint, candidate, spacing) <= width) line = candidate;
                else {
                    if (!line.isEmpty()) lines.add(line);
                    StringBuilder part = new StringBuilder();
                    for (int codePoint : word.codePoints().toArray()) {
                        String character = new String(Character.toChars(codePoint));
                        // The part.length() check puts at least one character on each chunk, so
                        // even a single glyph wider than the box is still placed.
                        if (part.length() > 0 && measure(paint, part + character, spacing) > width) { lines.add(part.toString()); part.setLength(0); }
                        part.append(character);
                    }
                    // The last chunk of a split word stays open, so the following words can join
                    // it.
                    line = part.toString();
                }
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * Returns true when text or features run past the 1000×1500 area. When a generated image
     * exists and editable_text is false, only the background and image are drawn and the result is
     * false.
     */
    static boolean draw(Context context, Canvas canvas, JSONObject card, Bitmap base) {
        init(card); JSONObject colors = card.optJSONObject("colors"), design = card.optJSONObject("design");
        canvas.drawColor(Color.parseColor(colors.optString("background", "#F2EAE0")));
        if (base != null) {
            // Cover scaling with centred cropping. Example: an 800×800 base gives scale max(1.25,
            // 1.875) = 1.875, so it is drawn 1500×1500 from x = -250, and 250 units are cut from
            // each side.
            float scale = Math.max(1000f / base.getWidth(), 1500f / base.getHeight()), width = base.getWidth() * scale, height = base.getHeight() * scale;
            canvas.drawBitmap(base, null, new RectF((1000 - width) / 2, (1500 - height) / 2, (1000 + width) / 2, (1500 + height) / 2), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        if (!card.optString("generated").isEmpty() && !card.optBoolean("editable_text")) return false;
        float fontSize = (float) design.optDouble("size", 80), spacing = (float) design.optDouble("spacing", 0), scaleX = (float) design.optDouble("sx", 1), scaleY = (float) design.optDouble("sy", 1);
        // Design x and y are percentages of 1000 and 1500: x=7 gives 70 and y=7 gives 105.
        float x = (float) design.optDouble("x", 7) * 10, y = (float) design.optDouble("y", 7) * 15, width = (float) design.optDouble("width", 86) * 10 / scaleX;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setTypeface(font(context, design.optString("font", "montserrat"), design.optInt("weight", 600), design.optBoolean("italic"))); paint.setTextSize(fontSize); paint.setColor(Color.parseColor(colors.optString("text", "#242722")));
        // The shadow offset is a third of the radius, in half-transparent black. A radius of 0
        // removes the shadow layer.
        float shadow = (float) design.optDouble("shadow", 0); paint.setShadowLayer(shadow, 0, shadow / 3, 0x80000000);
        List<String> lines = wrap(paint, card.optString("card_text"), width, spacing);
        // Translating first makes rotation and scaling pivot on the text block's top-left corner.
        canvas.save(); canvas.translate(x, y); canvas.rotate((float) design.optDouble("rotation", 0)); canvas.scale(scaleX, scaleY);
        float baseline = -paint.ascent(); boolean overflow = false;
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index); float lineX = 0, lineWidth = measure(paint, line, spacing), alignedX = design.optString("align").equals("center") ? (width - lineWidth) / 2 : design.optString("align").equals("right") ? width - lineWidth : 0, lineY = index * fontSize * (float) design.optDouble("line", 1.15);
            // Compares the scaled bottom and right edge of each line with the canvas limits, in
            // canvas units.
            overflow |= y + (lineY + fontSize) * scaleY > 1500 || x + (alignedX + lineWidth) * scaleX > 1000;
            for (int codePoint : line.codePoints().toArray()) {
                String character = new String(Character.toChars(codePoint));
                // The outline is drawn first in the background colour at twice the stroke width,
                // half of it outside the glyph. The fill is then drawn over it, and style and
                // colour are restored for the next character.
                float stroke = (float) design.optDouble("stroke", 0); if (stroke > 0) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke * 2); paint.setColor(Color.parseColor(colors.optString("background", "#F2EAE0"))); canvas.drawText(character, lineX + alignedX, lineY + baseline, paint); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.parseColor(colors.optString("text", "#242722"))); }
                canvas.drawText(character, lineX + alignedX, lineY + baseline, paint); lineX += paint.measureText(character) + spacing;
            }
        }
        // Features start 24 units below the text block, in the same rotated and scaled space as
        // the text.
        float featureBottom = drawFeatures(context, canvas, card, width, lines.size() * fontSize * (float) design.optDouble("line", 1.15) + 24);
        if (featureBottom > 0 && y + featureBottom * scaleY > 1500) overflow = true;
        canvas.restore(); return overflow;
    }

    /**
     * Gives an empty array for null and otherwise a deep copy through text.
     */
    static JSONArray copyFeatures(JSONArray source) { try { return source == null ? new JSONArray() : new JSONArray(source.toString()); } catch (JSONException e) { throw new IllegalArgumentException(e); } }

    /**
     * Uses at most the first three features with a non-blank name and value. It returns the
     * block's bottom y in the caller's coordinates, or 0 when there are none. Columns are
     * separated by 28 units: width 860 with three features gives (860 - 56)/3 = 268 each.
     */
    static float drawFeatures(Context context, Canvas canvas, JSONObject card, float width, float top) {
        List<JSONObject> features = new ArrayList<>(); JSONArray source = card.optJSONArray("card_features");
        for (int index = 0; index < source.length() && features.size() < 3; index++) { JSONObject feature = source.optJSONObject(index); if (feature == null || feature.optString("name").trim().isEmpty() || feature.optString("value").trim().isEmpty()) continue; features.add(feature); }
        if (features.isEmpty()) return 0; JSONObject colors = card.optJSONObject("colors"), design = card.optJSONObject("design");
        String family = design.optString("font", "montserrat");
        float column = (width - 28 * (features.size() - 1)) / features.size(), size = (float) design.optDouble("feature_size", 40);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTypeface(font(context, family, 800, false)); List<List<String>> wrapped = new ArrayList<>(); int maxLines;
        // Shrinks feature_size by 1 until every value wraps to at most three lines and no word is
        // wider than its column. Either way the loop stops at 24.
        do { paint.setTextSize(size); wrapped.clear(); maxLines = 0;
            for (JSONObject feature : features) { List<String> lines = wrap(paint, feature.optString("value"), column, 0); wrapped.add(lines); maxLines = Math.max(maxLines, lines.size()); }
            boolean fits = true; for (JSONObject feature : features) for (String word : feature.optString("value").split("\\s+")) fits &= measure(paint, word, 0) <= column; if (maxLines <= 3 && fits || size <= 24) break; size--;
        } while (size >= 24);
        // With centre or right alignment, the text anchor moves to the column's middle or right
        // edge. ruleOffset keeps the 42-wide rule centred on, or ending at, that anchor.
        String align = design.optString("align"); float columnOffset = align.equals("center") ? column / 2 : align.equals("right") ? column : 0, ruleOffset = align.equals("center") ? 21 : align.equals("right") ? 42 : 0;
        paint.setTextAlign(align.equals("center") ? Paint.Align.CENTER : align.equals("right") ? Paint.Align.RIGHT : Paint.Align.LEFT);
        paint.setColor(Color.parseColor(colors.optString("elements", "#DE4B1E")));
        for (int index = 0; index < features.size(); index++) canvas.drawRect(index * (column + 28) + columnOffset - ruleOffset, top, index * (column + 28) + columnOffset - ruleOffset + 42, top + 4, paint);
        paint.setColor(Color.parseColor(colors.optString("text", "#242722")));
        for (int columnIndex = 0; columnIndex < wrapped.size(); columnIndex++) for (int line = 0; line < wrapped.get(columnIndex).size(); line++) canvas.drawText(wrapped.get(columnIndex).get(line), columnIndex * (column + 28) + columnOffset, top + 18 + line * size * 1.15f - paint.ascent(), paint);
        float nameTop = top + 18 + maxLines * size * 1.15f + 10; paint.setTypeface(font(context, family, 400, false)); paint.setTextSize(26);
        // If every feature is flagged, no name gets an asterisk and the footnote has none. If only
        // some are, the flagged names and the footnote get one. If none are, no footnote is drawn.
        boolean allShared = true, hasShared = false; for (JSONObject feature : features) { allShared &= feature.optBoolean("model_spec"); }
        int nameLines = 0;
        for (int index = 0; index < features.size(); index++) { JSONObject feature = features.get(index); hasShared |= feature.optBoolean("model_spec"); List<String> lines = wrap(paint, feature.optString("name") + (feature.optBoolean("model_spec") && !allShared ? " *" : ""), column, 0); nameLines = Math.max(nameLines, lines.size()); for (int line = 0; line < lines.size(); line++) canvas.drawText(lines.get(line), index * (column + 28) + columnOffset, nameTop + line * 32 - paint.ascent(), paint); }
        float bottom = nameTop + nameLines * 32;
        // The footnote follows the block's alignment across the full width and adds 42 to the
        // returned bottom.
        if (hasShared) { paint.setTextSize(24); canvas.drawText(allShared ? "По паспорту модели" : "* По паспорту модели", align.equals("center") ? width / 2 : align.equals("right") ? width : 0, bottom + 14 - paint.ascent(), paint); bottom += 42; }
        return bottom;
    }

    /**
     * Loads the base on the calling thread, and this can include a network request. An empty or
     * invalid path throws before either bitmap exists. Overflow aborts the export, and otherwise
     * the result is a JPEG at quality 93 as a single-line data URL. Both bitmaps are recycled on
     * every path out.
     */
    static String compose(Context context, JSONObject card) throws Exception {
        Bitmap base = load(card.optString("generated").isEmpty() ? card.optString("background_image") : card.optString("generated")); Bitmap output = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
        try { if (draw(context, new Canvas(output), card, base)) throw new IOException("Текст выходит за край. Уменьшите размер или измените положение"); ByteArrayOutputStream stream = new ByteArrayOutputStream(); output.compress(Bitmap.CompressFormat.JPEG, 93, stream); return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP); }
        finally { base.recycle(); output.recycle(); }
    }
}
