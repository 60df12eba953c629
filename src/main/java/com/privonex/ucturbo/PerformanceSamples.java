package com.privonex.ucturbo;

import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

/**
 * What this process can measure about itself at the moment it is asked: memory in use, threads
 * and CPU time. Nothing is sampled in the background and nothing is estimated.
 */
final class PerformanceSamples {
    private PerformanceSamples() {}

    static String report() {
        Runtime rt = Runtime.getRuntime();
        long heapUsed = rt.totalMemory() - rt.freeMemory();
        long nativeHeap = Debug.getNativeHeapAllocatedSize();
        int threads = Thread.activeCount();
        long cpu = Process.getElapsedCpuTime();
        long up = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        StringBuilder b = new StringBuilder();
        b.append(UiText.t("App memory ")).append(ByteFormat.fmt(heapUsed))
                .append(UiText.t(" of ")).append(ByteFormat.fmt(rt.maxMemory()))
                .append(UiText.t(", native ")).append(ByteFormat.fmt(nativeHeap))
                .append(UiText.t(" | threads ")).append(threads)
                .append(UiText.t(" | CPU ")).append(cpu / 1000).append(" s");
        if (up > 0) b.append(UiText.t(" in ")).append(up / 1000).append(UiText.t(" s since start"));
        b.append(UiText.t(" | frame and page timings are not recorded"));
        return b.toString();
    }
}
