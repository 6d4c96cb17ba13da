/*
 * Stand-in for the browser plug-in's JavaScript bridge, which no JVM here has:
 * only the members that applets.Main calls. eval prints the script that the
 * page would run.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String script) {
		System.err.printf("eval: %s%n", script);
		return null;
	}
}
