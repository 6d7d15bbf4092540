/*
 * Wraps strings in stacked AES-CBC layers with PKCS5 padding. Each layer UTF-8 encodes its input,
 * encrypts it and Base64-encodes the result, so one layer's text output becomes the next layer's
 * plaintext. Fixed key and IV pairs, a key built from an MD5 hex digest, and caller-supplied hex
 * keys and IVs are combined into chains. Each decrypting chain must call the matching layers in
 * the exact reverse order of its encrypting chain. Beside these sit generators for random hex keys
 * and IVs and small helpers for whitespace, spinner lookup, date reordering, email checks and
 * storage state.
 */
package com.briberel.kpnpass;

import android.os.Environment;
import android.util.Base64;
import android.widget.Spinner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption and small helper methods.
 * Failed encryption or decryption steps yield "?".
 */
class CryptoUtils {

    // -----------------------------------------------------------------------
    // Hashing / random
    // -----------------------------------------------------------------------

    private static String hashWithAlgorithm(String input, String algorithm)
            throws NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException for an unknown algorithm name; the callers
        // here run it inside a try, so that case ends as "?".
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // getBytes() without a charset uses the platform default encoding.
        byte[] digest = md.digest(input.getBytes());
        // BigInteger with signum 1 reads the digest as a positive number, so no minus sign
        // appears. %032x left-pads with zeros, so a 16-byte MD5 digest whose first byte is below
        // 0x10 still gives exactly 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving
            // two digits per byte: byte 0x0a becomes 0x10a, then "10a", then "0a"; byte -1 is
            // masked to 255, then 0x1ff, then "ff".
            sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // AES encrypt / decrypt
    // -----------------------------------------------------------------------

