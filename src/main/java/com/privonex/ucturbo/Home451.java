package com.privonex.ucturbo;

/**
 * Home section flags for this stage. "continue" and "recent" are removed
 * unless their flag is on; the help text and the Settings search entry
 * follow the same flags.
 */
final class Home451 {

    /** Whether a section key is removed for the given flags. */
    static boolean removed(String key, boolean showContinue, boolean showRecent) {
        return ("continue".equals(key) && !showContinue)
            || ("recent".equals(key) && !showRecent);
    }

    /** Whether a section key is removed with the flags of this build. */
    static boolean removed(String key) {
        return removed(key, SHOW_CONTINUE, SHOW_RECENT);
    }

    static final boolean SHOW_CONTINUE = false;
    static final boolean SHOW_RECENT = false;

    static final String HELP_CLEAN =
        "Choose what shows under Speed Dial. Hiding a section does not delete history. "
        + "Incognito activity is never shown.";
    static final String HELP_RECENT =
        "Choose what shows under Speed Dial. Recent tabs are hidden in Private Space, "
        + "in Incognito tabs and while App lock is on. Hiding a section does not delete history. "
        + "Incognito activity is never shown.";

    /** Help text, with the Recent tabs note when includeRecent is set. */
    static String help(boolean includeRecent) {
        return "Choose what shows under Speed Dial."
            + (includeRecent ? " Recent tabs are hidden in Private Space, in Incognito tabs and while App lock is on."
                             : "")
            + " Hiding a section does not delete history. Incognito activity is never shown.";
    }

    static String help() { return help(SHOW_RECENT); }

    /** Searchable Settings entry: title, path and keywords separated by \u0001. */
    static final String SEARCH_ENTRY_RECENT =
        "Home sections\u0001Settings > Home, tabs and toolbar > Home sections\u0001"
        + "Downloads in progress, Workspaces, Recent tabs, Active missions, Active goals. "
        + "Show only real content. Move up or down, master switch.";
    static final String SEARCH_ENTRY_CLEAN =
        "Home sections\u0001Settings > Home, tabs and toolbar > Home sections\u0001"
        + "Workspaces, Active missions, Active goals. "
        + "Show only real content. Move up or down, master switch.";

    static String searchEntry() {
        return SHOW_RECENT ? SEARCH_ENTRY_RECENT : SEARCH_ENTRY_CLEAN;
    }

    private Home451() {}
}
