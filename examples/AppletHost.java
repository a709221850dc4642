/*
 * Stands in for the browser that loads the applet from the monitoring server's page: it reads the
 * page, takes the size and the parameters of its <applet> tag, gives the applet a stub and a
 * context, puts it in a window of the tag's size and calls init() and start().
 * Run: java -cp target/aspira.jar examples/AppletHost.java http://127.0.0.1:8080/aspira.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The applet API types are deprecated for removal, and this keeps the compiler from warning at
 * each use.
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
	final URL page;
	/**
	 * Keys are stored in lower case, so getParameter matches names regardless of case.
	 */
	final Map<String, String> params = new HashMap<>();
	/**
	 * Keys are kept as given, and a second setStream with the same key replaces the earlier
	 * stream.
	 */
	final Map<String, InputStream> streams = new HashMap<>();
	Applet applet;
	Frame frame;

	AppletHost(URL page) {
		this.page = page;
	}

	static String attribute(String tag, String name) {
		// The name goes into the pattern unescaped. Quotes are optional, and the value ends at a
		// quote, whitespace or '>', so width=800 and width="800" both give "800". No match gives
		// null, and main then fails on code, width or height.
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"?([^\"\\s>]*)", Pattern.CASE_INSENSITIVE).matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	public static void main(String args[]) throws Exception {
		AppletHost host = new AppletHost(new URL(args[0]));
		String html;
		try (InputStream in = host.page.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Only the first applet tag is used, and its body ends at the first closing tag.
		Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		if (!tag.find())
			throw new IllegalArgumentException("no <applet> tag in " + args[0]);
		// A param is found only when name comes before value and both are in double quotes. A
		// repeated name keeps its last value.
		Matcher param = Pattern.compile("<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
		while (param.find())
			host.params.put(param.group(1).toLowerCase(), param.group(2));
		// "Aspira.class" becomes "Aspira", which is loaded from the classpath this host runs with.
		String code = attribute(tag.group(1), "code").replaceAll("\\.class$", "");
		host.applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		// The stub is set before init, so parameters and the code base are available there.
		host.applet.setStub(host);
		host.frame = new Frame(host.page.toString());
		host.frame.add(host.applet);
		host.frame.pack();
		// The tag's size is for the applet, so the frame adds its insets: width 800 with 8-pixel
		// side insets gives 816.
		host.frame.setSize(Integer.parseInt(attribute(tag.group(1), "width")) + host.frame.getInsets().left + host.frame.getInsets().right,
				Integer.parseInt(attribute(tag.group(1), "height")) + host.frame.getInsets().top + host.frame.getInsets().bottom);
		host.frame.setVisible(true);
		host.applet.init();
		host.applet.start();
		// This lays out the components that init and start added after the frame was shown.
		host.frame.validate();
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		try {
			return new URL(page, ".");
		} catch (Exception e) {
			return page;
		}
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * Resize requests are ignored, so the window keeps the tag's size.
	 */
	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	/** The browser leaves the page: the applet is stopped and destroyed, and the host ends. */
	public void showDocument(URL url) {
		System.out.println("showDocument " + url);
		// The applet is stopped, then destroyed, as when a page is left. System.exit then ends the
		// whole process.
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	public void showDocument(URL url, String target) {
		// The target is ignored.
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
