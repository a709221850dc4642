/*
 * Tests the graph window end to end: drawing from the results, zooming by mouse, panning by arrow
 * keys, the Reset, toggle and Manual scale menus, and saving and loading data files. Mouse and key
 * events are sent straight to thisGraph on the event thread, so each view change is done when the
 * helper returns. Menu items are clicked later on the event thread, and file dialogs are answered
 * by a polling daemon thread. view prints the visible ranges in a form the assertions compare
 * whole.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: Results > Graph Results; jobs 13 and 14: the graph window's look, Tools > Save and Load. */
class GraphTest extends AppletTestBase {
	/**
	 * JUnit gives each test a fresh directory, so saved files never carry over.
	 */
	@TempDir
	Path dir;

	/** Graph Results, Graph Data with the devices of the first result row. */
	GraphApplet graph() throws Exception {
		// results leaves the results window open, which graphOfResults needs.
		results();
		return graphOfResults();
	}

	/** Graph Results, Graph Data on the results window already open. */
	GraphApplet graphOfResults() throws Exception {
		fire("graphRes");
		await("device selection", () -> showing(applet.graphWindow));
		fire("graphDo");
		// myGraph is set when the graph is built, so the wait checks both that it exists and that
		// it is showing.
		await("graph window", () -> applet.myGraph != null && applet.myGraph.isShowing());
		return applet.myGraph;
	}

	static void click(GraphApplet g, int x, int y, int modifiers) throws Exception {
		edt(() -> {
			g.justGotFocus = false;
			// A single click with count 1 at (x, y) carrying the given button and modifier mask;
			// dispatchEvent handles it before returning.
			g.thisGraph.dispatchEvent(new MouseEvent(g.thisGraph, MouseEvent.MOUSE_CLICKED, 0, modifiers, x, y, 1, false));
			return null;
		});
	}

