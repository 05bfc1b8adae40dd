/*
 * Exercises GrFinger end to end on synthetic fingers drawn by Fingers: capture events from a
 * loaded file, verify and identify of shifted and different fingers, storage and defaulting of
 * parameters, biometric display colours, and error codes. Each test gets a fresh GrFinger in start
 * and finalizes it in end. Calls use context 7 unless a test passes another. Templates come from
 * images drawn in memory, while the capture test goes through a PNG written under target/fingers.
 */
package com.welvifen.grFinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GrFingerTest {

    private final Context context = new Context(7);
    private GrFinger grFinger;

    @Before
    public void start() throws Exception {
        grFinger = new GrFinger();
    }

    @After
    public void end() throws Throwable {
        grFinger.finalize();
    }

    private static FingerprintImage image(long finger, int shiftX, int shiftY, int width, int height) {
        // draw returns TYPE_BYTE_GRAY, whose raster is backed by a DataBufferByte holding
        // width*height bytes row by row, so its array serves directly as the raw image.
        byte[] pixels = ((DataBufferByte) Fingers.draw(finger, shiftX, shiftY, width, height).getRaster().getDataBuffer()).getData();
        return new FingerprintImage(pixels, width, height, GrFinger.GR_DEFAULT_RES);
    }

    private FingerprintTemplate template(long finger, int shiftX, int shiftY) throws GrErrorException {
        return grFinger.extract(image(finger, shiftX, shiftY, 300, 360), context);
    }

    @Test
    public void captureRaisesEventsForLoadedFile() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        grFinger.initializeCapture(sensor -> events.add("plug " + sensor));
        // Plug events read "plug " + id, so substring(5) leaves the id; if no plug arrives within
        // 5 seconds, poll gives null and this throws NullPointerException.
        String sensor = events.poll(5, TimeUnit.SECONDS).substring(5);
        grFinger.startCapture(sensor, new FingerCallBack() {
            public void onFingerDown(String id) { events.add("down " + id); }
            public void onFingerUp(String id) { events.add("up " + id); }
        }, (id, image) -> events.add("image " + id + " " + image.getWidth() + "x" + image.getHeight() + " " + image.getResolution()));
        // 300x360 is the size Fingers.write draws, and the test expects 500 as the reported
        // resolution.
        grFinger.loadImageFromFile(Fingers.write(new File("target/fingers/capture.png"), 1, 0, 0).getPath(), 0);
        // The three events must come in this order: finger down, image, finger up.
        assertEquals("down " + sensor, events.poll(5, TimeUnit.SECONDS));
        assertEquals("image " + sensor + " 300x360 500", events.poll(5, TimeUnit.SECONDS));
        assertEquals("up " + sensor, events.poll(5, TimeUnit.SECONDS));

        // Once capture stops, loading the same file must raise GrErrorException.
        grFinger.stopCapture(sensor);
        try {
            grFinger.loadImageFromFile("target/fingers/capture.png", 0);
            fail("loaded with no sensor capturing");
        } catch (GrErrorException expected) {
        }
    }

    @Test
    public void verifyMatchesSameFingerOnly() throws Exception {
        FingerprintTemplate first = template(1, 0, 0);
        // Quality must be one of 0, 1 or 2.
        assertTrue(first.getQuality() >= 0 && first.getQuality() <= 2);
        // Finger 1 shifted 6 right and 4 down must match, finger 2 must not, and the same finger
        // must score higher.
        MatchingResult same = grFinger.verify(first, template(1, 6, 4), context);
        MatchingResult other = grFinger.verify(first, template(2, 0, 0), context);
        assertEquals(GrFinger.GR_MATCH, same.getResult());
        assertEquals(GrFinger.GR_NOT_MATCH, other.getResult());
        assertTrue(same.getScore() > other.getScore());
    }

    @Test
    public void identifyScoresAgainstPreparedTemplate() throws Exception {
        grFinger.identifyPrepare(template(3, 0, 0), context);
        // Identify compares with finger 3 as prepared in context 7; context 8 was never prepared,
        // so identify there must throw.
        assertEquals(GrFinger.GR_MATCH, grFinger.identify(template(3, -5, 3), context).getResult());
        assertEquals(GrFinger.GR_NOT_MATCH, grFinger.identify(template(4, 0, 0), context).getResult());
        try {
            grFinger.identify(template(3, 0, 0), new Context(8));
            fail("identified in a context never prepared");
        } catch (GrErrorException expected) {
        }
    }

    @Test
    public void parametersAreKeptAndDefaultedWhenOutOfRange() throws Exception {
        // partial is finger 1 shifted 60 right and 30 down; it matches under default parameters
        // but not once the threshold is raised to GR_MAX_THRESHOLD.
        FingerprintTemplate first = template(1, 0, 0), partial = template(1, 60, 30);
        assertEquals(GrFinger.GR_MATCH, grFinger.verify(first, partial, context).getResult());
        assertEquals(GrFinger.GR_OK, grFinger.setVerifyParameters(new MatchParameters(GrFinger.GR_MAX_THRESHOLD, 90), context));
        assertEquals(GrFinger.GR_MAX_THRESHOLD, grFinger.getVerifyParameters(context).getThreshold());
        assertEquals(90, grFinger.getVerifyParameters(context).getRotationTolerance());
        assertEquals(GrFinger.GR_NOT_MATCH, grFinger.verify(first, partial, context).getResult());
        // Identify still has GR_LOW_FRR after verify parameters changed, so the two sets are kept
        // apart.
        assertEquals(GrFinger.GR_LOW_FRR, grFinger.getIdentifyParameters(context).getThreshold());

        // Threshold 5 and rotation 181 are both expected out of range: the call returns
        // GR_DEFAULT_USED, not GR_OK, and stores GR_LOW_FRR and GR_ROT_MAX instead.
        assertEquals(GrFinger.GR_DEFAULT_USED, grFinger.setIdentifyParameters(new MatchParameters(5, 181), context));
        MatchParameters identify = grFinger.getIdentifyParameters(context);
        assertEquals(GrFinger.GR_LOW_FRR, identify.getThreshold());
        assertEquals(GrFinger.GR_ROT_MAX, identify.getRotationTolerance());
    }

    @Test
    public void biometricDisplayMarksMinutiaeInChosenColour() throws Exception {
        FingerprintImage image = image(1, 0, 0, 300, 360);
        // Only the fourth colour is given, the one that the assertion below calls endings; the
        // others are null.
        grFinger.setBiometricDisplayColors(null, null, null, new Color(250, 10, 20), null, null);
        int[] pixels = new int[300 * 360];
        new PixelGrabber(grFinger.getBiometricDisplay(grFinger.extract(image, context), image, context), 0, 0, 300, 360, pixels, 0, 300).grabPixels();
        int marked = 0;
        for (int pixel : pixels) {
            // Unpacks a default-RGB int 0xRRGGBB into its three channels.
            int red = pixel >> 16 & 0xff, green = pixel >> 8 & 0xff, blue = pixel & 0xff;
            if (red == 250 && green == 10 && blue == 20) {
                marked++;
            } else {
                // Any pixel not in the marker colour must be grey: (100,100,100) passes,
                // (250,10,30) fails. marked > 0 then requires at least one marked minutia.
                assertTrue("only grey besides endings", red == green && green == blue);
            }
        }
        assertTrue(marked > 0);
    }

    @Test
    public void errorsAreReportedWithTheirCodes() throws Throwable {
        try {
            // A second GrFinger while this one is live must fail, with -113 in the message.
            new GrFinger();
            fail("a second GrFinger started");
        } catch (GrErrorException e) {
            assertEquals("GrFinger error -113", e.getMessage());
        }
        // Runs finalizers of unreachable objects, including the GrFinger whose constructor failed,
        // before checking that the first instance still reports version 1.0.1.
        System.gc();
        System.runFinalization();
        assertEquals("1.0.1", grFinger.getVersion().toString());

        try {
            // A width one below GR_MIN_IMAGE_WIDTH must be refused.
            grFinger.extract(image(1, 0, 0, GrFinger.GR_MIN_IMAGE_WIDTH - 1, 360), context);
            fail("extracted from an image too narrow");
        } catch (GrErrorException expected) {
        }
        grFinger.initializeCapture(null);
        // Capture starts on the sensor id directly, with null callbacks, so the load below fails
        // because the file is missing rather than because no sensor is capturing.
        grFinger.startCapture(GrFingerNative.SENSOR, null, null);
        try {
            grFinger.loadImageFromFile("target/fingers/none.png", 0);
            fail("loaded a missing file");
        } catch (GrErrorException expected) {
        }

        // After finalize, calls must fail with code -2.
        grFinger.finalize();
        try {
            grFinger.getVersion();
            fail("called after finalize");
        } catch (GrErrorException e) {
            assertEquals("GrFinger error -2", e.getMessage());
        }
    }
}
