package com.privonex.ucturbo;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chrome's password CSV: a header naming the columns (name, url, username, password, note), then
 * one login a row, fields quoted as in RFC 4180. A row counts only with an exact HTTPS origin, a
 * password and bounded fields; the rest are counted as skipped.
 */
final class LoginCsv {
    private LoginCsv() {}

    static final int MAX_CHARS = 8 * 1024 * 1024, MAX_ROWS = 10_000;

    static final class Row {
        final String url, origin, username, password, note;
        Row(String url, String origin, String username, String password, String note) {
            this.url = url; this.origin = origin; this.username = username; this.password = password; this.note = note;
        }
    }

    static final class Result {
        final List<Row> rows = new ArrayList<>();
        int skipped;
    }

    /** Throws when the text is too large, has no url and password columns, or a quote never closes. */
    static Result parse(Reader in) throws IOException {
        List<List<String>> table = records(in);
        if (table.isEmpty()) throw new IOException("Empty CSV");
        List<String> head = table.get(0);
        int url = -1, user = -1, pass = -1, note = -1;
        for (int i = 0; i < head.size(); i++) {
            String h = head.get(i).trim().toLowerCase(Locale.ROOT);
            if (h.equals("url") || (h.equals("origin") && url < 0)) url = i;
            else if (h.equals("username")) user = i;
            else if (h.equals("password")) pass = i;
            else if (h.equals("note") || h.equals("notes")) note = i;
        }
        if (url < 0 || pass < 0) throw new IOException("Not a password CSV");
        Result r = new Result();
        for (int i = 1; i < table.size(); i++) {
            List<String> f = table.get(i);
            if (f.size() == 1 && f.get(0).isEmpty()) continue;
            String u = at(f, url), us = at(f, user), p = at(f, pass), n = at(f, note);
            String origin = LoginOrigin.https(u);
            if (origin.isEmpty() || p.isEmpty() || u.length() > 4096 || us.length() > 2048 || p.length() > 4096
                    || n.length() > 4096 || (us + p).indexOf('\u0000') >= 0 || r.rows.size() >= MAX_ROWS) {
                r.skipped++;
                continue;
            }
            r.rows.add(new Row(u, origin, us, p, n));
        }
        return r;
    }

    private static String at(List<String> f, int i) { return i >= 0 && i < f.size() ? f.get(i) : ""; }

    private static List<List<String>> records(Reader raw) throws IOException {
        PushbackReader in = new PushbackReader(raw, 1);
        List<List<String>> out = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false, any = false;
        int total = 0;
        for (int c; (c = in.read()) != -1; ) {
            if (++total > MAX_CHARS) throw new IOException("CSV too large");
            if (total == 1 && c == '\uFEFF') continue;
            any = true;
            if (quoted) {
                if (c != '"') { field.append((char) c); continue; }
                int d = in.read();
                if (d == '"') { field.append('"'); continue; }
                quoted = false;
                if (d == -1) break;
                c = d;
            }
            if (c == '"' && field.length() == 0) quoted = true;
            else if (c == ',') { row.add(field.toString()); field.setLength(0); }
            else if (c == '\n' || c == '\r') {
                if (c == '\r') { int d = in.read(); if (d != '\n' && d != -1) in.unread(d); }
                row.add(field.toString()); field.setLength(0);
                out.add(row); row = new ArrayList<>(); any = false;
            } else field.append((char) c);
        }
        if (quoted) throw new IOException("Unclosed quote");
        if (any) { row.add(field.toString()); out.add(row); }
        return out;
    }

    /** One CSV field, quoted when it holds a comma, quote or line break. */
    static String quote(String s) {
        if (s == null) return "";
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
        return '"' + s.replace("\"", "\"\"") + '"';
    }
}
