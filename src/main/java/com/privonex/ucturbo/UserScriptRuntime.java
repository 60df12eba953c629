/*
 * Loads scripts on a single worker thread and publishes them as a snapshot on the main thread.
 * Every reload, change and close increments generation and empties the snapshot, so a load that
 * finishes after a newer request is dropped. Until a fresh load lands, callers of snapshot see no
 * scripts.
 */
package com.privonex.ucturbo;

import android.content.Context;

/** Main-thread-only generation/snapshot authority for Local userscripts. */
final class UserScriptRuntime {
  final UserScriptStore store;
  private final java.util.concurrent.ExecutorService worker =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
  private volatile long generation;
  private volatile boolean closed, loadFailed;
  private volatile java.util.List<UserScriptStore.Script> snapshot = java.util.Collections.emptyList();
  private Runnable listener;

  UserScriptRuntime(Context context) {
    store = new UserScriptStore(context.getSharedPreferences("rabex-userscripts", Context.MODE_PRIVATE));
    reload(null);
  }

  boolean loadFailed() { return loadFailed; }
  void onLoaded(Runnable r) { listener = r; }
  java.util.List<UserScriptStore.Script> snapshot() { return snapshot; }

  void reload(Runnable done) {
    // The captured token makes this result stale once any later reload, change or close runs.
    long token = ++generation;
    snapshot = java.util.Collections.emptyList();
    worker.execute(() -> {
      java.util.List<UserScriptStore.Script> loaded;
      try {
        loaded = store.read();
        loadFailed = false;
      } catch (Exception e) {
        loaded = java.util.Collections.emptyList();
        loadFailed = true;
      }
      java.util.List<UserScriptStore.Script> result = loaded;
      main.post(() -> {
        if (!closed && generation == token) {
          snapshot = result;
          if (listener != null) listener.run();
          if (done != null) done.run();
        }
      });
    });
  }

  interface Change { void run() throws Exception; }
  interface Result { void finished(boolean ok); }

  void change(Change change, Result result) {
    long token = ++generation;
    snapshot = java.util.Collections.emptyList();
    worker.execute(() -> {
      java.util.List<UserScriptStore.Script> loaded = java.util.Collections.emptyList();
      boolean ok = false, applied = false;
      try {
        // A failed change is swallowed, but the store is still re-read so the snapshot matches
        // what is stored. ok is true only if both the change and the read succeed.
        try { change.run(); applied = true; } catch (Exception e) { }
        loaded = store.read();
        loadFailed = false;
        ok = applied;
      } catch (Exception e) { loadFailed = true; }
      java.util.List<UserScriptStore.Script> result2 = loaded;
      boolean ok2 = ok;
      main.post(() -> {
        if (!closed && generation == token) {
          snapshot = result2;
          result.finished(ok2);
        }
      });
    });
  }

  void close() {
    closed = true;
    // Increments generation so callbacks already posted fail the token check.
    generation++;
    snapshot = java.util.Collections.emptyList();
    // Interrupts the worker, and later main-thread posts are also ignored through closed.
    worker.shutdownNow();
  }
}