	static void key(GraphApplet g, int code) throws Exception {
		edt(() -> {
			// Only a key press is sent; arrow keys carry no character, hence CHAR_UNDEFINED.
			g.thisGraph.dispatchEvent(new KeyEvent(g.thisGraph, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/** Picks the graph window's menu item with this label. */
	static void menu(GraphApplet g, String label) throws Exception {
		// Searches every item of every menu and returns the first whose text matches.
		javax.swing.JMenuItem item = edt(() -> {
			for (int m = 0; m < g.mb.getMenuCount(); m++)
				for (int i = 0; i < g.mb.getMenu(m).getItemCount(); i++)
					if (g.mb.getMenu(m).getItem(i).getText().equals(label))
						return g.mb.getMenu(m).getItem(i);
			return null;
		});
		// The click is posted, not waited for, so a handler that opens a modal dialog, such as the
		// file dialog of Save or Load, does not hold the test thread.
		EventQueue.invokeLater(item::doClick);
	}

	static String view(GraphApplet g) {
		// Prints the x bounds as longs and the y bounds as floats, e.g. "1000..2000 0.0..50.0".
		return g.disp_start_x + ".." + g.disp_end_x + " " + g.disp_start_y + ".." + g.disp_end_y;
	}

	/** Answers the next file dialog with this file, as a user picking it would. */
	static void answerFileDialog(Path file) {
		// Polls every 50 ms, up to 300 times, about 15 seconds. The first showing file dialog gets
		// the file, and hiding it returns control to the code that opened it.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof FileDialog && w.isShowing()) {
						FileDialog fd = (FileDialog) w;
						EventQueue.invokeLater(() -> {
							fd.setDirectory(file.getParent().toString());
							fd.setFile(file.getFileName().toString());
							fd.setVisible(false);
						});
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon, a poller whose dialog never appears does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@Test
	void graphResultsDrawsTheFirstRowsDevicesAndTheSetPoint() throws Exception {
		results();
		fire("graphRes");
		await("device selection", () -> showing(applet.graphWindow));
		assertEquals("Graph Device Selection", applet.graphWindow.getTitle());
		List<String> firstRow = new ArrayList<>();
		for (int pos = 0; pos < 3; pos++)
			for (int i = 0; i < applet.totalIndexes; i++) {
				// The devices checked by default are exactly those of the first result row.
				// firstRow gathers their names in table position order 0, 1, 2, the order the
				// legend must show.
				assertEquals(applet.devData[applet.windowIndexes[i]].wasInTable_first3, applet.windowCBS[i].isSelected());
				if (applet.devData[applet.windowIndexes[i]].wasInTable_pos == pos)
					firstRow.add(applet.devData[applet.windowIndexes[i]].nomeDisp_orig);
			}
		fire("dallGraph");
		await("none checked", () -> !applet.windowCBS[0].isSelected());
		fire("sallGraph");
		await("all checked", () -> applet.windowCBS[applet.totalIndexes - 1].isSelected());
		// Restores the default selection after the select-all and deselect-all checks.
		edt(() -> {
			for (int i = 0; i < applet.totalIndexes; i++)
				applet.windowCBS[i].setSelected(applet.devData[applet.windowIndexes[i]].wasInTable_first3);
			return null;
		});
		fire("graphDo");
		await("graph window", () -> applet.myGraph != null && applet.myGraph.isShowing());
		GraphApplet g = applet.myGraph;
		assertEquals("CRO Graph - Cabinets", g.AppTitle);
		assertEquals(firstRow.size(), g.valuesDisplayed);
		for (int k = 0; k < firstRow.size(); k++)
			assertEquals(firstRow.get(k), g.dati_legenda[k].getText());
		// The first x value is the start time in seconds times 1000.
		assertEquals(Long.parseLong(applet.sTime) * 1000, g.dati_x[0][0]);
		assertTrue(g.has_sp);
		assertTrue(server.requests.contains("/cgi-bin/nph-graphdata.cgi xjstat 61 2 106 0 6666666666 200 SETP1 - - - - 1500 1"));
		assertEquals(server.series("106", "SETP1").size(), g.pnt_read_sp);
		assertEquals(2.2f, g.dati_sp_y[0]);
		// A second graph with the other set point and a longer execution interval has shorter
		// replies; it shows only the new points.
		javax.swing.JDialog selection = applet.graphWindow;
		// Selects the second set point and triples the run time, e.g. 4 minutes become 12 and
		// runSeconds 720.
		int runSeconds = edt(() -> {
			applet.setList.setSelectedIndex(1);
			applet.runTime.setText(String.valueOf(3 * Integer.parseInt(applet.runTime.getText())));
			return Integer.parseInt(applet.runTime.getText()) * 60;
		});
		fire("graphRes");
		await("device selection", () -> applet.graphWindow != selection && showing(applet.graphWindow));
		fire("graphDo");
		await("second graph window", () -> applet.myGraph != g && applet.myGraph != null && applet.myGraph.isShowing());
		GraphApplet g2 = applet.myGraph;
		assertEquals(server.series("106", "SETP2").size(), g2.pnt_read_sp);
		// The second graph's point count must equal the lines the server gives for that RTIME and
		// START.
		assertEquals(server.graphData(java.util.Map.of("RTIME", "" + runSeconds, "START", applet.sTime)).lines().count(), g2.pnt_read);
		assertTrue(g2.pnt_read < g.pnt_read);
	}

	@Test
	void graphOpensWithEmptyPressureFields() throws Exception {
		results();
		edt(() -> {
			applet.inp_minpress.setText("");
			applet.inp_maxpress.setText("");
			return null;
		});
		GraphApplet g = graphOfResults();
		assertTrue(g.min_sp_y < 0 && g.max_sp_y > 100);
	}

	@Test
	void graphWindowZoomsPansResetsAndToggles() throws Exception {
		GraphApplet g = graph();
		// step is 1 % of the x span, truncated to a whole millisecond.
		long s = g.disp_start_x, e = g.disp_end_x, step = (long) ((e - s) * 0.01);
		int w = g.thisGraph.getWidth(), h = g.thisGraph.getHeight();
		// A left click at the centre pulls each x edge in by one step and the y range from 0..100
		// to 1..99.
		click(g, w / 2, h / 2, InputEvent.BUTTON1_MASK);
		assertEquals((s + step) + ".." + (e - step) + " 1.0..99.0", view(g));
		// A right click at the centre leaves x as it is and widens y beyond 1..99.
		click(g, w / 2, h / 2, InputEvent.BUTTON3_MASK);
		assertEquals((s + step) + ".." + (e - step), g.disp_start_x + ".." + g.disp_end_x);
		assertTrue(g.disp_start_y < 1 && g.disp_end_y > 99);
		menu(g, "Reset");
		await("reset", () -> view(g).equals(s + ".." + e + " 0.0..100.0"));
		// Ctrl zooms three steps; the top-left area keeps the left and the top edge.
		click(g, 5, 5, InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
		// With s..e as the reset view, three steps move only the right edge, giving s..e - 3 *
		// step, and y becomes 3.0..100.0.
		assertEquals(s + ".." + (e - 3 * step) + " 3.0..100.0", view(g));
		menu(g, "Reset");
		await("reset", () -> view(g).equals(s + ".." + e + " 0.0..100.0"));
		// A rectangle dragged from a quarter to three quarters, then clicked inside, becomes the view.
		edt(() -> {
			g.thisGraph.dispatchEvent(new MouseEvent(g.thisGraph, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, w / 4, h / 4, 1, false));
			g.thisGraph.dispatchEvent(new MouseEvent(g.thisGraph, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 3 * w / 4, 3 * h / 4, 1, false));
			g.thisGraph.dispatchEvent(new MouseEvent(g.thisGraph, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 3 * w / 4, 3 * h / 4, 1, false));
			return null;
		});
		click(g, w / 2, h / 2, InputEvent.BUTTON1_MASK);
		// The drawn rectangle maps pixels to values, so x is allowed 1 % of the span and y one
		// unit.
		assertEquals(s + (e - s) / 4, g.disp_start_x, (e - s) / 100.0);
		assertEquals(s + 3 * (e - s) / 4, g.disp_end_x, (e - s) / 100.0);
		assertEquals(25, g.disp_start_y, 1);
		assertEquals(75, g.disp_end_y, 1);
		// The arrow keys pan by a tenth of the span.
		String before = view(g);
		// slide is a tenth of the span, computed in float and truncated; right then left must
		// restore the view exactly.
		long x0 = g.disp_start_x, x1 = g.disp_end_x, slide = (long) ((x1 - x0) * 0.1f);
		float y0 = g.disp_start_y, y1 = g.disp_end_y;
		key(g, KeyEvent.VK_RIGHT);
		assertEquals((x0 + slide) + ".." + (x1 + slide), g.disp_start_x + ".." + g.disp_end_x);
		key(g, KeyEvent.VK_LEFT);
		assertEquals(before, view(g));
		key(g, KeyEvent.VK_UP);
		// Up shifts y by a tenth of its span and leaves x alone.
		assertEquals(y0 + (y1 - y0) * 0.1f, g.disp_start_y, 0.001);
		assertEquals(x0 + ".." + x1, g.disp_start_x + ".." + g.disp_end_x);
		menu(g, "Grid");
		menu(g, "Cross");
		// Grid and Cross start on, so one click on each turns it off.
		await("grid and cross off", () -> !g.isGrid && !g.isCross);
		menu(g, "Legend");
		await("legend", () -> showing(g.legendaWin));
		menu(g, "Background");
		await("background help", () -> showing(g.bghelpWin));
		// The background help window closes on its bgc command.
		fire(g, "bgc");
		await("background help closed", () -> !showing(g.bghelpWin));
	}

	@Test
	void panAndZoomOutStopAtTheData() throws Exception {
		GraphApplet g = graph();
		String full = view(g);
		key(g, KeyEvent.VK_LEFT);
		key(g, KeyEvent.VK_RIGHT);
		// Pans at the full view and a right click near the top do not take x past the full data
		// span. Y, by contrast, goes below 0.
		click(g, g.thisGraph.getWidth() / 2, 5, InputEvent.BUTTON3_MASK);
		assertEquals(full.substring(0, full.indexOf(' ')), g.disp_start_x + ".." + g.disp_end_x);
		assertEquals("-1.1111112..100.0", g.disp_start_y + ".." + g.disp_end_y);
		menu(g, "Reset");
		// Zoomed on the left by 12 %, one pan step to the right fits and the second is refused whole.
		for (int i = 0; i < 4; i++)
			click(g, 5, g.thisGraph.getHeight() / 2, InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
		// Four zoom clicks shrink x from the right. The first pan right still fits under max_x,
		// and the second is refused without moving rather than being cut short.
		key(g, KeyEvent.VK_RIGHT);
		String once = view(g);
		assertTrue(g.disp_end_x <= g.max_x);
		key(g, KeyEvent.VK_RIGHT);
		assertEquals(once, view(g));
	}

	@Test
	void manualScaleRoundTripsAndRefusesABadNumberOrNoSpan() throws Exception {
		GraphApplet g = graph();
		// One zoom step first, so the view checked below is not the full one.
		click(g, 5, 5, InputEvent.BUTTON1_MASK);
		String before = g.disp_start_x + ".." + g.disp_end_x;
		float y0 = g.disp_start_y, y1 = g.disp_end_y;
		menu(g, "Manual");
		await("manual scale", () -> showing(g.manualScale));
		// The dialog is filled from the current view; its first field is the first two characters
		// of the formatted start.
		assertEquals(g.createMyDate(g.disp_start_x).substring(0, 2), g.aMinX_h.getText());
		fire(g, "okMS");
		await("manual scale closed", () -> !showing(g.manualScale));
		// OK with the fields as filled keeps the view, y within 0.001 for float rounding.
		assertEquals(before, g.disp_start_x + ".." + g.disp_end_x);
		assertEquals(y0, g.disp_start_y, 0.001);
		assertEquals(y1, g.disp_end_y, 0.001);
		menu(g, "Manual");
		await("manual scale", () -> showing(g.manualScale));
		edt(() -> {
			// A word in a number field opens errorScale and leaves the view as it was.
			g.askMaxY.setText("ten");
			return null;
		});
		fire(g, "okMS");
		await("error dialog", () -> showing(g.errorScale));
		assertEquals(before, g.disp_start_x + ".." + g.disp_end_x);
		// cMSE closes the error dialog and cMS the scale dialog; both are posted in order.
		fire(g, "cMSE");
		fire(g, "cMS");
		await("dialogs closed", () -> !showing(g.errorScale) && !showing(g.manualScale));
		// An end equal to the start leaves no span; from the first view both keep 0 ms.
		menu(g, "Reset");
		menu(g, "Manual");
		await("manual scale", () -> showing(g.manualScale));
		String first = view(g);
		edt(() -> {
			// Copies every start field into its end field, so the end equals the start.
			g.aMaxX_h.setText(g.aMinX_h.getText());
			g.aMaxX_m.setText(g.aMinX_m.getText());
			g.aMaxX_s.setText(g.aMinX_s.getText());
			g.aMaxX_d.setText(g.aMinX_d.getText());
			g.aMaxX_k.setText(g.aMinX_k.getText());
			g.aMaxX_y.setText(g.aMinX_y.getText());
			return null;
		});
		fire(g, "okMS");
		await("error dialog", () -> showing(g.errorScale));
		assertEquals(first, view(g));
		fire(g, "cMSE");
		fire(g, "cMS");
		await("dialogs closed", () -> !showing(g.errorScale) && !showing(g.manualScale));
	}

	@Test
	void savedGraphLoadsBackTheSameSeries() throws Exception {
		GraphApplet g = graph();
		Path file = dir.resolve("graph.dat");
		// The answer thread is started before Save because the file dialog blocks the menu click.
		answerFileDialog(file);
		menu(g, "Save");
		// Waits until the file holds the last y value of the first series on a line of its own.
		await("file written", () -> Files.exists(file) && Files.readString(file).contains("\n" + g.dati_y[0][g.pnt_read - 1] + "\n"));
		assertEquals("NORDVALE GRAPH DATA FILE V1.1", Files.readAllLines(file).get(0));
		int n = g.valuesDisplayed;
		// The last series is kept, then the series count and one of its values are changed, so
		// only a real load brings them back.
		long x[] = g.dati_x[n - 1].clone();
		float y[] = g.dati_y[n - 1].clone();
		String legend = g.dati_legenda[n - 1].getText();
		edt(() -> {
			g.valuesDisplayed = 1;
			g.dati_y[n - 1][0] = -5;
			return null;
		});
		answerFileDialog(file);
		menu(g, "Load");
		// A load sets the window title to the file's name, which marks that it has finished.
		await("file loaded", () -> g.getTitle().equals("graph.dat"));
		assertEquals(n, g.valuesDisplayed);
		assertArrayEquals(x, g.dati_x[n - 1]);
		assertArrayEquals(y, g.dati_y[n - 1]);
		assertEquals(legend, g.dati_legenda[n - 1].getText());
		assertTrue(showing(g.legendaWin));
	}

	@Test
	void loadReadsVersionOneZeroAndRefusesOtherFiles() throws Exception {
		GraphApplet g = graph();
		Path old = dir.resolve("old.dat");
		// A version 1.0 file with one two-point series; only the view bounds, series count, second
		// y value and legend are checked.
		Files.writeString(old, "NORDVALE GRAPH DATA FILE V1.0\nGMT\n2\n1\n1000\n2000\n0.0\n50.0\nfalse\n1000\n2000\n0.0\n50.0\nOld series\n-65536\n1000\n10.5\n2000\n20.5\n");
		// loadfromdisk is called directly on the event thread, with no file dialog.
		EventQueue.invokeLater(() -> g.loadfromdisk(old.toString(), "old.dat"));
		await("old file loaded", () -> g.getTitle().equals("old.dat"));
		assertEquals("1000..2000 0.0..50.0", view(g));
		assertEquals(1, g.valuesDisplayed);
		assertEquals(20.5f, g.dati_y[0][1]);
		assertEquals("Old series", g.dati_legenda[0].getText());
		Path other = dir.resolve("other.dat");
		Files.writeString(other, "SOME OTHER FILE\n");
		// A file with another header opens errorIO, and the title still shows old.dat, so the
		// graph already loaded stays.
		EventQueue.invokeLater(() -> g.loadfromdisk(other.toString(), "other.dat"));
		await("file error", () -> showing(g.errorIO));
		assertEquals("old.dat", g.getTitle());
		fire(g, "cIOE");
		await("file error closed", () -> !showing(g.errorIO));
	}
}
