/*
 * Drives the sign-in, account and sign-out screens through Ui against the stub board server, and
 * checks what appears on screen, which toasts show and which intents start. The last test drives
 * Api and SessionStore directly, with no activity, and moves the stub server's clock to expire
 * tokens. A session saved by one Ui stays in SessionStore's preferences, so a later Ui.online in
 * the same test starts signed in.
 */
package ru.zenrivo.board;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.BoardServer;

/** Jobs 8 to 10: signing in and out, the account; and the session rules under them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test public void signInRefusesEmptyFieldsShowsTheServersErrorReturnsWhereAskedAndSurvivesARestart() throws Exception {
        // An empty field is refused before any request: login alone and password alone give the
        // same toast. Only a wrong password reaches the server, whose error arrives later, so the
        // test awaits it rather than reading it at once.
        Ui ui = Ui.online(null);
        ui.tap("Продать");
        ui.sees("Войти через PORTA");
        ui.tap("Войти");
        assertEquals("Введите логин и пароль PORTA", Ui.toast());
        ui.type("Email или имя пользователя", "buyer@porta.example");
        ui.tap("Войти");
        assertEquals("Введите логин и пароль PORTA", Ui.toast());
        ui.type("Пароль", "wrong");
        ui.tap("Войти");
        ui.await(() -> "Неверный логин или пароль".equals(Ui.toast()));
        ui.type("Пароль", "buyer-pass");
        ui.tap("Войти");
        ui.waitFor("Продать вещь");
        // Destroying the activity and launching a new one shows that the sign-in lives in the
        // saved session, not in memory.
        ui.controller.pause().stop().destroy();
        Ui again = Ui.online(null);
        again.tap("Профиль");
        again.waitFor("Борис Покупатель\nbuyer@porta.example");
    }

    @Test public void accountShowsTheUserItsCollectionsAndPortaLinks() throws Exception {
        String title = "Фотоаппарат " + Ui.tag();
        Ui.as("buyer").call("/api/products/" + Ui.lot(Ui.as("seller"), title, 800) + "/bid", MainActivity.json("amount", 800));
        Ui ui = Ui.online(null);
        ui.tap("Профиль");
        ui.tap("Создать аккаунт PORTA ↗");
        // The register link carries the board's own address, URL-encoded, as returnTo.
        assertEquals("https://porta.example/auth/register?returnTo=https%3A%2F%2Fboard.porta.example%2F", ui.started().getDataString());
        ui.tap("Восстановить пароль ↗");
        assertEquals("https://porta.example/auth/forgot-password", ui.started().getDataString());
        ui.signIn("buyer", "buyer-pass");
        ui.sees("Борис Покупатель\nbuyer@porta.example\nМои объявления\nМои ставки\nИзбранное\nНастройки PORTA ↗");
        ui.tap("Настройки PORTA ↗");
        assertEquals("https://porta.example/settings", ui.started().getDataString());
        ui.tap("Мои ставки");
        ui.waitFor(title);
        ui.sees("Вещи находят своих людей");
    }

    @Test public void signOutConfirmsAndDropsSessionAndDraft() throws Exception {
        Ui ui = Ui.online(null);
        ui.signIn("seller", "seller-pass");
        ui.tap("Продать");
        ui.type("Название или модель", "Черновик");
        Ui.pass(Duration.ofSeconds(1));
        File draft = new File(ui.activity.getCacheDir(), "lot-draft.json");
        assertTrue(draft.isFile());
        ui.tap("Профиль");
        ui.tap("Выйти");
        ui.answer(AlertDialog.BUTTON_POSITIVE);
        ui.waitFor("Войти через PORTA");
        assertFalse(draft.exists());
        // A cleared store loads as an empty object, so a length of 0 means no credential is left.
        assertEquals(0, new SessionStore(ui.activity).load().length());
        ui.tap("Продать");
        ui.sees("Войти через PORTA");
    }

    @Test public void anExpiredAccessIsRenewedAndRetriedARefusedRefreshEndsTheSession() throws Exception {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        BoardServer.start();
        Api api = new Api(store);
        api.login("viewer", "viewer-pass");
        String saved = store.load().getString("refreshToken");
        // After 16 minutes the call still succeeds and the stored refresh token changes, so the
        // expired access was renewed with a new refresh token and the call retried.
        BoardServer.advance(16 * 60);
        assertEquals("u-viewer", api.call("/api/state", null).getJSONObject("user").getString("id"));
        assertNotEquals(saved, store.load().getString("refreshToken"));
        // Another 31 days on, the refresh is refused with 403, and Api drops the session both in
        // memory and in the store.
        BoardServer.advance(31 * 86400);
        Api.Failure refused = assertThrows(Api.Failure.class, () -> api.call("/api/state", null));
        assertEquals(403, refused.status);
        assertFalse(api.hasSession());
        assertEquals(0, store.load().length());
    }
}