    private static String encryptAes(String data, String key_hex, String iv_hex) {
        // The "?" default is returned if any step inside the try fails, such as a decoded key that
        // is not 16, 24 or 32 bytes long.
        String returnString = "?";
        // hexToBytes runs before the try, so a null or odd-length hex string throws out of this
        // method instead of yielding "?".
        byte[] keyBytes = hexToBytes(key_hex);
        byte[] ivBytes  = hexToBytes(iv_hex);
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            byte[] textBytes = data.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // Base64.DEFAULT wraps the output into lines ending in a newline, which is why the
            // chains trim their final result.
            returnString = Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
        } catch (Exception ignored) {}
        return returnString;
    }

    private static String decryptAes(String message, String key_hex, String iv_hex) {
        String returnString = "?";
        byte[] keyBytes = hexToBytes(key_hex);
        byte[] ivBytes  = hexToBytes(iv_hex);
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            // Base64.decode throws IllegalArgumentException on text that is not Base64; the catch
            // below turns that into "?".
            byte[] textBytes = Base64.decode(message, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // A wrong key, wrong IV or corrupted ciphertext either fails the PKCS5 padding check
            // in doFinal, giving "?", or decodes to different text.
            returnString = new String(cipher.doFinal(textBytes), "UTF-8");
        } catch (Exception ignored) {}
        return returnString;
    }

    private static byte[] hexToBytes(String s) {
        // Two hex characters make one byte, so the length must be even; with an odd length,
        // charAt(i + 1) throws at the last pair.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a non-hex character, which is folded into the byte
            // without raising an error; for "1f" the byte is (1 << 4) + 15 = 31.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // AES with hardcoded key1
    private static String encryptWithKey1(String data) {
        String returnString = "?";
        // 32 hex characters decode to 16 bytes, so this layer is AES-128; decryptWithKey1 holds
        // the same key and IV, and both must change together.
        String key1 = "d2210cefa5319b6dbde0cd5c59c14e81";
        String iv1  = "f4f0f302cba7a5f087a3d815d1233bd1";
        byte[] keyBytes = hexToBytes(key1);
        byte[] ivBytes  = hexToBytes(iv1);
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            byte[] textBytes = data.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            returnString = Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
        } catch (Exception ignored) {}
        return returnString;
    }

    // AES with hardcoded key2
    private static String encryptWithKey2(String data) {
        String returnString = "?";
        // Same key and IV as decryptWithKey2; each 32-character hex string decodes to 16 bytes,
        // giving AES-128 with a 16-byte IV.
        String key = "2b99d49c07137a1ce6da270f50ba8b79";
        String iv  = "ec230e04e80163e00df71620bc451f1d";
        byte[] keyBytes = hexToBytes(key);
        byte[] ivBytes  = hexToBytes(iv);
        try {
            SecretKeySpec key128 = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv128 = new IvParameterSpec(ivBytes);
            byte[] textBytes = data.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key128, iv128);
            returnString = Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
        } catch (Exception ignored) {}
        return returnString;
    }

    /**
     * Undoes one encryptWithKey2 layer and returns "?" if the text is not valid Base64 or does not
     * decrypt under that key.
     */
    private static String decryptWithKey2(String message) {
        String returnString = "?";
        String key = "2b99d49c07137a1ce6da270f50ba8b79";
        String iv  = "ec230e04e80163e00df71620bc451f1d";
        byte[] keyBytes = hexToBytes(key);
        byte[] ivBytes  = hexToBytes(iv);
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            byte[] textBytes = Base64.decode(message, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            returnString = new String(cipher.doFinal(textBytes), "UTF-8");
        } catch (Exception ignored) {}
        return returnString;
    }

    /**
     * Undoes one encryptWithKey1 layer; decryptField applies it twice because that chain uses key1
     * on both sides of the MD5 layer.
     */
    private static String decryptWithKey1(String message) {
        String returnString = "?";
        String key1 = "d2210cefa5319b6dbde0cd5c59c14e81";
        String iv1  = "f4f0f302cba7a5f087a3d815d1233bd1";
        byte[] keyBytes = hexToBytes(key1);
        byte[] ivBytes  = hexToBytes(iv1);
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            byte[] textBytes = Base64.decode(message, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            returnString = new String(cipher.doFinal(textBytes), "UTF-8");
        } catch (Exception ignored) {}
        return returnString;
    }

    // AES with an MD5-derived key
    private static String encryptWithMd5Key(String data) {
        String returnString = "?";
        String keySeed = "YOUR_KEY_SEED";
        String ivHex = "d86307bd848832d3841a2ecd7cebabc9";
        try {
            // The key is the 32 ASCII characters of the MD5 hex string, not the 16 raw digest
            // bytes, so this layer uses a 32-byte AES-256 key, recomputed on each call.
            byte[] keyBytes = hashWithAlgorithm(keySeed, "MD5").getBytes();
            byte[] ivBytes  = hexToBytes(ivHex);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            byte[] textBytes = data.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            returnString = Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
        } catch (Exception ignored) {}
        return returnString;
    }

    /**
     * Must derive the key exactly as encryptWithMd5Key does, from the same seed, hash and IV, or
     * decryption returns "?" or different text.
     */
    private static String decryptWithMd5Key(String message) {
        String returnString = "?";
        String keySeed = "YOUR_KEY_SEED";
        String ivHex = "d86307bd848832d3841a2ecd7cebabc9";
        try {
            byte[] keyBytes = hashWithAlgorithm(keySeed, "MD5").getBytes();
            byte[] ivBytes  = hexToBytes(ivHex);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            byte[] textBytes = Base64.decode(message, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            returnString = new String(cipher.doFinal(textBytes), "UTF-8");
        } catch (Exception ignored) {}
        return returnString;
    }

    // AES with hardcoded key3 (used by encryptLegacy)
    private static String encryptWithKey3(String data) {
        String returnString = "?";
        // 64 hex characters decode to 32 bytes, so this layer is AES-256, while the 32-character
        // IV gives the 16 bytes CBC requires.
        String key256 = "8415ec7755c02e24613f898df61d47fdedeb3228418011b414e1a9f5f035251b";
        String iv256  = "c2139a5f215a18462b3be13a62d66103";
        byte[] keyBytes = hexToBytes(key256);
        byte[] ivBytes  = hexToBytes(iv256);
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            byte[] textBytes = data.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            returnString = Base64.encodeToString(cipher.doFinal(textBytes), Base64.DEFAULT);
        } catch (Exception ignored) {}
        return returnString;
    }

    // -----------------------------------------------------------------------
    // Whitespace helpers
    // -----------------------------------------------------------------------

    private static String trimLeading(String str) {
        // Character.isWhitespace decides what is skipped, which is not the same set String.trim
        // removes (every character at or below U+0020).
        int beginIndex = 0;
        while (beginIndex < str.length() && Character.isWhitespace(str.charAt(beginIndex))) {
            beginIndex++;
        }
        return str.substring(beginIndex);
    }

    private static String trimTrailing(String str) {
        // On an empty or all-whitespace string endIndex ends at -1, so substring(0, 0) returns "".
        int endIndex = str.length() - 1;
        while (endIndex >= 0 && Character.isWhitespace(str.charAt(endIndex))) {
            endIndex--;
        }
        return str.substring(0, endIndex + 1);
    }

    // -----------------------------------------------------------------------
    // Instance helpers
    // -----------------------------------------------------------------------

    String encryptField(String data) {
        // Layers are key1, then the MD5 key, then key1 again; the sequence reads the same
        // backwards, so decryptField undoes it in the same order.
        String enc = "?";
        try {
            enc = encryptWithKey1(data);
            enc = encryptWithMd5Key(enc);
            enc = encryptWithKey1(enc);
            // trim removes the trailing newline Base64.DEFAULT appends to the outer layer; inner
            // layers keep theirs, and decryption restores them within the intermediate text.
            enc = enc.trim();
        } catch (Exception ignored) {}
        return enc;
    }

    String encryptLegacy(String data) {
        String enc = "?";
        try {
            // Uses key3 around the MD5 layer instead of key1, so decryptField cannot read this
            // output.
            enc = encryptWithKey3(data);
            enc = encryptWithMd5Key(enc);
            enc = encryptWithKey3(enc);
            enc = enc.trim();
        } catch (Exception ignored) {}
        return enc;
    }

    String decryptField(String data) {
        String enc = "?";
        try {
            // Each step returns "?" on failure instead of throwing, so a failed first layer passes
            // "?" on; "?" is not valid Base64, so each later layer also returns "?".
            enc = decryptWithKey1(data);
            enc = decryptWithMd5Key(enc);
            enc = decryptWithKey1(enc);
            enc = enc.trim();
        } catch (Exception ignored) {}
        return enc;
    }

    String encryptWithUserKey(String orgString, String key, String iv) {
        String enc;
        try {
            // Adds key2 and then the caller's AES key over the encryptField sequence;
            // decryptWithUserKey removes them in reverse.
            enc = encryptWithKey1(orgString);
            enc = encryptWithMd5Key(enc);
            enc = encryptWithKey1(enc);
            enc = encryptWithKey2(enc);
            enc = encryptAes(enc, key, iv);
            enc = enc.trim();
        } catch (Exception e) {
            enc = "?";
        }
        return enc;
    }

    String decryptWithUserKey(String orgString, String key, String iv) {
        String enc;
        try {
            // Order is the exact reverse of encryptWithUserKey: the caller's key first, then key2,
            // then the three layers decryptField removes.
            enc = decryptAes(orgString, key, iv);
            enc = decryptWithKey2(enc);
            enc = decryptField(enc);
            enc = enc.trim();
        } catch (Exception e) {
            enc = "?";
        }
        return enc;
    }

    int findSpinnerPosition(Spinner spinner, String searchString) {
        // Keeps the last matching index, so with items a, b, a and searchString a the result is 2.
        // With no match it returns 0, the same as a match at the first item.
        int result = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with their own equals, so only items equal to the string match; a
            // null item throws.
            if (spinner.getItemAtPosition(i).equals(searchString)) {
                result = i;
            }
        }
        return result;
    }

    String trimWhitespace(String str) {
        return trimTrailing(trimLeading(str));
    }

    String reformatDate(String startDate) {
        String endDate = "?";
        try {
            // Reads the year at 0-3, month at 5-6 and day at 8-9 (as in YYYY-MM-DD) and returns
            // DDMMYYYY; a null text or one shorter than 10 characters gives "?".
            endDate = startDate.substring(8, 10) + startDate.substring(5, 7) + startDate.substring(0, 4);
        } catch (Exception ignored) {}
        return endDate;
    }

    boolean isValidEmail(String emailStr) {
        Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        return VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr).matches();
    }

    boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // True only for the mounted state; read-only media and every other state return false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    boolean isExternalStorageReadOnly() {
        String state = Environment.getExternalStorageState();
        // Both storage checks return false for states such as removed or unmounted, so neither is
        // simply the negation of the other.
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    String encryptPayload(String data) {
        String ret = "?";
        try {
            // Four layers: key1, the MD5 key, key1 again, and key2 outermost; decryptPayload
            // removes key2 first and then the inner three.
            ret = encryptWithKey1(data);
            ret = encryptWithMd5Key(ret);
            ret = encryptWithKey1(ret);
            ret = encryptWithKey2(ret);
            ret = ret.trim();
        } catch (Exception ignored) {}
        return ret;
    }

    String decryptPayload(String message) {
        String ret = "?";
        try {
            // Reverse of encryptPayload: key2 must come off before the key1, MD5, key1 core.
            ret = decryptWithKey2(message);
            ret = decryptWithKey1(ret);
            ret = decryptWithMd5Key(ret);
            ret = decryptWithKey1(ret);
            ret = ret.trim();
        } catch (Exception ignored) {}
        return ret;
    }

    String generateRandomHex() {
        try {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            // generateSeed(16) gives 16 bytes, so the result is 32 hex characters, which
            // hexToBytes turns into a 16-byte IV for encryptAes.
            byte[] randomBytes = sr.generateSeed(16);
            return bytesToHex(randomBytes);
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need no throws clause; a platform without
            // SHA1PRNG fails at runtime.
            throw new RuntimeException(e);
        }
    }

    String generateAesKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // A 256-bit key encodes to 32 bytes and so 64 hex characters, the key_hex length that
            // gives AES-256 in encryptAes.
            keyGenerator.init(256);
            SecretKey key = keyGenerator.generateKey();
            return bytesToHex(key.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    Locale getDefaultLocale() {
        return Locale.getDefault();
    }
}
