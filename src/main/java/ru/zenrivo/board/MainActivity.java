/*
 * A single-activity marketplace client that builds all of its interface in code. A fixed shell (a
 * header, a scrolling content column and a bottom bar) is rebuilt by render() from the `screen`
 * string, which selects the feed, product detail, listing editor or account view. Network calls
 * run on a three-thread pool, and results come back to the main thread through task() or inline
 * runOnUiThread blocks. Those blocks drop a result when the activity is destroyed or when
 * api.epoch() has changed since the call began. Two main-thread runnables repost themselves: one
 * polls the server every 10 s and one updates auction countdowns every second. The seller's draft
 * is a JSONObject that editor listeners change in place and that is written to the cache directory
 * after a 600 ms debounce.
 */
package ru.zenrivo.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Colours in ARGB hex form, used for the text, buttons, cards and notes built below. They are
     * package-visible so other classes in the package can share them.
     */
    static final int ORANGE = 0xFFDE4B1E, INK = 0xFF242722, MUTED = 0xFF737670,
            SURFACE = 0xFFF6F7F3, SOFT = 0xFFFFF0E6;
    /**
     * Index 0 is the "all categories" filter value, not a real category. renderFeedItems treats it
     * as matching everything, and the listing editor offers only entries 1 onwards.
     */
    private static final String[] CATEGORIES = {"Все категории", "Электроника", "Одежда и обувь", "Дом и интерьер", "Хобби и отдых", "Красота", "Другое"};
    /**
     * Three worker threads run every network, file and image job started here. onDestroy shuts the
     * pool down.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Main-looper handler that owns the poll, tick and draftWrite callbacks, so all three run on
     * the UI thread and can touch views and fields directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Api api;
    private Images images;
    private LinearLayout root, content, nav, feedItems;
    private ScrollView scroll;
    /**
     * user is null while signed out. detail holds the last product response, with its "product",
     * "contact" and "bids" parts. draft is the seller's listing in progress and is null until
     * ensureDraft or restoreDraft fills it.
     */
    private JSONObject user, detail, draft;
    private JSONArray products = new JSONArray();
    /**
     * screen is one of catalog, auctions, detail, create or account. previous records where the
     * detail view came from so that Back can return there.
     */
    private String screen = "catalog", previous = "catalog", query = "";
    /**
     * Feed filter state lives in fields, so it survives every re-render and every poll.
     */
    private String category = CATEGORIES[0], collection = "Все", sort = "Сначала новые";
    /**
     * Screen to show after a successful login. It is set when a signed-out user is redirected from
     * the sell tab, a bid or a favourite.
     */
    private String afterLogin = "account";
    /**
     * Seconds to add to the device clock to get server time. For example, if the server reports
     * 1000 while the device reads 990, the offset is 10.
     */
    private long serverOffset = 0;
    /**
     * Photo slot 0–2 for product photos, or -1 for the background reference. It is kept in a field
     * because onActivityResult receives only the request code.
     */
    private int pickerSlot = -1;
    /**
     * polling allows one state or detail refresh in flight at a time. generating locks the editor
     * during generation. working blocks a repeated login or publish.
     */
    private boolean polling = false, generating = false, working = false;
    /**
     * Countdown labels on the current screen. Each is tagged with its end time as a Long in epoch
     * seconds, and every render clears the list before rebuilding.
     */
    private final ArrayList<TextView> timers = new ArrayList<>();
    /**
     * Periodic refresh. The feed screens reload state quietly, and the detail screen re-fetches
     * only its product.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // A refresh already in flight, a finishing activity, or the create and account screens
            // all skip this round, but the runnable still reposts itself so the 10 s cycle
            // continues.
            if (!isFinishing() && !polling) {
                if (screen.equals("catalog") || screen.equals("auctions")) load(true);
                else if (screen.equals("detail") && detail != null) refreshDetail();
            }
            handler.postDelayed(this, 10000);
        }
    };
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Server-adjusted current time in seconds, so countdowns agree with the server's
            // ends_at rather than the device clock.
            long now = System.currentTimeMillis() / 1000L + serverOffset;
            for (TextView timer : timers) {
                // The tag is the Long stored by timer(). For example, 3725 s left gives 3725/3600
                // = 1 hour, 125/60 = 2 minutes and 5 seconds, shown as 01:02:05. Past end times
                // clamp to 0 and show the finished text.
                long left = Math.max(0, ((Long) timer.getTag()) - now);
                timer.setText(left == 0 ? "Торги завершены" : String.format(Locale.ROOT,
                        "До конца %02d:%02d:%02d", left / 3600, left % 3600 / 60, left % 60));
            }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * A single Runnable instance, so that removeCallbacks in saveDraft and onPause can cancel a
     * pending write before it runs.
     */
    private final Runnable draftWrite = this::writeDraft;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // api must exist before restoreDraft, because restoreDraft compares the stored owner with
        // api.account().
        api = new Api(new SessionStore(this));
        images = new Images();
        restoreDraft();
        // The shell has to exist before handleLink or load, since their callbacks render into
        // content and nav.
        buildShell();
        handleLink(getIntent());
        // A non-quiet first load, so a failure shows a toast and, on an empty catalog, an
        // explanatory note.
        load(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent() calls return this link rather than the
        // launching one.
        setIntent(intent);
        handleLink(intent);
    }

    private void handleLink(Intent intent) {
        Uri data = intent.getData();
        // Only links to the expected host are handled. The fragment must be "product/" followed by
        // an id, and substring(8) strips that 8-character prefix, so "product/ab-12" opens
        // "ab-12".
        if (data == null || !"board.porta.example".equals(data.getHost())) return;
        String fragment = data.getFragment();
        if (fragment != null && fragment.matches("product/[A-Za-z0-9-]+"))
            openDetail(fragment.substring(8));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting prevents a second chain of polls or ticks if onResume runs
        // without a matching onPause.
        handler.removeCallbacks(poll);
        handler.removeCallbacks(tick);
        // The first poll waits a full interval because onCreate has already started a load.
        handler.postDelayed(poll, 10000);
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the debounced write and saves immediately, so edits made within the last 600 ms
        // are not lost while the app is in the background.
        handler.removeCallbacks(draftWrite);
        writeDraft();
        handler.removeCallbacks(poll);
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running jobs. Callbacks that still arrive are filtered by their
        // isDestroyed() checks.
        io.shutdownNow();
        images.close();
        // A null token removes every pending callback and message, including any queued
        // draftWrite.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebuilds the whole view tree from field state with the new configuration's resources,
        // because the shell's views are not recreated any other way.
        buildShell();
    }

    @Override
    public void onBackPressed() {
        // Back from detail returns to the screen it was opened from, back from catalog leaves the
        // activity, and back from any other screen goes to catalog.
        if (screen.equals("detail")) screen = previous;
        else if (screen.equals("catalog")) {
            super.onBackPressed();
            return;
        } else screen = "catalog";
        render();
    }

    private void buildShell() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        // Turns window insets into root padding so that the header and bottom bar stay clear of
        // system bars and the cutout. On API 30+ the keyboard inset is included, which lifts the
        // bottom bar above the keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Lets the window draw behind system bars on API 30+, leaving the insets listener above to
        // supply all padding.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        LinearLayout header = row();
        header.setPadding(dp(20), dp(10), dp(16), dp(10));
        TextView logo = text("лот.", 30, true);
        logo.setTextColor(ORANGE);
        header.addView(logo, new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView wordmark = text("PORTA", 11, true);
        wordmark.setTextColor(MUTED);
        header.addView(wordmark);
        // On the detail screen this re-fetches the open product. Elsewhere it reloads full state
        // and reports errors.
        Button refresh = button("Обновить", false, () -> {
            if (screen.equals("detail") && detail != null)
                openDetail(detail.optJSONObject("product").optString("id"));
            else load(false);
        });
        header.addView(refresh, new LinearLayout.LayoutParams(-2, dp(44)));
        root.addView(header);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = column();
        content.setPadding(dp(18), dp(8), dp(18), dp(24));
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll area take all the space between header and
        // bottom bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        nav = row();
        nav.setPadding(dp(6), dp(6), dp(6), dp(6));
        root.addView(nav);
        render();
    }

    private void render() {
        // Guards calls made before buildShell has created the content column.
        if (content == null) return;
        content.removeAllViews();
        // A null feedItems tells load() that no feed is on screen. feed() sets it again when the
        // catalog or auctions screen is drawn.
        feedItems = null;
        timers.clear();
        nav.removeAllViews();
        String[] keys = {"catalog", "auctions", "create", "account"};
        String[] names = {"Каталог", "Аукционы", "Продать", "Профиль"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // The button for the current screen is drawn as primary. Choosing the sell tab while
            // signed out redirects to the account screen and remembers create as the post-login
            // target.
            Button item = button(names[i], screen.equals(key), () -> {
                // Copied into a local because key is captured final, but the target may be
                // rewritten below.
                String target = key;
                hideKeyboard();
                if (target.equals("create") && user == null) {
                    afterLogin = "create";
                    target = "account";
                }
                screen = target;
                render();
            });
            item.setTextSize(12);
            item.setPadding(0, 0, 0, 0);
            nav.addView(item, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        // Any screen value other than the four handled here falls through to account.
        if (screen.equals("catalog") || screen.equals("auctions")) feed();
        else if (screen.equals("detail")) product();
        else if (screen.equals("create")) create();
        else account();
    }

    /**
     * Background job for task(). It returns the parsed response, and any exception is reported as
     * a toast.
     */
    interface Work { JSONObject run() throws Exception; }
    /**
     * Main-thread continuation for task(). An exception thrown here is shown as a toast instead of
     * crashing.
     */
    interface Done { void accept(JSONObject data) throws Exception; }

    /**
     * Runs work on the pool and done on the UI thread. The epoch is read on the calling thread
     * before the job starts, and a result is discarded when it changed meanwhile unless always is
     * true. On failure the signed-in user is cleared if the api no longer has a session.
     */
    private void task(Work work, Done done, boolean always) {
        int epoch = api.epoch();
        io.execute(() -> {
            try {
                JSONObject data = work.run();
                runOnUiThread(() -> {
                    if (isDestroyed() || (!always && epoch != api.epoch())) return;
                    // A null exception message falls back to the generic text in message().
                    try { done.accept(data); } catch (Exception e) { message(e.getMessage()); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (!api.hasSession()) user = null;
                    message(e.getMessage() == null
                            ? "Нет соединения с сервером" : e.getMessage());
                });
            }
        });
    }

    /**
     * The usual form, which drops results that arrive after the account changed.
     */
    private void task(Work work, Done done) { task(work, done, false); }

    /**
     * Fetches /api/state for the signed-in user, products and server time. With quiet true,
     * failures update state silently without a toast or note, which is how polling and follow-up
     * refreshes use it.
     */
    private void load(boolean quiet) {
        // Shares the polling flag with refreshDetail, so only one of the two requests is in flight
        // at a time.
        if (polling) return;
        polling = true;
        io.execute(() -> {
            try {
                // The epoch is taken on the worker thread just before the request, so a login or
                // logout during the call makes its result stale.
                int epoch = api.epoch();
                JSONObject data = api.call("/api/state", null);
                runOnUiThread(() -> {
                    // polling is reset before the destroyed and epoch checks, so a dropped result
                    // still frees later polls.
                    polling = false;
                    if (isDestroyed() || epoch != api.epoch()) return;
                    user = data.optJSONObject("user");
                    products = data.optJSONArray("products");
                    // A response without a products array leaves an empty list rather than null,
                    // because renderFeedItems reads products.length() directly.
                    if (products == null) products = new JSONArray();
                    // A missing server_time falls back to the device time, which makes the offset
                    // about zero.
                    serverOffset = data.optLong("server_time",
                            System.currentTimeMillis() / 1000L) - System.currentTimeMillis() / 1000L;
                    // A visible feed has only its cards rebuilt, which keeps the search field and
                    // its focus. The account screen re-renders to show the user, and other screens
                    // are left alone so open editors are not reset.
                    if (feedItems != null) renderFeedItems();
                    else if (screen.equals("account")) render();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    polling = false;
                    // After a failure that ended the session, the app treats the user as signed
                    // out.
                    if (!api.hasSession()) user = null;
                    if (!quiet) {
                        message(e.getMessage());
                        // The failure note is added only when nothing is loaded yet on the
                        // catalog, so the catalog never shows it next to existing cards.
                        if (products.length() == 0 && screen.equals("catalog"))
                            content.addView(note("Не удалось загрузить объявления. Проверьте соединение и нажмите «Обновить»."));
                    }
                });
            }
        });
    }

    /**
     * Builds the search, category, sort and collection controls. Each control changes a filter
     * field and redraws only the card list in feedItems.
     */
    private void feed() {
        title(screen.equals("auctions") ? "Текущие аукционы" : "Вещи находят своих людей");
        content.addView(sub(screen.equals("auctions")
                ? "Предложите свою цену. Побеждает максимальная ставка."
                : "Найдите своё. Первая заявка на товар запускает торги."));
        EditText search = input("Поиск товаров", query, false);
        search.setSingleLine(true);
        // Each keystroke updates query and rebuilds the cards but not the whole screen, so the
        // EditText keeps focus and the keyboard stays open.
        search.addTextChangedListener(watcher(value -> { query = value; renderFeedItems(); }));
        content.addView(search);
        LinearLayout controls = row();
        controls.addView(select(CATEGORIES, category, value -> { category = value; renderFeedItems(); }),
                new LinearLayout.LayoutParams(0, dp(52), 1));
        String[] sorts = {"Сначала новые", "Сначала дешевле", "Сначала дороже", "Скоро завершатся"};
        controls.addView(select(sorts, sort, value -> { sort = value; renderFeedItems(); }),
                new LinearLayout.LayoutParams(0, dp(52), 1));
        content.addView(controls);
        HorizontalScrollView tabs = new HorizontalScrollView(this);
        tabs.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = row();
        String[] items = {"Все", "Избранное", "Мои ставки", "Мои объявления"};
        for (String item : items) {
            // Changing the collection re-renders the whole screen so the selected tab is
            // highlighted as primary.
            tabRow.addView(button(item, collection.equals(item), () -> { collection = item; render(); }),
                    new LinearLayout.LayoutParams(-2, dp(46)));
        }
        tabs.addView(tabRow);
        content.addView(tabs);
        feedItems = column();
        content.addView(feedItems);
        renderFeedItems();
    }

    /**
     * Filters the current products by screen, status, category, text query and collection, sorts
     * them, and lays them out as two-column cards. It runs after every filter change and every
     * successful load.
     */
    private void renderFeedItems() {
        if (feedItems == null) return;
        feedItems.removeAllViews();
        // The countdown list is rebuilt together with the cards, so labels from removed cards stop
        // being updated.
        timers.clear();
        ArrayList<JSONObject> filtered = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) continue;
            String status = product.optString("status");
            // Auctions show only active items. The catalog hides ended items unless the collection
            // is one of the two "my" views, where past listings and bids stay visible.
            if (screen.equals("auctions") && !status.equals("active")) continue;
            if (screen.equals("catalog") && status.equals("ended") &&
                    !collection.startsWith("Мои")) continue;
            // A product is kept only if every condition holds. Category index 0 matches any
            // category. A blank query matches everything, and otherwise the lower-cased query must
            // occur in the title, description and city joined together. Each personal collection
            // requires its server flag: favorite, participating or mine.
            if ((category.equals(CATEGORIES[0]) || category.equals(product.optString("category")))
                    && (query.trim().isEmpty() || (product.optString("title") + " " +
                    product.optString("description") + " " + product.optString("city"))
                    .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                    && (!collection.equals("Избранное") || product.optBoolean("favorite"))
                    && (!collection.equals("Мои ставки") || product.optBoolean("participating"))
                    && (!collection.equals("Мои объявления") || product.optBoolean("mine")))
                filtered.add(product);
        }
        // Price sorts use current_price, with 0 when it is missing. The default newest-first
        // choice applies no sort and keeps the server's order.
        if (sort.equals("Сначала дешевле"))
            filtered.sort(Comparator.comparingLong(product -> product.optLong("current_price")));
        if (sort.equals("Сначала дороже"))
            filtered.sort((a, b) -> Long.compare(b.optLong("current_price"), a.optLong("current_price")));
        if (sort.equals("Скоро завершатся"))
            filtered.sort(Comparator.comparingLong(product -> product.optLong("ends_at", Long.MAX_VALUE)));
        feedItems.addView(sub(filtered.size() + " объявлений"));
        if (filtered.isEmpty()) {
            // Signed-out users looking at a personal collection get a sign-in hint instead of the
            // generic no-results text.
            feedItems.addView(note(user == null && !collection.equals("Все")
                    ? "Войдите через PORTA, чтобы увидеть ваши объявления, ставки и избранное."
                    : "Пока ничего не нашлось. Измените поиск или добавьте свой товар."));
            return;
        }
        // Two cards per row; a lone last card gets an empty spacer beside it
        for (int i = 0; i < filtered.size(); i += 2) {
            LinearLayout row = row();
            for (int j = i; j < Math.min(i + 2, filtered.size()); j++) {
                JSONObject product = filtered.get(j);
                LinearLayout card = column();
                card.setPadding(dp(8), dp(8), dp(8), dp(12));
                card.setBackground(shape(SURFACE, 14));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                params.setMargins(dp(4), dp(6), dp(4), dp(6));
                row.addView(card, params);
                ImageView image = image(dp(168));
                // The first gallery entry is loaded, or an empty string when the product has no
                // images.
                images.load(firstImage(product), image);
                card.addView(image);
                image.setOnClickListener(view -> openDetail(product.optString("id")));
                card.addView(text(money(product.optLong("current_price")), 20, true));
                TextView title = text(product.optString("title"), 14, true);
                title.setMaxLines(2);
                card.addView(title);
                card.addView(sub(product.optString("city")));
                // Demo products show a not-for-sale label instead of bids and a countdown. Only
                // active, non-demo products get a bid count and a timer.
                if (product.optBoolean("demo")) card.addView(sub("Пример · не продаётся"));
                else if (product.optString("status").equals("active")) {
                    card.addView(sub(product.optInt("bid_count") + " ставок"));
                    timer(card, product.optLong("ends_at"));
                }
                card.addView(button(product.optString("status").equals("active")
                        ? "Участвовать" : "Подробнее", false, () -> openDetail(product.optString("id"))));
            }
            // With five results, rows start at i = 0, 2 and 4. At i = 4, 4 + 1 equals 5, so the
            // spacer keeps that single card at half width.
            if (i + 1 == filtered.size()) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            feedItems.addView(row);
        }
    }

    /**
     * Returns "" when there is no images array. optString(0) also gives "" for an empty array, so
     * callers receive a string in every case.
     */
    private String firstImage(JSONObject product) {
        JSONArray gallery = product.optJSONArray("images");
        return gallery == null ? "" : gallery.optString(0);
    }

    /**
     * The id must match the pattern before it goes into the request path, so link fragments and
     * server values cannot add path segments or a query. If detail is already open, the original
     * source screen is kept, so Back skips over chained detail views.
     */
    private void openDetail(String id) {
        if (!id.matches("[A-Za-z0-9-]+")) return;
        String source = screen.equals("detail") ? previous : screen;
        // Screen state changes only after the fetch succeeds. A failed open leaves the current
        // view in place.
        task(() -> api.call("/api/products/" + id, null), data -> {
            previous = source;
            detail = data;
            screen = "detail";
            render();
            // A new product is shown from the top rather than at the scroll position of the
            // previous screen.
            scroll.smoothScrollTo(0, 0);
        });
    }

    /**
     * Quiet background re-fetch of the open product for polling. It skips when a refresh is
     * already running.
     */
    private void refreshDetail() {
        if (polling || detail == null) return;
        polling = true;
        String id = detail.optJSONObject("product").optString("id");
        io.execute(() -> {
            try {
                JSONObject data = api.call("/api/products/" + id, null);
                runOnUiThread(() -> {
                    polling = false;
                    // The response is dropped if the user left the detail screen or opened another
                    // product while the request was running.
                    if (!screen.equals("detail") || detail == null ||
                            !id.equals(detail.optJSONObject("product").optString("id"))) return;
                    JSONObject old = detail.optJSONObject("product");
                    JSONObject updated = data.optJSONObject("product");
                    detail = data;
                    // detail is always replaced, but the screen is redrawn only when price or
                    // status changed and no text field has focus, so a bid being typed is not
                    // wiped by a poll.
                    if (!(getCurrentFocus() instanceof EditText) &&
                            (old.optLong("current_price") != updated.optLong("current_price")
                            || !old.optString("status").equals(updated.optString("status"))))
                        render();
                });
            } catch (Exception ignored) {
                // Polling errors are silent. Only the flag is cleared so the next poll can run.
                runOnUiThread(() -> polling = false);
            }
        });
    }

    /**
     * Builds the detail view from detail: gallery, price, countdown, a status note or bid form,
     * favourite and share actions, characteristics, seller contact and bid history.
     */
    private void product() {
        if (detail == null) { title("Загружаем товар…"); return; }
        JSONObject product = detail.optJSONObject("product");
        if (product == null) return;
        String id = product.optString("id");
        String status = product.optString("status");
        // Returns to the screen stored when the detail was opened, not necessarily the catalog.
        content.addView(button("← Назад", false, () -> { screen = previous; render(); }));
        ImageView big = image(dp(310));
        big.setScaleType(ImageView.ScaleType.FIT_CENTER);
        images.load(firstImage(product), big);
        content.addView(big);
        JSONArray gallery = product.optJSONArray("images");
        if (gallery != null) {
            HorizontalScrollView thumbnails = new HorizontalScrollView(this);
            LinearLayout thumbnailRow = row();
            for (int i = 0; i < gallery.length(); i++) {
                final String image = gallery.optString(i);
                ImageView thumb = image(dp(64));
                thumb.setLayoutParams(new LinearLayout.LayoutParams(dp(70), dp(70)));
                images.load(image, thumb);
                // Tapping a thumbnail swaps only the large image, without re-rendering the page.
                thumb.setOnClickListener(view -> images.load(image, big));
                thumbnailRow.addView(thumb);
            }
            thumbnails.addView(thumbnailRow);
            content.addView(thumbnails);
            // The note about the first image is shown only when the gallery has more than three
            // entries.
            if (gallery.length() > 3) content.addView(sub("Первое изображение создано с ChatGPT. Далее — фото продавца."));
        }
        title(product.optString("title"));
        content.addView(sub(product.optString("category") + " · " + product.optString("condition")
                + " · " + product.optString("city")));
        content.addView(text(money(product.optLong("current_price")), 30, true));
        content.addView(sub("Шаг ставки " + money(product.optLong("step"))));
        if (status.equals("active")) timer(content, product.optLong("ends_at"));
        // Only one note or action block appears, chosen in this order: demo, ended, own listing,
        // leading bid. The bid form appears only when none of these apply.
        if (product.optBoolean("demo"))
            content.addView(note("Демонстрационный пример. Товар не продаётся."));
        else if (status.equals("ended"))
            content.addView(note(product.optBoolean("leading")
                    ? "Вы победили! Контакт для сделки указан ниже." : "Торги завершены."));
        else if (product.optBoolean("mine"))
            content.addView(note("Ваше объявление. Ставки на свой товар запрещены."));
        else if (product.optBoolean("leading"))
            content.addView(note("Ваша ставка лидирует. Дождитесь окончания торгов."));
        else {
            // An available item has no auction yet, so the first offer starts at the asking price.
            // Otherwise the minimum is current price plus step, for example 5000 + 100 = 5100.
            long initialBid = status.equals("available") ? product.optLong("price")
                    : product.optLong("current_price") + product.optLong("step");
            EditText bid = input("Цена, ₽", Long.toString(initialBid), false);
            bid.setInputType(InputType.TYPE_CLASS_NUMBER);
            content.addView(bid);
            String action = status.equals("available") ? "Подать заявку и начать торги" : "Сделать ставку";
            content.addView(button(action, true, () -> {
                // Signed-out users are sent to the account screen, with detail as the target after
                // login.
                if (!requireLogin("detail")) return;
                long amount;
                try {
                    amount = Long.parseLong(bid.getText().toString());
                    // Values below the minimum or above 100,000,000 are turned into the same
                    // exception as non-numeric text, so every invalid input shows the
                    // minimum-price error.
                    if (amount < initialBid || amount > 100000000L) throw new NumberFormatException();
                } catch (Exception e) {
                    bid.setError("Минимум " + money(initialBid));
                    return;
                }
                // The amount is sent only after confirmation. On success the product is re-fetched
                // and state reloaded quietly so price, history and flags update.
                new AlertDialog.Builder(this).setTitle("Подтвердить ставку")
                        .setMessage("Вы предлагаете " + money(amount) + " за «" +
                                product.optString("title") + "».")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Подтвердить", (dialog, which) ->
                                task(() -> api.call("/api/products/" + id + "/bid",
                                                json("amount", amount)), data -> {
                                            message("Ставка принята");
                                            openDetail(id);
                                            load(true);
                                        })).show();
            }));
            // duration is in seconds and is shown in whole hours, for example 86400 / 3600 = 24.
            content.addView(sub("Первая заявка запускает аукцион на " +
                    product.optLong("duration") / 3600 + " ч. Последующие ставки увеличивают цену минимум на шаг."));
        }
        // Sends an empty JSON body to the product's favourite endpoint, then re-fetches the
        // product and state so the button label and the favourites collection match the server.
        content.addView(button(product.optBoolean("favorite") ? "Убрать из избранного" : "В избранное", false, () -> {
            if (requireLogin("detail")) task(() -> api.call("/api/products/" + id + "/favorite", json()),
                    data -> { openDetail(id); load(true); });
        }));
        content.addView(button("Поделиться", false, () -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The shared text is the title followed by a web link that uses the same product
            // fragment handleLink accepts.
            share.putExtra(Intent.EXTRA_TEXT, product.optString("title") +
                    "\nhttps://board.porta.example/#product/" + id);
            startActivity(Intent.createChooser(share, "Поделиться товаром"));
        }));
        content.addView(sub("Продавец: " + product.optString("seller")));
        section("О товаре");
        content.addView(text(product.optString("description"), 15, false));
        JSONArray specs = product.optJSONArray("characteristics");
        if (specs != null && specs.length() > 0) {
            section("Характеристики");
            for (int i = 0; i < specs.length(); i++) {
                JSONObject spec = specs.optJSONObject(i);
                if (spec == null) continue;
                content.addView(sub(spec.optString("name")));
                content.addView(text(spec.optString("value"), 15, true));
                if (spec.optBoolean("needs_check")) content.addView(sub("Требует проверки у продавца"));
                String source = spec.optString("source_url");
                // Source links go through browse(), which opens only https URLs with a host.
                if (!source.isEmpty())
                    content.addView(button("Источник ↗", false, () -> browse(source)));
            }
        }
        if (!product.optString("research_notes").isEmpty()) {
            section("Что уточнить");
            content.addView(note(product.optString("research_notes")));
        }
        // The contact block appears only when the response includes a contact object.
        JSONObject contact = detail.optJSONObject("contact");
        if (contact != null) {
            section("Контакт для сделки");
            content.addView(text(contact.optString("name"), 16, true));
            String email = contact.optString("email");
            if (!email.isEmpty())
                content.addView(button(email, false, () -> {
                    try {
                        // Opens a mail composer for the address. Devices without a mail app raise
                        // an exception, which is reported as a toast.
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
                    } catch (Exception e) { message("Не найдено почтовое приложение"); }
                }));
        }
        section("История торгов");
        JSONArray bids = detail.optJSONArray("bids");
        if (bids == null || bids.length() == 0) content.addView(sub("Пока нет ставок"));
        else for (int i = 0; i < bids.length(); i++) {
            JSONObject bid = bids.optJSONObject(i);
            if (bid == null) continue;
            // created_at is in seconds, so it is multiplied by 1000 for Date. Date and time are
            // formatted in the device's short style.
            content.addView(sub(bid.optString("name") + " · " + money(bid.optLong("amount"))
                    + " · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(bid.optLong("created_at") * 1000L))));
        }
        content.addView(note("Оплата и передача товара согласуются между продавцом и победителем. Онлайн-оплата и доставка пока не подключены."));
    }

    /**
     * Returns true when signed in. Otherwise it records the target, switches to the account screen
     * and returns false, so the caller stops.
     */
    private boolean requireLogin(String target) {
        if (user != null) return true;
        afterLogin = target;
        screen = "account";
        render();
        return false;
    }

    /**
     * Signed out, this shows the login form. Signed in, it shows the profile, shortcuts to the
     * personal collections, external settings and logout.
     */
    private void account() {
        if (user == null) {
            title("Войти через PORTA");
            content.addView(sub("Один аккаунт для PORTA, Recipe и досок объявлений."));
            EditText login = input("Email или имя пользователя", "", false);
            login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            login.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            EditText password = input("Пароль", "", false);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            content.addView(login);
            content.addView(password);
            Button submit = button("Войти", true, () -> {
                // working blocks a second submit while a login is in flight.
                if (working) return;
                if (login.getText().toString().trim().isEmpty() || password.getText().length() == 0) {
                    message("Введите логин и пароль PORTA");
                    return;
                }
                working = true;
                hideKeyboard();
                // Field values are read on the UI thread before the worker starts, because views
                // must not be touched from the pool.
                String name = login.getText().toString();
                String secret = password.getText().toString();
                io.execute(() -> {
                    try {
                        JSONObject data = api.login(name, secret);
                        runOnUiThread(() -> {
                            working = false;
                            if (isDestroyed()) return;
                            // The password field is cleared once the login succeeds.
                            password.setText("");
                            user = data.optJSONObject("user");
                            // Goes to the screen that requested the login, then loads state so
                            // products carry this user's flags.
                            screen = afterLogin;
                            render();
                            load(true);
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            // On failure working is cleared even if the activity is finishing, so
                            // the button works again.
                            working = false;
                            message(e.getMessage());
                        });
                    }
                });
            });
            content.addView(submit);
            // Registration and password recovery open in the browser through browse().
            content.addView(button("Создать аккаунт PORTA ↗", false, () -> browse("https://porta.example/auth/register?returnTo=https%3A%2F%2Fboard.porta.example%2F")));
            content.addView(button("Восстановить пароль ↗", false, () -> browse("https://porta.example/auth/forgot-password")));
            content.addView(note("Регистрация и восстановление открываются в PORTA. После регистрации вернитесь в приложение и войдите."));
            return;
        }
        title(user.optString("name", "Ваш аккаунт"));
        content.addView(sub(user.optString("email", "Аккаунт PORTA")));
        String[] collections = {"Мои объявления", "Мои ставки", "Избранное"};
        for (String item : collections)
            content.addView(button(item, false, () -> {
                collection = item;
                screen = "catalog";
                render();
                load(true);
            }));
        content.addView(button("Настройки PORTA ↗", false, () -> browse("https://porta.example/settings")));
        content.addView(button("Выйти", false, () -> new AlertDialog.Builder(this)
                .setTitle("Выйти из аккаунта?").setMessage("Локальный черновик будет удалён с устройства.")
                .setNegativeButton("Отмена", null).setPositiveButton("Выйти", (dialog, which) ->
                        io.execute(() -> {
                            String warning = "";
                            try { api.logout(); } catch (Exception e) { warning = "Сессия удалена с устройства. Сервис PORTA временно недоступен."; }
                            String notice = warning;
                            runOnUiThread(() -> {
                                // Clears user data, the open product and the draft, and deletes
                                // the saved draft file, so the next account does not see them.
                                user = null;
                                products = new JSONArray();
                                detail = null;
                                draft = null;
                                new File(getCacheDir(), "lot-draft.json").delete();
                                afterLogin = "account";
                                screen = "account";
                                render();
                                if (!notice.isEmpty()) message(notice);
                                load(true);
                            });
                        })).show()));
        content.addView(sub("Лот · PORTA 1.0.0\nНативное приложение для Android"));
    }

    /**
     * Listing editor: three photo slots, text fields, the generator, colours, the card design
     * editor, characteristics and auction settings. Every change is written into draft and saved
     * through the debounce.
     */
    private void create() {
        // A signed-out user gets the login form in place, with create as the post-login screen.
        if (user == null) {
            afterLogin = "create";
            screen = "account";
            account();
            return;
        }
        // Ensures a draft owned by the current account exists before any field reads it.
        ensureDraft();
        title("Продать вещь");
        content.addView(sub("Три фото, описание и открытые торги. Проверьте данные перед публикацией."));
        LinearLayout thumbnails = row();
        JSONArray photos = draft.optJSONArray("images");
        // Exactly three photo slots. An empty string means the slot has no photo yet.
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            LinearLayout item = column();
            String uri = photos.optString(i);
            if (!uri.isEmpty()) {
                ImageView preview = image(dp(96));
                try {
                    // Photos are stored as data URIs, so the part after the first comma is
                    // decoded. inSampleSize 4 decodes a quarter-size preview. A decode failure
                    // leaves the preview blank.
                    byte[] bytes = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
                } catch (Exception ignored) {}
                item.addView(preview);
            }
            item.addView(button("Фото " + (i + 1), false, () -> pickPhoto(slot)));
            thumbnails.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        content.addView(thumbnails);
        content.addView(sub("JPEG, PNG или WebP. Фотографии сохраняются только в вашем черновике до публикации."));
        field("Название или модель", "title", false);
        field("Что известно о товаре?", "notes", true);
        field("Текстовый референс фона и оформления", "design_notes", true);
        content.addView(sub("Например: светлая студия, мягкие тени, оранжевые акценты. Учитывается при следующей генерации."));
        // Slot -1 marks the picked image as the background reference instead of a product photo.
        content.addView(button("Загрузить свой фон-референс", false, () -> pickPhoto(-1)));
        if (!draft.optString("background_image").isEmpty())
            content.addView(button("Убрать свой фон", false, () -> {
                draft.remove("background_image");
                saveDraft();
                render();
            }));
        section("Генератор");
        // The primary button runs research only, and the second runs full card generation. While
        // generating, the label changes and the editor is disabled below.
        content.addView(button(generating ? "Генерация выполняется…" : "Заполнить описание и характеристики",
                true, () -> generate(true)));
        content.addView(button("Создать изображение и описание", false, () -> generate(false)));
        content.addView(sub("Luna изучит фото, название и сведения о модели. Результат можно отредактировать."));
        JSONObject colors = draft.optJSONObject("colors");
        String[] slots = {"background", "text", "elements"};
        for (String slot : slots) {
            String label = slot.equals("background") ? "Фон" :
                    slot.equals("text") ? "Шрифт" : "Элементы";
            LinearLayout colorRow = row();
            colorRow.addView(text(label, 14, true), new LinearLayout.LayoutParams(0, dp(46), 1));
            Button color = button(colors.optString(slot), false, () -> chooseColor(slot));
            // The button text is drawn in its own colour. Stored values come from ensureDraft
            // defaults, the palette or a #RRGGBB value that chooseColor validated.
            color.setTextColor(Color.parseColor(colors.optString(slot)));
            colorRow.addView(color);
            content.addView(colorRow);
        }
        designEditor();
        field("Описание товара", "description", true);
        section("Характеристики");
        content.addView(sub("Отметьте проверенные сведения. Остальные будут видны с пометкой «Требует проверки»."));
        JSONArray specs = draft.optJSONArray("characteristics");
        // Each characteristic's listeners write into the same JSONObject held in the draft's
        // array, so edits need no lookup by index.
        for (int i = 0; i < specs.length(); i++) {
            final JSONObject spec = specs.optJSONObject(i);
            final int index = i;
            LinearLayout block = column();
            block.setPadding(dp(12), dp(8), dp(12), dp(8));
            block.setBackground(shape(SURFACE, 12));
            EditText name = input("Параметр", spec.optString("name"), false);
            EditText value = input("Значение", spec.optString("value"), false);
            EditText source = input("HTTPS-ссылка на источник", spec.optString("source_url"), false);
            CheckBox verified = new CheckBox(this);
            verified.setText("Проверено продавцом");
            verified.setChecked(!spec.optBoolean("needs_check"));
            // Editing name or value unchecks the verified box, so changed data has to be confirmed
            // again. needs_check is stored as the inverse of the checkbox.
            name.addTextChangedListener(watcher(text -> {
                put(spec, "name", text); verified.setChecked(false); saveDraft();
            }));
            value.addTextChangedListener(watcher(text -> {
                put(spec, "value", text); verified.setChecked(false); saveDraft();
            }));
            source.addTextChangedListener(watcher(text -> { put(spec, "source_url", text); saveDraft(); }));
            verified.setOnCheckedChangeListener((button, checked) -> {
                put(spec, "needs_check", !checked); saveDraft();
            });
            block.addView(name); block.addView(value); block.addView(source); block.addView(verified);
            // The index captured at render time is valid because removal re-renders immediately,
            // which rebuilds every block with fresh indexes.
            block.addView(button("Удалить параметр", false, () -> {
                specs.remove(index); saveDraft(); render();
            }));
            content.addView(block);
        }
        content.addView(button("+ Добавить характеристику", false, () -> {
            // At most 20 characteristics can be added.
            if (specs.length() >= 20) { message("Можно добавить не больше 20 характеристик"); return; }
            specs.put(json("name", "", "value", "", "source_url", "", "needs_check", true));
            saveDraft(); render();
        }));
        field("Что ещё уточнить?", "research_notes", true);
        // Listing categories skip index 0, which is only a feed filter value.
        labelledSelect("Категория", Arrays.copyOfRange(CATEGORIES, 1, CATEGORIES.length), "category");
        labelledSelect("Состояние", new String[]{"Как новое", "Новое", "Хорошее",
                "Есть следы использования"}, "condition");
        field("Город", "city", false);
        field("Начальная цена, ₽", "price", false);
        field("Шаг ставки, ₽", "step", false);
        labelledSelect("Длительность аукциона, ч", new String[]{"1", "6", "12", "24", "48", "72"},
                "duration");
        content.addView(note("Первая заявка покупателя запустит торги. Побеждает максимальная ставка по окончании таймера."));
        content.addView(button("Опубликовать объявление", true, this::publish));
        // While generation runs, every control in the editor is disabled so the draft cannot
        // change under the pending result.
        if (generating) enableTree(content, false);
    }

    /**
     * Editor for the text and accents drawn on the product card. Controls change draft.design,
     * card_text and card_features in place, set the manual_* flags that keep generate() from
     * overwriting them, and redraw the CardDesign preview.
     */
    private void designEditor() {
        // Runs before the design object is read, and the controls below use that object without a
        // null check.
        CardDesign.init(draft);
        JSONObject design = draft.optJSONObject("design");
        section("Редактор текста карточки");
        content.addView(sub("12 бесплатных шрифтов с кириллицей, лицензия SIL OFL. Размеры — для карточки 1000 × 1500. Изменения сохраняются при публикации."));
        // The preview is built from the same draft object, so invalidate() after each change is
        // enough to redraw it.
        CardDesign preview = new CardDesign(this, draft);
        EditText editableText = input("Текст на карточке", draft.optString("card_text"), true);
        editableText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        // manual_text stops later generations from replacing card_text.
        editableText.addTextChangedListener(watcher(text -> {
            put(draft, "card_text", text);
            put(draft, "manual_text", true);
            saveDraft();
            preview.invalidate();
        }));
        content.addView(editableText);
        section("Акценты на карточке");
        content.addView(sub("До трёх важных параметров под заголовком. Можно изменить или убрать."));
        JSONArray features = draft.optJSONArray("card_features");
        for (int i = 0; i < features.length(); i++) {
            final int index = i;
            JSONObject feature = features.optJSONObject(i);
            if (feature == null) continue;
            for (String key : new String[]{"name", "value"}) {
                EditText field = input(key.equals("name") ? "Параметр " + (i + 1) :
                        "Значение " + (i + 1), feature.optString(key), false);
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        key.equals("name") ? 32 : 48)});
                // Editing an accent marks it as no longer a model spec, clears its source and sets
                // manual_features, so later generations keep the user's accents.
                field.addTextChangedListener(watcher(text -> {
                    put(feature, key, text);
                    put(feature, "model_spec", false);
                    put(feature, "source_url", "");
                    put(draft, "manual_features", true);
                    saveDraft(); preview.invalidate();
                }));
                content.addView(field);
            }
            content.addView(button("Убрать акцент " + (i + 1), false, () -> {
                features.remove(index); put(draft, "manual_features", true);
                saveDraft(); render();
            }));
        }
        // A new accent can be added only while there are fewer than three.
        if (features.length() < 3)
            content.addView(button("Добавить акцент", false, () -> {
                features.put(json("name", "", "value", "", "model_spec", false));
                put(draft, "manual_features", true);
                saveDraft(); render();
            }));
        // Shown only after a generation stored suggestions. It puts the suggested accents back and
        // clears manual_features, so the next generation may replace them again.
        if (draft.has("suggested_card_features"))
            content.addView(button("Вернуть параметры агента", false, () -> {
                put(draft, "card_features", CardDesign.copyFeatures(
                        draft.optJSONArray("suggested_card_features")));
                put(draft, "manual_features", false);
                saveDraft(); render();
            }));
        HorizontalScrollView fonts = new HorizontalScrollView(this);
        LinearLayout fontRow = row();
        for (int i = 0; i < CardDesign.IDS.length; i++) {
            final String id = CardDesign.IDS[i];
            // Each font button previews its own typeface at weight 400 and records the font id in
            // the design.
            Button font = button(CardDesign.NAMES[i] + "\nВаша история", false, () -> {
                put(design, "font", id); put(draft, "manual_design", true);
                saveDraft(); preview.invalidate();
            });
            font.setTypeface(CardDesign.font(this, id, 400, false));
            font.setLayoutParams(new LinearLayout.LayoutParams(dp(180), dp(85)));
            fontRow.addView(font);
        }
        fonts.addView(fontRow);
        content.addView(fonts);
        // Ranges are in card pixels or percent. Fractional steps allow fine control of spacing and
        // scale.
        designSlider(preview, "size", "Размер заголовка, px", 24, 180, 1);
        designSlider(preview, "feature_size", "Размер акцентов, px", 28, 64, 1);
        designSlider(preview, "line", "Межстрочный интервал", 0.75, 2.5, .05);
        designSlider(preview, "spacing", "Межбуквенный интервал, px", -4, 20, .5);
        designSlider(preview, "sx", "Растяжение по горизонтали", .5, 2, .05);
        designSlider(preview, "sy", "Растяжение по вертикали", .5, 2, .05);
        designSlider(preview, "x", "Положение слева, %", 0, 95, 1);
        designSlider(preview, "y", "Положение сверху, %", 0, 95, 1);
        designSlider(preview, "width", "Ширина блока, %", 10, 100, 1);
        designSlider(preview, "rotation", "Поворот, °", -45, 45, 1);
        designSlider(preview, "stroke", "Обводка, px", 0, 8, 1);
        designSlider(preview, "shadow", "Тень, px", 0, 30, 1);
        content.addView(sub("Выравнивание"));
        String[] aligns = {"Слева", "По центру", "Справа"};
        String align = design.optString("align");
        // Stored "center" and "right" map to indexes 1 and 2, and any other value shows as left.
        content.addView(select(aligns, aligns[align.equals("center") ? 1 : align.equals("right") ? 2 : 0], value -> {
            String saved = value.equals(aligns[1]) ? "center" : value.equals(aligns[2]) ? "right" : "left";
            // manual_design is set only when the value really changes, so a selection callback
            // that reports the current value does not mark the design as edited.
            if (!saved.equals(design.optString("align"))) put(draft, "manual_design", true);
            put(design, "align", saved);
            saveDraft(); preview.invalidate();
        }));
        content.addView(sub("Насыщенность"));
        String[] weights = {"Обычный", "Полужирный", "Жирный"};
        // Weight buckets: 800 or more shows bold, 600 or more semibold, anything else regular. A
        // missing weight counts as 600.
        content.addView(select(weights, weights[design.optInt("weight", 600) >= 800 ? 2 : design.optInt("weight", 600) >= 600 ? 1 : 0], value -> {
            int saved = value.equals(weights[2]) ? 800 : value.equals(weights[1]) ? 600 : 400;
            if (saved != design.optInt("weight")) put(draft, "manual_design", true);
            put(design, "weight", saved);
            saveDraft(); preview.invalidate();
        }));
        CheckBox italic = new CheckBox(this);
        italic.setText("Курсив");
        italic.setChecked(design.optBoolean("italic"));
        italic.setOnCheckedChangeListener((button, checked) -> { put(design, "italic", checked); put(draft, "manual_design", true); saveDraft(); preview.invalidate(); });
        content.addView(italic);
        // Reset removes the design object and clears the manual flag. The re-render calls
        // designEditor, whose CardDesign.init runs again on the draft.
        content.addView(button("Сбросить настройки текста", false, () -> {
            draft.remove("design");
            put(draft, "manual_design", false);
            saveDraft();
            render();
        }));
        content.addView(preview, new LinearLayout.LayoutParams(-1, -2));
        // The hint appears for cards generated without editable text.
        if (!draft.optString("generated").isEmpty() && !draft.optBoolean("editable_text"))
            content.addView(note("Создайте карточку заново, чтобы получить редактируемый текст."));
    }

    /**
     * Maps a decimal range to the SeekBar's integer progress. For the line setting, 0.75 to 2.5 in
     * steps of .05 gives max 35, and a stored 1.2 gives progress 9.
     */
    private void designSlider(CardDesign preview, String key, String label, double min, double max,
            double step) {
        JSONObject design = draft.optJSONObject("design");
        TextView caption = sub(label + ": " + String.format(Locale.US, "%.2f", design.optDouble(key)));
        content.addView(caption);
        SeekBar slider = new SeekBar(this);
        slider.setMax((int) Math.round((max - min) / step));
        slider.setProgress((int) Math.round((design.optDouble(key) - min) / step));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Ignores progress set in code, such as the initial setProgress, so opening the
                // editor does not mark the design as manual.
                if (!user) return;
                double value = min + progress * step;
                // Rounds to two decimals to drop floating error from min + progress × step, so
                // 0.75 + 9 × 0.05 is stored as 1.2.
                value = Math.round(value * 100) / 100.0;
                put(design, key, value);
                put(draft, "manual_design", true);
                caption.setText(label + ": " + String.format(Locale.US, "%.2f", value));
                saveDraft(); preview.invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        content.addView(slider);
    }

    /**
     * Recursively enables or disables a view and all its descendants.
     */
    private void enableTree(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) enableTree(group.getChildAt(i), enabled);
        }
    }

    /**
     * Keeps the current draft only if it belongs to the signed-in account. Otherwise it starts a
     * fresh draft with three empty photo slots, default colours, category and condition. Step and
     * duration are strings, like all text fields, and publish parses them.
     */
    private void ensureDraft() {
        if (draft != null && draft.optString("owner").equals(api.account())) return;
        draft = json("owner", api.account(), "images", new JSONArray().put("").put("").put(""),
                "characteristics", new JSONArray(), "colors", json("background", "#F2EAE0",
                        "text", "#242722", "elements", "#DE4B1E"), "category", "Электроника",
                "condition", "Как новое", "step", "100", "duration", "24");
    }

    /**
     * Adds a labelled text field bound to a draft key. The length limit depends on the key: title
     * 120, city 80, notes 3000, design and research notes 2000, everything else 5000. setFilters
     * replaces the default filter that input() installed.
     */
    private void field(String label, String key, boolean wide) {
        content.addView(sub(label));
        EditText field = input(label, draft.optString(key), wide);
        int max = key.equals("title") ? 120 : key.equals("city") ? 80 :
                key.equals("notes") ? 3000 : key.equals("design_notes") || key.equals("research_notes") ? 2000 : 5000;
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        if (key.equals("price") || key.equals("step"))
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The watcher is attached after the initial text is set in input(), so building the field
        // does not itself trigger a save.
        field.addTextChangedListener(watcher(text -> { put(draft, key, text); saveDraft(); }));
        content.addView(field);
    }

    /**
     * A labelled spinner whose choice is written straight into the draft under key.
     */
    private void labelledSelect(String label, String[] values, String key) {
        content.addView(sub(label));
        content.addView(select(values, draft.optString(key), value -> { put(draft, key, value); saveDraft(); }));
    }

    /**
     * Opens the system document picker for JPEG, PNG or WebP. Request code 101 is matched in
     * onActivityResult, and the slot is kept in pickerSlot until then.
     */
    private void pickPhoto(int slot) {
        if (generating) { message("Дождитесь завершения генерации"); return; }
        pickerSlot = slot;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.setType("image/*");
        picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(picker, 101); }
        catch (Exception e) { message("Не найдено приложение для выбора фотографий"); }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, cancelled picks, missing data, and the case where no draft
        // exists to receive the image.
        if (request != 101 || result != RESULT_OK || data == null || data.getData() == null || draft == null) return;
        Uri uri = data.getData();
        // Slot and draft identity are captured now, because a later pick or an account change
        // could change the fields before the job finishes.
        int slot = pickerSlot;
        JSONObject owner = draft;
        task(() -> {
            byte[] bytes;
            try (InputStream input = getContentResolver().openInputStream(uri);
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException("Не удалось открыть фото");
                byte[] chunk = new byte[8192];
                int length;
                while ((length = input.read(chunk)) != -1) {
                    output.write(chunk, 0, length);
                    // Reading stops as soon as more than 24 MB has been buffered, so an oversized
                    // file fails early.
                    if (output.size() > 24 * 1024 * 1024)
                        throw new IOException("Фото слишком большое. Выберите файл до 24 МБ");
                }
                bytes = output.toByteArray();
            }
            // Downsample so the longer side is at most about 1600 px
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first decode reads only the dimensions, without allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                throw new IOException("Не удалось прочитать изображение");
            bounds.inSampleSize = 1;
            // Doubles the sample size until the longer side fits. For 4000×3000: 4000 > 1600 gives
            // 2, 2000 > 1600 gives 4, and 1000 stops.
            while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1600)
                bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bitmap == null)
                throw new IOException("Не удалось открыть фото");
            // Orientation is read from the original bytes, because the decoded bitmap carries no
            // EXIF data. If reading fails, the image is treated as normal.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {}
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            }
            // Applies the orientation. The source bitmap is freed only when createBitmap returned
            // a new object.
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) bitmap.recycle();
                bitmap = rotated;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Re-encodes at JPEG quality 88. Images still over 4 MB after this are rejected.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output);
            bitmap.recycle();
            if (output.size() > 4 * 1024 * 1024)
                throw new IOException("Выберите изображение меньшего размера");
            // The image is returned wrapped in a JSON object so it fits task()'s Work signature.
            return json("image", "data:image/jpeg;base64," +
                    Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
        }, picked -> {
            // The result is dropped if the draft was replaced during the job, for example by
            // logout or publishing.
            if (owner != draft) return;
            if (slot < 0) put(draft, "background_image", picked.optString("image"));
            else {
                draft.optJSONArray("images").put(slot, picked.optString("image"));
                // Changing a product photo removes the generated card, since it was made from the
                // old photos.
                draft.remove("generated");
            }
            saveDraft();
            if (screen.equals("create")) render();
        });
    }

    /**
     * Palette dialog for one colour slot. The last item opens a free hex entry instead of being a
     * colour.
     */
    private void chooseColor(String slot) {
        if (generating) return;
        String[] colors = {"#F2EAE0", "#FFFFFF", "#E9EDDF", "#E5ECF6", "#242722",
                "#304F63", "#DE4B1E", "#4487AF", "#AF7ECA", "Свой HEX"};
        new AlertDialog.Builder(this).setTitle("Цвет карточки")
                .setItems(colors, (dialog, which) -> {
                    if (which == colors.length - 1) {
                        EditText hex = input("#RRGGBB", draft.optJSONObject("colors")
                                .optString(slot), false);
                        new AlertDialog.Builder(this).setTitle("Свой цвет").setView(hex)
                                .setNegativeButton("Отмена", null)
                                .setPositiveButton("Применить", (hexDialog, button) -> {
                                    String value = hex.getText().toString().trim();
                                    // Only #RRGGBB with six hex digits is accepted, so
                                    // Color.parseColor in create() can read the stored value.
                                    if (!value.matches("#[0-9a-fA-F]{6}")) {
                                        message("Укажите цвет в формате #RRGGBB");
                                        return;
                                    }
                                    put(draft.optJSONObject("colors"), slot, value);
                                    saveDraft();
                                    render();
                                }).show();
                    }
                    else {
                        put(draft.optJSONObject("colors"), slot, colors[which]);
                        saveDraft();
                        render();
                    }
                }).show();
    }

    /**
     * True only when all three photo slots are filled. Otherwise it shows a toast and returns
     * false.
     */
    private boolean referencesReady() {
        JSONArray photos = draft.optJSONArray("images");
        for (int i = 0; i < 3; i++)
            if (photos.optString(i).isEmpty()) {
                message("Добавьте все три фотографии");
                return false;
            }
        return true;
    }

    /**
     * Sends photos, text, colours and design notes to the research or generation endpoint, then
     * merges the result into the draft without overwriting parts the user edited by hand.
     */
    private void generate(boolean describeOnly) {
        if (generating || !referencesReady()) return;
        // Either a title or notes is required. When notes are blank, a fixed placeholder is sent
        // instead.
        if (draft.optString("title").trim().isEmpty()
                && draft.optString("notes").trim().isEmpty()) {
            message("Укажите название или модель товара");
            return;
        }
        // The flag is set and the screen re-rendered first, so the editor is disabled while the
        // request runs. saveDraft queues the current state to be written.
        generating = true;
        saveDraft();
        render();
        JSONObject body = json("images", draft.optJSONArray("images"),
                "title", draft.optString("title"),
                "notes", draft.optString("notes").trim().isEmpty() ? "Товар продавца"
                        : draft.optString("notes"),
                "colors", draft.optJSONObject("colors"),
                "background_image", draft.optString("background_image"),
                "design_notes", draft.optString("design_notes"),
                "editable_text", true);
        // Identity of the draft this request belongs to. The result is applied only if the same
        // object is still current.
        JSONObject owner = draft;
        message(describeOnly ? "Luna готовит описание и характеристики…"
                : "ChatGPT готовит карточку. Это займёт несколько минут.");
        int epoch = api.epoch();
        io.execute(() -> {
            try {
                JSONObject data = api.call(describeOnly ? "/api/research" : "/api/generate", body);
                runOnUiThread(() -> {
                    // generating is cleared before the staleness checks, so a dropped result still
                    // unlocks the editor.
                    generating = false;
                    if (isDestroyed() || epoch != api.epoch() || draft != owner) return;
                    // Only keys present in the response are copied, so a research response leaves
                    // card fields untouched.
                    for (String key : new String[]{"title", "description", "category",
                            "characteristics", "research_notes", "generated", "editable_text"})
                        if (data.has(key)) put(draft, key, data.opt(key));
                    // Only responses that include "generated" update the card. Suggestions are
                    // always stored, while applied features, design and text respect their
                    // manual_* flags.
                    if (data.has("generated")) {
                        put(draft, "suggested_card_features",
                                CardDesign.copyFeatures(data.optJSONArray("card_features")));
                        if (!draft.optBoolean("manual_features"))
                            put(draft, "card_features",
                                    CardDesign.copyFeatures(data.optJSONArray("card_features")));
                        put(draft, "suggested_design", data.optJSONObject("design"));
                        if (!draft.optBoolean("manual_design") && data.has("design"))
                            put(draft, "design", CardDesign.copy(data.optJSONObject("design")));
                        if (!draft.optBoolean("manual_text"))
                            put(draft, "card_text", data.optString("card_text", data.optString("title")));
                        // Runs last, after design and card_text are settled, and is skipped when
                        // the user has edited the design.
                        if (!draft.optBoolean("manual_design")) CardDesign.fit(this, draft);
                    }
                    saveDraft();
                    if (screen.equals("create")) render();
                    message("Готово. Проверьте описание и характеристики перед публикацией");
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    generating = false;
                    if (isDestroyed()) return;
                    if (screen.equals("create")) render();
                    message(e.getMessage());
                });
            }
        });
    }

    /**
     * Validates the draft synchronously and builds the request copy. Validation errors are thrown
     * as exceptions and shown by the catch at the bottom, and the upload runs only after the user
     * confirms.
     */
    private void publish() {
        if (working || generating) { message("Дождитесь завершения текущего действия"); return; }
        if (!referencesReady()) return;
        try {
            if (draft.optString("title").trim().length() < 3 ||
                    draft.optString("description").trim().length() < 10 ||
                    draft.optString("city").trim().isEmpty())
                throw new IOException("Заполните название, описание и город");
            // Blank or non-numeric price or step throws NumberFormatException, which the catch
            // turns into the "whole numbers" message.
            long price = Long.parseLong(draft.optString("price"));
            long step = Long.parseLong(draft.optString("step"));
            if (price < 1 || price > 100000000L || step < 1 || step > 100000000L)
                throw new IOException("Проверьте начальную цену и шаг ставки");
            JSONArray specs = draft.optJSONArray("characteristics");
            for (int i = 0; i < specs.length(); i++) {
                JSONObject spec = specs.optJSONObject(i);
                // Every characteristic needs both a name and a value. Empty rows block publishing
                // rather than being skipped.
                if (spec.optString("name").trim().isEmpty() ||
                        spec.optString("value").trim().isEmpty())
                    throw new IOException("Заполните или удалите пустые характеристики");
            }
            // A copy made by a string round trip, so edits made while the upload runs do not
            // change the request. Price, step and duration are converted to numbers, and the owner
            // key is removed.
            JSONObject listing = new JSONObject(draft.toString());
            listing.put("price", price).put("step", step)
                    .put("duration", Integer.parseInt(draft.optString("duration")));
            listing.remove("owner");
            new AlertDialog.Builder(this).setTitle("Опубликовать товар?")
                    .setMessage("Убедитесь, что описание, фотографии и характеристики верны.")
                    .setNegativeButton("Вернуться", null).setPositiveButton("Опубликовать", (dialog, which) -> {
                        working = true;
                        int epoch = api.epoch();
                        io.execute(() -> {
                            try {
                                // The card is composed on the worker thread, and only when a
                                // generated card with editable text exists.
                                if (!listing.optString("generated").isEmpty() && listing.optBoolean("editable_text"))
                                    listing.put("composed", CardDesign.compose(this, listing));
                                // The background reference is removed after composing, so it is
                                // not uploaded with the listing.
                                listing.remove("background_image");
                                // The upload stops if the account changed between confirmation and
                                // sending.
                                if (epoch != api.epoch()) throw new IOException("Аккаунт изменился. Откройте свой черновик заново");
                                JSONObject result = api.call("/api/products", listing);
                                runOnUiThread(() -> {
                                    working = false;
                                    if (isDestroyed() || epoch != api.epoch()) return;
                                    // After a successful publish the draft and its file are
                                    // removed, and the new product opens by its returned id.
                                    draft = null;
                                    new File(getCacheDir(), "lot-draft.json").delete();
                                    message("Объявление опубликовано");
                                    openDetail(result.optString("id"));
                                    load(true);
                                });
                            } catch (Exception e) {
                                runOnUiThread(() -> {
                                    working = false;
                                    if (isDestroyed()) return;
                                    if (screen.equals("create")) render();
                                    message(e.getMessage());
                                });
                            }
                        });
                    }).show();
        } catch (Exception e) {
            message(e instanceof NumberFormatException
                    ? "Введите цену и шаг ставки целыми числами" : e.getMessage());
        }
    }

    /**
     * Loads the saved draft if the file exists and is under 24 MB. A draft saved for another
     * account or an unreadable file leaves draft null.
     */
    private void restoreDraft() {
        try {
            File file = new File(getCacheDir(), "lot-draft.json");
            if (!file.isFile() || file.length() >= 24 * 1024 * 1024) return;
            draft = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (!draft.optString("owner").equals(api.account())) draft = null;
        } catch (Exception ignored) { draft = null; }
    }

    /**
     * Debounces saving: each call moves the write 600 ms later. Five keystrokes 100 ms apart
     * produce one write, 600 ms after the last one.
     */
    private void saveDraft() {
        handler.removeCallbacks(draftWrite);
        handler.postDelayed(draftWrite, 600);
    }

    /**
     * Writes to a temporary file, then moves it over the real one, so a crash during the write
     * does not leave a truncated draft. Write errors are ignored, and the previous file stays as
     * it was.
     */
    private void writeDraft() {
        if (draft == null) return;
        try {
            File cache = getCacheDir();
            File temporary = new File(cache, "lot-draft.next");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(draft.toString().getBytes(StandardCharsets.UTF_8));
            }
            Files.move(temporary.toPath(), new File(cache, "lot-draft.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    /**
     * Opens only https links that have a host and no user-info part. Anything else gets an
     * "invalid link" toast.
     */
    private void browse(String link) {
        try {
            Uri uri = Uri.parse(link);
            if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            message("Некорректная ссылка");
        } catch (Exception e) { message("Не найдено приложение для открытия ссылки"); }
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        // Does nothing when no view has focus.
        if (focus != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    private void message(String value) {
        // A null message, such as from an exception without text, is replaced by a generic failure
        // text.
        Toast.makeText(this, value == null ? "Не удалось выполнить действие" : value,
                Toast.LENGTH_LONG).show();
    }

    private void title(String value) {
        TextView view = text(value, 25, true);
        view.setPadding(0, dp(12), 0, dp(10));
        content.addView(view);
    }

    private void section(String value) {
        TextView view = text(value, 19, true);
        view.setPadding(0, dp(22), 0, dp(10));
        content.addView(view);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(INK);
        view.setTextSize(sp);
        view.setFontFeatureSettings("kern");
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    private TextView sub(String value) {
        TextView view = text(value, 13, false);
        view.setTextColor(MUTED);
        return view;
    }

    private TextView note(String value) {
        TextView view = text(value, 14, false);
        view.setPadding(dp(14), dp(14), dp(14), dp(14));
        view.setBackground(shape(SOFT, 12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(12), 0, dp(12));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Primary buttons are orange with white text, and others are light with dark text. All are
     * full width with at least a 48 dp touch height.
     */
    private Button button(String value, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setTextColor(primary ? Color.WHITE : INK);
        button.setBackground(shape(primary ? ORANGE : SURFACE, 10));
        button.setPadding(dp(12), dp(6), dp(12), dp(6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(2), dp(5), dp(2), dp(5));
        button.setLayoutParams(params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Multiline fields show 3–10 lines, and single-line fields capitalise sentences. The default
     * length filter of 5000 or 1000 is replaced by callers that need their own limit.
     */
    private EditText input(String hint, String value, boolean multiline) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(INK);
        view.setHintTextColor(MUTED);
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setBackground(shape(SURFACE, 10));
        view.setInputType(InputType.TYPE_CLASS_TEXT |
                (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        view.setMinLines(multiline ? 3 : 1);
        view.setMaxLines(multiline ? 10 : 1);
        view.setGravity(Gravity.TOP | Gravity.START);
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(multiline ? 5000 : 1000)});
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(5), 0, dp(8));
        view.setLayoutParams(params);
        return view;
    }

    interface Changed { void value(String value); }

    /**
     * Reports the full new text on every change. Only onTextChanged is used, so listeners get the
     * value after each edit.
     */
    private TextWatcher watcher(Changed listener) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { listener.value(value.toString()); }
            @Override public void afterTextChanged(Editable value) {}
        };
    }

    /**
     * If current is not among values, the spinner keeps its default first item.
     */
    private Spinner select(String[] values, String current, Changed listener) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        int index = Arrays.asList(values).indexOf(current);
        if (index >= 0) spinner.setSelection(index);
        spinner.setMinimumHeight(dp(50));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                listener.value(values[position]);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        return spinner;
    }

    /**
     * Image slot with a placeholder background and rounded clipping. Its fixed height is given in
     * pixels.
     */
    private ImageView image(int height) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(shape(0xFFE9EDDF, 12));
        view.setClipToOutline(true);
        view.setContentDescription("Фото товара");
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
        return view;
    }

    /**
     * Adds a countdown label that the tick runnable updates every second. The end time travels in
     * the view's tag.
     */
    private void timer(LinearLayout parent, long endsAt) {
        TextView view = sub("До конца торгов…");
        view.setTextColor(ORANGE);
        view.setTag(endsAt);
        parent.addView(view);
        timers.add(view);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(18) = 49.5, which
     * rounds to 50.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Formats an integer amount with Russian-locale digit grouping and a rouble sign.
     */
    private String money(long value) {
        return NumberFormat.getIntegerInstance(new Locale("ru", "RU")).format(value) + " ₽";
    }

    /**
     * Builds an object from alternating key and value arguments, so the count must be even and
     * every key a String.
     */
    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i += 2)
            put(object, (String) values[i], values[i + 1]);
        return object;
    }

    /**
     * Rethrows JSONException, for example for a NaN number, as an unchecked exception, so lambdas
     * and listeners can call put without try blocks.
     */
    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
