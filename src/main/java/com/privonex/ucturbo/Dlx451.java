package com.privonex.ucturbo;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.BooleanSupplier;

/** Small engine-free download predicates. */
final class Dlx451 {

    private Dlx451() {}

    /** True when the validator is neither a quoted tag nor a valid HTTP date. */
    static boolean pairIdentityMissing(@NonNull DlCore.Item item, String strong,
                                       long nowMillis) {
        // A null validator is handled as an empty value. item.etag is rewritten on every path.
        String v = strong == null ? "" : strong.trim();
        // Only a whole, strongly quoted tag matches. A weak tag such as W/"x" starts outside the
        // quotes and goes on to the date check.
        if (v.matches("\"[^\"\\r\\n]*\"")) {
            item.etag = v;
            return false;
        }
        // Neither form: the raw value is still stored as etag, and the pair is reported missing.
        if (Dl450.dateValidator(v, nowMillis, true).isEmpty()) {
            item.etag = v;
            return true;
        }
        item.etag = "";               // a valid HTTP date becomes the Last-Modified validator
        item.lastMod = v;
        return false;
    }


    /** True when the reported or the provider's actual byte length equals the expected size. */
    static boolean mp3Bytes(@Nullable ContentResolver cr, @Nullable Uri out,
                            long providerBytes, long expectedBytes) {
        // Checked before the other guards, so equal values match even when the expected size is
        // zero or negative.
        if (providerBytes == expectedBytes) return true;
        if (cr == null || out == null || expectedBytes <= 0L) return false;
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(out, "r")) {
            return pfd != null && pfd.getStatSize() == expectedBytes;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Wraps a guard so that a null guard or a runtime exception yields false. */
    static BooleanSupplier safe(
            @Nullable BooleanSupplier guard) {
        return () -> {
            if (guard == null) return false;
            try {
                return guard.getAsBoolean();
            } catch (RuntimeException ignored) {
                return false;
            }
        };
    }
}
