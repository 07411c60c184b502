/*
 * Walks the sell flow as the seller: photos through a simulated document picker, fields, colours
 * and characteristics, the draft autosaved to lot-draft.json in the cache dir, the two generators,
 * the card editor's preview and publishing. Helpers build one-colour JPEGs tagged as rotated,
 * answer the picker, read the draft after letting its save run and decode data URIs. The helpers
 * chain: selling signs in and opens the form, withPhotos adds three photos, and generated also
 * runs the image generator.
 */
package ru.zenrivo.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 to 14: the sell form, the generator, the card editor and publishing. */
@RunWith(RobolectricTestRunner.class)
public class SellTest {
    /** A JPEG of one colour, its EXIF saying it was taken turned a quarter. */
    private static byte[] photo(int color, int width, int height) throws Exception {
        // The bitmap goes to a temp file first because ExifInterface writes its orientation tag
        // into a file path; the bytes are read back only after saveAttributes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output); }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** Taps the button, and answers the document picker it opens with these bytes, as the host would. */
    static void pick(Ui ui, String button, byte[] bytes) {
        ui.tap(button);
        // The tap must have started an ACTION_OPEN_DOCUMENT request for a result; its intent is
        // taken from the activity's shadow.
        Intent picker = shadowOf(ui.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // nanoTime gives each pick its own URI, so every registered stream stays apart.
        Uri uri = Uri.parse("content://photos/" + System.nanoTime());
        shadowOf(ui.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(ui.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static JSONObject draft(Ui ui) throws Exception {
        // A second of looper time is advanced before reading, so the pending draft save has
        // reached the file.
        Ui.pass(Duration.ofSeconds(1));
        return new JSONObject(new String(Files.readAllBytes(new File(ui.activity.getCacheDir(), "lot-draft.json").toPath()), "UTF-8"));
    }

    private static Bitmap decode(String uri) {
        // Takes everything after the first comma of the data URI and decodes it as Base64.
        byte[] bytes = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test public void sellFormTakesPhotosFieldsColoursAndCharacteristicsAndKeepsTheDraftForItsAccount() throws Exception {
        Ui ui = Ui.online(null);
        ui.tap("Продать");
        ui.sees("Войти через PORTA");
        ui.signIn("seller", "seller-pass");
        ui.waitFor("Продать вещь");
        // A 3300 by 1600 photo tagged rotate-90 is stored 400 wide and 825 tall: turned upright to
        // 1600 by 3300, then scaled so 3300 × 400 / 1600 = 825.
        pick(ui, "Фото 1", photo(Color.RED, 3300, 1600));
        ui.await(() -> ui.all(android.widget.ImageView.class).size() == 1);
        pick(ui, "Загрузить свой фон-референс", photo(Color.BLUE, 40, 20));
        ui.waitFor("Убрать свой фон");
        ui.type("Название или модель", "Велосипед Кама");
        ui.choose(2, "Хобби и отдых");
        // Swatches are found by their hex label; item 1 of the list sets the background, as the
        // next check shows, and item 9 opens a hex field.
        ui.view("#F2EAE0").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ui.sees("Фон\n#FFFFFF");
        ui.view("#242722").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        EditText hex = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Five hex digits are refused with a toast; the six-digit #123ABC below is taken.
        hex.setText("#12345");
        ui.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Укажите цвет в формате #RRGGBB", Ui.toast());
        ui.view("#242722").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("#123ABC");
        ui.answer(AlertDialog.BUTTON_POSITIVE);
        ui.sees("Шрифт\n#123ABC");
        ui.tap("+ Добавить характеристику");
        ui.type("Параметр", "Рама");
        ui.type("Значение", "Сталь");
        // Clicking the seller-checked box leaves needs_check false for this characteristic in the
        // draft.
        ui.all(CheckBox.class).stream().filter(box -> box.getText().toString().equals("Проверено продавцом")).findFirst().get().performClick();
        ui.tap("+ Добавить характеристику");
        // The second characteristic, still empty, is removed, so the draft holds one.
        ui.tapLast("Удалить параметр");
        JSONObject draft = draft(ui);
        Bitmap first = decode(draft.getJSONArray("images").getString(0));
        assertEquals(400, first.getWidth());
        assertEquals(825, first.getHeight());
        assertTrue(draft.getString("background_image").startsWith("data:image/jpeg;base64,"));
        assertEquals("Хобби и отдых", draft.getString("category"));
        assertEquals("#FFFFFF", draft.getJSONObject("colors").getString("background"));
        assertEquals("#123ABC", draft.getJSONObject("colors").getString("text"));
        assertEquals(1, draft.getJSONArray("characteristics").length());
        assertEquals("Сталь", draft.getJSONArray("characteristics").getJSONObject(0).getString("value"));
        assertFalse(draft.getJSONArray("characteristics").getJSONObject(0).getBoolean("needs_check"));
        // Nineteen more make twenty characteristics; the twenty-first is refused.
        for (int i = 1; i < 20; i++) ui.tap("+ Добавить характеристику");
        ui.tap("+ Добавить характеристику");
        assertEquals("Можно добавить не больше 20 характеристик", Ui.toast());
        // After a restart the same account gets its draft back; after the session is cleared and
        // the buyer signs in, the form is empty, so a draft belongs to its account.
        ui.controller.pause().stop().destroy();
        Ui again = Ui.online(null);
        again.waitFor("Пример · не продаётся");
        again.tap("Продать");
        assertEquals("Велосипед Кама", again.field("Название или модель").getText().toString());
        again.controller.pause().stop().destroy();
        new SessionStore(again.activity).clear();
        Ui other = Ui.online(null);
        other.signIn("buyer", "buyer-pass");
        other.tap("Продать");
        assertEquals("", other.field("Название или модель").getText().toString());
    }

    /** Signed in as the seller, on the sell form. */
    private static Ui selling() throws Exception {
        Ui ui = Ui.online(null);
        ui.signIn("seller", "seller-pass");
        ui.tap("Продать");
        return ui;
    }

    /** Picks the three photos: red, green, blue. */
    private static Ui withPhotos(Ui ui) throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            pick(ui, "Фото " + (i + 1), photo(colors[i], 60, 90));
            int shown = i + 1;
            // shown is a final copy of the count for the lambda; each photo must show as one more
            // ImageView before the next pick.
            ui.await(() -> ui.all(android.widget.ImageView.class).size() == shown);
        }
        return ui;
    }

    @Test public void bothGeneratorsRefuseWithoutPhotosOrTitleLockTheFormAndFillTheDraft() throws Exception {
        Ui ui = selling();
        ui.tap("Заполнить описание и характеристики");
        // Without three photos the description generator refuses; with photos but no title the
        // image generator refuses.
        assertEquals("Добавьте все три фотографии", Ui.toast());
        withPhotos(ui);
        ui.tap("Создать изображение и описание");
        assertEquals("Укажите название или модель товара", Ui.toast());
        // From these notes the description generator fills title, category, a characteristic and
        // research notes, but no generated image.
        ui.type("Что известно о товаре?", "Фотоаппарат Зенит\nОбъектив: Гелиос-44\nГод: 1985");
        ui.view("Заполнить описание и характеристики").performClick();
        // While the generator runs, the form's fields are disabled and a progress line shows; the
        // button label comes back when it ends.
        assertFalse(ui.field("Название или модель").isEnabled());
        ui.sees("Генерация выполняется…");
        ui.waitFor("Заполнить описание и характеристики");
        JSONObject draft = draft(ui);
        assertEquals("Фотоаппарат Зенит", draft.getString("title"));
        assertEquals("Электроника", draft.getString("category"));
        assertEquals("Гелиос-44", draft.getJSONArray("characteristics").getJSONObject(0).getString("value"));
        assertTrue(draft.getString("research_notes").contains("Объектив"));
        assertFalse(draft.has("generated"));
        ui.type("Текст на карточке", "Мой Зенит");
        ui.tap("Создать изображение и описание");
        ui.waitFor("Вернуть параметры агента");
        draft = draft(ui);
        // The image generator stores an upload path of 40 hex characters and fits the card text to
        // a size between 48 and 96.
        assertTrue(draft.getString("generated").matches("/uploads/[a-f0-9]{40}\\.jpeg"));
        assertEquals("Мой Зенит", draft.getString("card_text"));
        assertEquals("Гелиос-44", draft.getJSONArray("card_features").getJSONObject(0).getString("value"));
        double size = draft.getJSONObject("design").getDouble("size");
        assertTrue(size <= 96 && size >= 48);
    }

    private static Ui generated() throws Exception {
        Ui ui = withPhotos(selling());
        ui.type("Что известно о товаре?", "Фотоаппарат Зенит\nОбъектив: Гелиос-44\nГод: 1985");
        ui.tap("Создать изображение и описание");
        ui.waitFor("Вернуть параметры агента");
        return ui;
    }

    /** How many pixels of the preview's top fifth are dark, as its text is; and the colour at (x, y). */
    private static int[] drawn(CardDesign preview, float x, float y) {
        Bitmap picture = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(picture));
        int dark = 0;
        // Counting pixels with red under 90 in the top fifth measures the dark card text on its
        // light background.
        for (int row = 0; row < picture.getHeight() / 5; row++) for (int column = 0; column < picture.getWidth(); column++) if (Color.red(picture.getPixel(column, row)) < 90) dark++;
        // x and y are fractions of the preview's width and height.
        return new int[]{dark, picture.getPixel(Math.round(x * picture.getWidth()), Math.round(y * picture.getHeight()))};
    }

    @Test public void cardEditorDrawsTheCardAndEditsTextAccentsFontsSlidersAlignWeightItalicAndResets() throws Exception {
        Ui ui = generated();
        CardDesign preview = ui.all(CardDesign.class).get(0);
        // Waits until the point 90% across and 95% down is strongly red, meaning the preview has
        // drawn its picture.
        ui.await(() -> Color.red(drawn(preview, .9f, .95f)[1]) > 200 && Color.green(drawn(preview, .9f, .95f)[1]) < 60);
        ui.type("Текст на карточке", "");
        // The dark count with empty text is the baseline; typed text must add more than a hundred
        // pixels.
        int bare = drawn(preview, 0, 0)[0];
        ui.type("Текст на карточке", "Мой Зенит");
        assertTrue(drawn(preview, 0, 0)[0] > bare + 100);
        // Once a third accent is added, the add button disappears.
        ui.tap("Добавить акцент");
        assertFalse(ui.shows("Добавить акцент"));
        ui.type("Значение 1", "Индустар");
        ui.tap("Убрать акцент 3");
        JSONObject draft = draft(ui);
        assertEquals("Мой Зенит", draft.getString("card_text"));
        assertEquals(2, draft.getJSONArray("card_features").length());
        // An accent edited by hand loses its model_spec mark; Return agent parameters brings the
        // generated value back.
        assertFalse(draft.getJSONArray("card_features").getJSONObject(0).getBoolean("model_spec"));
        ui.tap("Вернуть параметры агента");
        assertEquals("Гелиос-44", draft(ui).getJSONArray("card_features").getJSONObject(0).getString("value"));
        assertNotEquals(ui.view("Montserrat\nВаша история").getTypeface(), ui.view("Lora\nВаша история").getTypeface());
        ui.tap("Lora\nВаша история");
        SeekBar size = ui.all(SeekBar.class).get(0);
        // Seek progress 40 is stored as a size of 64 in the design.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 40, true);
        ui.choose(0, "По центру");
        ui.choose(1, "Обычный");
        ui.all(CheckBox.class).stream().filter(box -> box.getText().toString().equals("Курсив")).findFirst().get().performClick();
        JSONObject design = draft(ui).getJSONObject("design");
        assertEquals("lora", design.getString("font"));
        assertEquals(64, design.getDouble("size"), 0);
        assertEquals("center", design.getString("align"));
        assertEquals(400, design.getInt("weight"));
        assertTrue(design.getBoolean("italic"));
        // The reset puts font, align and italic back to montserrat, left and off.
        ui.tap("Сбросить настройки текста");
        design = draft(ui).getJSONObject("design");
        assertEquals("montserrat", design.getString("font"));
        assertEquals("left", design.getString("align"));
        assertFalse(design.getBoolean("italic"));
    }

    @Test public void publishChecksConfirmsComposesTheCardOpensTheProductAndDropsTheDraft() throws Exception {
        Ui ui = selling();
        ui.tap("Опубликовать объявление");
        assertEquals("Добавьте все три фотографии", Ui.toast());
        withPhotos(ui);
        ui.tap("Опубликовать объявление");
        assertEquals("Заполните название, описание и город", Ui.toast());
        ui.type("Что известно о товаре?", "Фотоаппарат Зенит\nОбъектив: Гелиос-44");
        ui.tap("Создать изображение и описание");
        ui.waitFor("Вернуть параметры агента");
        ui.type("Город", "Тула");
        // A decimal comma is refused as not an integer, and 0 as an invalid price.
        ui.type("Начальная цена, ₽", "15,5");
        ui.tap("Опубликовать объявление");
        assertEquals("Введите цену и шаг ставки целыми числами", Ui.toast());
        ui.type("Начальная цена, ₽", "0");
        ui.tap("Опубликовать объявление");
        assertEquals("Проверьте начальную цену и шаг ставки", Ui.toast());
        ui.type("Начальная цена, ₽", "1500");
        // An empty characteristic blocks publishing until it is removed.
        ui.tap("+ Добавить характеристику");
        ui.tap("Опубликовать объявление");
        assertEquals("Заполните или удалите пустые характеристики", Ui.toast());
        ui.tapLast("Удалить параметр");
        ui.tap("Опубликовать объявление");
        ui.answer(AlertDialog.BUTTON_POSITIVE);
        ui.waitFor("О товаре");
        assertEquals("Объявление опубликовано", Ui.toast());
        ui.sees("Фотоаппарат Зенит\nЭлектроника · Как новое · Тула\n1 500 ₽");
        ui.sees("Первое изображение создано с ChatGPT. Далее — фото продавца.");
        // The first ImageView's tag holds the card's path, set by Images.load; the loaded card is
        // 1000 by 1500.
        String card = (String) ui.all(android.widget.ImageView.class).get(0).getTag();
        Bitmap composed = CardDesign.load(card);
        assertEquals(1000, composed.getWidth());
        assertEquals(1500, composed.getHeight());
        // Publishing deletes the draft file, and the sell form opens empty.
        assertFalse(new File(ui.activity.getCacheDir(), "lot-draft.json").exists());
        ui.tap("Продать");
        assertEquals("", ui.field("Что известно о товаре?").getText().toString());
    }
}
