/*
 * Stand-in for the PORTA sign-in service behind /api/mobile/auth and /api/logout: the accounts come
 * from stubs/accounts.json, tokens are random and kept in memory. Access tokens last 15 minutes and
 * refresh tokens 30 days by the stub's clock; a refresh rotates both, logout revokes both.
 * A wrong pair and a refused refresh are answered 403, not 401: under Robolectric the app's
 * HttpURLConnection is the JDK's, which cannot read a 401 answer to a streamed POST (it throws
 * HttpRetryException), and Api treats a 403 there as it treats a 401.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    private final JSONArray people;
    /** token → {account id, expiry in stub seconds} */
    private final Map<String, Object[]> access = new HashMap<>(), refresh = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Accounts() throws Exception {
        people = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/accounts.json")), StandardCharsets.UTF_8));
    }

    /** The account as the app sees it, or null. */
    JSONObject user(String id) throws Exception {
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (person.getString("id").equals(id))
                return new JSONObject().put("id", id).put("name", person.getString("name")).put("email", person.getString("email"));
        }
        return null;
    }

    JSONObject login(JSONObject body) throws Exception {
        String identity = body.optString("emailOrUsername").trim();
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if ((identity.equalsIgnoreCase(person.getString("email")) || identity.equalsIgnoreCase(person.getString("username")))
                    && body.optString("password").equals(person.getString("password")))
                return issue(person.getString("id"));
        }
        throw new BoardServer.Failure(403, "Неверный логин или пароль");
    }

    JSONObject refresh(JSONObject body) throws Exception {
        Object[] session = refresh.remove(body.optString("refreshToken"));
        if (session == null || (long) session[1] <= BoardServer.now()) throw new BoardServer.Failure(403, "Сессия истекла. Войдите снова");
        return issue((String) session[0]);
    }

    void logout(JSONObject body, String token) {
        refresh.remove(body.optString("refreshToken"));
        access.remove(token);
    }

    /** The caller's account id: null without a token, a 401 for an unknown or expired one. */
    String caller(String token) throws Exception {
        if (token.isEmpty()) return null;
        Object[] session = access.get(token);
        if (session == null || (long) session[1] <= BoardServer.now()) throw new BoardServer.Failure(401, "Сессия истекла");
        return (String) session[0];
    }

    private JSONObject issue(String id) throws Exception {
        String accessToken = token(), refreshToken = token();
        access.put(accessToken, new Object[]{id, BoardServer.now() + 15 * 60});
        refresh.put(refreshToken, new Object[]{id, BoardServer.now() + 30 * 86400});
        return new JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken).put("user", user(id));
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
