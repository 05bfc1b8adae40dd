/*
 * Stand-in for the fingerprint SDK's native engine and its JNI binding, which can't be had here.
 * GrFinger loads it by name and calls its Gr..._native methods. It has one sensor of its own that
 * captures image files, extracts and matches templates with SourceAFIS, and delivers the capture
 * events to the callbacks on its own thread.
 */
package com.welvifen.grFinger;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class GrFingerNative extends Thread {

    static final int GR_ERROR_ARGUMENT = -201;
    static final int GR_ERROR_UNKNOWN_SENSOR = -202;
    static final int GR_ERROR_READ_FILE = -203;
    static final int GR_ERROR_NOT_CAPTURING = -204;
    static final int GR_ERROR_TEMPLATE_SIZE = -205;
    static final int GR_ERROR_INVALID_TEMPLATE = -206;
    static final int GR_ERROR_NOT_PREPARED = -207;

    static final String SENSOR = "File0";
    private static final int GR_IMAGE_NO_COLOR = Integer.MAX_VALUE >> 2;

    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private volatile boolean finished = false;

    private volatile StatusCallBack statusCallBack;
    private final Map<String, FingerCallBack> fingerCallBacks = new ConcurrentHashMap<>();
    private final Map<String, ImageCallBack> imageCallBacks = new ConcurrentHashMap<>();
    private boolean plugged = false;
    private boolean capturing = false;
    private File currentDirectory = null;

    private final Map<Integer, int[]> identifyParameters = new ConcurrentHashMap<>();
    private final Map<Integer, int[]> verifyParameters = new ConcurrentHashMap<>();
    private final Map<Integer, FingerprintMatcher> prepared = new ConcurrentHashMap<>();
    private int endingColor = 0x0000ff;
    private int bifurcationColor = 0x00ff00;

    public GrFingerNative(GrFinger owner)
    {
      super("GrFingerNative");
      setDaemon(true);
    }

    public void run()
    {
      while (!finished)
      {
        try {
          Runnable event = events.poll(10, TimeUnit.MILLISECONDS);
          if (event != null)
            event.run();
        } catch (InterruptedException e) {
          return;
        }
      }
    }

    public void finish()
    {
      finished = true;
    }

    public void setStatusCallBack(StatusCallBack callBack)
    {
      statusCallBack = callBack;
    }

    public void removeStatusCallBack()
    {
      statusCallBack = null;
    }

    public void setFingerCallBack(String idSensor, FingerCallBack callBack)
    {
      if (callBack != null)
        fingerCallBacks.put(idSensor, callBack);
    }

    public void setImageCallBack(String idSensor, ImageCallBack callBack)
    {
      if (callBack != null)
        imageCallBacks.put(idSensor, callBack);
    }

    public void removeFingerCallBack(String idSensor)
    {
      fingerCallBacks.remove(idSensor);
    }

    public void removeImageCallBack(String idSensor)
    {
      imageCallBacks.remove(idSensor);
    }

    public int GrSetCurrentDirectory_native(byte dir[])
    {
      currentDirectory = new File(fromCString(dir));
      return GrFinger.GR_OK;
    }

    public int GrInitialize_native()
    {
      return GrFinger.GR_OK;
    }

    public int GrFinalize_native()
    {
      prepared.clear();
      return GrFinger.GR_OK;
    }

    public synchronized int GrCapInitialize_native()
    {
      plugged = true;
      events.add(() -> {
        StatusCallBack callBack = statusCallBack;
        if (callBack != null)
          callBack.onPlug(SENSOR);
      });
      return GrFinger.GR_OK;
    }

    public synchronized int GrCapFinalize_native()
    {
      plugged = false;
      capturing = false;
      return GrFinger.GR_OK;
    }

    public synchronized int GrCapStartCapture_native(String idSensor)
    {
      if (!plugged || !SENSOR.equals(idSensor))
        return GR_ERROR_UNKNOWN_SENSOR;
      capturing = true;
      return GrFinger.GR_OK;
    }

    public synchronized int GrCapStopCapture_native(String idSensor)
    {
      if (!plugged || !SENSOR.equals(idSensor))
        return GR_ERROR_UNKNOWN_SENSOR;
      capturing = false;
      return GrFinger.GR_OK;
    }

    public synchronized int GrCapLoadImageFromFile_native(byte fileName[], int compressionRatio)
    {
      if (!capturing)
        return GR_ERROR_NOT_CAPTURING;
      File file = new File(fromCString(fileName));
      if (!file.isAbsolute() && currentDirectory != null)
        file = new File(currentDirectory, file.getPath());
      BufferedImage picture;
      try {
        picture = ImageIO.read(file);
      } catch (Exception e) {
        picture = null;
      }
      if (picture == null)
        return GR_ERROR_READ_FILE;
      int width = picture.getWidth(), height = picture.getHeight();
      byte grey[] = new byte[width * height];
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
        {
          int value;
          if (picture.getType() == BufferedImage.TYPE_BYTE_GRAY)
            value = picture.getRaster().getSample(x, y, 0);
          else
          {
            int rgb = picture.getRGB(x, y);
            value = (299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000;
          }
          grey[y * width + x] = (byte) value;
        }
      FingerprintImage image = new FingerprintImage(grey, width, height, GrFinger.GR_DEFAULT_RES);
      events.add(() -> {
        FingerCallBack fingerCallBack = fingerCallBacks.get(SENSOR);
        ImageCallBack imageCallBack = imageCallBacks.get(SENSOR);
        if (fingerCallBack != null)
          fingerCallBack.onFingerDown(SENSOR);
        if (imageCallBack != null)
          imageCallBack.onImage(SENSOR, image);
        if (fingerCallBack != null)
          fingerCallBack.onFingerUp(SENSOR);
      });
      return GrFinger.GR_OK;
    }

    public int GrExtract_native(byte rawImage[], int width, int height, int resolution, byte template[], int size[], int context)
    {
      if (width < GrFinger.GR_MIN_IMAGE_WIDTH || width > GrFinger.GR_MAX_IMAGE_WIDTH
          || height < GrFinger.GR_MIN_IMAGE_HEIGHT || height > GrFinger.GR_MAX_IMAGE_HEIGHT
          || resolution < GrFinger.GR_MIN_RESOLUTION || resolution > GrFinger.GR_MAX_RESOLUTION
          || rawImage.length < width * height)
        return GR_ERROR_ARGUMENT;
      com.machinezoo.sourceafis.FingerprintImage image = new com.machinezoo.sourceafis.FingerprintImage(
          width, height, rawImage, new FingerprintImageOptions().dpi(resolution));
      byte data[] = new com.machinezoo.sourceafis.FingerprintTemplate(image).toByteArray();
      if (data.length > size[0])
        return GR_ERROR_TEMPLATE_SIZE;
      System.arraycopy(data, 0, template, 0, data.length);
      size[0] = data.length;
      int minutiae = readMinutiae(data).types.length();
      return minutiae < 10 ? 0 : minutiae < 25 ? 1 : 2;
    }

    public int GrVerify_native(byte source[], byte target[], int score[], int context)
    {
      try {
        return match(new FingerprintMatcher(new com.machinezoo.sourceafis.FingerprintTemplate(source)),
            target, score, parameters(verifyParameters, context)[0]);
      } catch (RuntimeException e) {
        return GR_ERROR_INVALID_TEMPLATE;
      }
    }

    public int GrIdentifyPrepare_native(byte template[], int context)
    {
      try {
        prepared.put(context, new FingerprintMatcher(new com.machinezoo.sourceafis.FingerprintTemplate(template)));
      } catch (RuntimeException e) {
        return GR_ERROR_INVALID_TEMPLATE;
      }
      return GrFinger.GR_OK;
    }

    public int GrIdentify_native(byte template[], int score[], int context)
    {
      FingerprintMatcher matcher = prepared.get(context);
      if (matcher == null)
        return GR_ERROR_NOT_PREPARED;
      try {
        return match(matcher, template, score, parameters(identifyParameters, context)[0]);
      } catch (RuntimeException e) {
        return GR_ERROR_INVALID_TEMPLATE;
      }
    }

    private static int match(FingerprintMatcher matcher, byte template[], int score[], int threshold)
    {
      score[0] = (int) Math.round(matcher.match(new com.machinezoo.sourceafis.FingerprintTemplate(template)));
      return score[0] >= threshold ? GrFinger.GR_MATCH : GrFinger.GR_NOT_MATCH;
    }

    public int GrSetIdentifyParameters_native(int threshold, int rotationTolerance, int context)
    {
      return setParameters(identifyParameters, threshold, rotationTolerance, context);
    }

    public int GrSetVerifyParameters_native(int threshold, int rotationTolerance, int context)
    {
      return setParameters(verifyParameters, threshold, rotationTolerance, context);
    }

    public int GrGetIdentifyParameters_native(int threshold[], int rotationTolerance[], int context)
    {
      return getParameters(identifyParameters, threshold, rotationTolerance, context);
    }

    public int GrGetVerifyParameters_native(int threshold[], int rotationTolerance[], int context)
    {
      return getParameters(verifyParameters, threshold, rotationTolerance, context);
    }

    private static int[] parameters(Map<Integer, int[]> kept, int context)
    {
      return kept.computeIfAbsent(context, id -> new int[] { GrFinger.GR_LOW_FRR, GrFinger.GR_ROT_MAX });
    }

    private static int setParameters(Map<Integer, int[]> kept, int threshold, int rotationTolerance, int context)
    {
      int ret = GrFinger.GR_OK;
      if (threshold < GrFinger.GR_MIN_THRESHOLD || threshold > GrFinger.GR_MAX_THRESHOLD)
      {
        threshold = GrFinger.GR_LOW_FRR;
        ret = GrFinger.GR_DEFAULT_USED;
      }
      if (rotationTolerance < GrFinger.GR_ROT_MIN || rotationTolerance > GrFinger.GR_ROT_MAX)
      {
        rotationTolerance = GrFinger.GR_ROT_MAX;
        ret = GrFinger.GR_DEFAULT_USED;
      }
      kept.put(context, new int[] { threshold, rotationTolerance });
      return ret;
    }

    private static int getParameters(Map<Integer, int[]> kept, int threshold[], int rotationTolerance[], int context)
    {
      int values[] = parameters(kept, context);
      threshold[0] = values[0];
      rotationTolerance[0] = values[1];
      return GrFinger.GR_OK;
    }

    public int GrBiometricDisplay_native(byte template[], byte rawImage[], int width, int height, int resolution, int pixels[], int context)
    {
      if (rawImage.length < width * height || pixels.length < width * height)
        return GR_ERROR_ARGUMENT;
      Minutiae minutiae;
      try {
        minutiae = readMinutiae(template);
      } catch (RuntimeException e) {
        return GR_ERROR_INVALID_TEMPLATE;
      }
      for (int i = 0; i < width * height; i++)
        pixels[i] = (rawImage[i] & 0xff) * 0x010101;
      for (int i = 0; i < minutiae.types.length(); i++)
      {
        int bgr = minutiae.types.charAt(i) == 'E' ? endingColor : bifurcationColor;
        if (bgr == GR_IMAGE_NO_COLOR)
          continue;
        int rgb = (bgr & 0xff) << 16 | (bgr & 0xff00) | (bgr >> 16 & 0xff);
        int cx = minutiae.positionsX[i] * width / Math.max(1, minutiae.width);
        int cy = minutiae.positionsY[i] * height / Math.max(1, minutiae.height);
        for (int y = Math.max(0, cy - 2); y <= Math.min(height - 1, cy + 2); y++)
          for (int x = Math.max(0, cx - 2); x <= Math.min(width - 1, cx + 2); x++)
            pixels[y * width + x] = rgb;
      }
      return GrFinger.GR_OK;
    }

    public int GrSetBiometricDisplayColors_native(int nfiqMinutiaeColor, int minutiaeExtractedColor, int crossingColor, int endingColor, int bifurcationColor, int ridgeColor)
    {
      this.endingColor = endingColor;
      this.bifurcationColor = bifurcationColor;
      return GrFinger.GR_OK;
    }

    /**
     * Always reports 1.0 and build 1 in this stub, while a real engine reports its own version.
     */
    public int GrGetGrFingerVersion_native(byte major[], byte minor[])
    {
      major[0] = 1;
      minor[0] = 0;
      return 1;
    }

    /** The minutiae of a SourceAFIS template, read from its CBOR form. */
    public static class Minutiae {
      public int width;
      public int height;
      public int positionsX[];
      public int positionsY[];
      public String types;
    }

    private static Minutiae readMinutiae(byte template[])
    {
      try {
        return new CBORMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(template, Minutiae.class);
      } catch (IOException e) {
        throw new IllegalArgumentException(e);
      }
    }

    private static String fromCString(byte cString[])
    {
      int length = 0;
      while (length < cString.length && cString[length] != 0)
        length++;
      return new String(cString, 0, length);
    }
}
