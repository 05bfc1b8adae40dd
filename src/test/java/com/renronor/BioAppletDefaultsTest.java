package com.renronor;

import static org.junit.Assert.assertEquals;

import browser.BioPage;
import org.junit.Test;

/** In a JVM of its own: no page before it has named a config function. */
public class BioAppletDefaultsTest {

    @Test
    public void withoutConfigFunctionDefaultsCapture() throws Exception {
        // Called directly because @BeforeClass of another class does not run here. With a null
        // config, ConfigCb is never named.
        BioAppletTest.putFingerOnReader();
        assertEquals("bioCapture: " + BioAppletTest.finger, BioAppletTest.last(new BioPage(null, null).open()));
    }
}
