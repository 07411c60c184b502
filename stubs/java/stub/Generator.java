/*
 * Stand-in for the card generator behind /api/research and /api/generate: no model runs here. It
 * answers at once with what it can compute from the request: "Name: value" lines of the notes become
 * characteristics to check, the other lines the description, the category from a few keywords, and
 * for /api/generate a card whose base is the background reference, or else the first photo.
 */
package stub;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Generator {
    private static final String[][] CATEGORIES = {
            {"Электроника", "камер", "телефон", "ноутбук", "наушник", "планшет", "объектив", "консол"},
            {"Одежда и обувь", "куртк", "плать", "кроссовк", "ботин", "пальто", "рубашк"},
            {"Дом и интерьер", "ламп", "стул", "стол", "диван", "посуд", "ваз"},
            {"Хобби и отдых", "велосипед", "гитар", "книг", "палатк", "лыж", "игр"},
            {"Красота", "духи", "крем", "парфюм", "помад"}};

    static JSONObject research(JSONObject request) throws Exception {
        String notes = request.optString("notes").trim(), title = request.optString("title").trim();
        JSONArray specs = new JSONArray();
        StringBuilder about = new StringBuilder();
        for (String line : notes.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && !line.substring(colon + 1).trim().isEmpty())
                specs.put(new JSONObject().put("name", line.substring(0, colon).trim()).put("value", line.substring(colon + 1).trim())
                        .put("needs_check", true).put("source_url", ""));
            else if (!line.trim().isEmpty()) about.append(about.length() == 0 ? "" : " ").append(line.trim());
        }
        if (title.isEmpty()) title = about.length() > 0 ? about.toString() : "Товар продавца";
        if (title.length() > 60) title = title.substring(0, 60).trim();
        String text = (title + " " + notes).toLowerCase(Locale.ROOT), category = "Другое";
        for (int i = CATEGORIES.length - 1; i >= 0; i--) for (int j = 1; j < CATEGORIES[i].length; j++) if (text.contains(CATEGORIES[i][j])) category = CATEGORIES[i][0];
        StringBuilder check = new StringBuilder(specs.length() == 0 ? "Добавьте характеристики: модель, состояние, комплектацию." : "Уточните у продавца:");
        for (int i = 0; i < specs.length(); i++) check.append(i == 0 ? " " : ", ").append(specs.getJSONObject(i).getString("name"));
        return new JSONObject().put("title", title).put("category", category).put("characteristics", specs).put("research_notes", check.toString())
                .put("description", title + ". " + (about.length() > 0 && !about.toString().equals(title) ? about + "." : "Состояние и комплектация — в характеристиках и на фото."));
    }

    static JSONObject generate(JSONObject request) throws Exception {
        JSONObject result = research(request);
        JSONArray photos = request.optJSONArray("images"), features = new JSONArray(), specs = result.getJSONArray("characteristics");
        String base = request.optString("background_image").isEmpty() ? (photos == null ? "" : photos.optString(0)) : request.optString("background_image");
        if (base.isEmpty()) throw new BoardServer.Failure(400, "Добавьте все три фотографии");
        for (int i = 0; i < specs.length() && i < 3; i++)
            features.put(new JSONObject().put("name", specs.getJSONObject(i).getString("name")).put("value", specs.getJSONObject(i).getString("value")).put("model_spec", true));
        boolean centred = request.optString("design_notes").toLowerCase(Locale.ROOT).contains("центр");
        return result.put("generated", BoardServer.store(base)).put("editable_text", true).put("card_text", result.getString("title")).put("card_features", features)
                .put("design", new JSONObject().put("font", "montserrat").put("size", 96).put("line", 1.1).put("spacing", 0).put("sx", 1).put("sy", 1)
                        .put("x", 7).put("y", 6).put("width", 86).put("align", centred ? "center" : "left").put("weight", 800).put("italic", false)
                        .put("rotation", 0).put("stroke", 0).put("shadow", 0).put("feature_size", 40));
    }
}
