/*
 * Checks that Protocol.connect refuses bad URLs, bad modes, jad files and ungranted writes by
 * throwing a particular RuntimeException class, and that FileUrl.decode and FileUrl.encode convert
 * "%20" and spaces both ways.
 */
package com.sun.midp.io.j2me.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nokia.phone.sdk.concept.midlet.MIDletSuite;

import javax.microedition.io.Connector;

import org.junit.Test;

/** The checks that connect makes before it asks the host anything. */
public class ProtocolRulesTest {

    /**
     * The exception's class must match exactly, so a subclass fails the test; a checked exception
     * escapes through the throws clause and fails it too.
     */
    private static void assertRefused(String url, int mode, Class<?> expected) throws Exception {
        try {
            new Protocol().connect(url, mode, false);
            fail(url + " was accepted");
        } catch (RuntimeException e) {
            assertEquals(url, expected, e.getClass());
        }
    }

    @Test
    public void badUrlsAndNamesAreIllegalArguments() throws Exception {
        String[] urls = {
            "///c/a.txt?x=1",   // query
            "/c/a.txt",         // no "//"
            "///c",             // no root
            "///c/../a.txt",    // traversal
            "///c/a%2e.txt",    // escaped "."
            "///c/a%zz.txt",    // malformed escape
            "///c/a:b.txt",     // invalid file name
            "///c/d|r/a.txt",   // invalid path
        };
        for (int i = 0; i < urls.length; i++) {
            assertRefused(urls[i], Connector.READ, IllegalArgumentException.class);
        }
        // The URL is valid, so only mode 0 can cause the refusal.
        assertRefused("///c/a.txt", 0, IllegalArgumentException.class);
    }

    @Test
    public void jadFilesAndUngrantedWritesAreRefused() throws Exception {
        String granted = System.getProperty(MIDletSuite.PERMISSIONS);
        // Replaces the suite's permission setting only for this test. The finally block clears the
        // property when none was set, because System.setProperty rejects a null value.
        System.setProperty(MIDletSuite.PERMISSIONS, "23");
        try {
            // The upper-case extension must still be refused.
            assertRefused("///c/app.JAD", Connector.READ, SecurityException.class);
            assertRefused("///c/a.txt", Connector.WRITE, SecurityException.class);
        } finally {
            if (granted == null) {
                System.clearProperty(MIDletSuite.PERMISSIONS);
            } else {
                System.setProperty(MIDletSuite.PERMISSIONS, granted);
            }
        }
    }

    @Test
    public void urlEscapesAreDecodedAndEncoded() {
        assertEquals("a b.txt", FileUrl.decode("a%20b.txt"));
        assertEquals("a%20b.txt", FileUrl.encode("a b.txt"));
        try {
            // One hex digit after "%" is a truncated escape and must be refused.
            FileUrl.decode("a%2");
            fail("truncated escape accepted");
        } catch (IllegalArgumentException e) {
        }
    }
}
