/*
 * Client for a JSON backend that keeps a login session made of an in-memory access token plus a
 * refresh token and account id persisted through Credentials. call sends requests with the access
 * token, first renewing when only a refresh token exists and retrying once after a 401. login,
 * renew and logout change the session under authLock. The epoch counter is bumped on login, clear
 * or account change, so requests begun under the old session fail instead of returning its data.
 * Requests go to an injected Transport when one is given, otherwise over HttpURLConnection to
 * BASE.
 */
package ru.zenrivo.board;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    static final String BASE = "https://app.example";

    interface Transport {
        JSONObject send(String path, JSONObject body, String token) throws Exception;
    }

    private final Credentials store;
    private final Transport wire;
    /**
     * Empty string means absent; refresh and account are restored from the store by the
     * constructor, access never is.
     */
    private volatile String access = "", refresh = "", account = "";
    // Bumped whenever the session is replaced or cleared, so requests started under an older session are rejected.
    private volatile int epoch = 0;
    /**
     * Serialises token exchanges so renew, login and logout never overlap.
     */
    private final Object authLock = new Object();

    Api(Credentials store, Transport wire) {
        this.store = store;
        this.wire = wire;
        JSONObject saved = store.load();
        refresh = saved.optString("refreshToken");
        account = saved.optString("accountId");
    }

    /**
     * A null wire makes transport use real HTTP.
     */
    Api(Credentials store) { this(store, null); }

    int epoch() { return epoch; }
    String account() { return account; }
    /**
     * Already true after construction if a refresh token was saved, before any access token
     * exists.
     */
    boolean hasSession() { return !refresh.isEmpty() || !access.isEmpty(); }

    static class Failure extends IOException {
        final int status;
        final JSONObject data;

        Failure(int status, JSONObject data) {
            // Uses the server's "error" field when present, otherwise a generic message with the
            // status code.
            super(data.optString("error", "Не удалось выполнить запрос (" + status + ")"));
            this.status = status;
            this.data = data;
        }
    }

    private JSONObject transport(String path, JSONObject body, String token) throws Exception {
        if (wire != null) return wire.send(path, body, token);
        // The path must sit under /api/ with no "..", query or fragment, so BASE + path stays on
        // the same origin.
        if (!path.startsWith("/api/") || path.contains("..") || path.contains("?") || path.contains("#")) {
            throw new IOException("Некорректный адрес запроса");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed: a 3xx body is read and, being non-2xx, reported as a
        // Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        // Generate and research get 590 s to respond; every other path gets 30 s.
        connection.setReadTimeout(path.equals("/api/generate") || path.equals("/api/research") ? 590_000 : 30_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", BASE);
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream; a missing body is reported as
            // unavailability.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException("Сервер временно недоступен");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // Cap of 8 MiB (8 × 1024 × 1024), checked after each chunk, so it can be
                    // overshot by up to 8192 bytes before throwing.
                    if (buffer.size() > 8_388_608) throw new IOException("Ответ сервера слишком большой");
                }
                JSONObject parsed;
                try {
                    parsed = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception error) {
                    throw new IOException("Сервер вернул неполный ответ. Попробуйте ещё раз");
                }
                // A non-JSON body is a plain IOException whatever the status; only JSON error
                // bodies become Failure.
                if (status < 200 || status >= 300) throw new Failure(status, parsed);
                return parsed;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Saves before updating the field, so a failing save leaves the in-memory token unchanged; the
     * current account is kept.
     */
    private void persist(String refreshToken) throws Exception {
        store.save(new JSONObject().put("refreshToken", refreshToken).put("accountId", account));
        refresh = refreshToken;
    }

    private void accept(JSONObject response, boolean routeToLogin) throws Exception {
        String nextRefresh = response.optString("refreshToken");
        String nextAccess = response.optString("accessToken");
        JSONObject user = response.optJSONObject("user");
        // All three of refresh token, access token and user id must be present, or the session is
        // left untouched.
        if (nextRefresh.isEmpty() || nextAccess.isEmpty() || user == null || user.optString("id").isEmpty()) {
            throw new IOException("Сервис входа не вернул профиль");
        }
        String nextAccount = user.optString("id");
        // Moving from no account to one (first login) does not count as a change.
        boolean changed = !account.isEmpty() && !account.equals(nextAccount);
        // Persisting happens before the fields change, so a save failure keeps the old session in
        // memory.
        store.save(new JSONObject().put("refreshToken", nextRefresh).put("accountId", nextAccount));
        account = nextAccount;
        refresh = nextRefresh;
        access = nextAccess;
        if (routeToLogin || changed) epoch++;
        // A refresh that lands on a different account invalidates the caller's pending action.
        if (changed && !routeToLogin) throw new IOException("Аккаунт изменился. Повторите действие");
    }

    private void renew(int startEpoch) throws Exception {
        synchronized (authLock) {
            // Rejects a caller whose session was replaced while it waited for the lock.
            if (startEpoch != epoch) throw new IOException("Сессия изменилась");
            if (refresh.isEmpty()) throw new IOException("Войдите в аккаунт Example");
            try {
                JSONObject response = transport("/api/mobile/auth/refresh", new JSONObject().put("refreshToken", refresh), "");
                accept(response, false);
            } catch (Failure error) {
                // 401/403 ends the session; other failures that still carry a refresh token get
                // that token stored so it is not lost.
                if (error.status == 401 || error.status == 403) clear();
                else if (!error.data.optString("refreshToken").isEmpty()) persist(error.data.optString("refreshToken"));
                throw error;
            }
        }
    }

    JSONObject call(String path, JSONObject body) throws Exception {
        // Captured before sending: if the epoch moves meanwhile, the response is discarded even
        // though the server processed it.
        int sessionEpoch = epoch;
        if (access.isEmpty() && !refresh.isEmpty()) renew(sessionEpoch);
        String usedAccess = access;
        try {
            JSONObject response = transport(path, body, usedAccess);
            if (sessionEpoch != epoch) throw new IOException("Сессия изменилась. Повторите действие");
            return response;
        } catch (Failure error) {
            // Only a 401 with a refresh token available is retried, and logout never is.
            if (error.status != 401 || refresh.isEmpty() || path.equals("/api/logout")) throw error;
            synchronized (authLock) {
                if (sessionEpoch != epoch) throw new IOException("Сессия изменилась");
                // Only refresh if no other thread has already replaced the rejected token.
                if (access.equals(usedAccess)) renew(sessionEpoch);
            }
            // A second failure propagates as is; there is no further retry.
            JSONObject response = transport(path, body, access);
            if (sessionEpoch != epoch) throw new IOException("Сессия изменилась. Повторите действие");
            return response;
        }
    }

    JSONObject login(String identity, String password) throws Exception {
        synchronized (authLock) {
            // Identity is trimmed, the password sent unchanged; accept with true bumps the epoch
            // so in-flight calls fail.
            JSONObject response = transport("/api/mobile/auth/login", new JSONObject()
                .put("emailOrUsername", identity.trim()).put("password", password), "");
            accept(response, true);
            return response;
        }
    }

    void logout() throws Exception {
        synchronized (authLock) {
            String usedAccess = access, usedRefresh = refresh;
            // Clears locally first so the session ends even if the logout request throws; the
            // request uses the captured tokens.
            clear();
            if (!usedRefresh.isEmpty() || !usedAccess.isEmpty()) {
                transport("/api/logout", new JSONObject().put("refreshToken", usedRefresh), usedAccess);
            }
        }
    }

    private void clear() {
        access = refresh = account = "";
        epoch++;
        store.clear();
    }
}
