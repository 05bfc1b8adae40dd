/*
 * Java side of a native fingerprint engine reached through one GrFingerNative object. That object
 * is created by reflection through a private class loader and kept in a static field, so a second
 * live GrFinger is refused. Engine members check that the object exists, use one-element arrays
 * for extra values the native call hands back, and turn any negative return into a
 * GrErrorException carrying that code. Callbacks are stored before the matching native start and
 * removed only after the matching native stop succeeds. finalize ends capture, finalizes the
 * engine, waits for its thread and clears the statics, so a new instance can start.
 */
package com.welvifen.grFinger;

import java.awt.Color;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.lang.reflect.Constructor;

/**
 * Main class of Java wrapper.
 */


public class GrFinger {

  //CONSTRUCTORS
    /**
     * Loads the native wrapper and calls GrInitialize.<br>
     * The current directory is set first when sDir is not null.
     *  @throws	GrErrorException
     */
    private void initialize(String sDir) throws GrErrorException
    {
      // grFingerNative is static, so this branch runs only when no other instance holds the
      // engine.
      if (grFingerNative == null)
      {
        int ret;
        try {
		grFingerNativeClassLoader = new GrFingerNativeClassLoader(this);
                grFingerNativeClass = grFingerNativeClassLoader.loadClass("com.welvifen.grFinger.GrFingerNative");
		Constructor constructor = grFingerNativeClass.getDeclaredConstructor(GrFinger.class);
		grFingerNative = (GrFingerNative) constructor.newInstance(this);
        } catch(Exception e) {
          // Any reflection failure becomes code -1, and the cause is not kept.
          throw new GrErrorException(-1);
        }   
        if(sDir != null)
          grFingerNative.GrSetCurrentDirectory_native(GrFinger.getCString(sDir));
        ret = grFingerNative.GrInitialize_native();         


        // On failure the static is cleared so a later constructor can try again, and livingDead
        // makes this instance's finalize skip teardown; the native thread is never started.
        if (ret < 0)
        {
          grFingerNative = null;
          livingDead = true;
          throw new GrErrorException(ret);
        }
        // Started only after a successful GrInitialize; finalize later waits for it to end.
        grFingerNative.start();
      }
      else
      {
        livingDead = true; // refused: its finalize must not end the living instance's engine
        throw new GrErrorException(-113);
      }
    }

    /**
     * Only subclasses or same-package code can pass a directory; the public constructor passes
     * null.
     */
    protected GrFinger(String sDir) throws GrErrorException
    {
      initialize(sDir);
    }
    
    public GrFinger() throws GrErrorException
    {
      initialize(null);
    }
    
    private static GrFingerNative grFingerNative = null;
    private boolean livingDead = false;
    protected static final int GR_ERROR_NOT_INITIALIZED = -2;

    public static final int GR_OK = 0;
    public static final int GR_MATCH = 1;
    public static final int GR_NOT_MATCH = 0;
    public static final int GR_DEFAULT_USED = 3;
    public static final int GR_DEFAULT_RES = 500;
    public static final int GR_DEFAULT_DIM = 500;
    public static final int GR_MAX_SIZE_TEMPLATE = 10000;
    public static final int GR_MAX_IMAGE_WIDTH = 1280;
    public static final int GR_MAX_IMAGE_HEIGHT = 1280;
    public static final int GR_MAX_RESOLUTION = 1000;
    public static final int GR_MIN_IMAGE_WIDTH = 50;
    public static final int GR_MIN_IMAGE_HEIGHT = 50;
    public static final int GR_MIN_RESOLUTION = 125;
    public static final int GR_MAX_THRESHOLD = 200;
    public static final int GR_MIN_THRESHOLD = 10;
    public static final int GR_VERYLOW_FRR = 25;
    public static final int GR_LOW_FRR = 45;
    public static final int GR_LOW_FAR = 60;
    public static final int GR_VERYLOW_FAR = 80;
    public static final int GR_ROT_MIN = 0;
    public static final int GR_ROT_MAX = 180;

