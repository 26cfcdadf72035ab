/*
 * Command-line front end: exec picks an operation from the first argument and hands the crypto
 * work to EncryptionUtil. encrypt writes a ".encrypt" file holding the Base64 IV, the Base64 salt
 * and the Base64 ciphertext on three lines, and decrypt reads those lines back by position. The
 * result goes to the console and can also go to a ".decrypt" file. encryptAndHashPassword derives
 * the PBKDF2 key for a password and prints its MD5 digest, with a new salt when none is given.
 */
package laz.cript;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

public class FileEncryption {

    public static void main(String[] args) throws Exception {
        exec(args);
    }

    // Operations:
    //   encrypt
    //   decrypt
    //   decryptToFile
    //   encryptAndHashPassword
    public static void exec(String[] args) throws Exception {
        // Only the argument count for encryptAndHashPassword is checked; a missing file or
        // password argument throws ArrayIndexOutOfBoundsException.
        if (args.length > 0) {
            switch (args[0]) {
                case "encrypt":
                    encrypt(args[1], args[2]);
                    return;
                case "decrypt":
                    decrypt(args[1], args[2], false);
                    return;
                case "decryptToFile":
                    decrypt(args[1], args[2], true);
                    return;
                case "encryptAndHashPassword":
                    String result = null;
                    if (args.length > 2) { // with salt
                        // The salt argument is Base64, matching what the saltless variant prints,
                        // so a stored hash can be recomputed.
                        result = encryptAndHashPassword(args[1], Base64.decodeBase64(args[2]));
                    } else { // without salt
                        result = encryptAndHashPassword(args[1]);
                    }
                    System.out.println(result);
                    return;
                default:
                    // do nothing
                    break;
            }
            // Reached only through the default branch, because every valid case returns.
            System.out.println("ERROR: Wrong operation");
        } else {
            System.out.println("ERROR: No operation");
        }
    }

    public static void test() throws Exception {


        String file = "D:/greenlight/3dsecure.txt";
        String password = "example-password";

        // Writes file.encrypt, and decrypting that then writes file.encrypt.decrypt.
        encrypt(file, password); //to file.encrypt
        decrypt(file + ".encrypt", password, true); //to file.encrypt.decrypt

        System.out.println("\n### DIGEST ###");

        String hash = EncryptionUtil.digest(password);
        System.out.println(hash);

        String jsonSecurityData = encryptAndHashPassword(password);
        System.out.println(jsonSecurityData);
    }

    public static void encrypt(String file, String password) throws Exception {

        Path path = Paths.get(file);
        byte[] fileBytes = Files.readAllBytes(path);

        // Content that is not valid UTF-8 changes in this conversion, which the data check below
        // detects.
        String X = new String(fileBytes, StandardCharsets.UTF_8);
        byte[] iv = new SecureRandom().generateSeed(16);
        byte[] salt = new SecureRandom().generateSeed(32);

        String Y = EncryptionUtil.encrypt(X, password, iv, salt);
        // Decrypting straight away and comparing bytes with the original means nothing is written
        // unless the content survives the round trip exactly.
        String decrypted = EncryptionUtil.decrypt(Y, password, iv, salt);

        // Data check
        if (Arrays.equals(decrypted.getBytes(StandardCharsets.UTF_8), fileBytes)) {
            StringBuilder dataToSave = new StringBuilder();
            dataToSave.append(Base64.encodeBase64String(iv));
            dataToSave.append("\n");
            dataToSave.append(Base64.encodeBase64String(salt));
            dataToSave.append("\n");
            dataToSave.append(Y);

            Path newPath = Paths.get(path.toString() + ".encrypt");
            // An existing .encrypt file is overwritten rather than appended to.
            Files.write(newPath, dataToSave.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            System.out.println("Success!");
        } else {
            System.out.println("ERROR: file encryption was not successful");
        }
    }

    public static void decrypt(String file, String password, boolean saveToFile) throws Exception {
        Path path = Paths.get(file);
        // A file with fewer than three lines makes the get calls below throw
        // IndexOutOfBoundsException.
        List<String> fileEntries = Files.readAllLines(path, StandardCharsets.UTF_8);

        byte[] iv = Base64.decodeBase64(fileEntries.get(0));
        byte[] salt = Base64.decodeBase64(fileEntries.get(1));
        String Y = fileEntries.get(2);

        String X = EncryptionUtil.decrypt(Y, password, iv, salt);
        // Printed whether or not saveToFile is set.
        System.out.println(X); //print out to console

        if (saveToFile) {
            Path newPath = Paths.get(path.toString() + ".decrypt");
            Files.write(newPath, X.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    public static String encryptAndHashPassword(String password, byte[] salt) throws Exception {
        SecretKey key = EncryptionUtil.getSecretKeyForPassword(password, salt);
        // The result is the Base64 MD5 of the 16-byte derived key, not of the password itself.
        return EncryptionUtil.digest(key.getEncoded());
    }

    public static String encryptAndHashPassword(String password) throws Exception {
        byte[] salt = new SecureRandom().generateSeed(32);
        String hash = encryptAndHashPassword(password, salt);
        // Prints both values so the hash can be checked later by passing the salt back in; the
        // 32-byte salt is 44 Base64 characters and the hash 24.
        return "{salt = \"" + Base64.encodeBase64String(salt) + "\", hash = \"" + hash + "\"}";
    }

}
