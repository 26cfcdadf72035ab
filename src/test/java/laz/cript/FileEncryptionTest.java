/*
 * Drives FileEncryption.main through its command-line operations and checks both what it prints
 * and the files it writes. printed swaps System.out for a UTF-8 buffer around any main and
 * restores it afterwards. run applies that to FileEncryption. encrypted writes TEXT to a temporary
 * file, encrypts it with the password "secret" and returns the path of the resulting .encrypt
 * file, which the other tests then read. The rule gives each test a fresh folder, so no files
 * carry over between tests.
 */
package laz.cript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncryptionTest {

    // longer than one 76-character Base64 line once encrypted
    static final String TEXT = "First line of the notes\nZweite Zeile: äöü ß €\n\nand a last line, long enough to pass 57 bytes\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lets printed accept method references such as FileEncryption::main and EncryptionUtil::main,
     * whose main throws checked exceptions.
     */
    interface Program {
        void main(String[] args) throws Exception;
    }

    /** What a program's main prints to System.out. */
    static String printed(Program program, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // UTF-8 here and when reading the buffer back keeps the non-ASCII characters in TEXT
        // intact.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            program.main(args);
        } finally {
            // Restored in finally, so a main that throws does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    static String run(String... args) throws Exception {
        return printed(FileEncryption::main, args);
    }

    String encrypted() throws Exception {
        File file = tmp.newFile("notes.txt");
        Files.write(file.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        assertEquals("Success!", run("encrypt", file.getPath(), "secret").trim());
        return file.getPath() + ".encrypt";
    }

    @Test
    public void encryptWritesIvSaltAndCiphertextLines() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(encrypted()));
        // Three lines even though the ciphertext's Base64 is longer than 76 characters, so it must
        // be written unwrapped; the IV decodes to 16 bytes and the salt to 32.
        assertEquals(3, lines.size());
        assertEquals(16, Base64.decodeBase64(lines.get(0)).length);
        assertEquals(32, Base64.decodeBase64(lines.get(1)).length);
    }

    @Test
    public void encryptRefusesFileThatIsNotUtf8() throws Exception {
        File file = tmp.newFile("image.bin");
        // A 0xff byte never occurs in valid UTF-8, so reading this content as text must fail.
        Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', (byte) 0xff, 0});
        assertEquals("ERROR: file encryption was not successful", run("encrypt", file.getPath(), "secret").trim());
        // A failed encryption must leave no .encrypt file behind.
        assertFalse(new File(file.getPath() + ".encrypt").exists());
    }

    @Test
    public void decryptPrintsOriginal() throws Exception {
        assertEquals(TEXT + "\n", run("decrypt", encrypted(), "secret"));
    }

    @Test
    public void decryptToFileWritesOriginal() throws Exception {
        String file = encrypted();
        assertEquals(TEXT + "\n", run("decryptToFile", file, "secret"));
        // The .decrypt file holds exactly the original bytes, without the newline that is added
        // when printing.
        assertEquals(TEXT, new String(Files.readAllBytes(Paths.get(file + ".decrypt")), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongPasswordDoesNotDecrypt() throws Exception {
        String file = encrypted();
        String out = "";
        try {
            // A wrong key usually throws on padding; if it does not, the output must still not
            // contain the plaintext.
            out = run("decryptToFile", file, "wrong");
        } catch (Exception expected) {
            // bad padding
        }
        assertFalse(out.contains(TEXT));
    }

    @Test
    public void hashWithoutSaltIsReproducedFromItsSalt() throws Exception {
        Matcher m = Pattern.compile("\\{salt = \"(.+)\", hash = \"(.+)\"\\}\n").matcher(run("encryptAndHashPassword", "secret"));
        assertTrue(m.matches());
        // Passing the printed salt back reproduces the same hash, while another password gives a
        // different one.
        assertEquals(m.group(2) + "\n", run("encryptAndHashPassword", "secret", m.group(1)));
        assertFalse(run("encryptAndHashPassword", "other", m.group(1)).equals(m.group(2) + "\n"));
    }

    @Test
    public void missingOrUnknownOperation() throws Exception {
        // Each case prints its own error line instead of throwing.
        assertEquals("ERROR: No operation\n", run());
        assertEquals("ERROR: Wrong operation\n", run("shred", "a", "b"));
    }

    @Test
    public void selfTestDecryptsItsFile() throws Exception {
        // relative path, under Surefire's working directory target/
        Path file = Paths.get("D:/greenlight/3dsecure.txt");
        Files.createDirectories(file.getParent());
        Files.write(file, TEXT.getBytes(StandardCharsets.UTF_8));
        FileEncryption.test();
        // test() must leave a file with the doubled .encrypt.decrypt suffix next to its input, and
        // that file must match the input byte for byte.
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(Paths.get(file + ".encrypt.decrypt")));
    }
}