  //DESTRUCTOR
    /**
     * Calls finalizeCapture and GrFinalize in the sequence.
     *  @throws	GrErrorException
     */
    public void finalize() throws Throwable
    {
      // Set for refused or failed instances and after a finished finalize, so a repeated call,
      // explicit or from the collector, does nothing.
      if (livingDead) return;

      if (grFingerNative != null)
      {
        try {
          finalizeCapture(); // invoke finalizeCapture just case user didn't
        } catch (Exception e) {};

        // The GrFinalize code is checked only after cleanup, so the statics are cleared even when
        // it fails.
        int ret = grFingerNative.GrFinalize_native();
        grFingerNative.finish();

        // Polls every 10 ms until the thread ended by finish() is no longer alive; there is no
        // time limit.
        while (grFingerNative.isAlive())  {
          Thread.sleep(10);
        }
        // Dropping the engine, loader and class references lets a new GrFinger initialize; gc and
        // runFinalization are then requested.
        grFingerNative = null;
        grFingerNativeClassLoader = null;
        grFingerNativeClass = null;
        System.gc();
        System.runFinalization();
        if (ret < 0)
        {
          livingDead = true;
          throw (new GrErrorException(ret));
        }
      }
      super.finalize();
      livingDead = true;
    }


  //MEMBERS
    /**
     * Invoke this member was Capture operation is need.
     *  @param	callback		- An user defined callback member.<BR>
     *							    Set to NULL if it wouldn't be used.
     *  @throws	GrErrorException
     */
    public void initializeCapture(StatusCallBack callback) throws GrErrorException
    {
      int ret;
      // As in the other engine members, a missing engine fails with GR_ERROR_NOT_INITIALIZED
      // before any native call.
      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      // The callback is stored before GrCapInitialize_native runs and stays stored even if that
      // call fails.
      grFingerNative.setStatusCallBack(callback);
      ret = grFingerNative.GrCapInitialize_native();
      if (ret < 0)
      {
        throw (new GrErrorException(ret));
      }
    }


    /**
     * Invoke this member was Capture operation isn't needed anymore.<br>
     * Must be called after InitializeCapture!
     *  @throws	GrErrorException
     */
    public void finalizeCapture() throws GrErrorException
    {
      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      int ret = grFingerNative.GrCapFinalize_native();
      // On failure the status callback stays registered, because the removal below is skipped.
      if (ret < 0)
      {
        throw (new GrErrorException(ret));
      }
      // the status callback is no longer needed once capture is finalized
      grFingerNative.removeStatusCallBack();
    }


    /**
     * Starts a capture operation.
     *  @param	camName			- Name of device to capture device.
     *  @param  fingerCallBack	- Finger event notification callback.<br>
     *                            Set to NULL if not used.
     *  @param  imageCallBack	- Image event notification callback.<br>
     *                            Set to NULL if not used.
     *  @throws	GrErrorException
     */
    public void startCapture(String camName, FingerCallBack fingerCallBack, ImageCallBack imageCallBack) throws GrErrorException
    {
      int ret;
      if (grFingerNative == null)
      {
        throw (new GrErrorException(GR_ERROR_NOT_INITIALIZED));
      }
      // Both callbacks are keyed by camName and stored before the native start; they are not
      // removed if it fails.
      grFingerNative.setFingerCallBack(camName, fingerCallBack);
      grFingerNative.setImageCallBack(camName, imageCallBack);
      ret = grFingerNative.GrCapStartCapture_native(camName);
      if (ret < 0)
      {
        throw (new GrErrorException(ret));
      }
    }

    /**
     * Ends the capture operation.
     *  @param	camName			- Camera name be released.  
     *  @throws	GrErrorException
     */
    public void stopCapture(String camName) throws GrErrorException
    {
      int ret;
      if (grFingerNative == null)
      {
        throw (new GrErrorException(GR_ERROR_NOT_INITIALIZED));
      }
      ret = grFingerNative.GrCapStopCapture_native(camName);
      if (ret < 0)
      {
        throw (new GrErrorException(ret));
      }
      // This device's callbacks are dropped only after the native stop succeeds.
      grFingerNative.removeFingerCallBack(camName);
      grFingerNative.removeImageCallBack(camName);
    }


