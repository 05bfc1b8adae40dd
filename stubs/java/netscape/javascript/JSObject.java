/*
 * Stand-in for the browser Java plug-in's LiveConnect class, which no browser here has:
 * the page's objects implement getMember and call; getWindow hands back the window of
 * the page that holds the applet, as the page stand-in set it with setWindow.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JSObject {

    private static final Map<Applet, JSObject> windows = new ConcurrentHashMap<>();

    public static void setWindow(Applet applet, JSObject window) {
        windows.put(applet, window);
    }

    /**
     * An applet with no window set gives null in this stub, unlike the plug-in, which throws
     * JSException.
     */
    public static JSObject getWindow(Applet applet) {
        return windows.get(applet);
    }

    public abstract Object getMember(String name);

    public abstract Object call(String methodName, Object[] args);
}
