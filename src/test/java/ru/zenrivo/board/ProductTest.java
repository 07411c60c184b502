/*
 * Covers the product page: gallery and facts, bids with their minimums and confirmation dialog,
 * favourites, sharing, external links and deep links. Each test seeds a tagged lot through Api;
 * open then signs in, searches the catalog for that exact title and opens its one card. Other
 * accounts bid through Api directly, and the stub server's clock is advanced to end an auction.
 */
package ru.zenrivo.board;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.BoardServer;

/** Jobs 3 to 7: the product page, bids, favourites, sharing and links. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    /** Signs in, finds the product by its title and opens it from its card. */
    private static Ui open(String account, String title) throws Exception {
        Ui ui = Ui.online(null);
        ui.signIn(account, account + "-pass");
        ui.tap("Каталог");
        ui.type("Поиск товаров", title);
        ui.waitFor("1 объявлений");
        // An auction card shows a different button than a plain lot, so the helper taps whichever
        // is present.
        ui.tap(ui.shows("Участвовать") ? "Участвовать" : "Подробнее");
        ui.waitFor("О товаре");
        return ui;
    }

    @Test public void productPageShowsGalleryFactsHistoryAndAfterTheEndTheContact() throws Exception {
        String title = "Проигрыватель " + Ui.tag();
        // The characteristic is marked needs_check and has a source link, so the page must show
        // the check warning and a link.
        String id = Ui.lot(Ui.as("seller"), title, 500, "research_notes", "Уточнить иглу", "characteristics", new JSONArray().put(
                MainActivity.json("name", "Скорость", "value", "33 об/мин", "needs_check", true, "source_url", "https://example.org/spec")));
        Ui.as("buyer").call("/api/products/" + id + "/bid", MainActivity.json("amount", 500));
        Ui ui = open("buyer", title);
        ui.sees("Электроника · Новое · Тула\n500 ₽\nШаг ставки 100 ₽\nДо конца");
        ui.sees("Ваша ставка лидирует. Дождитесь окончания торгов.");
        ui.sees("Характеристики\nСкорость\n33 об/мин\nТребует проверки у продавца\nИсточник ↗");
        ui.sees("Что уточнить\nУточнить иглу");
        ui.sees("История торгов\nБорис Покупатель · 500 ₽ · ");
        List<ImageView> pictures = ui.all(ImageView.class);
        // Images.load keeps the requested path in each view's tag, so equal tags after the click
        // mean the tapped picture now fills the first view.
        assertEquals(4, pictures.size());
        pictures.get(3).performClick();
        assertEquals(pictures.get(3).getTag(), pictures.get(0).getTag());
        ui.tap("Источник ↗");
        assertEquals("https://example.org/spec", ui.started().getDataString());
        // Advancing the server clock by 3601 seconds ends this auction; after a refresh the winner
        // sees the seller's contact.
        BoardServer.advance(3601);
        ui.tap("Обновить");
        ui.waitFor("Вы победили! Контакт для сделки указан ниже.");
        ui.sees("Контакт для сделки\nАнна Продавец\nseller@porta.example");
        // Tapping the email starts an ACTION_SENDTO intent with a mailto URI addressed to it.
        ui.tap("seller@porta.example");
        Intent mail = ui.started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("seller@porta.example", mail.getData().getSchemeSpecificPart());
        ui.tap("← Назад");
        ui.sees("Вещи находят своих людей");
        // Back leads to the catalog with the search text still in place.
        assertEquals(title, ui.field("Поиск товаров").getText().toString());
    }

    /**
     * Before the first bid the button starts the auction; after it, the button is a plain bid, so
     * the helper taps whichever is shown.
     */
    private static void bid(Ui ui, String amount) { ui.type("Цена, ₽", amount); ui.tap(ui.shows("Сделать ставку") ? "Сделать ставку" : "Подать заявку и начать торги"); }

    @Test public void firstBidStartsTheAuctionLaterBidsAddAStepTooLowIsRefusedOwnIsRefused() throws Exception {
        String title = "Гитара " + Ui.tag();
        String id = Ui.lot(Ui.as("seller"), title, 2000);
        Ui ui = open("buyer", title);
        assertEquals("2000", ui.field("Цена, ₽").getText().toString());
        // Empty, one below the start price and a very large amount all get the same minimum error;
        // the field starts at the start price of 2000.
        for (String wrong : new String[]{"", "1999", "100000001"}) {
            bid(ui, wrong);
            // The amount is formatted with a non-breaking space between thousands, replaced so the
            // expected text can use a plain space.
            assertEquals("Минимум 2 000 ₽", ui.field("Цена, ₽").getError().toString().replace('\u00a0', ' '));
        }
        bid(ui, "2500");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Вы предлагаете 2 500 ₽ за «" + title + "».", ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString().replace('\u00a0', ' '));
        ui.answer(AlertDialog.BUTTON_POSITIVE);
        ui.waitFor("Ваша ставка лидирует");
        assertEquals("Ставка принята", Ui.toast());
        ui.sees("2 500 ₽\nШаг ставки 100 ₽");
        ui.sees("История торгов\nБорис Покупатель · 2 500 ₽");
        // Another account's 2600 plus the 100 step makes 2700 the minimum, so 2650 is refused.
        Ui.as("viewer").call("/api/products/" + id + "/bid", MainActivity.json("amount", 2600));
        ui.tap("Обновить");
        ui.waitFor("Сделать ставку");
        bid(ui, "2650");
        assertEquals("Минимум 2 700 ₽", ui.field("Цена, ₽").getError().toString().replace('\u00a0', ' '));
        bid(ui, "2700");
        ui.answer(AlertDialog.BUTTON_POSITIVE);
        ui.waitFor("Борис Покупатель · 2 700 ₽");
        // Clearing the stored session lets open sign in again as the seller.
        new SessionStore(ui.activity).clear();
        Ui own = open("seller", title);
        // On its own lot the seller sees the rule and no bid button.
        own.sees("Ваше объявление. Ставки на свой товар запрещены.");
        assertFalse(own.shows("Сделать ставку"));
    }

    @Test public void favouriteTogglesAndTheFavouritesTabFollows() throws Exception {
        String title = "Ваза " + Ui.tag();
        Ui.lot(Ui.as("seller"), title, 300);
        Ui ui = open("buyer", title);
        ui.tap("В избранное");
        ui.waitFor("Убрать из избранного");
        ui.tap("← Назад");
        ui.tap("Избранное");
        ui.waitFor("1 объявлений\n300 ₽\n" + title);
        ui.tap("Подробнее");
        ui.waitFor("Убрать из избранного");
        ui.tap("Убрать из избранного");
        ui.waitFor("В избранное");
        ui.tap("← Назад");
        // Back from the page after removing the favourite reloads the tab with zero lots.
        ui.waitFor("0 объявлений");
    }

    @Test public void shareHandsTheChooserTitleAndLink() throws Exception {
        String title = "Лампа " + Ui.tag();
        String id = Ui.lot(Ui.as("seller"), title, 300);
        Ui ui = open("viewer", title);
        ui.tap("Поделиться");
        Intent chooser = ui.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a newline, and the board link with the product id after
        // #product/.
        assertEquals(title + "\nhttps://board.porta.example/#product/" + id, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void aLinkOpensItsProductAtStartAndWhileRunning() throws Exception {
        Api seller = Ui.as("seller");
        String first = "Кресло " + Ui.tag(), second = "Стол " + Ui.tag();
        String firstId = Ui.lot(seller, first, 300), secondId = Ui.lot(seller, second, 300);
        // The link in the launch intent opens its product at start; newIntent while running opens
        // the second one.
        Ui ui = Ui.online("https://board.porta.example/#product/" + firstId);
        ui.waitFor("О товаре");
        ui.sees(first);
        ui.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://board.porta.example/#product/" + secondId)));
        ui.waitFor(second);
    }
}
