import static org.junit.jupiter.api.Assertions.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The test's own host: the stand-in server of stubs/, the page's parameters, an AppletStub and an
 * AppletContext that records the pages it is asked to show.
 */
@SuppressWarnings("removal")
abstract class AppletTestBase {
	AspiraServer server;
	int port;
	Aspira applet;
	final List<String> shownDocuments = new ArrayList<>();

	/**
	 * A saved configuration as saveAll writes it: the three cabinets (devices 0, 1, 2, all with the
	 * defrost check) in slot 0, the two cold rooms in slot 1, the rack's first set point.
	 */
	static final String CLASSES = "\nTIMES|4|60|720|\nCLASS|0|Cabinets|3|0|0|0|1|2\nDCLIST|1|1|1\nOTHERCLASS|0|0|\n"
			+ "CLASS|1|Rooms|2|0|0|3|4\nDCLIST|0|1\nOTHERCLASS|0|0|\nREGULATION|60|10|3|2|4|5|5|10|106|1|0|25|5|0|\n";

	@BeforeEach
	void startServer() throws Exception {
		server = new AspiraServer(Path.of("stubs"));
		port = server.start(0);
	}

	@AfterEach
	void stopAll() throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		server.stop();
	}

	/** The applet as its host starts it: parameters from the page, init() then start(). */
	Aspira start() throws Exception {
		Aspira a = create();
		a.init();
		a.start();
		return applet = a;
	}

	Aspira create() throws Exception {
		Map<String, String> params = new HashMap<>();
		Matcher m = Pattern.compile("<param name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(Files.readString(Path.of("stubs/www/aspira.html")));
		while (m.find())
			params.put(m.group(1), m.group(2));
		URL page = new URL("http://127.0.0.1:" + port + "/aspira.html");
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class}, (p, method, args) -> {
			if (method.getName().equals("showDocument"))
				shownDocuments.add(args[0].toString());
			return null;
		});
		Aspira a = new Aspira();
		a.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return page;
			}

			public URL getCodeBase() {
				return page;
			}

			public String getParameter(String name) {
				return params.get(name);
			}

			public AppletContext getAppletContext() {
				return context;
			}

			public void appletResize(int width, int height) {
			}
		});
		return applet = a;
	}

	/** A click on a button or menu item that carries this command, on the event thread. */
	static void fire(ActionListener target, String command) {
		EventQueue.invokeLater(() -> target.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, command)));
	}

	void fire(String command) {
		fire(applet, command);
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!edt(condition))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for: " + what);
			else
				Thread.sleep(50);
	}

	static boolean showing(Window w) {
		return w != null && w.isShowing();
	}

	static <T> T edt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** The first component of that type under c that matches. */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Starts with the engine running on the saved classes, then View Data for the first class. */
	JTable results() throws Exception {
		saved(CLASSES);
		server.active = "1";
		start();
		fire("saveAll");
		await("engine block in effect", () -> server.engineInEffect.contains("CLASS|0|Cabinets"));
		fire("operView");
		await("class choice", () -> showing(applet.opclassWindow));
		fire("opCalc");
		await("results window", () -> showing(applet.resWindow));
		return edt(() -> find(applet.resWindow.getContentPane(), JTable.class, t -> t.getColumnCount() == 13));
	}

	/** The server's saved configuration before the applet starts, as an earlier save left it. */
	void saved(String config) {
		server.config = config;
	}
}
