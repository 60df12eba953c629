package com.privonex.ucturbo;

import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Active WebView isolation. WebKit profiles keep cookies, WebStorage and other
 * site data separate from the normal profile. If a profile cannot be removed,
 * cleanupPending is set and sweep() retries the deletion later.
 */
final class PrivateSession {
   static final String PREFIX = "rabex_private_session_"; //$NON-NLS-1$

   /**
    * Weak keys let destroyed WebViews be collected without an explicit destroy().
    */
   final Map<WebView, String> views = Collections.synchronizedMap(new WeakHashMap<WebView, String>());
   final Set<WebView> blocked = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>()));
   String active;
   boolean swept, cleanupPending;

   /**
    * Any failure, including a missing class, counts as unsupported.
    */
   boolean supported() {
      try { return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE); }
      catch (Throwable ignored) { return false; }
   }

   /** Delete leftover app-owned private session profiles; repeated while cleanup is pending and no session is active. */
   void sweep() {
      // The first call always runs. Later calls run only while cleanup is pending and no session
      // is active, so the live session's profile is never swept.
      if (swept && (!cleanupPending || active != null)) return;
      if (!supported()) return;
      swept = true;
      cleanupPending = false;
      try {
         final ProfileStore store = ProfileStore.getInstance();
         for (String name : store.getAllProfileNames()) {
            // Only our exact generated suffix is treated as owned.
            if (!name.matches(PREFIX + "[0-9a-fA-F-]{36}")) continue; //$NON-NLS-1$
            try { store.deleteProfile(name); }
            catch (RuntimeException ignored) { cleanupPending = true; }
         }
      } catch (RuntimeException ignored) { cleanupPending = true; }
   }

   /** Put the reusable Private Space document worlds into an isolated WebView profile. */
   boolean attachWorld(WebView view) {
      if (supported()) {
         try {
            WebViewCompat.setProfile(view, "rabex_private_world_v1"); //$NON-NLS-1$
            views.put(view, "rabex_private_world_v1"); //$NON-NLS-1$
            return true;
         } catch (RuntimeException failed) { /* blocked below, never normal storage */ }
      }
      // On failure the view is marked blocked, so site data stays off rather than falling back to
      // the normal profile.
      blocked.add(view);
      return false;
   }

   /**
    * All private views share one generated profile until finish(). Sweeping first removes
    * leftovers before a new name is created.
    */
   boolean attach(WebView view) {
      if (supported()) {
         sweep();
         try {
            if (active == null) active = PREFIX + UUID.randomUUID().toString();
            WebViewCompat.setProfile(view, active);
            views.put(view, active);
            return true;
         } catch (RuntimeException failed) { /* blocked below, never normal storage */ }
      }
      blocked.add(view);
      return false;
   }

   /**
    * Without multi-profile support this is the shared default cookie store.
    */
   static CookieManager cookies(WebView view) {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
         return WebViewCompat.getProfile(view).getCookieManager();
      }
      return CookieManager.getInstance();
   }

   static WebStorage storage(WebView view) {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
         return WebViewCompat.getProfile(view).getWebStorage();
      }
      return WebStorage.getInstance();
   }

   /** Ends the session: clears and deletes its profile, marking cleanup pending on failure. */
   void finish() {
      String name = active;
      // Cleared before cleanup so a failure cannot leave the old name reused. The next attach()
      // creates a fresh profile, and a later sweep() retries deleting this one.
      active = null;
      if (name == null) return;
      try {
         Profile profile = ProfileStore.getInstance().getProfile(name);
         if (profile != null) {
            profile.getCookieManager().removeAllCookies(null);
            profile.getWebStorage().deleteAllData();
            profile.getGeolocationPermissions().clearAll();
         }
         ProfileStore.getInstance().deleteProfile(name);
      } catch (RuntimeException ignored) { cleanupPending = true; }
   }

   /**
    * Only views attached to a profile get their history and form data cleared. Blocked views are
    * just forgotten.
    */
   void destroy(WebView view) {
      blocked.remove(view);
      if (views.remove(view) == null) return;
      try { view.stopLoading(); view.clearHistory(); view.clearFormData(); }
      catch (RuntimeException ignored) {}
   }

   /**
    * Normal views are always allowed. Private views are allowed only when isolated in a profile.
    */
   static boolean siteDataAllowed(boolean privateView, boolean isolatedProfile) {
      return !privateView || isolatedProfile;
   }

   boolean siteDataAllowed(WebView view, boolean privateView) {
      return siteDataAllowed(privateView, view != null && isolated(view));
   }

   boolean blocked(WebView view) { return blocked.contains(view); }

   boolean isolated(WebView view) { return views.containsKey(view); }

   /** User-facing summary; makes no "instant secure erase" claim. */
   String description() {
      // Any blocked view overrides the supported message.
      if (!blocked.isEmpty()) {
         return "Private mode needs an Android System WebView update. Close private tabs and update Android System WebView."; //$NON-NLS-1$
      }
      return supported()
         ? "Separate private WebView profile: cookies, site storage, IndexedDB, service workers and cache do not use the normal profile. Closing all private tabs ends this session. Cookie/storage cleanup is requested at session end. Profile and disk cleanup can finish asynchronously or require the next cold start; no instant secure disk erase is promised." //$NON-NLS-1$
         : "Private mode needs an Android System WebView update. Normal browsing still works."; //$NON-NLS-1$
   }
}
