package ru.zenrivo.board;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.BoardServer;

/** Drives MainActivity as a person would: taps, typing and dialogs. */
class Ui {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** The app starts from the manifest's launcher entry, or from a link. */
    Ui(String link) {
        Intent start = link == null ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.zenrivo.board")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("ru.zenrivo.board");
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
    }

    Ui() { this(null); }

    /** The same, with the stub server running. */
    static Ui online(String link) throws Exception { BoardServer.start(); return new Ui(link); }

    /** Runs the UI thread until the condition holds, while the app's requests are under way. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("Не дождались. На экране: " + screen());
    }

    static void pass(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    List<View> views() { List<View> all = new ArrayList<>(); collect(activity.getWindow().getDecorView(), all); return all; }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    /** Every text on the screen, one a line; the narrow spaces that group digits read as plain ones. */
    String screen() {
        StringBuilder out = new StringBuilder();
        for (TextView view : all(TextView.class)) if (!(view instanceof EditText)) out.append(view.getText()).append('\n');
        return out.toString().replace('\u00a0', ' ').replace('\u202f', ' ');
    }

    boolean shows(String text) { return screen().contains(text); }
    void sees(String text) { if (!shows(text)) throw new AssertionError("Нет «" + text + "» на экране: " + screen()); }
    void waitFor(String text) { await(() -> shows(text)); }

    /** The shown text or button that reads exactly this. */
    TextView view(String text) {
        for (TextView view : all(TextView.class)) if (!(view instanceof EditText) && text.equals(view.getText().toString())) return view;
        throw new AssertionError("Нет «" + text + "» на экране: " + screen());
    }

    /** The shown field with this hint. */
    EditText field(String hint) {
        for (EditText view : all(EditText.class)) if (hint.equals(String.valueOf(view.getHint()))) return view;
        throw new AssertionError("Нет поля «" + hint + "» на экране: " + screen());
    }

    void tap(String text) { view(text).performClick(); ShadowLooper.idleMainLooper(); }

    /** Taps the last of the shown buttons that read this. */
    void tapLast(String text) {
        TextView last = null;
        for (TextView view : all(TextView.class)) if (text.equals(view.getText().toString())) last = view;
        last.performClick();
        ShadowLooper.idleMainLooper();
    }

    void type(String hint, String value) { field(hint).setText(value); }

    /** Presses a button of the dialog on top. */
    void answer(int button) { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); dialog.getButton(button).performClick(); ShadowLooper.idleMainLooper(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : views()) if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        return found;
    }

    /** Picks an entry of the index-th drop-down on the screen, as a tap in its list would. */
    void choose(int index, String value) {
        Spinner spinner = all(Spinner.class).get(index);
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        pass(Duration.ofMillis(100));
    }

    /** A mark that makes a test's product titles its own. */
    static String tag() { return "t" + System.nanoTime(); }

    static String picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** An account of stubs/accounts.json signed in through the app's own Api, its session kept in memory. */
    static Api as(String account) throws Exception {
        BoardServer.start();
        Api api = new Api(new Credentials() {
            JSONObject saved = new JSONObject();
            @Override public JSONObject load() { return saved; }
            @Override public void save(JSONObject credential) { saved = credential; }
            @Override public void clear() { saved = new JSONObject(); }
        });
        api.login(account, account + "-pass");
        return api;
    }

    /** Publishes a product as that account, with three one-colour photos; extra pairs override the fields. */
    static String lot(Api seller, String title, long price, Object... extra) throws Exception {
        JSONObject body = MainActivity.json("title", title, "description", "Описание: " + title, "city", "Тула", "category", "Электроника",
                "condition", "Новое", "price", price, "step", 100, "duration", 1, "characteristics", new JSONArray(),
                "images", new JSONArray().put(picture(Color.RED)).put(picture(Color.GREEN)).put(picture(Color.BLUE)));
        for (int i = 0; i < extra.length; i += 2) body.put((String) extra[i], extra[i + 1]);
        return seller.call("/api/products", body).getString("id");
    }

    void signIn(String login, String password) {
        if (!shows("Войти через PORTA")) tap("Профиль");
        type("Email или имя пользователя", login);
        type("Пароль", password);
        tap("Войти");
        await(() -> !shows("Войти через PORTA"));
    }
}
