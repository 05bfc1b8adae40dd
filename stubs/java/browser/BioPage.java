/*
 * Stand-in for a browser with the Java plug-in and the page that holds BioApplet, which no browser here
 * has. It is the page's window: its document has the form TotvsBioForm with the field digital, and its
 * script has the config and fingerprints functions and the callbacks, each printing its name and what
 * it got. Like a browser it creates the applet, calls init() and start(), and destroy() before it ends.
 * Arguments: [CONFIG [FINGERPRINTS]], e.g. NITGEN,1,1 or NITGEN,3,1 A,B,C,D.
 */
package browser;

import com.renronor.BioApplet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import netscape.javascript.JSObject;

public class BioPage extends JSObject {

    private final String config;
    private final String fingerprints;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final JSObject document = new Element(Map.of("TotvsBioForm", new Element(Map.of("digital", new Element(Map.of())))));

    public BioPage(String config, String fingerprints) {
        this.config = config;
        this.fingerprints = fingerprints;
    }

    /** An element of the page's document, with its members. */
    private static class Element extends JSObject {
        private final Map<String, JSObject> members;

        Element(Map<String, JSObject> members) {
            this.members = members;
        }

        public Object getMember(String name) {
            return members.get(name);
        }

        public Object call(String methodName, Object[] args) {
            throw new IllegalArgumentException(methodName + " is not a function");
        }
    }

    public Object getMember(String name) {
        return "document".equals(name) ? document : null;
    }

    public Object call(String methodName, Object[] args) {
        if ("bioConfig".equals(methodName) && config != null) {
            return config;
        }
        if ("bioFingerprints".equals(methodName) && fingerprints != null) {
            return fingerprints;
        }
        // Other names throw IllegalArgumentException here. A browser's JSObject.call reports a
        // missing function with JSException.
        if (!methodName.matches("bio(Error|Capture|Verify|VerifyMatch)")) {
            throw new IllegalArgumentException(methodName + " is not a function");
        }
        String line = methodName + ": " + args[0];
        System.out.println(line);
        received.add(line);
        return null;
    }

    /** Loads the applet and runs the page's script; hands back what the callbacks got, up to the first result. */
    public List<String> open() throws InterruptedException {
        BioApplet applet = new BioApplet();
        JSObject.setWindow(applet, this);
        applet.init();
        applet.start();

        applet.SetDebug(Boolean.getBoolean("bio.debug"));
        applet.SetCbError("bioError");
        if (config != null) {
            applet.ConfigCb("bioConfig");
        }
        applet.CaptureCb("bioCapture");
        applet.VerifyCb("bioVerify");
        applet.VerifyMatchCb("bioVerifyMatch");
        applet.VerifyMatchFpCb("bioFingerprints");
        applet.TotvsBioStart();

        List<String> calls = new ArrayList<>();
        for (String line; (line = received.poll(5, TimeUnit.SECONDS)) != null; ) {
            calls.add(line);
            if (!line.startsWith("bioError")) {
                break;
            }
        }
        applet.stop();
        applet.destroy();
        return calls;
    }

    public static void main(String[] args) throws InterruptedException {
        new BioPage(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null).open();
    }
}
