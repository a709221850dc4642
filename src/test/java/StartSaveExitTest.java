/*
 * Drives the applet against the in-memory server through the base class's helpers. Each test seeds
 * the saved configuration with saved(), starts the applet, acts on its Swing components, then
 * checks both the widgets and what the server received or holds. Start is checked for its request
 * order and menu layout, save for its round trip through a second start, loading for its fallback
 * rules, and exit for the confirmation that pending changes bring up.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

/** Jobs 1, 5 and 6: start, File > Save, File > Exit; the rules of loading a configuration. */
class StartSaveExitTest extends AppletTestBase {

	@Test
	void startReadsPageTablesEngineAndConfiguration() throws Exception {
		saved(CLASSES);
		server.active = "1";
		start();
		// Each request is recorded as its script path plus the first body line. The getlang bodies
		// carry key lists, so they are cut to the bare path before comparing. The active flag must
		// be read before the configuration itself.
		assertEquals(List.of("/cgi-bin/getlang.cgi", "/cgi-bin/getlang.cgi", "/cgi-bin/aspira_load.cgi aspira.active", "/cgi-bin/aspira_load.cgi aspira"),
				server.requests.stream().map(r -> r.startsWith("/cgi-bin/getlang") ? "/cgi-bin/getlang.cgi" : r).toList());
		assertTrue(applet.mainJDialog.isShowing());
		assertEquals("Compressor Rack Optimizer", applet.mainJDialog.getTitle());
		JMenuBar bar = applet.mainJDialog.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			String items = m.getText() + ":";
			for (int j = 0; j < m.getItemCount(); j++)
				items += m.getItem(j) == null ? "|" : m.getItem(j).getText() + ",";
			menus.add(items);
		}
		assertEquals(List.of("File:Save,Exit,", "Classes:New Class,Edit Class,Delete Class,", "View Data:Data Analysis,", "Operation:Parameter,|View Data,"), menus);
		assertEquals("CRO Started!", ((JLabel) applet.getComponent(0)).getText());
		assertEquals(6, applet.devDatanr);
		assertEquals("010 Rack Controller", applet.devData[5].nomeDisp_orig);
		assertEquals("ECT", applet.timeZone);
		assertEquals("Tools", applet.langStrings_due[15]);
		assertTrue(applet.engineIsOn);
		assertEquals("Cabinets", applet.classesList.getItemAt(0));
		assertFalse(applet.has_changed);
	}

	@Test
	void savedConfigurationComesBackOnTheNextStart() throws Exception {
		saved(CLASSES);
		start();
		// Widgets are changed on the event thread; edt hands back the lambda's result, hence the
		// null.
		edt(() -> {
			applet.runTime.setText("5");
			applet.defCHKInterval.setText("30");
			applet.inp_wccool.setText("70");
			applet.setList.setSelectedIndex(1);
			applet.inp_acq.setSelected(true);
			applet.classesList4.setSelectedIndex(1);
			return null;
		});
		fire("saveAll");
		// Saving runs asynchronously, so the test waits for the last request before reading the
		// server state.
		await("save done", () -> server.requests.contains("/cgi-bin/aspira_save.cgi reload-config"));
		assertEquals(List.of("aspira", "aspira.active", "aspira.motore", "reload-config"),
				server.requests.stream().filter(r -> r.startsWith("/cgi-bin/aspira_save.cgi")).map(r -> r.substring(25)).toList());
		assertTrue(server.config.contains("TIMES|5|60|30|\nCLASS|0|Cabinets|3|0|0|0|1|2\nDCLIST|1|1|1\nOTHERCLASS|0|0|\n"));
		assertTrue(server.config.endsWith("REGULATION|70|10|3|2|4|5|5|10|106|2|1|30|5|1|\n"));
		assertTrue(server.engineInEffect.contains("CLASS|1|Rooms|2|0|0|104|105\nOTHERCLASS|3600|300|1800|\nDEFCH|0|1\n"));
		assertEquals("0", server.active);

		// The second start reads back what the save left on the server. Every edited field and
		// selection must survive, and untouched ones such as runInterval and inp_maxpress keep
		// their values.
		start();
		assertEquals("Cabinets", applet.classesList.getItemAt(0));
		assertEquals("Rooms", applet.classesList3.getItemAt(1));
		assertEquals(2, applet.devClasses[1].dispNr);
		assertTrue(applet.devClasses[1].defchecks[1]);
		assertEquals("5", applet.runTime.getText());
		assertEquals("60", applet.runInterval.getText());
		assertEquals("30", applet.defCHKInterval.getText());
		assertEquals("70", applet.inp_wccool.getText());
		assertEquals("4", applet.inp_maxpress.getText());
		assertEquals("010 Rack Controller", applet.deviceList.getSelectedItem());
		assertEquals("Night Set", applet.setList.getSelectedItem());
		assertTrue(applet.inp_acq.isSelected());
		assertEquals("Rooms", applet.classesList4.getSelectedItem());
	}

	@Test
	void loadingTakesTimesDefaultsAndDefrostChecksLineByLine() throws Exception {
		saved("TIMES|7|8|\nCLASS|0|A|2|0|0|0|1\nDCLIST|0|1\nCLASS|1|B|1|0|0|2\n");
		start();
		// With only two values on the TIMES line, the check interval becomes 1; class 1, which has
		// no DCLIST line, has its first check off.
		assertEquals("7 8 1", applet.runTime.getText() + " " + applet.runInterval.getText() + " " + applet.defCHKInterval.getText());
		assertFalse(applet.devClasses[0].defchecks[0]);
		assertTrue(applet.devClasses[0].defchecks[1]);
		assertFalse(applet.devClasses[1].defchecks[0]);

		// One unreadable field rejects the whole TIMES line: even the valid 7 and 9 give way to
		// the defaults 240, 60 and 60.
		saved("TIMES|7|x|9|\n");
		start();
		assertEquals("240 60 60", applet.runTime.getText() + " " + applet.runInterval.getText() + " " + applet.defCHKInterval.getText());
	}

	@Test
	void classMapDropsADeviceThatIsGoneWithAWarning() throws Exception {
		saved("CLASSMAP|1|77|3\nCLASSMAPNAMES|Dairy Cabinet 1|Gone Cabinet|Meat Cabinet\nCLASS|0|Mapped|3|0|0|0|1|2\n");
		create();
		// init and start block while the missing-device warning is open, so they run on their own
		// thread while the test answers the dialog.
		Thread host = new Thread(() -> {
			applet.init();
			applet.start();
		});
		host.start();
		await("warning", () -> showing(applet.warnJDialog));
		assertTrue(edt(() -> find(applet.warnJDialog.getContentPane(), JLabel.class, l -> l.getText().contains("Gone Cabinet")) != null));
		fire("justContWarn");
		host.join(15000);
		assertEquals("Mapped", applet.classesList.getItemAt(0));
		// Device 77 has no match, so the class falls from three members to two, and has_changed is
		// set because the loaded configuration now differs from the saved one.
		assertEquals(2, applet.devClasses[0].dispNr);
		assertEquals(0, applet.devClasses[0].dispositivi[0]);
		assertEquals(2, applet.devClasses[0].dispositivi[1]);
		assertTrue(applet.has_changed);
	}

	@Test
	void exitWithoutChangesLeavesForTheClosingPage() throws Exception {
		// Without pending changes, exit opens the closing page at once and hides the main dialog.
		start();
		fire("exitApp");
		await("closing page", () -> shownDocuments.size() == 1);
		assertEquals("http://127.0.0.1/closew.html", shownDocuments.get(0));
		assertFalse(applet.mainJDialog.isVisible());
	}

	@Test
	void exitWithChangesAsksFirst() throws Exception {
		start();
		applet.has_changed = true;
		fire("exitApp");
		await("confirmation", () -> showing(applet.exitWindow));
		assertEquals("Confirm Exit", applet.exitWindow.getTitle());
		// Declining keeps the applet open with no page shown; only exitAppReal leaves.
		fire("noexit");
		await("confirmation closed", () -> !showing(applet.exitWindow));
		assertTrue(shownDocuments.isEmpty());
		assertTrue(applet.mainJDialog.isVisible());
		fire("exitApp");
		await("confirmation", () -> showing(applet.exitWindow));
		fire("exitAppReal");
		await("closing page", () -> shownDocuments.size() == 1);
		assertFalse(showing(applet.exitWindow));
	}
}
