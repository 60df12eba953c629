/*
 * Tracks whether a Private Space visit is still unlocked across activity stops and starts. entered
 * opens a numbered visit, left ends it only for the matching number, and screenOff or an away
 * period relocks it. valid requires the visit to be inside, unlocked and not away.
 */
package com.privonex.ucturbo;

final class PrivateSpaceSession437 {
   static final long AWAY_MS = 10_000L;
   static final long OWN_LAUNCH_MS = 3_000L;

   private boolean inside;
   private boolean unlocked;
   private boolean ownStop;
   private int generation;
   private long stoppedAt = -1L;
   private long launchAt = -1L;

   /** Begin one uninterrupted Private Space visit. */
   int entered() {
      generation++;
      inside = true;
      unlocked = true;
      stoppedAt = -1L;
      ownStop = false;
      return generation;
   }

   /** Leave only if this is still the current visit. A stale activity must not end a newer one. */
   void left(final int visit) {
      if (visit != generation) return;
      inside = false;
      unlocked = false;
      stoppedAt = -1L;
      ownStop = false;
   }

   void reauthenticated() {
      if (!inside) return;
      unlocked = true;
      stoppedAt = -1L;
      ownStop = false;
   }

   void screenOff() {
      unlocked = false;
      stoppedAt = -1L;
      ownStop = false;
   }

   void launching(final long now) {
      launchAt = now;
   }

   void stopped(final long now) {
      // Stops while locked record no stop time and only clear any pending launch.
      if (!unlocked) {
         launchAt = -1L;
         return;
      }
      stoppedAt = now;
      // A stop within 3000 ms after launching counts as the app's own launch and never makes the
      // visit away, so launching(0) then stopped(2000) sets ownStop. Without it, stopped(1000)
      // then started(12000) relocks, since 11000 exceeds AWAY_MS.
      ownStop = launchAt >= 0L && now >= launchAt && now - launchAt <= OWN_LAUNCH_MS;
      launchAt = -1L;
   }

   void started(final long now) {
      if (away(now)) unlocked = false;
      stoppedAt = -1L;
      ownStop = false;
      launchAt = -1L;
   }

   boolean valid(final long now) {
      return inside && unlocked && !away(now);
   }

   boolean inside() {
      return inside;
   }

   private boolean away(final long now) {
      return stoppedAt >= 0L && !ownStop && now - stoppedAt > AWAY_MS;
   }
}
