package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Admission of one pair preview into the app's preview storage (files/dl): at most SLOTS other
 * previews may be kept there, and the free space must cover the tracks, the merge and a reserve.
 */
final class VdPreviewStorage {
    private VdPreviewStorage() {}

    /** Preview working sets kept besides the one being made. */
    static final int SLOTS = 3;

    /**
     * Throws when the slots are taken by other previews (the current file's own set does not
     * count, so a preview of the same pair resumes) or the space is short. Nothing is deleted here.
     */
    static void admit(File directory, File current, long pairBytes) throws IOException {
        String own = current == null ? null : Vd450.previewKey(current.getName());
        File[] items = directory.listFiles();
        Set<String> others = new HashSet<>();
        if (items != null) for (File item : items) {
            String key = Vd450.previewKey(item.getName());
            if (key != null && !key.equals(own)) others.add(key);
        }
        if (others.size() >= SLOTS)
            throw new IOException("Preview slots are full. Old previews are cleared after a day, or keep them in Stream recovery (Downloads > Retained download work > Preview working files) to free a slot.");
        // The same budget as the pair job: the tracks, two merge budgets and the reserve.
        long need = Math.addExact(Math.addExact(pairBytes,
                Math.multiplyExact(VdLargePolicy.muxStorageBudget(pairBytes), 2L)), VdLargePolicy.RESERVE);
        if (Math.min(directory.getUsableSpace(), directory.getFreeSpace()) < need)
            throw new IOException("Not enough free storage for this preview; nothing downloaded");
    }
}
