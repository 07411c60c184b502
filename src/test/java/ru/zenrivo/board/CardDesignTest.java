/*
 * Checks CardDesign's text layout and drawing on a Robolectric context: word wrapping, automatic
 * sizing, the edge check in compose, the default colours and the row of accents. The card helper
 * builds the JSON the editor works on, with a white background, black text and pure green
 * elements, so the pixel probes can test for exact colours.
 */
package ru.zenrivo.board;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card rules the editor and publishing rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardDesignTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * design holds alternating key and value pairs written into the design object that
     * CardDesign.init creates; an odd count fails at design[i + 1].
     */
    private JSONObject card(String text, Object... design) {
        JSONObject card = MainActivity.json("card_text", text, "colors", MainActivity.json("background", "#FFFFFF", "text", "#000000", "elements", "#00FF00"));
        CardDesign.init(card);
        for (int i = 0; i < design.length; i += 2) MainActivity.put(card.optJSONObject("design"), (String) design[i], design[i + 1]);
        return card;
    }

    @Test public void wrapKeepsDesignationsTogetherAndSplitsAnOverWideWord() {
        Paint paint = new Paint();
        paint.setTextSize(40);
        // The width fits "Leica Mark" with one unit to spare, yet the expected wrap is "Leica"
        // then "Mark II": "Mark" goes down with "II" rather than leaving "II" alone.
        float width = CardDesign.measure(paint, "Leica Mark", 0) + 1;
        assertEquals(Arrays.asList("Leica", "Mark II"), CardDesign.wrap(paint, "Leica Mark II", width, 0));
        // A word wider than the limit is cut into more than two pieces that each fit the width and
        // join back into the word.
        List<String> pieces = CardDesign.wrap(paint, "Сверхширокоеслово", CardDesign.measure(paint, "Сверх", 0), 0);
        assertTrue(pieces.size() > 2);
        assertEquals("Сверхширокоеслово", String.join("", pieces));
        for (String piece : pieces) assertTrue(CardDesign.measure(paint, piece, 0) <= CardDesign.measure(paint, "Сверх", 0));
    }

    @Test public void fitShrinksToAtMostTwoLinesAndNeverBelow48() {
        // Starting at 180, fit must shrink the size until the text wraps to at most two lines of
        // width 860; the check rebuilds a paint with the montserrat face at weight 600.
        JSONObject card = card("Плёночная камера Зенит", "size", 180);
        CardDesign.fit(context, card);
        double size = card.optJSONObject("design").optDouble("size");
        assertTrue(size < 180 && size >= 48);
        Paint paint = new Paint();
        paint.setTypeface(CardDesign.font(context, "montserrat", 600, false));
        paint.setTextSize((float) size);
        assertTrue(CardDesign.wrap(paint, "Плёночная камера Зенит", 860, 0).size() <= 2);
        // Twelve repeats fit in two lines at no size, so fit stops at the floor of 48.
        JSONObject endless = card("очень длинный текст карточки ".repeat(12), "size", 180);
        CardDesign.fit(context, endless);
        assertEquals(48, endless.optJSONObject("design").optDouble("size"), 0);
    }

    @Test public void composeRefusesTextThatRunsOffTheCard() throws Exception {
        // At size 120 and y 95, the text runs past the bottom of the card.
        JSONObject card = card("Текст у самого низа карточки", "size", 120, "y", 95);
        MainActivity.put(card, "generated", Ui.picture(Color.GRAY));
        MainActivity.put(card, "editable_text", true);
        Exception refused = assertThrows(Exception.class, () -> CardDesign.compose(context, card));
        assertEquals("Текст выходит за край. Уменьшите размер или измените положение", refused.getMessage());
        // A short right-aligned line in a box moved right ends at 500 + 860 units, past the edge.
        JSONObject right = card("Край", "align", "right", "x", 50);
        MainActivity.put(right, "generated", Ui.picture(Color.GRAY));
        MainActivity.put(right, "editable_text", true);
        assertEquals(refused.getMessage(), assertThrows(Exception.class, () -> CardDesign.compose(context, right)).getMessage());
    }

    @Test public void composeTakesTheBackgroundAndStrokesWithDefaultColours() throws Exception {
        JSONObject card = card("Камера", "stroke", 2);
        // Empty colors makes compose use its defaults; in the 1000 by 1500 result, the pixel at
        // (990, 1490) must be strongly blue, so the background image is drawn there.
        MainActivity.put(card, "colors", new JSONObject());
        MainActivity.put(card, "background_image", Ui.picture(Color.BLUE));
        String composed = CardDesign.compose(context, card);
        int corner = CardDesign.load(composed).getPixel(990, 1490);
        assertTrue(Color.blue(corner) > 200 && Color.red(corner) < 60);
    }

    /** Draws the accents at 100 units down a white card and tells whether a rule stands at x. */
    private boolean rule(JSONArray features, int x) {
        // Empty card text, so only the accents are drawn; the probe row 102 lies two pixels below
        // the y of 100 passed in.
        JSONObject card = card("");
        MainActivity.put(card, "card_features", features);
        Bitmap bitmap = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        CardDesign.drawFeatures(context, new Canvas(bitmap), card, 860, 100);
        // An exact comparison with GREEN works because the elements colour is #00FF00; each probe
        // x is chosen well inside a rule.
        return bitmap.getPixel(x, 102) == Color.GREEN;
    }

    private static JSONObject accent(String name, String value) { return MainActivity.json("name", name, "value", value); }

    @Test public void drawFeaturesSkipsBlankAccentsAndShowsAtMostThree() {
        // The accent with a blank name is skipped, which leaves two columns.
        JSONArray blankFirst = new JSONArray().put(accent(" ", "пусто")).put(accent("Год", "1985")).put(accent("Вес", "1 кг"));
        // Two columns of 416 put the second rule at 444..486; three would put it at 296..338.
        assertTrue(rule(blankFirst, 460));
        assertFalse(rule(blankFirst, 310));
        // Four accents, but only the first three get columns.
        JSONArray four = new JSONArray().put(accent("А", "1")).put(accent("Б", "2")).put(accent("В", "3")).put(accent("Г", "4"));
        // Three columns of 268 put the third rule at 592..634; a fourth column would add one at 666..708.
        assertTrue(rule(four, 610));
        assertFalse(rule(four, 680));
    }
}
