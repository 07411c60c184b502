/*
 * Robolectric tests that start MainActivity through Ui without starting the stub server, and check
 * parts of the app that need no server. One launches from the manifest's launcher intent and
 * expects the load-failure text. One signs in through Api and checks that a new SessionStore on a
 * later activity still holds the session. One feeds Images data URIs and checks which bitmap each
 * ImageView ends up showing.
 */
package ru.zenrivo.board;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build's own parts, with no server: the manifest's start, SessionStore under Api, Images. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test public void startsFromTheManifestAsItselfWithoutTitleBarAndNotesTheMissingServer() {
        Ui ui = new Ui();
        assertEquals("ru.zenrivo.board", ui.activity.getPackageName());
        assertNull(ui.activity.getActionBar());
        assertTrue(ui.shows("Вещи находят своих людей"));
        // Ui() never calls BoardServer.start, so the listing request fails; waitFor polls the main
        // looper for up to 15 seconds.
        ui.waitFor("Не удалось загрузить объявления");
    }

    @Test public void aSavedSessionIsThereForANewApiInANewActivity() throws Exception {
        Ui first = new Ui();
        JSONObject signedIn = new JSONObject().put("accessToken", "a1").put("refreshToken", "r1").put("user", new JSONObject().put("id", "u-7"));
        // The lambda returns signedIn whatever path, body or token it gets, so login stores tokens
        // a1/r1 and user u-7 through the first activity's SessionStore.
        new Api(new SessionStore(first.activity), (path, body, token) -> signedIn).login("anna", "secret");
        // The first activity is destroyed before the second is built, so the session must outlive
        // the activity that saved it.
        first.controller.pause().stop().destroy();
        Api later = new Api(new SessionStore(new Ui().activity));
        assertTrue(later.hasSession());
        assertEquals("u-7", later.account());
    }

    /**
     * Reads pixel (4, 4) of the 8×8 bitmap from Ui.picture; with no drawable or no bitmap it gives
     * 0.
     */
    private static int shown(ImageView view) {
        Bitmap bitmap = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap == null ? 0 : bitmap.getPixel(4, 4);
    }

    @Test public void imagesShowADataUriAndDropAResultTheViewNoLongerAsksFor() throws Exception {
        Ui ui = new Ui();
        Images images = new Images();
        ImageView view = new ImageView(ui.activity), other = new ImageView(ui.activity);
        images.load(Ui.picture(Color.RED), view);
        ui.await(() -> shown(view) == Color.RED);
        images.load(Ui.picture(Color.BLUE), view);
        // Blue is asked for and at once replaced by an empty URI, so the blue result must be
        // dropped for this view.
        images.load("", view);
        // The same blue picture on another view; waiting for it shows the blue load has finished.
        images.load(Ui.picture(Color.BLUE), other);
        ui.await(() -> shown(other) == Color.BLUE);
        Thread.sleep(200);
        // Runs any late result posted to the main looper before the check.
        Ui.pass(java.time.Duration.ZERO);
        assertEquals(0, shown(view));
        images.close();
    }
}
