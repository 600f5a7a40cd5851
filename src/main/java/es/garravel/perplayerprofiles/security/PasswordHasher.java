/*
 * Turns a plain PIN or password into a self-describing PBKDF2-HMAC-SHA256 string, and later checks
 * a plain value against such a string. hash draws a fresh salt and joins four '$'-separated
 * fields. verify reads the salt and the iteration count back out of the stored string. Both paths
 * go through derive, so a stored value keeps verifying even if the constants here change later.
 */
package es.garravel.perplayerprofiles.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PINs and master passwords are stored only as salted PBKDF2 hashes, in the form
 * "pbkdf2$iterations$salt$hash" with the salt and hash in Base64.
 */
public final class PasswordHasher {
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * Each hash records this count, so changing it only affects new hashes; older ones still
     * verify with the count they carry.
     */
    private static final int ITERATIONS = 65536;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    public static String hash(String plain) {
        // A fresh random salt on each call means hashing the same PIN twice gives two different
        // strings, so stored values can only be compared through verify, never by string equality.
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        return "pbkdf2$" + ITERATIONS + "$" + encoder.encodeToString(salt) + "$" + encoder.encodeToString(derive(plain, salt, ITERATIONS));
    }

    /**
     * A null, blank or unreadable stored hash never matches.
     */
    public static boolean verify(String plain, String hash) {
        if (plain == null || hash == null || hash.isBlank()) {
            return false;
        }
        // The '$' is escaped because split takes a regex; the Base64 alphabet has no '$', so a
        // well-formed value yields exactly four fields.
        String[] parts = hash.split("\\$");
        if (parts.length != 4 || !parts[0].equals("pbkdf2")) {
            return false;
        }
        // NumberFormatException from parseInt is an IllegalArgumentException, as are bad Base64
        // and the PBEKeySpec rejections of an empty salt or a non-positive count, so one catch
        // turns all of them into a non-match.
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] expected = decoder.decode(parts[3]);
            // MessageDigest.isEqual compares in constant time.
            return MessageDigest.isEqual(expected, derive(plain, decoder.decode(parts[2]), Integer.parseInt(parts[1])));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static byte[] derive(String plain, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, iterations, HASH_BITS);
        try {
            // The encoded key is the 256-bit derived hash itself, compared byte for byte in
            // verify.
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("PBKDF2 is not available", ex);
        } finally {
            // Wipes the spec's copy of the password chars whether derivation succeeds or throws.
            spec.clearPassword();
        }
    }
}
