/*
 * Renders a deterministic synthetic fingerprint. The seed fixes a ridge direction and 24 points,
 * each turning the phase once around itself with sign +1 or -1. A pixel's phase is a plane wave
 * with a period of 9 pixels plus those windings, and its grey is 128 + 100·cos(phase), so from 28
 * to 228. A shift moves the whole pattern, so one seed with two shifts gives the same finger
 * displaced.
 */
package com.welvifen.grFinger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import javax.imageio.ImageIO;

/** Draws synthetic fingerprints: ridges whose phase winds around a few points, where minutiae form. */
public class Fingers {

    public static BufferedImage draw(long finger, int shiftX, int shiftY, int width, int height) {
        Random random = new Random(finger);
        double angle = random.nextDouble() * Math.PI, points[][] = new double[24][3];
        for (double[] point : points) {
            // Points fall within x 40 to 260 and y 40 to 320, inside the 300x360 image that write
            // draws.
            point[0] = 40 + random.nextDouble() * 220;
            point[1] = 40 + random.nextDouble() * 280;
            point[2] = random.nextBoolean() ? 1 : -1;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double u = x - shiftX, v = y - shiftY;
                double phase = 2 * Math.PI * (u * Math.cos(angle) + v * Math.sin(angle)) / 9;
                for (double[] point : points) {
                    phase += point[2] * Math.atan2(v - point[1], u - point[0]);
                }
                image.getRaster().setSample(x, y, 0, (int) (128 + 100 * Math.cos(phase)));
            }
        }
        return image;
    }

    public static File write(File file, long finger, int shiftX, int shiftY) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(draw(finger, shiftX, shiftY, 300, 360), "png", file);
        return file;
    }
}
