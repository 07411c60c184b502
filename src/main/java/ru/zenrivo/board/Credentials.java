package ru.zenrivo.board;

import org.json.JSONObject;

/** Reads, writes and clears saved credentials. */
interface Credentials {
    JSONObject load();
    /**
     * Save may throw; load and clear declare no checked exceptions.
     */
    void save(JSONObject credential) throws Exception;
    void clear();
}
