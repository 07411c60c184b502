/*
 * Opens the catalog against the stub server and checks the feed: the demo card, auction cards, the
 * count line, the two-column grid, search, category, sort and collection filters, the ticking
 * countdown, manual and timed refresh, back navigation and form text kept across rotation. Lots
 * are seeded through Api as the seller, and bids as the buyer; a fresh tag in titles keeps each
 * search from matching lots that other tests left behind.
 */
package ru.zenrivo.board;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2 and 15: the catalog, its filters, and keeping it fresh. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Test public void catalogShowsTheDemoAndAnActiveAuctionInTwoColumns() throws Exception {
        String title = "Камера " + Ui.tag();
        // A buyer's bid makes the lot an active auction, so its card shows a bid count and a
        // countdown.
        Ui.as("buyer").call("/api/products/" + Ui.lot(Ui.as("seller"), title, 7000) + "/bid", MainActivity.json("amount", 7000));
        Ui ui = Ui.online(null);
        ui.waitFor(title);
        Ui.pass(Duration.ofSeconds(1));
        // Only the shape of the count line is checked, as the total includes lots from other
        // tests.
        assertTrue(ui.screen().matches("(?s).*\\n\\d+ объявлений\\n.*"));
        ui.sees("Плёночная камера Зенит-E\nМосква\nПример · не продаётся\nПодробнее");
        ui.sees("7 000 ₽\n" + title + "\nТула\n1 ставок\nДо конца 0");
        // Cards stand two a row.
        assertEquals(2, ((android.view.ViewGroup) ui.view(title).getParent().getParent()).getChildCount());
    }

    @Test public void searchCategorySortCollectionsAndAuctionsFilterTheFeed() throws Exception {
        String tag = Ui.tag();
        Api seller = Ui.as("seller");
        Ui.lot(seller, "Дорогой " + tag, 9000);
        Ui.lot(seller, "Дешёвый " + tag, 1000, "category", "Красота");
        // The lamp's title has no tag, but its city does, so search also matches the city; the
        // upper-cased query below shows that case is ignored.
        Ui.lot(seller, "Лампа", 500, "city", "Город" + tag, "category", "Дом и интерьер");
        Ui.as("buyer").call("/api/products/" + Ui.lot(seller, "Идущий " + tag, 3000) + "/bid", MainActivity.json("amount", 3000));
        Ui ui = Ui.online(null);
        ui.waitFor("Дорогой " + tag);
        ui.type("Поиск товаров", tag.toUpperCase());
        ui.sees("4 объявлений");
        // Spinner 1 sorts and spinner 0 picks the category; ascending order puts 500 before 1000
        // and 3000 before 9000.
        ui.choose(1, "Сначала дешевле");
        String screen = ui.screen();
        assertTrue(screen.indexOf("Лампа") < screen.indexOf("Дешёвый") && screen.indexOf("Идущий") < screen.indexOf("Дорогой"));
        ui.choose(1, "Сначала дороже");
        screen = ui.screen();
        assertTrue(screen.indexOf("Дорогой") < screen.indexOf("Идущий"));
        ui.choose(0, "Красота");
        ui.sees("1 объявлений\n1 000 ₽\nДешёвый " + tag);
        ui.choose(0, "Все категории");
        ui.tap("Избранное");
        // Signed out, the favourites collection is empty and asks the user to sign in.
        ui.sees("0 объявлений\nВойдите через PORTA, чтобы увидеть ваши объявления, ставки и избранное.");
        ui.tap("Все");
        ui.tap("Аукционы");
        ui.type("Поиск товаров", tag);
        ui.sees("1 объявлений\n3 000 ₽\nИдущий " + tag);
        ui.signIn("buyer", "buyer-pass");
        ui.tap("Мои объявления");
        ui.type("Поиск товаров", tag);
        // The buyer owns none of the seller's lots, so My listings finds nothing although the tag
        // matches.
        ui.sees("0 объявлений\nПока ничего не нашлось. Измените поиск или добавьте свой товар.");
    }

    /**
     * Gives the first countdown on screen in HH:MM:SS form, or an empty string when none is shown.
     */
    private static String countdown(Ui ui) {
        java.util.regex.Matcher timer = java.util.regex.Pattern.compile("До конца \\d\\d:\\d\\d:\\d\\d").matcher(ui.screen());
        return timer.find() ? timer.group() : "";
    }

    @Test public void refreshPollCountdownBackAndRotationKeepTheBoardCurrent() throws Exception {
        Api seller = Ui.as("seller");
        Ui.as("buyer").call("/api/products/" + Ui.lot(seller, "Часы " + Ui.tag(), 100) + "/bid", MainActivity.json("amount", 100));
        Ui ui = Ui.online(null);
        ui.waitFor("1 ставок");
        Ui.pass(Duration.ofSeconds(1));
        String before = countdown(ui);
        // A real sleep of over a second, then advancing the looper, lets the countdown tick
        // between the two reads.
        Thread.sleep(1100);
        Ui.pass(Duration.ofSeconds(1));
        assertTrue(before.startsWith("До конца 0") && !before.equals(countdown(ui)));
        String first = "Новинка " + Ui.tag(), second = "Ещё " + Ui.tag();
        Ui.lot(seller, first, 100);
        ui.tap("Обновить");
        ui.waitFor(first);
        Ui.lot(seller, second, 100);
        // No tap here: ten seconds of looper time let the periodic poll fetch the second lot.
        Ui.pass(Duration.ofSeconds(10));
        ui.waitFor(second);
        ui.tap("Профиль");
        ui.activity.onBackPressed();
        ui.sees("Вещи находят своих людей");
        ui.signIn("seller", "seller-pass");
        ui.tap("Продать");
        ui.type("Название или модель", "Велосипед");
        Configuration turned = new Configuration(ui.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows that the activity is not recreated on rotation, and the typed title is
        // still in its field.
        ui.controller.configurationChange(turned);
        assertSame(ui.activity, ui.controller.get());
        assertEquals("Велосипед", ui.field("Название или модель").getText().toString());
        // From the sell form, two back presses end with the activity finishing.
        ui.activity.onBackPressed();
        ui.activity.onBackPressed();
        assertTrue(ui.activity.isFinishing());
    }
}
