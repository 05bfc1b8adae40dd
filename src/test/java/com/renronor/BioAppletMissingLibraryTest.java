package com.renronor;

import static org.junit.Assert.assertTrue;

import browser.BioPage;
import org.junit.Test;

/** In a JVM of its own: no reader library is loaded before it. */
public class BioAppletMissingLibraryTest {

    @Test
    public void missingDeviceLibraryReportsError() throws Exception {
        // The error callback must get the UnsatisfiedLinkError for bio_nope; only its start is
        // compared.
        assertTrue(BioAppletTest.last(new BioPage("NOPE,1,1", null).open()).startsWith("bioError: java.lang.UnsatisfiedLinkError: no bio_nope"));
    }
}
