// Stands in for androidx.work.Data (WorkManager), which no Maven registry here serves.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The input a request hands to its worker. */
public final class Data {
    public static final Data EMPTY = new Data(Collections.emptyMap());
    final Map<String, Object> values;

    Data(Map<String, Object> values) { this.values = values; }

    public boolean getBoolean(String key, boolean fallback) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public static final class Builder {
        final Map<String, Object> values = new HashMap<>();

        public Builder putBoolean(String key, boolean value) { values.put(key, value); return this; }
        public Data build() { return new Data(Collections.unmodifiableMap(new HashMap<>(values))); }
    }
}
