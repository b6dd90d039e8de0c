/*
 * Round trip through the class under test: a string with digits, a hyphen and non-ASCII letters
 * must differ once hidden and come back unchanged through the reverse call on the same instance.
 */
package net.ia.iawriter.x.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WriterObfuscatorTest {

    @Test
    public void obfuscatedTextComesBack() {
        WriterObfuscator obfuscator = new WriterObfuscator();
        String secret = "token-123 äö";
        String hidden = obfuscator.obfuscate(secret);
        assertNotEquals(secret, hidden);
        assertEquals(secret, obfuscator.deobfuscate(hidden));
    }
}
