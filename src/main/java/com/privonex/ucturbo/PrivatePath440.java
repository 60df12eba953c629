/*
 * Decides whether a requested file may be used as a Private Space file, and turns each refusal
 * into a reason code, a log key and a localized message. check canonicalizes the roots and accepts
 * the file if its canonical form is a regular file strictly below a root. Otherwise it retries a
 * bare name in the parent and in each root, with and without .rpf, and finally throws a Refused
 * carrying OUTSIDE, MISSING or NOT_FILE. restoreFile logs these refusals, and why with t turns any
 * error into a redacted sentence plus its code.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Path gate that keeps Private Space file lookups inside the allowed roots. */
final class PrivatePath440 {
   static final boolean RESTORE_PATH_SAFE = true;

   /**
    * Reason codes carried by Refused and shown as R0 to R4 by code; READ is also the fallback for
    * any error that is not a Refused.
    */
   static final int OK = 0;
   static final int MISSING = 1;
   static final int NOT_FILE = 2;
   static final int OUTSIDE = 3;
   static final int READ = 4;

   static final String MSG_MISSING =
      "This file is no longer in Private Space. It may have been restored or removed already.";
   static final String MSG_NOT_FILE =
      "This item in Private Space isn't a file Rabex Browser can restore. Nothing was changed.";
   static final String MSG_OUTSIDE =
      "Rabex Browser stopped because this file is outside Private Space. Nothing was changed.";
   static final String MSG_READ =
      "Rabex Browser couldn't read this private file. It is still safe in Private Space.";

   /**
    * Alternate texts keyed by the English message, consulted by t only when the UI language code
    * is "hi".
    */
   static final Map<String, String> HI = new HashMap<String, String>();
   static {
      HI.put(MSG_MISSING,
            "\u092f\u0939 \u092b\u093c\u093e\u0907\u0932 \u0905\u092c \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u092e\u0947\u0902 \u0928\u0939\u0940\u0902 \u0939\u0948\u0964 \u0936\u093e\u092f\u0926 \u092f\u0939 \u092a\u0939\u0932\u0947 \u0939\u0940 \u0935\u093e\u092a\u0938 \u0932\u093e\u0908 \u092f\u093e \u0939\u091f\u093e\u0908 \u091c\u093e \u091a\u0941\u0915\u0940 \u0939\u0948\u0964"); //$NON-NLS-1$
      HI.put(MSG_NOT_FILE,
            "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u0915\u0940 \u092f\u0939 \u091a\u0940\u091c\u093c \u0910\u0938\u0940 \u092b\u093c\u093e\u0907\u0932 \u0928\u0939\u0940\u0902 \u0939\u0948 \u091c\u093f\u0938\u0947 Rabex Browser \u0935\u093e\u092a\u0938 \u0932\u093e \u0938\u0915\u0947\u0964 \u0915\u0941\u091b \u0928\u0939\u0940\u0902 \u092c\u0926\u0932\u093e \u0917\u092f\u093e\u0964"); //$NON-NLS-1$
      HI.put(MSG_OUTSIDE,
            "Rabex Browser \u0930\u0941\u0915 \u0917\u092f\u093e, \u0915\u094d\u092f\u094b\u0902\u0915\u093f \u092f\u0939 \u092b\u093c\u093e\u0907\u0932 \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u0915\u0947 \u092c\u093e\u0939\u0930 \u0939\u0948\u0964 \u0915\u0941\u091b \u0928\u0939\u0940\u0902 \u092c\u0926\u0932\u093e \u0917\u092f\u093e\u0964"); //$NON-NLS-1$
      HI.put(MSG_READ,
            "Rabex Browser \u092f\u0939 \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u092b\u093c\u093e\u0907\u0932 \u092a\u0922\u093c \u0928\u0939\u0940\u0902 \u092a\u093e\u092f\u093e\u0964 \u092f\u0939 \u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938 \u092e\u0947\u0902 \u0938\u0941\u0930\u0915\u094d\u0937\u093f\u0924 \u0939\u0948\u0964"); //$NON-NLS-1$
   }

   private PrivatePath440() {}

   /**
    * Short tag for logs and notices; for example, OUTSIDE gives "R3".
    */
   static String code(final int reason) {
      return "R" + reason; //$NON-NLS-1$
   }

   /** String-level containment: true only if file lies strictly below root. */
   static boolean inside(final File root, final File file) {
      if (root == null || file == null) return false;
      String base = root.getPath(), path = file.getPath();
      // An empty root never matches, and a path no longer than the root, including the root
      // itself, is rejected.
      if (base.isEmpty() || path.length() <= base.length()) return false;
      // Appending the separator stops a sibling with a shared prefix from matching: root /data/ps
      // does not contain /data/psx, but /data/ps/a.rpf passes because it starts with /data/ps/.
      if (!base.endsWith(File.separator)) base += File.separator;
      return path.startsWith(base);
   }

   /**
    * Keeps the input's positions: null entries stay null, and a root that cannot be canonicalized
    * falls back to its absolute path; a null array gives an empty one.
    */
   static File[] canonical(final File[] roots) {
      if (roots == null) return new File[0];
      final File[] out = new File[roots.length];
      for (int i = 0; i < roots.length; i++) {
         if (roots[i] == null) continue;
         try { out[i] = roots[i].getCanonicalFile(); }
         catch (IOException ignore) { out[i] = roots[i].getAbsoluteFile(); }
      }
      return out;
   }

