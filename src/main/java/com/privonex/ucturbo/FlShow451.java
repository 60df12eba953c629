/*
 * Keeps the ad-block panel's switches, the advanced switch plus one per registered filter list, in
 * step with shared preferences and a low-memory state. view is the pure model: from the master
 * flag, the advanced preference, each list's enabled flag and low memory, it builds checked,
 * locked and lite arrays indexed by slot (0 for advanced, i+1 for FilterLists.ALL[i]). paint
 * applies the model to every switch, and held snaps back a locked switch the user flipped.
 * Preferences are watched only while the advanced switch is attached.
 */
package com.privonex.ucturbo;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Filter panel master, advanced, and content-list rendering model. */
final class FlShow451 implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnAttachStateChangeListener {
    static final String K_MASTER = "adblock";
    static final String K_ADV = "advAdblock";

    final MainActivity activity;
    final SharedPreferences sp;
    /**
     * ls and sws are parallel: the switch at index k belongs to the list at index k, and slot
     * relies on that pairing.
     */
    final List<FilterLists.L> ls = new ArrayList<>();
    final List<Switch> sws = new ArrayList<>();
    final Switch adv;
    /**
     * True while this class sets switch states itself, so held treats the resulting change
     * callbacks as handled.
     */
    boolean painting;

    private FlShow451(MainActivity activity, SharedPreferences sp, Switch adv) {
        this.activity = activity;
        this.sp = sp;
        this.adv = adv;
    }

    static boolean[][] view(boolean master, boolean advPref, boolean[] listEnabled, boolean lowMemory) {
        int n = listEnabled.length;
        List<Integer> effective = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (listEnabled[i]) effective.add(i);
        }
        // With low memory and more than one enabled list, only lists returned by Mem451.pick stay
        // effective; the rest become lite.
        if (lowMemory && effective.size() > 1) {
            List<FilterLists.L> enabledLists = new ArrayList<>();
            for (int i : effective) enabledLists.add(FilterLists.ALL[i]);
            List<FilterLists.L> kept = Mem451.pick(enabledLists);
            List<Integer> next = new ArrayList<>();
            for (int i : effective) {
                if (kept.contains(FilterLists.ALL[i])) next.add(i);
            }
            effective = next;
        }
        // The second array is what paint treats as locked: every slot is locked when master is
        // off; with master on, only lite lists are.
        boolean[] checked = new boolean[n + 1];
        boolean[] enabled = new boolean[n + 1];
        boolean[] lite = new boolean[n + 1];
        checked[0] = master && advPref;
        enabled[0] = !master;
        for (int i = 0; i < n; i++) {
            boolean overridden = effective.contains(i);
            // Example: master on, lists {true, true, false}, low memory and pick keeping list 0
            // gives checked {adv, true, false, false} and lite and locked both {false, false,
            // true, false}.
            checked[i + 1] = master && listEnabled[i] && overridden;
            lite[i + 1] = master && listEnabled[i] && !overridden;
            enabled[i + 1] = !master || lite[i + 1];
        }
        return new boolean[][] {checked, enabled, lite};
    }

    static FlShow451 of(MainActivity activity, SharedPreferences prefs, Switch advancedSwitch) {
        FlShow451 shown = new FlShow451(activity, prefs, advancedSwitch);
        // Failures are swallowed and the instance is still returned; preference registration waits
        // for the attach callback.
        try {
            shown.paint();
            advancedSwitch.addOnAttachStateChangeListener(shown);
        } catch (Throwable ignored) {
            // terminal defensive guard must not fail panel construction
        }
        return shown;
    }

    Switch list(FilterLists.L list, Switch switchView) {
        try {
            ls.add(list);
            sws.add(switchView);
            paint();
        } catch (Throwable ignored) {
            // terminal defensive guard must not fail panel construction
        }
        return switchView;
    }

    boolean[][] now() {
        boolean[] listEnabled = new boolean[FilterLists.ALL.length];
        for (int i = 0; i < listEnabled.length; i++) listEnabled[i] = FilterLists.enabled(sp, FilterLists.ALL[i]);
        boolean lowMemory = false;
        try {
            lowMemory = Mem451.low(activity);
        } catch (Throwable ignored) {
            // terminal defensive guard must not affect panel state
        }
        return view(sp.getBoolean(K_MASTER, true), sp.getBoolean(K_ADV, true), listEnabled, lowMemory);
    }

    int slot(CompoundButton button) {
        // Lists are matched by identity; an unregistered switch or a list missing from ALL gives
        // -1, which paint skips.
        if (button == adv) return 0;
        int index = sws.indexOf(button);
        if (index < 0) return -1;
        for (int i = 0; i < FilterLists.ALL.length; i++) {
            if (FilterLists.ALL[i] == ls.get(index)) return i + 1;
        }
        return -1;
    }

    boolean held(CompoundButton button) {
        // Returns true when the change must be ignored: during painting, or for a locked slot,
        // which is reset to the model's checked value first.
        if (painting) return true;
        try {
            int slot = slot(button);
            if (slot < 0) return false;
            boolean[][] now = now();
            if (!now[1][slot]) return false;
            painting = true;
            try {
                button.setChecked(now[0][slot]);
            } finally {
                painting = false;
            }
            return true;
        } catch (Throwable ignored) {
            painting = false;
            return false;
        }
    }

    void paint() {
        boolean[][] now = now();
        painting = true;
        try {
            put(adv, now[0][0], now[1][0], false);
            for (int i = 0; i < sws.size(); i++) {
                int slot = slot(sws.get(i));
                if (slot > 0) put(sws.get(i), now[0][slot], now[1][slot], now[2][slot]);
            }
        } finally {
            painting = false;
        }
    }

    void put(Switch toggle, boolean checked, boolean locked, boolean lite) {
        // Setting only on a difference avoids firing change listeners needlessly.
        if (toggle.isChecked() != checked) toggle.setChecked(checked);
        toggle.setEnabled(!locked);
        // Expects a row whose first child is a group with the label as its second child; any other
        // shape stops early.
        View parent = (View) toggle.getParent();
        if (!(parent instanceof ViewGroup)) return;
        ViewGroup row = (ViewGroup) parent;
        row.setEnabled(!locked);
        View first = row.getChildAt(0);
        if (first != null) first.setAlpha(locked ? 0.5f : 1f);
        if (!(first instanceof ViewGroup) || ((ViewGroup) first).getChildCount() < 2) return;
        View second = ((ViewGroup) first).getChildAt(1);
        if (!(second instanceof TextView)) return;
        TextView label = (TextView) second;
        // The original label is stored once in the tag, so the lite suffix is never stacked across
        // repaints.
        Object base = label.getTag();
        if (!(base instanceof CharSequence)) {
            base = label.getText().toString();
            label.setTag(base);
        }
        String visible = lite
                ? base + "\n" + UiText.t("lite (low memory)")
                : base.toString();
        if (!visible.contentEquals(label.getText())) label.setText(visible);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Other keys, including K_ADV, do not repaint; the repaint is posted to the ui handler
        // rather than run inline.
        if (K_MASTER.equals(key) || "mem451LiteUntil".equals(key)) {
            activity.ui.post(() -> {
                try {
                    paint();
                } catch (Throwable ignored) {
                    // terminal defensive guard must not fail shared-preference delivery
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        try {
            // Repainting on attach picks up preference changes made while detached.
            sp.registerOnSharedPreferenceChangeListener(this);
            paint();
        } catch (Throwable ignored) {
            // terminal defensive guard must not affect panel attachment
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        try {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Throwable ignored) {
            // terminal defensive guard must not affect panel detachment
        }
    }
}
