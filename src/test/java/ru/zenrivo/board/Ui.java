package ru.zenrivo.board;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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

    /** Every text on the screen, one a line. */
    String screen() {
        StringBuilder out = new StringBuilder();
        for (View view : views()) if (view instanceof TextView && view.isShown() && !(view instanceof EditText)) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    boolean shows(String text) { return screen().contains(text); }
    void waitFor(String text) { await(() -> shows(text)); }

    /** The shown view whose text (or, for a field, whose hint) is exactly this. */
    TextView view(String text) {
        for (View view : views())
            if (view instanceof TextView && view.isShown() && (text.equals(((TextView) view).getText().toString())
                    || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))) return (TextView) view;
        fail("Нет «" + text + "» на экране: " + screen());
        return null;
    }

    void tap(String text) { view(text).performClick(); ShadowLooper.idleMainLooper(); }
    void type(String hint, String value) { view(hint).setText(value); }

    /** Presses a button of the dialog on top. */
    void answer(int button) { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); dialog.getButton(button).performClick(); ShadowLooper.idleMainLooper(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    void signIn(String login, String password) {
        if (!shows("Войти через PORTA")) tap("Профиль");
        type("Email или имя пользователя", login);
        type("Пароль", password);
        tap("Войти");
        await(() -> !shows("Войти через PORTA"));
    }
}
