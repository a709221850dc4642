/*
 * Covers the parameter window, switching the engine on and off, the View Data results and Reset
 * Engine. Each parameter command builds a new dialog, so reopened waits for a window other than
 * the last one and reads the engine state from its ACTIVE or STOPPED label. results, from the base
 * class, starts with the engine running and the 13-column results table open. The tests check both
 * the applet's fields and the requests and saved text the server records.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Jobs 8 to 11: Operation > Parameter, Enable / Disable Engine, Operation > View Data, Reset Engine. */
class EngineTest extends AppletTestBase {

	/** Opens the parameter window and gives the engine state it shows. */
	String parameters() throws Exception {
		return reopened("operParam");
	}

	/** Fires the command, waits for a new parameter window and gives the engine state it shows. */
	String reopened(String command) throws Exception {
		JDialog before = applet.paramWindow;
		fire(command);
		await("parameter window", () -> applet.paramWindow != before && showing(applet.paramWindow));
		return edt(() -> find(applet.paramWindow.getContentPane(), JLabel.class, l -> l.getText().equals("ACTIVE") || l.getText().equals("STOPPED")).getText());
	}

	@Test
	void parameterWindowShowsEngineStateAndCloseMarksChanges() throws Exception {
		saved(CLASSES);
		// With the server's active flag at "1", the window shows ACTIVE.
		server.active = "1";
		start();
		assertEquals("ACTIVE", parameters());
		assertEquals("Parameters", applet.paramWindow.getTitle());
		// runTime and inp_wccool come from the TIMES line, 4 and 60. The REGULATION line selects
		// the rack controller and its first set point.
		assertEquals("4", applet.runTime.getText());
		assertEquals("60", applet.inp_wccool.getText());
		assertEquals("Cabinets", applet.classesList4.getSelectedItem());
		assertEquals("010 Rack Controller", applet.deviceList.getSelectedItem());
		assertEquals("Suction Set", applet.setList.getSelectedItem());
		fire("operCanc");
		await("parameter window closed", () -> !showing(applet.paramWindow));
		// Closing without edits leaves has_changed false; the second pass edits inp_call and
		// closing then sets it.
		assertFalse(applet.has_changed);
		parameters();
		edt(() -> {
			applet.inp_call.setText("8");
			return null;
		});
		fire("operCanc");
		await("parameter window closed", () -> !showing(applet.paramWindow));
		assertTrue(applet.has_changed);
	}

	@Test
	void enableAndDisableSaveTheFlagAndReopenTheWindow() throws Exception {
		saved(CLASSES);
		start();
		assertEquals("STOPPED", parameters());
		assertEquals("ACTIVE", reopened("operStartMot"));
		assertEquals("1", server.active);
		// The engine is restarted before the active flag is saved.
		assertTrue(server.requests.indexOf("/cgi-bin/aspira_save.cgi restart-engine") < server.requests.indexOf("/cgi-bin/aspira_save.cgi aspira.active"));
		// Device indexes 0 to 2 become uids 101 to 103. The TIMES values 60, 4 and 720 minutes
		// become 3600, 240 and 43200 seconds, and DEFCH copies the DCLIST flags.
		assertTrue(server.engineInEffect.contains("CLASS|0|Cabinets|3|0|0|101|102|103\nOTHERCLASS|3600|240|43200|\nDEFCH|1|1|1\n"));
		assertEquals("STOPPED", reopened("operStopMot"));
		assertEquals("0", server.active);
		assertFalse(applet.engineIsOn);
	}

	@Test
	void viewDataShowsTheEnginesResultsAndDefrostErrors() throws Exception {
		JTable table = results();
		assertEquals("Cooling Demand Results", applet.resWindow.getTitle());
		// Each line splits on '|' and '/' into the time in seconds, then four fields per slot for
		// three slots, then a last field. Uid 0 marks an empty slot, which shows as blank cells.
		String lines[] = server.lastData(0).split("\n");
		assertEquals(24, lines.length);
		// Only the first and last of the 24 rows are compared cell by cell.
		for (int r : new int[] {0, 23}) {
			String f[] = lines[r].split("[|/]");
			assertEquals(applet.createMyDate(Long.parseLong(f[0]) * 1000), table.getValueAt(r, 0));
			for (int slot = 0; slot < 3; slot++) {
				int uid = Integer.parseInt(f[1 + 4 * slot]);
				assertEquals(uid == 0 ? "" : applet.devData[uid - 101].nomeDisp_orig, table.getValueAt(r, 1 + 4 * slot));
				assertEquals(uid == 0 ? "" : f[2 + 4 * slot] + "%", table.getValueAt(r, 2 + 4 * slot));
				assertEquals(uid == 0 ? "" : f[4 + 4 * slot], table.getValueAt(r, 3 + 4 * slot));
			}
			assertEquals(f[f.length - 1], table.getValueAt(r, 12));
		}
		// The defrost table is the one with three columns; device 003 is its only row, with 720.
		JTable errors = edt(() -> find(applet.resWindow.getContentPane(), JTable.class, t -> t.getColumnCount() == 3));
		assertEquals(1, errors.getRowCount());
		assertEquals("003 Meat Cabinet", errors.getValueAt(0, 1));
		assertEquals("720", errors.getValueAt(0, 2));
		String first[] = lines[0].split("[|/]");
		// sTime is the first row's fourth field, and that row's first device is marked first in
		// the table.
		assertEquals(first[3], applet.sTime);
		assertTrue(applet.devData[Integer.parseInt(first[1]) - 101].wasInTable_first3);
		assertEquals(0, applet.devData[Integer.parseInt(first[1]) - 101].wasInTable_pos);
	}

	@Test
	void resetEngineRestartsThenSaves() throws Exception {
		results();
		edt(() -> {
			// Changing runTime to 6 before the reset shows the reset saving the edited fields: 6
			// minutes become 360 seconds in the engine block.
			applet.runTime.setText("6");
			return null;
		});
		int before = server.requests.size();
		fire("resetDo");
		// Only requests after before count. The first of them must be restart-engine, so the
		// restart precedes the save that ends with reload-config.
		await("saved", () -> server.requests.lastIndexOf("/cgi-bin/aspira_save.cgi reload-config") > before);
		assertEquals("/cgi-bin/aspira_save.cgi restart-engine", server.requests.get(before));
		assertTrue(server.config.contains("TIMES|6|60|720|"));
		assertTrue(server.engineInEffect.contains("OTHERCLASS|3600|360|43200|"));
		await("wait window hidden", () -> !showing(applet.waitWindow2));
	}
}
