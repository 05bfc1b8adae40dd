/*
 * Drives a real BioApplet through the BioPage harness: each test opens a page with a config
 * string, and optionally a fingerprint list, and checks the last callback line that the page
 * recorded. Before the tests, a fixed 100-byte finger is written to the file named by BIO_FINGER
 * and kept Base64-encoded, so that the expected callback text can be built from it.
 */
package com.renronor;

import static org.junit.Assert.assertEquals;

import browser.BioPage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** One real BioApplet in the page stand-in for each test; the reader's finger is the file BIO_FINGER names. */
public class BioAppletTest {

    static String finger;

    @BeforeClass
    public static void putFingerOnReader() throws Exception {
        byte[] bytes = new byte[100];
        // Seed 5 gives the same bytes on every run.
        new java.util.Random(5).nextBytes(bytes);
        // Needs BIO_FINGER to be set; the parent directory is created first so the write succeeds
        // when it is missing.
        Files.createDirectories(Paths.get(System.getenv("BIO_FINGER")).getParent());
        Files.write(Paths.get(System.getenv("BIO_FINGER")), bytes);
        finger = Base64.getEncoder().encodeToString(bytes);
    }

    static String last(List<String> calls) {
        // An empty list makes get(-1) throw IndexOutOfBoundsException.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void captureHandsFingerToCaptureCallback() throws Exception {
        assertEquals("bioCapture: " + finger, last(new BioPage("NITGEN,1,1", null).open()));
    }

    @Test
    public void configWithDeviceOnlyDefaultsToCapture() throws Exception {
        assertEquals("bioCapture: " + finger, last(new BioPage("NITGEN", null).open()));
    }

    @Test
    public void verifyServerHandsFingerToVerifyCallback() throws Exception {
        assertEquals("bioVerify: " + finger, last(new BioPage("NITGEN,2,1", null).open()));
    }

    @Test
    public void verifyMatchHandsBackPositionOfEqualFingerprint() throws Exception {
        // The matching finger is the third entry and 3 is expected, so positions count from 1.
        assertEquals("bioVerifyMatch: 3", last(new BioPage("NITGEN,3,1", "A,B," + finger + ",D").open()));
    }

    @Test
    public void verifyMatchReportsEmptyFingerprint() throws Exception {
        assertEquals("bioError: BioApplet, Invalid fingerprint 1 to match.", last(new BioPage("NITGEN,3,1", "A,,C,D").open()));
    }
}
