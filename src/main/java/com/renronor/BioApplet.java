/*
 * Lets a web page drive a native fingerprint library through the JavaScript bridge. init starts a
 * BioControl polling thread and looks up the page's window, document and form. The page registers
 * JavaScript function names with the setters and then calls TotvsBioStart, which only raises a
 * flag. The poller then runs TotvsBioAction, which reads the device, operation and auth type from
 * the config callback, loads the device library once, and passes the native result to that
 * operation's callback. Messages go to the error callback when one is set, and to a dialog
 * otherwise.
 */
package com.renronor;

import java.applet.Applet;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class BioApplet extends Applet {

    /**
     * Handles into the page, set in init; they are static, so every applet instance in the JVM
     * shares them.
     */
    static JSObject m_MainWindow = null;
    static JSObject m_DocumentPage = null;
    static JSObject m_UserForm = null;
    static JSObject m_formfield = null;
    /**
     * Set once System.loadLibrary succeeds. From then on LoadTotvsBio returns true at once,
     * whatever device name it is given.
     */
    static boolean m_bLibray = false;

    /**
     * Written by TotvsBioStart on the page-call thread and read by the BioControl thread, hence
     * volatile.
     */
    static volatile boolean m_ExecuteAction = false;
    static boolean m_bDebug = false;

    /**
     * Name of a JavaScript function on the window; when set, mostrarMensagem calls it with the
     * message text instead of opening a dialog.
     */
    private static String m_CallBackError = null;

    /**
     * Names of the JavaScript functions that receive the native result of operation 1, 2 and 3; a
     * null name makes handleResult show the result as a message instead.
     */
    private static String m_CallBackCapture = null;
    private static String m_CallBackVerify = null;
    private static String m_CallBackVerifyMatch = null;
    /**
     * Called with no arguments to get the four comma-separated values for operation 3; the config
     * callback below is likewise called with no arguments.
     */
    private static String m_CallBackVerifyMatchFpCb = null;
    private static String m_CallBackConfig = null;

    public static BioControl m_BioControl = null;

    enum OS {
        Windows,
        Linux,
        MacOS
    };

    private static OS so = null;

    /**
     * Bound to the library loaded by LoadTotvsBio; calling any of them before that load succeeds
     * throws UnsatisfiedLinkError.
     */
    private static native String FK_Init(boolean nHandle);

    private static native String FK_Close(int nHandle);

    private static native String FK_Capture();

    private static native String FK_Verify(String sPath1, String sPath2);

    private static native String FK_VerifyServer();

    private static native String FK_VerifyMatch(String sBase64_1, String sBase64_2, String sBase64_3, String sBase64_4);

    private static native void FK_SetAuthType(int authType);

    @Override
    public void init() {
        m_BioControl = new BioControl("BioControl");
        String os = System.getProperty("os.name");

        System.out.println("BioApplet version =>" + DefVersion());
        System.out.println("Versions: " + os + ", v" + System.getProperty("os.version") + ", " + System.getProperty("os.arch") + ", Java " + System.getProperty("java.version"));

        if (os.startsWith("Windows")) {
            so = OS.Windows;
        } else if (os.startsWith("Linux")) {
            so = OS.Linux;
        } else if (os.startsWith("Mac")) {
            so = OS.MacOS;
        }

        try {
            m_BioControl.start();

            // getting the JSObject of Browser, the my application page and applet object
            m_MainWindow = JSObject.getWindow(this);
            // Each lookup depends on the one before it: if the document is missing, m_UserForm
            // stays null and the form message below is shown as well.
            m_DocumentPage = (JSObject) m_MainWindow.getMember("document");
            if (m_DocumentPage != null) {
                m_UserForm = (JSObject) m_DocumentPage.getMember("TotvsBioForm");
            } else {
                mostrarMensagem("BioApplet, documentPage TotvsBioForm fail.");
            }
            if (m_UserForm != null) {
                m_formfield = (JSObject) m_UserForm.getMember("digital");
            } else {
                mostrarMensagem("BioApplet, documentPage UserForm fail.");
            }

        } catch (Exception e) {
            mostrarMensagem("BioApplet, Init error: " + e.toString());
        }
    }

    public void TotvsBioStart() {
        // Only raises the flag; BioControl runs the action on its own thread at its next poll, up
        // to about 500 ms later.
        m_ExecuteAction = true;
    }

    /**
     * Returns nothing: results reach the page only through callbacks, and any exception, including
     * a non-numeric config field, goes to tratarExecao.
     */
    public static void TotvsBioAction() {
        // local varibles
        // configuration
        String deviceName = null;
        String sOperation = null;
        String sTypeAuth = null;

        try {

            if (m_bDebug) {
                System.out.println("BioApplet, TotvsBioAction");
            }
            m_ExecuteAction = false;

            if (m_CallBackConfig != null) {
                if (m_bDebug) {
                    System.out.println("BioApplet, Executing Config Callback: " + m_CallBackConfig);
                }
                // The returned text is split on commas: "ABC,3,2" gives device ABC, operation 3
                // and auth type 2, while "ABC" leaves the last two null.
                Object evalret = m_MainWindow.call(m_CallBackConfig, null);
                String CallBuffer = evalret.toString();
                if (m_bDebug) {
                    System.out.println("BioApplet, CallBuffer: " + CallBuffer);
                }
                String[] aConfig = CallBuffer.split(",");
                if (m_bDebug) {
                    System.out.println("BioApplet, aConfig.length: " + aConfig.length);
                }
                if (aConfig.length > 0) {
                    deviceName = aConfig[0];
                    sOperation = aConfig.length > 1 ? aConfig[1] : null;
                    sTypeAuth = aConfig.length > 2 ? aConfig[2] : null;
                }
            } else {
                mostrarMensagem("BioApplet, Config Callback no defined. Use method ConfigCb to define it. ");
            }

            // Each missing field is reported and replaced, so with no config callback at all the
            // action still runs operation 1 with auth type 1.
            if (deviceName == null) {
                mostrarMensagem("BioApplet, Device not configured. Using standard NITGEN.");
                deviceName = "NITGEN";
            }
            if (sOperation == null) {
                mostrarMensagem("BioApplet, Operation not configured. Using standard CAPTURA.");
                sOperation = "1";
            }
            if (sTypeAuth == null) {
                mostrarMensagem("BioApplet, Autenticathion not configured. Using standard manufacturer.");
                sTypeAuth = "1";
            }

            int iTypeAuth = Integer.parseInt(sTypeAuth);

            if (m_bDebug) {
                System.out.println("\n\nBioApplet, Configuration");
                System.out.println("BioApplet, Callback Config: " + m_CallBackConfig);
                System.out.println("BioApplet, Device: " + deviceName);
                System.out.println("BioApplet, Authentication Type: " + sTypeAuth);
                System.out.println("BioApplet, Operation: " + sOperation + "\n\n");
            }

            int iOperation = Integer.parseInt(sOperation);

            // The library must be loaded before the first native call below; when LoadTotvsBio
            // returns false, it has already reported the reason.
            if (!LoadTotvsBio(deviceName)) {
                return;
            }
            FK_SetAuthType(iTypeAuth);
            
            // Any operation number other than 1, 2 or 3 does nothing, even though the library has
            // been loaded and the auth type set.
            switch (iOperation) {
                case 1:
                    if (m_bDebug) {
                        System.out.println("BioApplet, Executing FK_Capture");
                    }

                    handleResult("FK_Capture", m_CallBackCapture, FK_Capture());
                    break;
                case 2:
                    if (m_bDebug) {
                        System.out.println("BioApplet, Executing FK_VerifyServer");
                    }

                    handleResult("FK_VerifyServer", m_CallBackVerify, FK_VerifyServer());
                    break;
                case 3:
                    if (m_bDebug) {
                        System.out.println("BioApplet, Executing FK_VerifyMatch");
                    }

                    Object evalret = m_MainWindow.call(m_CallBackVerifyMatchFpCb, null);
                    String sMatchFp = evalret.toString();
                    String[] aMatchFp = sMatchFp.split(",");

                    // Checks max(4, length) entries, so there must be at least four and each must
                    // be non-empty: "a,b,c" fails at index 3 and "a,,c,d" at index 1. Entries past
                    // the fourth are checked but not passed on.
                    for (int i = 0; i < Math.max(4, aMatchFp.length); i++) {
                        if (i >= aMatchFp.length || aMatchFp[i] == null || aMatchFp[i].isEmpty()) {
                            mostrarMensagem("BioApplet, Invalid fingerprint " + i + " to match.");
                            return;
                        }
                    }

                    handleResult("FK_VerifyMatch", m_CallBackVerifyMatch, FK_VerifyMatch(aMatchFp[0], aMatchFp[1], aMatchFp[2], aMatchFp[3]));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            tratarExecao(e);
        }
    }
    
    static Boolean LoadTotvsBio(String deviceName) {
        if (m_bLibray) {
            return true;
        }
        
        if (m_bDebug) {
            System.out.println("\n\nBioApplet, LoadTotvsBio('" + deviceName + "')\n");
        }
        
        if (deviceName != null && !deviceName.isEmpty()) {
            // For example, "ABC" gives bio_abc, which System.loadLibrary looks for as bio_abc.dll
            // on Windows or libbio_abc.so on Linux.
            String LibraryName = "bio_" + deviceName.toLowerCase();
            if (m_bDebug) {
                System.out.println("BioApplet, library name: '" + LibraryName + "', java.library.path: '" + System.getProperty("java.library.path") + "'");
            }
            try {
                System.loadLibrary(LibraryName);

                if (m_bDebug) {
                    System.out.println("\nBioApplet, the library " + LibraryName + " was sucessfull loaded\n");
                }

                m_bLibray = true;
            } catch (Exception | UnsatisfiedLinkError ex) {
                tratarExecao(ex);
                return false;
            }
            return true;
        }
        // A null or empty device name is shown in a dialog directly, bypassing the error callback.
        JOptionPane.showMessageDialog(null, "Device not specified.", "BioApplet", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    public void SetDebug(boolean bDbg) {
        m_bDebug = bDbg;
        if (m_bDebug) {
            System.out.println("BioApplet, Debug is " + m_bDebug);
        }
    }

    /**
     * Unlike the other setters, this rejects a null or empty name and keeps the previous error
     * callback; the return value tells whether the name was accepted.
     */
    public boolean SetCbError(String cbfunc) {
        if (cbfunc == null || cbfunc.length() <= 0) {
            return false;
        }

        m_CallBackError = cbfunc;
        if (m_bDebug) {
            System.out.println("BioApplet, Error callback was changed to " + m_CallBackError);
        }

        return true;
    }

    public void CaptureCb(String cfunc) {
        m_CallBackCapture = cfunc;
        if (m_bDebug) {
            System.out.println("BioApplet, Capture callback was changed to " + m_CallBackCapture);
        }
    }

    public void VerifyCb(String cbfunc) {

        m_CallBackVerify = cbfunc;
        if (m_bDebug) {
            System.out.println("BioApplet, Capture callback was changed to " + m_CallBackVerify);
        }
    }

    public void VerifyMatchCb(String cbfunc) {
        m_CallBackVerifyMatch = cbfunc;
        if (m_bDebug) {
            System.out.println("BioApplet, VerifyMatch callback was changed to " + m_CallBackVerifyMatch);
        }
    }

    public void VerifyMatchFpCb(String cbfunc) {

        m_CallBackVerifyMatchFpCb = cbfunc;
        if (m_bDebug) {
            System.out.println("BioApplet, VerifyMatchFpCb callback was changed to " + m_CallBackVerifyMatchFpCb);
        }
    }

    public void ConfigCb(String cbfunc) {

        m_CallBackConfig = cbfunc;
        if (m_bDebug) {
            System.out.println("BioApplet, Config callback was changed to " + m_CallBackConfig);
        }
    }

    public String DefVersion() {
        return "1017";
    }

    /**
     * A null result is reported as an error. Otherwise the result is passed as the only argument
     * to the named function, or shown as a message when no function is named.
     */
    public static void handleResult(String method, String callBack, String result) {
        if (m_bDebug) {
            System.out.println("BioApplet, " + method + ", callBack: " + callBack + ", return: " + result);
        }

        if (result == null) {
            mostrarMensagem("BioApplet, Invalid string on verify.");
            return;
        }

        if (callBack == null) {
            mostrarMensagem("Callback not set, " + method + " return: " + result);
        } else {
            m_MainWindow.call(callBack, new Object[] { result });
        }
    }

    public static void tratarExecao(Throwable ex) {
        ex.printStackTrace();
        mostrarMensagem(ex.toString());
    }

    /**
     * Always prints to standard output. The dialog is modal and blocks the calling thread until it
     * is closed, which on the BioControl thread pauses polling.
     */
    private static void mostrarMensagem(String msg) {
        System.out.println(msg);

        if (m_CallBackError == null) {
            JOptionPane.showMessageDialog(null, msg, "BioApplet", JOptionPane.INFORMATION_MESSAGE);
        } else {
            m_MainWindow.call(m_CallBackError, new Object[] { msg });
        }
    }

    @Override
    public void destroy() {
        if ( m_bDebug ) {
            System.out.println("BioApplet, Executing destroy on BioApplet.");
        }
        // Ends BioControl's loop: Thread.sleep throws InterruptedException, at once if the thread
        // was mid-action when interrupted.
        m_BioControl.interrupt();
    }
}
