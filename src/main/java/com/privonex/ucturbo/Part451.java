package com.privonex.ucturbo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Background clean-up of our own interrupted saves. */
final class Part451 
{
	private Part451(){}

	/**
	 * Name of the private preferences file that holds the tracked save folders.
	 */
	static final String  PREFS    = "rabex_part451";
	static final String  K_DIRS   = "dirs";
	static final long    AGE_MS   = 60L * 60L * 1000L;
	/**
	 * Matches hidden names (leading dot) ending in a 10 to 14 digit tag and ".rabex-part", e.g.
	 * ".a.png.5000000000.rabex-part"; the tag is read as a millisecond time.
	 */
	static final Pattern NAME     =
		Pattern.compile("^\\..+\\.(\\d{10,14})\\.rabex-part$");
	private static final AtomicBoolean SWEPT   = new AtomicBoolean(false);

	/** Pure: is a file name + last-modified an abandoned save-in-progress? */
	static boolean stale(String name, long lastModified, long now)
	{
		if (name == null) return false;
		Matcher m = NAME.matcher(name);
		if (!m.matches()) return false;
		try
		{
			long tag = Long.parseLong(m.group(1));
			if (tag <= 0L) return false;
			// Both the tag and the modification time must be at least an hour old; a tag 59
			// minutes old keeps the file.
			if (now - tag < AGE_MS) return false;          // created too recently
			if (lastModified <= 0L) return false;          // unknown age -> never touch
			return now - lastModified >= AGE_MS;
		}
		catch (NumberFormatException e) { return false; }
	}

	/** Delete stale parts in one directory. Returns count deleted. */
	static int sweepDir(File dir, long now)
	{
		if (dir == null) return 0;

		// listFiles gives null for a non-directory or a read error, so such folders count as zero.
		File[] kids = dir.listFiles();
		if (kids == null) return 0;

		int n = 0;

		for (File f : kids)
		{
			try
			{
				// Only regular files are deleted, and only successful deletes are counted.
				if (f.isFile()
					&& stale(f.getName(), f.lastModified(), now)
					&& f.delete()) n++;
			}
			catch (Throwable t) { /* one file; keep sweeping */ }
		}

		return n;
	}

	/** Remember a folder we save into so the next launch can clean it. */
	static void track(Context ctx, File dir)
	{
		try
		{
			if (ctx == null || dir == null) return;

			SharedPreferences sp =
				ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

			// Copied because the set returned by getStringSet must not be modified in place.
			Set<String> set = new HashSet<>(
				sp.getStringSet(K_DIRS, new HashSet<String>()));

			// Once 64 folders are stored, new ones are not recorded; the stored set is left as is.
			if (set.size() >= 64) return;                  // bound the pref

			if (set.add(dir.getAbsolutePath()))
				sp.edit().putStringSet(K_DIRS, set).apply();
		} catch (Throwable t) { RingLog439.note(ctx, "ps451.part.track", t); }
	}

	/** Run once per process on pre-Q storage. No-op if consent isn't held. */
	static void sweep(final Context ctx)
	{
		// On Q and later this returns before the once-flag is set.
		if (ctx == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			return;

		// Only the first call per process starts a sweep; the flag is never reset, even if the
		// sweep fails.
		if (!SWEPT.compareAndSet(false, true)) return;

		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// consent-gate: no storage grant -> touch nothing
					if (ctx.checkSelfPermission(
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) return;

					SharedPreferences sp = ctx.getSharedPreferences(
						PREFS, Context.MODE_PRIVATE);

					Set<String> set = new HashSet<>(sp.getStringSet(
						K_DIRS, new HashSet<String>()));

					// seed the real default save roots on top of learned ones
					File ext = Environment.getExternalStorageDirectory();
					String[] cats = {
						"images", "video",
						"audio", "other"
					};
					// Default roots are swept even if never tracked.
					for (String cat : cats)
					{
						File root = new File(ext,
							GalleryCopies.defaultPath(cat) + "RABEX/");
						set.add(root.getAbsolutePath());
					}

					long now = System.currentTimeMillis();
					int total = 0;
					// Paths that still hold a matching file, e.g. a part too young to delete.
					Set<String> keep = new HashSet<>();

					for (String path : set)
					{
						File dir = new File(path);
						total += sweepDir(dir, now);

						// retain the pref entry only if we still have a part
						// here, so stale entries cannot accumulate forever
						File[] rest = dir.listFiles();
						if (rest != null)
						{
							for (File f : rest)
							{
								if (NAME.matcher(f.getName()).matches())
								{ keep.add(path); break; }
							}
						}
					}

					// Re-read so seeded default roots that were never tracked are not written into
					// the pref.
					Set<String> now2 = new HashSet<>(sp.getStringSet(
						K_DIRS, new HashSet<String>()));
					now2.retainAll(keep);
					sp.edit().putStringSet(K_DIRS, now2).apply();

					if (total > 0)
						RingLog439.note(ctx, "ps451.part.swept." + total, null);
				}
				catch (Throwable th) { RingLog439.note(ctx, "ps451.part.sweep", th); }
			}
		}, "rabex-part451");

		// Daemon so the sweep never keeps the process alive.
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
}
