package com.privonex.ucturbo;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands sound effects between the in-app effects and an installed effects panel, so the two never
 * stack: entering bypasses (turns off) every in-app effect that is on and opens the panel; a panel
 * that can't be opened puts them back. Leaving only ends the bypass; in-app effects stay off until
 * the user turns them on again.
 */
final class EffectHandoff {
    private EffectHandoff() {}

    /** One in-app effect as the handoff sees it. */
    interface Effect {
        boolean enabled();
        /** Throws a RuntimeException when the effect no longer answers. */
        void enable(boolean on);
    }

    /** The installed panel; open() throws with the reason when it can't be opened. */
    interface Panel {
        boolean available();
        void open();
    }

    /** Whether the installed panel is in charge, for one engine and audio session. */
    static final class State {
        boolean external;
        Object player;
        int session;

        boolean current(Object player, int session) {
            return player != null && player == this.player && session == this.session;
        }

        /** A new engine or session starts with in-app effects in charge. */
        void bind(Object player, int session) {
            if (current(player, session)) return;
            this.player = player;
            this.session = session;
            external = false;
        }
    }

    static class Result {
        final boolean ok;
        final String detail;

        Result(boolean ok, String detail) {
            this.ok = ok;
            this.detail = detail;
        }
    }

    static Result enter(State state, ExoPlayer player, int session, List<?> controllable, Panel panel) {
        if (!state.current(player, session)) return new Result(false, UiText.t("Audio changed. Reopen the equalizer."));
        if (state.external) return new Result(true, UiText.t("Installed panel is already in charge."));
        if (!panel.available()) return new Result(false, UiText.t("Installed panel: Not available."));
        ArrayList<Effect> bypassed = new ArrayList<>();
        try {
            for (Object o : controllable) {
                if (!(o instanceof Effect)) continue;
                Effect e = (Effect) o;
                if (e.enabled()) { e.enable(false); bypassed.add(e); }
            }
            panel.open();
        } catch (RuntimeException failure) {
            for (Effect e : bypassed) try { e.enable(true); } catch (RuntimeException ignored) {}
            String why = failure.getMessage();
            return new Result(false, why == null || why.isEmpty() ? UiText.t("Installed panel could not open.") : UiText.t(why));
        }
        state.external = true;
        return new Result(true, UiText.t("Installed panel in charge. In-app effects bypassed."));
    }

    static Result leave(State state, ExoPlayer player, int session, List<?> controllable) {
        if (!state.current(player, session)) return new Result(false, UiText.t("Audio changed. Reopen the equalizer."));
        for (Object o : controllable) {
            if (!(o instanceof Effect)) continue;
            try { ((Effect) o).enable(false); } catch (RuntimeException ignored) {}
        }
        state.external = false;
        return new Result(true, UiText.t("In-app effects are back in charge and start off."));
    }
}
