// Stand-in for the Android Keystore at test time (a JVM has none): a "AndroidKeyStore" provider whose keys stay in memory.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Keys are made by the provider's AES KeyGenerator from the spec's alias and size, and are found
 *  and deleted by alias; nothing is written anywhere. Install before the code under test asks. */
public final class AndroidKeyStore extends Provider {
    /**
     * Keys live only in this static map while the JVM runs and are shared by every provider
     * instance, whereas the Android Keystore keeps them across app restarts.
     */
    static final Map<String, SecretKey> KEYS = Collections.synchronizedMap(new HashMap<>());

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    public static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore()); }

    public static final class Gen extends KeyGeneratorSpi {
        private String alias; private int bits = 256;
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("A key spec names the key."); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new IllegalStateException("A key spec names the key."); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) bits = size;
                if ((Boolean) spec.getClass().getMethod("isStrongBoxBacked").invoke(spec))
                    throw new InvalidAlgorithmParameterException("No StrongBox here.");
            } catch (ReflectiveOperationException e) { throw new InvalidAlgorithmParameterException(e); }
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8]; new SecureRandom().nextBytes(b);
            // A plain SecretKeySpec: getEncoded yields the raw bytes, and the spec's purposes,
            // block modes and paddings bind nothing. A real Android Keystore key gives null from
            // getEncoded and enforces them.
            SecretKey k = new SecretKeySpec(b, "AES"); KEYS.put(alias, k); return k;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] p) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] p, Certificate[] c) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream s, char[] p) {}
        @Override public void engineLoad(InputStream s, char[] p) {}
    }
}
