/*
 * Runs a full session from the command line. It waits for a sensor to be plugged, starts capture
 * on it and loads each argument file into it, collecting the images that the image callback
 * delivers. It then extracts one template per image, prepares the first for identification, and
 * prints the verify and identify result and score of each template against the first. It ends by
 * saving the first image's biometric display as a PNG and printing the engine version.
 */
import com.welvifen.grFinger.Context;
import com.welvifen.grFinger.FingerprintImage;
import com.welvifen.grFinger.FingerprintTemplate;
import com.welvifen.grFinger.GrFinger;
import com.welvifen.grFinger.MatchingResult;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/** Captures two or more fingerprint image files, then verifies and identifies each against the first. */
public class GrFingerExample {

    public static void main(String[] args) throws Throwable {
        GrFinger grFinger = new GrFinger();
        Context context = new Context(0);
        BlockingQueue<String> sensors = new LinkedBlockingQueue<>();
        grFinger.initializeCapture(sensors::add);
        // Waits at most five seconds for the plug callback to queue a sensor id; if none comes,
        // sensor is null from here on.
        String sensor = sensors.poll(5, TimeUnit.SECONDS);
        System.out.println("sensor plugged: " + sensor);

        List<FingerprintImage> images = new CopyOnWriteArrayList<>();
        grFinger.startCapture(sensor, null, (id, image) -> images.add(image));
        for (String file : args) {
            grFinger.loadImageFromFile(file, 0);
            System.out.println("loaded " + file);
        }
        // Polls every 10 ms, with no time limit, until there is one image per argument;
        // templates[i] below treats the i-th image as coming from args[i].
        while (images.size() < args.length) {
            Thread.sleep(10);
        }
        grFinger.stopCapture(sensor);

        FingerprintTemplate[] templates = new FingerprintTemplate[args.length];
        for (int i = 0; i < args.length; i++) {
            templates[i] = grFinger.extract(images.get(i), context);
            System.out.println("extract " + args[i] + ": quality " + templates[i].getQuality() + ", " + templates[i].getData().length + " bytes");
        }
        // Each identify below is scored against templates[0], prepared here for this context, so
        // for i = 0 the first file is compared with itself.
        grFinger.identifyPrepare(templates[0], context);
        for (int i = 0; i < args.length; i++) {
            MatchingResult verify = grFinger.verify(templates[0], templates[i], context);
            MatchingResult identify = grFinger.identify(templates[i], context);
            System.out.println(args[i] + ": verify " + (verify.getResult() == GrFinger.GR_MATCH ? "match" : "no match") + ", score " + verify.getScore()
                    + "; identify " + (identify.getResult() == GrFinger.GR_MATCH ? "match" : "no match") + ", score " + identify.getScore());
        }

        FingerprintImage first = images.get(0);
        BufferedImage display = new BufferedImage(first.getWidth(), first.getHeight(), BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[first.getWidth() * first.getHeight()];
        // PixelGrabber copies the display image into default-RGB ints, one row of width pixels
        // after another, so setRGB can write them straight into the same-sized BufferedImage.
        new PixelGrabber(grFinger.getBiometricDisplay(templates[0], first, context), 0, 0, first.getWidth(), first.getHeight(), pixels, 0, first.getWidth()).grabPixels();
        display.setRGB(0, 0, first.getWidth(), first.getHeight(), pixels, 0, first.getWidth());
        ImageIO.write(display, "png", new File("biometric-display.png"));
        System.out.println("biometric display of " + args[0] + " written to biometric-display.png");
        System.out.println("version " + grFinger.getVersion());
        grFinger.finalize();
    }
}
