package ru.ifmo.enf.micelius.server.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Password hashing: a salted SHA-256, with the hash and the salt written as hex, so that they
 * hold none of the separators of the auth cookie or of the users file.
 */
public class DigestUtils {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns the SHA-256 of the salt followed by the password, as hex.
     *
     * @param password the password.
     * @param passAdd the salt.
     * @return the hash as hex.
     */
    public static String calculateHash(String password, String passAdd) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((passAdd + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a new random salt of 16 bytes, as hex.
     *
     * @return the salt.
     */
    public static String generatePassAdd() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
