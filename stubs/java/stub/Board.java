/*
 * Stand-in for the board's own logic on the server, in memory: products, the auction rules, bids,
 * favourites, the caller's flags, contacts after the end and publishing with its checks. One demo
 * product is seeded; everything else is made through the API.
 */
package stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Board {
    private final Accounts accounts;
    /** Oldest first; each keeps its seller's id under "seller_id", which callers never see. */
    private final List<JSONObject> products = new ArrayList<>();
    /** Product id → bids, oldest first, each with the bidder's id under "user". */
    private final Map<String, List<JSONObject>> bids = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private int next = 1;

    Board(Accounts accounts) throws Exception {
        this.accounts = accounts;
        BufferedImage picture = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D pen = picture.createGraphics();
        pen.setColor(new Color(0xF2EAE0)); pen.fillRect(0, 0, 600, 900);
        pen.setColor(new Color(0xDE4B1E)); pen.fillOval(150, 300, 300, 300);
        pen.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        add("porta", "Плёночная камера Зенит-E", "Пример объявления: камера в рабочем состоянии, с объективом Гелиос-44.",
                "Москва", "Электроника", "Хорошее", 5000, 250, 24, new JSONArray().put(BoardServer.store("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()))),
                new JSONArray().put(new JSONObject().put("name", "Объектив").put("value", "Гелиос-44-2").put("needs_check", true).put("source_url", "")), "", true);
    }

    JSONObject answer(String method, String path, JSONObject body, String token) throws Exception {
        if (method.equals("POST") && path.equals("/api/mobile/auth/login")) return accounts.login(body);
        if (method.equals("POST") && path.equals("/api/mobile/auth/refresh")) return accounts.refresh(body);
        if (method.equals("POST") && path.equals("/api/logout")) { accounts.logout(body, token); return new JSONObject().put("ok", true); }
        String caller = accounts.caller(token);
        if (method.equals("GET") && path.equals("/api/state")) {
            JSONArray list = new JSONArray();
            for (int i = products.size() - 1; i >= 0; i--) list.put(view(products.get(i), caller));
            return new JSONObject().put("user", caller == null ? JSONObject.NULL : accounts.user(caller)).put("products", list).put("server_time", BoardServer.now());
        }
        String[] parts = path.split("/");
        JSONObject product = parts.length >= 4 && parts[2].equals("products") ? find(parts[3]) : null;
        if (method.equals("GET") && parts.length == 4 && product != null) return detail(product, caller);
        if (!method.equals("POST") || !path.matches("/api/(products(/[^/]+/(bid|favorite))?|research|generate)")) throw new BoardServer.Failure(404, "Не найдено");
        if (caller == null) throw new BoardServer.Failure(401, "Войдите в аккаунт");
        if (path.equals("/api/research")) return Generator.research(body);
        if (path.equals("/api/generate")) return Generator.generate(body);
        if (path.equals("/api/products")) return publish(body, caller);
        if (product == null) throw new BoardServer.Failure(404, "Товар не найден");
        if (parts[4].equals("favorite")) {
            Set<String> fans = favorites.computeIfAbsent(product.getString("id"), key -> new HashSet<>());
            if (!fans.remove(caller)) fans.add(caller);
            return new JSONObject().put("favorite", fans.contains(caller));
        }
        return bid(product, caller, body.optLong("amount"));
    }

    private JSONObject find(String id) throws Exception {
        for (JSONObject product : products) if (product.getString("id").equals(id)) return settle(product);
        return null;
    }

    /** An active auction whose end has passed is ended. */
    private JSONObject settle(JSONObject product) throws Exception {
        if (product.getString("status").equals("active") && product.getLong("ends_at") <= BoardServer.now()) product.put("status", "ended");
        return product;
    }

    /** The product's bids, oldest first. */
    private List<JSONObject> bidsOn(JSONObject product) throws Exception { return bids.getOrDefault(product.getString("id"), List.of()); }

    private String leader(JSONObject product) throws Exception {
        List<JSONObject> list = bidsOn(product);
        return list.isEmpty() ? null : list.get(list.size() - 1).getString("user");
    }

    private JSONObject view(JSONObject product, String caller) throws Exception {
        settle(product);
        JSONObject copy = new JSONObject(product.toString());
        copy.remove("seller_id");
        boolean participating = false;
        for (JSONObject bid : bidsOn(product)) participating |= bid.getString("user").equals(caller);
        return copy.put("favorite", caller != null && favorites.getOrDefault(product.getString("id"), Set.of()).contains(caller))
                .put("participating", participating).put("mine", product.getString("seller_id").equals(caller))
                .put("leading", caller != null && caller.equals(leader(product)));
    }

    private JSONObject detail(JSONObject product, String caller) throws Exception {
        JSONObject result = new JSONObject().put("product", view(product, caller));
        JSONArray history = new JSONArray();
        List<JSONObject> list = bidsOn(product);
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject bid = list.get(i);
            history.put(new JSONObject().put("name", bid.getString("name")).put("amount", bid.getLong("amount")).put("created_at", bid.getLong("created_at")));
        }
        result.put("bids", history);
        // After the end the winner and the seller see each other's contact.
        String winner = leader(product), seller = product.getString("seller_id");
        if (product.getString("status").equals("ended") && winner != null && caller != null && (caller.equals(winner) || caller.equals(seller))) {
            JSONObject other = accounts.user(caller.equals(winner) ? seller : winner);
            result.put("contact", new JSONObject().put("name", other.getString("name")).put("email", other.getString("email")));
        }
        return result;
    }

    private JSONObject bid(JSONObject product, String caller, long amount) throws Exception {
        if (product.getString("seller_id").equals(caller)) throw new BoardServer.Failure(403, "Ставки на свой товар запрещены");
        if (product.getBoolean("demo")) throw new BoardServer.Failure(403, "Демонстрационный товар не продаётся");
        String status = product.getString("status");
        if (status.equals("ended")) throw new BoardServer.Failure(409, "Торги завершены");
        long minimum = status.equals("available") ? product.getLong("price") : product.getLong("current_price") + product.getLong("step");
        if (amount < minimum || amount > 100_000_000L) throw new BoardServer.Failure(400, "Минимальная ставка " + minimum + " ₽");
        if (status.equals("available")) product.put("status", "active").put("ends_at", BoardServer.now() + product.getLong("duration"));
        product.put("current_price", amount).put("bid_count", product.getInt("bid_count") + 1);
        bids.computeIfAbsent(product.getString("id"), key -> new ArrayList<>()).add(new JSONObject().put("user", caller)
                .put("name", accounts.user(caller).getString("name")).put("amount", amount).put("created_at", BoardServer.now()));
        return new JSONObject().put("product", view(product, caller));
    }

    private JSONObject publish(JSONObject draft, String caller) throws Exception {
        if (draft.optString("title").trim().length() < 3 || draft.optString("description").trim().length() < 10 || draft.optString("city").trim().isEmpty())
            throw new BoardServer.Failure(400, "Заполните название, описание и город");
        long price = draft.optLong("price"), step = draft.optLong("step");
        if (price < 1 || price > 100_000_000L || step < 1 || step > 100_000_000L) throw new BoardServer.Failure(400, "Проверьте начальную цену и шаг ставки");
        if (!Arrays.asList(1, 6, 12, 24, 48, 72).contains(draft.optInt("duration"))) throw new BoardServer.Failure(400, "Выберите длительность аукциона");
        JSONArray photos = draft.optJSONArray("images");
        if (photos == null || photos.length() != 3) throw new BoardServer.Failure(400, "Добавьте все три фотографии");
        for (int i = 0; i < 3; i++) if (!photos.optString(i).startsWith("data:image/")) throw new BoardServer.Failure(400, "Добавьте все три фотографии");
        JSONArray specs = new JSONArray(), given = draft.optJSONArray("characteristics");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject spec = given.optJSONObject(i);
            if (spec == null || spec.optString("name").trim().isEmpty() || spec.optString("value").trim().isEmpty())
                throw new BoardServer.Failure(400, "Заполните или удалите пустые характеристики");
            specs.put(new JSONObject().put("name", spec.optString("name").trim()).put("value", spec.optString("value").trim())
                    .put("needs_check", spec.optBoolean("needs_check", true)).put("source_url", spec.optString("source_url")));
        }
        JSONArray images = new JSONArray();
        String card = draft.optString("composed").isEmpty() ? draft.optString("generated") : draft.optString("composed");
        if (!card.isEmpty()) images.put(BoardServer.store(card));
        for (int i = 0; i < 3; i++) images.put(BoardServer.store(photos.getString(i)));
        return new JSONObject().put("id", add(caller, draft.optString("title").trim(), draft.optString("description").trim(), draft.optString("city").trim(),
                draft.optString("category"), draft.optString("condition"), price, step, draft.optInt("duration"), images, specs, draft.optString("research_notes"), false));
    }

    private String add(String seller, String title, String description, String city, String category, String condition, long price, long step,
            int hours, JSONArray images, JSONArray specs, String notes, boolean demo) throws Exception {
        String id = "lot-" + next++;
        products.add(new JSONObject().put("id", id).put("title", title).put("description", description).put("city", city).put("category", category)
                .put("condition", condition).put("status", "available").put("price", price).put("current_price", price).put("step", step)
                .put("duration", hours * 3600L).put("bid_count", 0).put("images", images).put("seller", demo ? "PORTA" : accounts.user(seller).getString("name"))
                .put("seller_id", seller).put("characteristics", specs).put("research_notes", notes).put("demo", demo));
        return id;
    }
}
