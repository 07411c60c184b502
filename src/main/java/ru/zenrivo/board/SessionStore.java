package ru.zenrivo.board;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/** Keeps the saved credential in the app's private preferences. */
final class SessionStore implements Credentials {
    private final SharedPreferences preferences;

    SessionStore(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Nothing saved, or text that does not parse, gives an empty object.
     */
    @Override public JSONObject load() {
        try { return new JSONObject(preferences.getString("credential", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * The write is synchronous, so a failed save throws and Api keeps its old session.
     */
    @Override public void save(JSONObject credential) throws Exception {
        if (!preferences.edit().putString("credential", credential.toString()).commit())
            throw new IOException("Не удалось сохранить сессию");
    }

    @Override public void clear() { preferences.edit().remove("credential").commit(); }
}