   /**
    * Returns the canonical file only if it is a regular file strictly below one of the roots,
    * which must already be canonical; an IOException while resolving counts as not accepted and
    * yields null.
    */
   static File accept(final File file, final File[] roots) {
      try {
         final File opened = file.getCanonicalFile();
         if (!opened.isFile()) return null;
         for (int i = 0; i < roots.length; i++) if (inside(roots[i], opened)) return opened;
         return null;
      } catch (IOException ignore) { return null; }
   }

   /** Returns the actual private file. Bare names are also looked up inside the allowed roots. */
   static File check(final File file, final File... roots) throws IOException {
      if (file == null) throw new Refused(MISSING, "No private file");
      final File[] canonicalRoots = canonical(roots);
      final File direct = accept(file, canonicalRoots);
      if (direct != null) return file.isFile() ? file : direct;

      final String name = file.getName();
      // Bare-name retry: only a single non-empty path element other than . or .. is looked up
      // again. For a missing /data/ps/photo under root /data/ps, /data/ps/photo.rpf is tried
      // first, then photo and photo.rpf in each root in order, and every candidate still goes
      // through accept.
      if (!name.isEmpty() && !name.equals(".") && !name.equals("..") //$NON-NLS-1$ //$NON-NLS-2$
            && name.indexOf('/') < 0 && name.indexOf('\\') < 0) {
         final File parent = file.getParentFile();
         if (parent != null) {
            final File sibling = accept(new File(parent, name + ".rpf"), canonicalRoots); //$NON-NLS-1$
            if (sibling != null) return sibling;
         }
         for (int i = 0; i < canonicalRoots.length; i++) {
            final File root = canonicalRoots[i];
            if (root == null) continue;
            final File plain = accept(new File(root, name), canonicalRoots);
            if (plain != null) return plain;
            final File encrypted = accept(new File(root, name + ".rpf"), canonicalRoots); //$NON-NLS-1$
            if (encrypted != null) return encrypted;
         }
      }

      // Nothing was accepted, so the failure is classified with containment checked before
      // existence, which reports a path outside the roots as OUTSIDE even if it does not exist. An
      // IOException from canonicalizing here escapes as a plain IOException, which why reports as
      // READ.
      final File opened = file.getCanonicalFile();
      boolean contained = false;
      for (int i = 0; i < canonicalRoots.length; i++) {
         if (inside(canonicalRoots[i], opened)) {
            contained = true;
            break;
         }
      }
      if (!contained) {
         throw new Refused(OUTSIDE, "Private file outside Private Space");
      }
      if (!opened.exists()) throw new Refused(MISSING, "Private file missing");
      throw new Refused(NOT_FILE, "Private file is not a regular file");
   }

   /** Accepts only a regular file directly inside the allowed directory whose path is already canonical. */
   static File legacy(final File file, final File allowed) throws IOException {
      // Throws a plain IOException rather than a Refused. The absolute-equals-canonical test
      // rejects paths containing symbolic links or . and .. parts, and the parent test rejects
      // files in subfolders of the allowed directory.
      final File root = allowed.getCanonicalFile();
      if (!file.isFile() || !root.equals(file.getCanonicalFile().getParentFile())
            || !file.getAbsoluteFile().equals(file.getCanonicalFile())) {
         throw new IOException("Invalid private file");
      }
      return file;
   }

   /**
    * Only Refused errors are logged, under a key such as ps.restore440.path.R2, and then rethrown
    * unchanged; other IOExceptions pass through with no log entry.
    */
   static File restoreFile(final File file, final File privateRoot) throws IOException {
      try { return check(file, privateRoot); }
      catch (Refused error) {
         RingLog439.note("ps.restore440.path." + code(error.reason), error); //$NON-NLS-1$
         throw error;
      }
   }

   /**
    * Logs a failed discard under a fixed key with no path.
    */
   static void discardFailed(final Throwable error) {
      RingLog439.note("ps.restore440.discard", error); //$NON-NLS-1$
   }

   /**
    * OK, READ and any unknown code all map to the read-failure message.
    */
   static String sentence(final int reason) {
      switch (reason) {
      case MISSING: return MSG_MISSING;
      case NOT_FILE: return MSG_NOT_FILE;
      case OUTSIDE: return MSG_OUTSIDE;
      default: return MSG_READ;
      }
   }

   /** Redacted notice. Paths, names and contents are never appended. */
   static String why(final Throwable error, final int api) {
      // Errors that are not a Refused count as READ. For a Refused with OUTSIDE and api 33, the
      // result is the outside message followed by " (R3, API 33)".
      int reason = READ;
      if (error instanceof Refused) reason = ((Refused) error).reason;
      return t(sentence(reason)) + " (" + code(reason) + ", API " + api + ")"; //$NON-NLS-1$ //$NON-NLS-2$
   }

   static boolean isRefused(final Throwable error) {
      return error instanceof Refused;
   }

   static String t(final String english) {
      final String text = UiText.t(english);
      // The reference comparison checks whether UiText returned the very same String object. Only
      // then, and only for the "hi" language code, is the local map consulted, falling back to the
      // English text.
      if (text != english || !"hi".equals(UiText.code())) return text; //$NON-NLS-1$
      final String out = HI.get(english);
      return out != null ? out : english;
   }

   /** Refusal of a private path, carrying one of the reason codes above. */
   static final class Refused extends IOException {
      /**
       * One of MISSING, NOT_FILE or OUTSIDE as thrown by check; because Refused extends
       * IOException, it travels through IOException-throwing signatures, and callers tell it apart
       * with isRefused.
       */
      final int reason;

      Refused(final int reason, final String message) {
         super(message);
         this.reason = reason;
      }
   }
}
