/*
 * Enforces a 512 MB cap on the vault. used sums the size fields of the stored records, over tests
 * whether an addition would exceed the cap, and fits throws an IOException when it would.
 */
package com.privonex.ucturbo;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Capacity check for the vault's cumulative stored size. */
final class Vault450Zero {
  static final long CAPACITY = 512L * 1024L * 1024L;
  private Vault450Zero() {}

  static boolean over(long used, long add) { return add >= 0L && used + add > CAPACITY; }

  static long used(JSONArray records) {
    long total = 0L;
    for (int i = 0; records != null && i < records.length(); i++) {
      JSONObject item = records.optJSONObject(i);
      // Missing or negative sizes count as zero.
      if (item != null) total += Math.max(0L, item.optLong("size"));
    }
    return total;
  }

  static void fits(RabexVaultStore store, long add) throws Exception {
    if (store == null || add < 0L) return;
    if (over(used(store.snapshot()), add))
      throw new IOException("Vault capacity: 512 MB");
  }
}
