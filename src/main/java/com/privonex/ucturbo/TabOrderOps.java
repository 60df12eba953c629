package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Moves tabs within the tab list. */
final class TabOrderOps {
    private TabOrderOps() {}

    /**
     * Moves the listed tabs, kept in their list order, to just before {@code before}, or to the
     * end when it is null. Tabs not in the list are ignored. Returns false, changing nothing,
     * when before is one of the moved tabs or not in the list, or when the order stays the same.
     */
    static <T> boolean move(List<T> list, Collection<T> moved, T before) {
        if (list == null || moved == null || moved.isEmpty()) return false;
        if (before != null && (moved.contains(before) || !list.contains(before))) return false;
        ArrayList<T> block = new ArrayList<>(), rest = new ArrayList<>();
        for (T t : list) (moved.contains(t) ? block : rest).add(t);
        if (block.isEmpty()) return false;
        int at = before == null ? rest.size() : rest.indexOf(before);
        ArrayList<T> next = new ArrayList<>(rest.subList(0, at));
        next.addAll(block);
        next.addAll(rest.subList(at, rest.size()));
        if (next.equals(list)) return false;
        list.clear();
        list.addAll(next);
        return true;
    }
}
