/*
 * Provides a test version of the "AndroidKeyStore" security provider, with a KeyStore and an AES
 * KeyGenerator that share one static map of keys by alias. A key that Gen makes under an alias is
 * at once visible through every Store instance. install() must run before the code under test asks
 * for the provider. It also empties the map, so each test starts with no keys. Store can read,
 * list and delete keys, but it refuses to import keys or certificates.
 */
package com.privonex.ucturbo;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Android's key store is the phone's own secure hardware, which Robolectric lacks; this stands in
 * for it: the "AndroidKeyStore" provider with its KeyStore and its AES KeyGenerator, keys kept by
 * alias. The fingerprint and screen-lock checks stay the phone's (Robolectric's shadows).
 */
final class HostKeyStore extends Provider {
    /**
     * Gen and every Store instance share this map. ConcurrentHashMap rejects null keys, so a null
     * alias passed to get, put, containsKey or remove throws NullPointerException.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private HostKeyStore() {
        // Callers find this provider by the name "AndroidKeyStore", as in
        // KeyStore.getInstance("AndroidKeyStore").
        super("AndroidKeyStore", "1", "Stand-in for Android's key store");
        // Overriding newInstance builds the Store directly instead of loading it by class name,
        // and the constructor parameter is ignored.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) {
                return new Store();
            }
        });
        // Only the "AES" algorithm is registered for KeyGenerator, so asking this provider for any
        // other key algorithm finds no service.
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) {
                return new Gen();
            }
        });
    }

    /** A fresh phone's key store; one left by another Robolectric sandbox (its own classes) is replaced. */
    static void install() {
        // When no provider has this name, removeProvider does nothing and addProvider still
        // registers the new one.
        if (!(Security.getProvider("AndroidKeyStore") instanceof HostKeyStore)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new HostKeyStore());
        }
        // The map is cleared even when the existing provider is kept, so keys from an earlier test
        // do not carry into the next.
        KEYS.clear();
    }

    /**
     * Gen must be set up with a KeyGenParameterSpec. The plain random and key-size forms of init
     * both throw.
     */
    static final class Gen extends KeyGeneratorSpi {
        private String alias;
        /**
         * The default of 256 bits gives a 32-byte key. engineInit overwrites it with the spec's
         * size.
         */
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("The key store needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // A spec of any other type fails this cast with ClassCastException.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            bits = ((KeyGenParameterSpec) spec).getKeySize();
            // A null SecureRandom keeps the generator's own instance.
            if (r != null) random = r;
        }

        @Override protected void engineInit(int keysize, SecureRandom r) {
            throw new IllegalStateException("The key store needs a KeyGenParameterSpec");
        }

        /**
         * With a 256-bit spec, this fills 32 random bytes. put replaces any key already stored
         * under the alias, so generating again for an alias swaps its key.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] k = new byte[bits / 8];
            random.nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    /**
     * The password arguments are ignored. Entries exist only as secret keys in the shared map.
     */
    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            // The enumeration runs over the live key set of the concurrent map, so changes made
            // during iteration do not throw.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override public int engineSize() {
            return KEYS.size();
        }

        /**
         * No file backs this store, so loading is a no-op and the map stays as it is.
         */
        @Override public void engineLoad(InputStream in, char[] password) {
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            // Only secret keys are held here, so there is never a certificate chain.
            return null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Keys only come into the map through Gen.engineGenerateKey.
            throw new UnsupportedOperationException("Keys are made by the key store");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the key store");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("No certificates here");
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            // No certificate entries can exist, since setting one throws.
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override public void engineStore(OutputStream out, char[] password) {
        }
    }
}
