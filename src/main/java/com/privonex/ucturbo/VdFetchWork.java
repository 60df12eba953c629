/*
 * Tracks fetch progress as a state machine: metadata(count) moves METADATA to SIZES, checked
 * records finished size checks, ready needs completed == total, and stop ends any state but READY.
 * Bad calls throw IllegalStateException.
 */
package com.privonex.ucturbo;

final class VdFetchWork {
    enum State { METADATA, SIZES, READY, STOPPED }
    int completed, total; State state = State.METADATA;
    void metadata(int count) { if (state != State.METADATA || count < 1 || count > 40) throw new IllegalStateException("Invalid fetch work"); total = count + 1; completed = 1; state = State.SIZES; }
    /**
     * The metadata step counts as one task, so metadata(3) sets total 4 and completed 1.
     * checked(3) then sets completed 4, which allows ready(). A done value below completed - 1
     * throws, so progress never moves backward.
     */
    void checked(int done) { if (state != State.SIZES || done < completed - 1 || done > total - 1) throw new IllegalStateException("Invalid settled tasks"); completed = done + 1; }
    void ready() { if (state != State.SIZES || completed != total) throw new IllegalStateException("Fetch work incomplete"); state = State.READY; }
    void stop() { if (state != State.READY) state = State.STOPPED; }
    boolean complete() { return state == State.READY; }
}