    /**
     * Loads an image file
     *  @param	sFilename			- filename to be loaded 
     *  @throws	GrErrorException
     */
    public void loadImageFromFile(String sFilename,int compressionRatio) throws GrErrorException
    {
      int ret;
      if (grFingerNative == null)
      {
        throw (new GrErrorException(GR_ERROR_NOT_INITIALIZED));
      }
      // The path is passed as a NUL-terminated byte array; compressionRatio is passed through
      // unchanged.
      ret = grFingerNative.GrCapLoadImageFromFile_native(GrFinger.getCString(sFilename), compressionRatio);
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }
    }

    /**
     * Creates a fingerprint template based in a fingerprint image.
     *  @param	grFI		    - fingerprint image object.
     *  @throws	GrErrorException
     */
    public FingerprintTemplate extract(FingerprintImage grFI,Context grContext) throws GrErrorException
    {
      int ret;
      int arg[];

      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      // arg[0] goes in as the buffer capacity and is read back as the template length. If the
      // native side writes 812, the template keeps 812 of the 10000 bytes, together with the
      // non-negative return code.
      byte tmp[] = new byte[GR_MAX_SIZE_TEMPLATE];
      arg = new int[1];
      arg[0] = GR_MAX_SIZE_TEMPLATE;
      ret = grFingerNative.GrExtract_native(grFI.getRawImage(), grFI.getWidth(), grFI.getHeight(), grFI.getResolution(), tmp, arg,grContext.getId());
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }

      return (new FingerprintTemplate(tmp, arg[0], ret));
    }

    /**
     * Performs a one-to-one template matching operation.
     *  @param	sourceTemplate  - Source fingerprint template.
     *  @param	targetTemplate  - Target fingerprint template.
     *  @throws	GrErrorException
     */
    public MatchingResult verify(FingerprintTemplate sourceTemplate, FingerprintTemplate targetTemplate,Context grContext) throws GrErrorException
    {
      int ret;
      int mi[];

      if (grFingerNative == null)
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);

      // mi[0] is filled by the native call and paired with the non-negative return code in the
      // MatchingResult.
      mi = new int[1];
      ret = grFingerNative.GrVerify_native(sourceTemplate.getData(), targetTemplate.getData(), mi,grContext.getId());
      if (ret < 0)
        throw new GrErrorException(ret);

      return (new MatchingResult(ret, mi[0]));
    }

    /**
     * Starts the identification caches.
     *  @param	databaseTemplate	- Database template.
     *  @throws	GrErrorException
     */
    public void identifyPrepare(FingerprintTemplate databaseTemplate,Context grContext) throws GrErrorException
    {
      int ret;
      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      ret = grFingerNative.GrIdentifyPrepare_native(databaseTemplate.getData(),grContext.getId());
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }
    }

    public MatchingResult identify(FingerprintTemplate sourceTemplate,Context grContext) throws GrErrorException
    {
      int ret;
      int arg[];

      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      arg = new int[1];
      // Same shape as verify: arg[0] is filled by the native call and paired with the return code.
      ret = grFingerNative.GrIdentify_native(sourceTemplate.getData(), arg,grContext.getId());
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }

      return (new MatchingResult(ret, arg[0]));
    }

    public int setIdentifyParameters(MatchParameters matchParameters,Context grContext) throws GrErrorException
    {
      int ret;
      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      // Threshold first, then rotation tolerance; the non-negative native code is returned rather
      // than discarded.
      ret = grFingerNative.GrSetIdentifyParameters_native(matchParameters.getThreshold(), matchParameters.getRotationTolerance(),grContext.getId());
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }
      return ret;
    }

    public int setVerifyParameters(MatchParameters matchParameters,Context grContext) throws GrErrorException
    {
      int ret;
      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      ret = grFingerNative.GrSetVerifyParameters_native(matchParameters.getThreshold(), matchParameters.getRotationTolerance(),grContext.getId());
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }
      return ret;
    }

    public MatchParameters getIdentifyParameters(Context grContext) throws GrErrorException
    {
      int ret;
      int arg1[];
      int arg2[];

      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      arg1 = new int[1];
      arg2 = new int[1];
      // arg1 and arg2 go to MatchParameters in the same positions as the threshold and
      // rotation-tolerance arguments the setters pass.
      ret = grFingerNative.GrGetIdentifyParameters_native(arg1, arg2,grContext.getId());
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }

      return (new MatchParameters(arg1[0], arg2[0]));
    }

    public MatchParameters getVerifyParameters(Context grContext) throws GrErrorException
    {
      int ret;
      int arg1[];
      int arg2[];

      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      arg1 = new int[1];
      arg2 = new int[1];
      ret = grFingerNative.GrGetVerifyParameters_native(arg1, arg2,grContext.getId());
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }

      return (new MatchParameters(arg1[0], arg2[0]));
    }

    public ImageProducer getBiometricDisplay(FingerprintTemplate grFT, FingerprintImage grFI,Context grContext) throws GrErrorException
    {
      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }
      // One int per pixel, filled by the native call; for example, a 500 x 500 image needs 250000
      // entries.
      int pixels[] = new int[grFI.getHeight() * grFI.getWidth()];
      int ret = grFingerNative.GrBiometricDisplay_native(grFT.getData(),
      grFI.getRawImage(), grFI.getWidth(), grFI.getHeight(), grFI.getResolution(),
      pixels,grContext.getId());
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }
      // Each int is read as 0xRRGGBB with no alpha. Offset 0 and a scan width equal to the image
      // width mean the rows are packed back to back.
      DirectColorModel rgb = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
      MemoryImageSource memoryImage = new MemoryImageSource(grFI.getWidth(),
      grFI.getHeight(), rgb, pixels, 0, grFI.getWidth());
      return (memoryImage);
    }

    /**
     * Integer.MAX_VALUE >> 2 is 0x1FFFFFFF, above any 24-bit colour, so it cannot match a real
     * colour and marks a colour left unset.
     */
    private static final int GR_IMAGE_NO_COLOR = Integer.MAX_VALUE >> 2;

    /**
     * Packs blue into the high byte and red into the low one, the reverse of the display model's
     * RGB, and drops alpha. For example, Color(255, 128, 0) gives 0x0080FF.
     */
    private int getBGR(Color color)
    {
      if (color == null)
        return GR_IMAGE_NO_COLOR;
      else
        return (color.getBlue() << 16) | (color.getGreen() << 8) | (color.getRed());
    }

    public void setBiometricDisplayColors(Color nfiqMinutaeColor, Color minutaeExtractedColor,Color displayCrossingColor, Color displayEndingColor, Color displayBifurcationColor,Color displayRidgeColor) throws GrErrorException
    {
      if (grFingerNative == null)
      {
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);
      }

      // Any null argument is sent as GR_IMAGE_NO_COLOR.
      int ret = grFingerNative.GrSetBiometricDisplayColors_native( getBGR(nfiqMinutaeColor), getBGR(minutaeExtractedColor), getBGR(displayCrossingColor), getBGR(displayEndingColor), getBGR(displayBifurcationColor), getBGR(displayRidgeColor));
      if (ret < 0)
      {
        throw new GrErrorException(ret);
      }
    }

    /**
     * Retrieves the version of the GrFinder presently used
     *
     */
    public Version getVersion() throws GrErrorException
    {
      if (grFingerNative == null)
        throw new GrErrorException(GR_ERROR_NOT_INITIALIZED);

      byte major[] = new byte[1];
      byte minor[] = new byte[1];
      // Major and minor come back through one-byte arrays; the build number is the call's return
      // value.
      int build = grFingerNative.GrGetGrFingerVersion_native(major, minor);
      return (new Version(major[0], minor[0], build));
    }
    
  //UTIL
  /**
   * Returns current GrFingerNative java object 
   */

	  protected GrFingerNative getGrFingerNative() {
		// Returns the shared engine, or null before initialization or after finalize.
		return grFingerNative;
	}
    
    /**
     * Converts a java style string to a classic C NULL terminated string.
     */
    protected static byte[] getCString(String sJava)
    {
      // getBytes uses the platform default charset, and the copy gets one extra zero byte, so
      // "abc" becomes the four bytes a, b, c, 0.
      byte raw[] = sJava.getBytes();
      byte pcRet[] = new byte[raw.length+1];
      System.arraycopy(raw, 0, pcRet, 0, raw.length);
      pcRet[raw.length] = 0;
      return pcRet;
    }    
	  private static class GrFingerNativeClassLoader extends ClassLoader {

		private final GrFinger owner;

		public GrFingerNativeClassLoader(GrFinger owner) {
			// The parent is the loader that loaded this class, so lookups go to it first.
			super(GrFingerNativeClassLoader.class.getClassLoader());
			this.owner = owner;
		}
	  }

	  /**
	   * Kept static next to grFingerNative and cleared together with it in finalize.
	   */
	  private static GrFingerNativeClassLoader grFingerNativeClassLoader = null;

	  private static Class grFingerNativeClass = null;


}
