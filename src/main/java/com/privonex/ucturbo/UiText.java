package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The UI language. English text is shown as written; with Hindi chosen ("lang" = "hi" in the
 * "uct" preferences) the exact English key is looked up in the Hindi tables, then the composers
 * try messages with a changing part, and text with no Hindi stays English.
 */
final class UiText {
    private UiText() {}

    private static volatile String code = "en";
    /** English key to Hindi, built once on first Hindi lookup. */
    private static volatile Map<String, String> hindi;
    /** Hindi back to its English key, for code that compares shown labels with English. */
    private static volatile Map<String, String> english;

    /** Reads the saved language; any value other than "hi" means English. */
    static void use(Context c) {
        String saved = c.getSharedPreferences("uct", Context.MODE_PRIVATE).getString("lang", "en");
        code = "hi".equals(saved) ? "hi" : "en";
    }

    static String code() { return code; }

    static String t(String en) { return text(code, en); }

    /** Styled text is shown as it is unless its plain text has a translation. */
    static CharSequence t(CharSequence en) {
        if (en == null || en instanceof String) return t((String) en);
        String plain = en.toString(), shown = t(plain);
        return shown.equals(plain) ? en : shown;
    }

    static String[] t(String[] en) {
        if (en == null) return null;
        String[] out = new String[en.length];
        for (int i = 0; i < en.length; i++) out[i] = t(en[i]);
        return out;
    }

    static CharSequence[] t(CharSequence[] en) {
        if (en == null) return null;
        CharSequence[] out = new CharSequence[en.length];
        for (int i = 0; i < en.length; i++) out[i] = t(en[i]);
        return out;
    }

    /** Translates the format first, so the Hindi keeps the English arguments in its own order. */
    static String f(String format, Object... args) {
        String shown = t(format);
        try {
            return String.format(Locale.US, shown, args);
        } catch (RuntimeException badHindi) {
            return String.format(Locale.US, format, args);
        }
    }

    static String text(String lang, String en) {
        if (en == null || en.isEmpty() || !"hi".equals(lang)) return en;
        Map<String, String> table = hindi();
        String hi = table.get(en);
        if (hi != null) return hi;
        hi = compose(table, en);
        return hi != null ? hi : en;
    }

    /** The English key of a shown label; text that is not a Hindi value comes back unchanged. */
    static String en(String shown) {
        if (shown == null || !"hi".equals(code)) return shown;
        hindi();
        String key = english.get(shown);
        return key != null ? key : shown;
    }

    static Set<String> translatedKeys() { return hindi().keySet(); }

    private static String compose(Map<String, String> table, String en) {
        try { String r = Hi449.compose(table, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { String r = Hi450.compose(table, en); if (r != null) return r; } catch (Throwable ignored) {}
        try { return HindiTranslations2.compose(table, en); } catch (Throwable ignored) { return null; }
    }

    private static Map<String, String> hindi() {
        Map<String, String> table = hindi;
        if (table != null) return table;
        synchronized (UiText.class) {
            if (hindi != null) return hindi;
            HashMap<String, String> h = new HashMap<>();
            // HindiStrings writes with put, so it goes first and the later tables only refine it.
            try { HindiStrings.fill(h); } catch (Throwable ignored) {}
            try { Hi444.fill(h); } catch (Throwable ignored) {}
            try { HindiTranslations2.fill(h); } catch (Throwable ignored) {}
            HashMap<String, String> back = new HashMap<>();
            for (Map.Entry<String, String> e : h.entrySet()) back.putIfAbsent(e.getValue(), e.getKey());
            english = back;
            hindi = Collections.unmodifiableMap(h);
            return hindi;
        }
    }

    /** AlertDialog.Builder whose titles, messages, buttons and items pass through {@link #t}. */
    static class Builder extends AlertDialog.Builder {
        Builder(Context c) { super(c); }
        Builder(Context c, int theme) { super(c, theme); }

        @Override public AlertDialog.Builder setTitle(CharSequence title) { return super.setTitle(tr(title)); }
        @Override public AlertDialog.Builder setMessage(CharSequence message) { return super.setMessage(tr(message)); }
        @Override public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) { return super.setPositiveButton(tr(text), l); }
        @Override public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) { return super.setNegativeButton(tr(text), l); }
        @Override public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) { return super.setNeutralButton(tr(text), l); }
        @Override public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener l) { return super.setItems(tr(items), l); }
        @Override public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checked, DialogInterface.OnClickListener l) { return super.setSingleChoiceItems(tr(items), checked, l); }
        @Override public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener l) { return super.setMultiChoiceItems(tr(items), checked, l); }

        private static CharSequence tr(CharSequence s) { return s instanceof String ? t((String) s) : s; }

        private static CharSequence[] tr(CharSequence[] items) {
            if (items == null) return null;
            CharSequence[] out = new CharSequence[items.length];
            for (int i = 0; i < items.length; i++) out[i] = tr(items[i]);
            return out;
        }
    }
}
