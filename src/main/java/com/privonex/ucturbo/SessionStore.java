package com.privonex.ucturbo;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Named workspaces: saved sets of normal web tabs under "ws2Sessions", the active name under
 * "ws2Active". Each workspace is {name, tabs:[{url,title,pin,group}], cur, t, updated}.
 */
final class SessionStore {
    private SessionStore() {}

    static final String KEY = "ws2Sessions";
    static final String ACTIVE = "ws2Active";
    /** Most workspaces kept; a new name beyond this is refused. */
    static final int MAX = 50;
    static final int NAME_MAX = 40;

    /** The stored list, or an empty one when absent or unreadable. */
    static JSONArray all(SharedPreferences sp) {
        try { return new JSONArray(sp.getString(KEY, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /** False only when something is stored under the key and it does not parse as a list. */
    static boolean readable(SharedPreferences sp) {
        try { new JSONArray(sp.getString(KEY, "[]")); return true; } catch (Exception e) { return false; }
    }

    static ArrayList<JSONObject> list(SharedPreferences sp) {
        ArrayList<JSONObject> out = new ArrayList<>();
        JSONArray a = all(sp);
        for (int i = 0; i < a.length(); i++) {
            JSONObject w = a.optJSONObject(i);
            if (w != null && !w.optString("name").isEmpty()) out.add(w);
        }
        return out;
    }

    /** The workspace with this name, ignoring case, or null. */
    static JSONObject find(SharedPreferences sp, String name) {
        if (name == null) return null;
        for (JSONObject w : list(sp)) if (w.optString("name").equalsIgnoreCase(name.trim())) return w;
        return null;
    }

    /** The trimmed name with inner spaces collapsed, or null when empty, over 40 characters or holding control characters. */
    static String validName(String raw) {
        if (raw == null) return null;
        String n = raw.trim().replaceAll("\\s+", " ");
        if (n.isEmpty() || n.length() > NAME_MAX) return null;
        for (int i = 0; i < n.length(); i++) if (Character.isISOControl(n.charAt(i))) return null;
        return n;
    }

    static boolean putAll(SharedPreferences sp, JSONArray all) {
        return sp.edit().putString(KEY, all.toString()).commit();
    }

    /**
     * Saves tabs under name: 1 when created, 2 when an existing workspace of that name was
     * replaced, 0 when refused (bad name, no tabs, the limit reached, or the write failed).
     */
    static int save(SharedPreferences sp, String name, JSONArray tabs, int cur) {
        String n = validName(name);
        if (n == null || tabs == null || tabs.length() == 0 || !readable(sp)) return 0;
        try {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject t = tabs.optJSONObject(i);
                if (t == null || t.optString("url").isEmpty() || t.optBoolean("incognito")) continue;
                copy.put(new JSONObject().put("url", t.optString("url")).put("title", t.optString("title"))
                        .put("pin", t.optBoolean("pin")).put("group", t.optString("group", "")));
            }
            if (copy.length() == 0) return 0;
            long now = System.currentTimeMillis();
            JSONArray stored = all(sp);
            for (int i = 0; i < stored.length(); i++) {
                JSONObject w = stored.optJSONObject(i);
                if (w != null && w.optString("name").equalsIgnoreCase(n)) {
                    w.put("name", n).put("tabs", copy).put("cur", clamp(cur, copy.length())).put("updated", now);
                    return putAll(sp, stored) ? 2 : 0;
                }
            }
            if (stored.length() >= MAX) return 0;
            stored.put(new JSONObject().put("name", n).put("tabs", copy).put("cur", clamp(cur, copy.length()))
                    .put("t", now).put("updated", now));
            return putAll(sp, stored) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int clamp(int cur, int n) { return cur < 0 || cur >= n ? 0 : cur; }

    /**
     * The normal web tabs of a list as {tabs, cur}: private, Private Space, local-document and
     * hidden-popup tabs and blank tabs are left out; cur (an index into the list) follows the
     * active tab, or the nearest saved tab before it.
     */
    static JSONObject snapshot(List<MainActivity.Tab> tabs, int cur) {
        JSONArray out = new JSONArray();
        int at = 0;
        try {
            for (int i = 0; i < tabs.size(); i++) {
                MainActivity.Tab t = tabs.get(i);
                if (t == null || t.incognito || t.privateWorld || t.localDocument || t.hiddenPopup) continue;
                String url = Home450Keep.url(t, t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url);
                if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) continue;
                if (i <= cur) at = out.length();
                out.put(new JSONObject().put("url", url).put("title", Home450Keep.title(t, t.title == null ? "" : t.title))
                        .put("pin", t.pinned).put("group", t.group == null ? "" : t.group));
            }
            return new JSONObject().put("tabs", out).put("cur", Math.min(at, Math.max(0, out.length() - 1)));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static String active(SharedPreferences sp) { return sp.getString(ACTIVE, ""); }

    static void setActive(SharedPreferences sp, String name) { sp.edit().putString(ACTIVE, name == null ? "" : name).apply(); }

    /** False when the new name is invalid, used by another workspace, or the old one is gone. */
    static boolean rename(SharedPreferences sp, String from, String to) {
        String n = validName(to);
        if (n == null || from == null) return false;
        JSONObject other = find(sp, n);
        if (other != null && !other.optString("name").equalsIgnoreCase(from)) return false;
        JSONArray stored = all(sp);
        try {
            for (int i = 0; i < stored.length(); i++) {
                JSONObject w = stored.optJSONObject(i);
                if (w != null && w.optString("name").equals(from)) {
                    w.put("name", n).put("updated", System.currentTimeMillis());
                    if (!putAll(sp, stored)) return false;
                    if (from.equals(active(sp))) setActive(sp, n);
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    static void delete(SharedPreferences sp, String name) {
        JSONArray stored = all(sp), kept = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject w = stored.optJSONObject(i);
            if (w != null && !w.optString("name").equals(name)) kept.put(w);
        }
        putAll(sp, kept);
        if (name != null && name.equals(active(sp))) sp.edit().remove(ACTIVE).apply();
    }
}
