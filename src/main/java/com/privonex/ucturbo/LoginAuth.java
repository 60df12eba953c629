/*
 * Puts a password vault behind phone authentication using a LoginAttempt lease whose token ties
 * each prompt to its callbacks. openInternal requires the activity in front and a secure device,
 * then shows a BiometricPrompt on SDK 30 and later, or a confirm-credential activity with a
 * delayed deadline on older versions. Success reaches start, which runs the stored callback
 * directly for authentication-only requests, or first unlocks a staged LoginVault on a worker
 * thread and adopts it on the UI thread. Lifecycle hooks forward to the lease and drop the
 * callback and any prompt.
 */
package com.privonex.ucturbo;

import android.content.Intent;
import android.os.Build;

/** Phone-authentication gate for the password vault. */
final class LoginAuth {
  static final int REQUEST = 7798;
  final MainActivity a; final LoginVault vault;
  boolean authenticationOnly; Runnable after;
  android.os.CancellationSignal signal; Runnable deadline;
  final LoginAttempt lease = new LoginAttempt(android.os.SystemClock::elapsedRealtime);
  long legacyToken;
  LoginAuth(MainActivity a, LoginVault vault) {
    this.a = a; this.vault = vault;
  }

  /**
   * A missing KeyguardManager counts as locked, which makes foreground() false.
   */
  boolean keyguard() {
    android.app.KeyguardManager km = (android.app.KeyguardManager)
        a.getSystemService(android.content.Context.KEYGUARD_SERVICE);
    return km == null || km.isKeyguardLocked();
  }

  boolean foreground() {
    return !a.motionPaused && !a.lockShowing
        && !a.isDestroyed() && !a.isFinishing()
        && !keyguard() && !a.isInMultiWindowMode();
  }

  void cancelSignal() {
    if (signal != null) { signal.cancel(); signal = null; }
    if (deadline != null) { a.ui.removeCallbacks(deadline); deadline = null; }
  }

  void cancelReady() { lease.revoke(); after = null; cancelSignal(); }
  /**
   * On pause or stop the callback and prompt are dropped only when the lease reports nothing
   * pending.
   */
  void paused() { lease.pause(); if (!lease.pending()) { after = null; cancelSignal(); } }
  void stopped() { lease.stop(); if (!lease.pending()) { after = null; cancelSignal(); } }
  void home() { lease.home(); after = null; cancelSignal(); }
  void screenOff() { lease.screenOff(); after = null; cancelSignal(); }

  /**
   * Locks first so the vault must be unlocked again; reauth demands authentication without
   * locking.
   */
  void freshDeviceAuth(Runnable go) { vault.lock(); openInternal(go, true); }
  void reauth(Runnable go) { openInternal(go, true); }
  /** Opens the vault after phone authentication. */
  void open(Runnable go) { openInternal(go, false); }

  /**
   * When demand is true a prompt is forced even if the vault is already unlocked, and prepareKey
   * is skipped. Outside the foreground the call does nothing.
   */
  void openInternal(Runnable go, boolean demand) {
    if (!foreground()) return;
    if (!demand && vault.unlocked) { go.run(); return; }
    cancelReady();
    try {
      android.app.KeyguardManager km = (android.app.KeyguardManager)
          a.getSystemService(android.content.Context.KEYGUARD_SERVICE);
      if (km == null || !km.isDeviceSecure()) {
        note("Set a secure phone PIN, pattern or password first.");
        return;
      }
      if (!demand) vault.prepareKey();
      authenticationOnly = demand; after = go;
      // The token identifies this attempt; each callback passes it back so the lease can reject
      // stale ones.
      final long token = lease.begin(Build.VERSION.SDK_INT < 30);
      lease.resume(false);
      if (Build.VERSION.SDK_INT >= 30) {
        signal = new android.os.CancellationSignal();
        new android.hardware.biometrics.BiometricPrompt.Builder(a)
            .setTitle(UiText.t("Unlock Rabex Passwords"))
            .setSubtitle(UiText.t("Use your phone fingerprint or screen lock"))
            .setAllowedAuthenticators(android.hardware.biometrics.BiometricManager
                .Authenticators.BIOMETRIC_STRONG
                | android.hardware.biometrics.BiometricManager
                .Authenticators.DEVICE_CREDENTIAL)
            .build().authenticate(signal, a.getMainExecutor(),
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                  @Override public void onAuthenticationError(int code, CharSequence err) {
                    if (lease.error(token)) { after = null; cancelSignal(); }
                  }
                  @Override public void onAuthenticationSucceeded(
                      android.hardware.biometrics.BiometricPrompt.AuthenticationResult r) {
                    if (lease.success(token)) start(token);
                  }
                });
      } else {
        legacyToken = token;
        deadline = () -> {
          // Fires only if this same attempt is still prompting, then revokes it and locks the
          // vault.
          if (lease.id == token && (lease.state == LoginAttempt.State.PROMPTING)) {
            lease.revoke(); after = null; vault.lock(); note("Phone unlock expired. Try again."); }
        };
        a.ui.postDelayed(deadline, 90001);
        Intent i = km.createConfirmDeviceCredentialIntent(
            UiText.t("Unlock Rabex Passwords"), UiText.t("Use your phone screen lock"));
        if (i == null) { cancelReady(); note("Phone authentication is unavailable."); return; }
        a.startActivityForResult(i, REQUEST);
      }
    } catch (Exception e) {
      cancelReady(); vault.lock();
      note("Could not unlock the vault. No passwords were changed.");
    }
  }

  /** Returns true when the request code belongs to the vault gate. */
  boolean result(int requestCode, int result) {
    if (requestCode != REQUEST) return false;
    if (lease.state == LoginAttempt.State.PROMPTING && lease.pendingLegacy) {
      // -1 is Activity.RESULT_OK.
      boolean success = result == -1;
      if (!lease.result(legacyToken, success, keyguard())) { after = null; cancelSignal(); }
      if (deadline != null) { a.ui.removeCallbacks(deadline); deadline = null; }
    }
    // Claims every matching request code, even when no legacy prompt is active.
    return true;
  }

  void resume() {
    lease.resume(keyguard());
    // Coming back outside the foreground revokes the attempt and locks the vault.
    if (!foreground()) { cancelReady(); vault.lock(); return; }
    start(lease.id);
  }

  void start(long token) {
    if (!foreground()) return;
    if (!lease.startWorker(token)) return;
    // The callback is taken and cleared, so a repeated start for the same attempt finds none to
    // run.
    Runnable go = after; boolean demand = authenticationOnly; after = null;
    if (demand) {
      if (foreground() && lease.install(token, keyguard())) { cancelSignal(); if (go != null) go.run(); }
      return;
    }
    // Unlocks a separate vault off the UI thread. It is adopted only if the activity is still in
    // front and the lease accepts the token, and the staged copy is locked on every path.
    final LoginVault staged = new LoginVault(a);
    new Thread(() -> {
      boolean ok;
      try { staged.unlock(); ok = true; } catch (Exception e) { staged.lock(); ok = false; }
      final boolean unlocked = ok;
      a.ui.post(() -> {
        if (!foreground() || !lease.install(token, keyguard())) { staged.lock(); return; }
        cancelSignal();
        if (unlocked) {
          try { vault.adopt(staged); if (go != null) go.run(); }
          catch (Exception e) { vault.lock(); note("Unlock expired; try again."); }
          finally { staged.lock(); }
        } else { vault.lock(); note("Vault unlock failed. Encrypted data is kept; device key changes can make it unavailable."); }
      });
    }, "rabex-vault-stage").start();
  }

  void note(String s) { RabexToast.show(a, s, 1); }
}
