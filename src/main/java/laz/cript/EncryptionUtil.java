/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived from a password and salt
 * by PBKDF2, generates RSA key pairs and encrypts and decrypts with raw RSA modulus and exponent
 * values, and computes MD5 digests, with every binary result passed around as Base64 text. No
 * state is kept between calls: encrypt and decrypt each derive the key again, so a round trip
 * needs the same password, salt and IV on both sides. main runs the AES and RSA round trips and
 * prints each step.
 */
package laz.cript;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class EncryptionUtil {
    public static void main(String[] args) throws Exception {
        String X = "54gdhgnoe45_3245fsmKNVE34";
        String password = "example-password";
        // 16 bytes is the AES block size, which CBC requires as the IV length; the 32-byte salt
        // feeds only the key derivation.
        byte[] iv = new SecureRandom().generateSeed(16); //16B
        byte[] salt = new SecureRandom().generateSeed(32); //32B

        System.out.println("X: " + X);

        String Y = encrypt(X, password, iv, salt);
        System.out.println("Y: " + Y);

        // Decryption succeeds only because the same iv and salt from above are passed back in.
        X = decrypt(Y, password, iv, salt);
        System.out.println("X: " + X);

        String ivString = byteArrayToString(iv);
        // Random bytes decoded as UTF-8 are mostly unprintable, so the underscore form below is
        // the readable one.
        System.out.println("IV original : " + new String(iv, "UTF-8"));
        System.out.println("IV string   : " + ivString);
        System.out.println("IV original : " + new String(stringToByteArray(ivString), "UTF-8"));

        System.out.println("\n\n");
        KeyPair keyPair = generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        System.out.println("private: " + privateKey.toString());
        System.out.println("public : " + publicKey.toString());

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The key specs expose the modulus and exponents as BigInteger, which is the form
        // RSAEncrypt and RSADecrypt accept instead of key objects.
        RSAPublicKeySpec pub = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
        RSAPrivateKeySpec priv = keyFactory.getKeySpec(privateKey, RSAPrivateKeySpec.class);

        // 245 is 2048 / 8 - 11 bytes, and the limit applies to the UTF-8 byte count, not the
        // character count.
        X = "54gdhgnoe45_3245fsmKNVE34"; //max length 245
        System.out.println("X: " + X);
        Y = RSAEncrypt(X, pub.getModulus(), pub.getPublicExponent());
        System.out.println("Y: " + Y);
        System.out.println("public modulus  : " + pub.getModulus());
        System.out.println("public exponent : " + pub.getPublicExponent());

        X = RSADecrypt(Y, priv.getModulus(), priv.getPrivateExponent());
        System.out.println("X: " + X);
        System.out.println("private modulus : " + priv.getModulus());
        System.out.println("private exponent: " + priv.getPrivateExponent());
    }

    /**
     * Usefull for manual inspection
     */
    @Deprecated
    public static String byteArrayToString(byte[] barr) {
        StringBuilder sb = new StringBuilder();
        // Writes each signed byte in decimal with "_" between values and none at the end, e.g.
        // {-1, 16} gives "-1_16"; an empty array gives "".
        for (int i = 0; i <= barr.length - 1; i++) {
            sb.append(Byte.toString(barr[i]));
            if (i < barr.length - 1) {
                sb.append("_");
            }
        }
        return sb.toString();
    }

    /**
     * Usefull for manual inspection
     */
    @Deprecated
    public static byte[] stringToByteArray(String barrStr) {
        // Reverses byteArrayToString, so "-1_16" gives {-1, 16}; an empty string splits into one
        // empty part and parseByte throws, as it does for any value outside -128..127.
        String[] parts = barrStr.split("_");
        byte[] barr = new byte[parts.length];
        for (int i = 0; i <= parts.length - 1; i++) {
            barr[i] = Byte.parseByte(parts[i]);
        }
        return barr;
    }

    public static SecretKey getSecretKeyForPassword(String password, byte[] salt) throws Exception {
        //PBKDF2, 100000 iterations, 128-bit key for AES-128
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // Changing the iteration count or the 128-bit length changes every derived key, so data
        // encrypted and hashes made before no longer match.
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 100000, 128);
        return factory.generateSecret(spec);
    }

    public static String encrypt(String X, String password, byte[] iv, byte[] salt) throws Exception {
        return encrypt(X.getBytes("UTF-8"), password, iv, salt);
    }

    public static String encrypt(byte[] X, String password, byte[] iv, byte[] salt) throws Exception {

        // The derived key's raw 16 bytes are rewrapped so the AES cipher accepts them as an
        // AES-128 key.
        SecretKeySpec secretKeySpec = new SecretKeySpec(getSecretKeyForPassword(password, salt).getEncoded(), "AES");
        IvParameterSpec initializationVectorSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, initializationVectorSpec);

        // PKCS5 padding rounds up to a 16-byte multiple, so the 25-byte demo string becomes 32
        // bytes, or 44 Base64 characters.
        byte[] Y = cipher.doFinal(X);

        return Base64.encodeBase64String(Y);
    }

    public static String decrypt(String Y, String password, byte[] iv, byte[] salt) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(getSecretKeyForPassword(password, salt).getEncoded(), "AES");
        IvParameterSpec initializationVectorSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, initializationVectorSpec);

        // A wrong password or salt usually makes the padding check throw; a wrong IV alone only
        // garbles the first 16-byte block.
        byte[] X = cipher.doFinal(Base64.decodeBase64(Y));

        return new String(X, "UTF-8");
    }

    /**
     * RSA key length in bits.
     * Message size shall be smaller than the key size in bytes by 11 (PKCS #1 v1.5 padding used)
     */
    private final static int RSA_KEY_LENTH_BITS = 2048;

    public static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // The key size and the random source are set here, before generateKeyPair is called.
        keyGen.initialize(RSA_KEY_LENTH_BITS, random);
        return keyGen.generateKeyPair();
    }

    public static PublicKey generatePublicKey(BigInteger modulus, BigInteger exponent) throws Exception {
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }


    public static PrivateKey generatePrivateKey(BigInteger modulus, BigInteger exponent) throws Exception {
        RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, exponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    public static String RSAEncrypt(String X, BigInteger modulus, BigInteger exponent) throws Exception {
        PublicKey publicKey = generatePublicKey(modulus, exponent);
        // With the bare "RSA" name the provider picks mode and padding; the constant's note
        // assumes PKCS #1 v1.5, and a 2048-bit key always yields 256 ciphertext bytes.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        byte[] Y = cipher.doFinal(X.getBytes("UTF-8"));

        return Base64.encodeBase64String(Y);
    }

    public static String RSADecrypt(String Y, BigInteger modulus, BigInteger exponent) throws Exception {
        // Only the modulus and the private exponent are needed to rebuild the private key.
        PrivateKey privateKey = generatePrivateKey(modulus, exponent);
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        byte[] X = cipher.doFinal(Base64.decodeBase64(Y));

        return new String(X, "UTF-8");
    }

    public static String digest(String X) throws Exception {
        // Hashes the string's UTF-8 bytes, so equal text always gives the same digest.
        return digest(X.getBytes("UTF-8"));
    }

    public static String digest(byte[] X) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // MD5 yields 16 bytes, which Base64 encodes as 24 characters ending in "==".
        byte[] hash = md.digest(X);
        return Base64.encodeBase64String(hash);
    }
}
