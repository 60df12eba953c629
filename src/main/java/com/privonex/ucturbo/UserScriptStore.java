/*
 * Persists userscripts as one JSON array string under KEY in SharedPreferences. read validates
 * strictly, and any bad entry, duplicate id or oversize store fails the whole read rather than
 * returning part of it. put, setEnabled and remove are read-modify-write under the object's lock,
 * and each goes through write, which enforces the count and size limits. A failed commit sets
 * persistenceUnconfirmed, after which every read, and so every mutation, throws for the rest of
 * this instance's life.
 */
package com.privonex.ucturbo;

import android.content.SharedPreferences;

/** Local-only store of user scripts in shared preferences. */
final class UserScriptStore {
  static final String KEY = "localUserScriptsV1";
  static final int MAX_STORE_CHARS = 300_000;
  static final class Script {
    final String id, name, domain, source; final boolean subdomains, enabled;
    Script(String id, String name, String domain, String source, boolean subdomains, boolean enabled) {
      // Validates id, domain and source before the name, then stores the normalised domain, which
      // may differ in case from the input.
      UserScriptPolicy.validate(id, domain, source);
      if (name == null || name.trim().isEmpty() || name.length() > 100)
        throw new IllegalArgumentException("Script name must be 1-100 characters");
      this.id = id; this.name = name; this.domain = UserScriptPolicy.domain(domain); this.source = source;
      this.subdomains = subdomains; this.enabled = enabled;
    }
  }

  final SharedPreferences preferences;
  private boolean persistenceUnconfirmed;
  UserScriptStore(SharedPreferences preferences) { this.preferences = preferences; }

  synchronized java.util.List<Script> read() throws java.io.IOException {
    if (persistenceUnconfirmed) throw new java.io.IOException(
        "Script persistence unconfirmed; execution disabled until restart");
    // A missing key defaults to an empty array.
    String raw = preferences.getString(KEY, "[]");
    if (raw == null || raw.length() > MAX_STORE_CHARS)
      throw new java.io.IOException("Script store exceeds limit");
    try {
      org.json.JSONArray a = new org.json.JSONArray(raw);
      if (a.length() > UserScriptPolicy.MAX_SCRIPTS) throw new java.io.IOException("Too many scripts");
      java.util.List<Script> out = new java.util.ArrayList<>();
      java.util.Set<String> ids = new java.util.HashSet<>();
      for (int i = 0; i < a.length(); i++) {
        org.json.JSONObject o = a.getJSONObject(i);
        // get throws JSONException on a missing key, which becomes an IOException. The instanceof
        // checks reject values such as the string "true".
        if (!(o.get("enabled") instanceof Boolean)
            || !(o.get("subdomains") instanceof Boolean))
          throw new java.io.IOException("Invalid script flags");
        for (String k : new String[]{"id", "name", "domain", "source"})
          if (!(o.get(k) instanceof String))
            throw new java.io.IOException("Invalid script text field");
        // A Script constructor IllegalArgumentException is caught below and rethrown as
        // IOException.
        Script s = new Script(o.getString("id"), o.getString("name"), o.getString("domain"),
            o.getString("source"), o.getBoolean("subdomains"), o.getBoolean("enabled"));
        if (!ids.add(s.id)) throw new java.io.IOException("Duplicate script id");
        out.add(s);
      }
      return java.util.Collections.unmodifiableList(out);
    } catch (org.json.JSONException | IllegalArgumentException e) {
      throw new java.io.IOException("Invalid local scripts; execution disabled", e);
    }
  }

  synchronized void put(Script added) throws java.io.IOException {
    java.util.List<Script> current = read();
    java.util.List<Script> out = new java.util.ArrayList<>();
    boolean replaced = false;
    for (Script s : current) {
      if (!s.id.equals(added.id)) {
        out.add(s);
        continue;
      }
      replaced = true;
      // A change to domain, subdomains or source stores the script disabled, while a name-only
      // change keeps added's enabled flag.
      boolean materialChanged = !s.domain.equals(added.domain)
          || s.subdomains != added.subdomains || !s.source.equals(added.source);
      out.add(materialChanged
          ? new Script(added.id, added.name, added.domain, added.source,
              added.subdomains, false)
          : added);
    }
    // New scripts always start disabled.
    if (!replaced) out.add(new Script(added.id, added.name, added.domain, added.source,
        added.subdomains, false));
    write(out);
  }
  synchronized void setEnabled(Script expected, boolean enabled) throws java.io.IOException {
    java.util.List<Script> out = new java.util.ArrayList<>();
    boolean found = false;
    for (Script s : read()) if (s.id.equals(expected.id)) {
      found = true;
      // The stored copy must equal the version the caller saw, name included, or the toggle is
      // refused.
      if (!s.domain.equals(expected.domain) || s.subdomains != expected.subdomains
          || !s.source.equals(expected.source) || !s.name.equals(expected.name))
        throw new java.io.IOException("Script changed; review it again");
      out.add(new Script(s.id, s.name, s.domain, s.source, s.subdomains, enabled));
    } else out.add(s);
    if (!found) throw new java.io.IOException("Script unavailable");
    write(out);
  }
  synchronized void remove(String id) throws java.io.IOException {
    java.util.List<Script> out = new java.util.ArrayList<>();
    // Removing an unknown id still rewrites the list unchanged.
    for (Script s : read()) if (!s.id.equals(id)) out.add(s);
    write(out);
  }

  private void write(java.util.List<Script> scripts) throws java.io.IOException {
    // Checked before encoding, so adding a 33rd script throws without writing.
    if (scripts.size() > UserScriptPolicy.MAX_SCRIPTS)
      throw new java.io.IOException("32 script limit");
    try {
      org.json.JSONArray a = new org.json.JSONArray();
      for (Script s : scripts) a.put(new org.json.JSONObject().put("id", s.id)
          .put("name", s.name).put("domain", s.domain).put("source", s.source)
          .put("subdomains", s.subdomains).put("enabled", s.enabled));
      String encoded = a.toString();
      if (encoded.length() > MAX_STORE_CHARS)
        throw new java.io.IOException("Script store exceeds limit");
      // commit writes synchronously and returns false on failure.
      if (!preferences.edit().putString(KEY, encoded).commit()) {
        persistenceUnconfirmed = true;
        throw new java.io.IOException("Scripts not saved; storage write failed");
      }
    } catch (org.json.JSONException e) { throw new java.io.IOException("Scripts not saved", e); }
  }
}
