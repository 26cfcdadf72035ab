/*
 * Captures what EncryptionUtil.main prints and checks the output: the first two "IV original"
 * lines must carry the same value, and exactly four "X:" lines must all show the same fixed
 * plaintext.
 */
package laz.cript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class EncryptionUtilTest {

    @Test
    public void mainRoundTripsAesAndRsa() throws Exception {
        String printed = FileEncryptionTest.printed(EncryptionUtil::main);
        Matcher iv = Pattern.compile("(?m)^IV original : (.*)$").matcher(printed);
        assertTrue(iv.find());
        String original = iv.group(1);
        assertTrue(iv.find());
        assertEquals(original, iv.group(1));
        Matcher x = Pattern.compile("(?m)^X: (.*)$").matcher(printed);
        int count = 0;
        while (x.find()) {
            assertEquals("54gdhgnoe45_3245fsmKNVE34", x.group(1));
            count++;
        }
        // Counting the matches means a missing or extra X: line fails the test even when every
        // line found is correct.
        assertEquals(4, count);
    }
}
