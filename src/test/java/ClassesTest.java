/*
 * Drives class creation, editing and deletion through the applet's action commands and checks the
 * state that follows. That state is the row check boxes, the four class combo lists and the
 * devClasses slots. fire only posts the command, so each step waits with await for the window it
 * opens or closes before reading fields. Tests that need classes preload the server's
 * configuration with saved before start.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Jobs 2, 3 and 4: Classes > new class, edit class, delete class. */
class ClassesTest extends AppletTestBase {

	/**
	 * Gives one string per device row: the label, then " +" if the row is checked for the class
	 * and " D" if its defrost check is set, e.g. "005 Frozen Cold Room + D".
	 */
	String[] rows() throws Exception {
		return edt(() -> {
			String r[] = new String[applet.totalIndexes];
			for (int i = 0; i < r.length; i++)
				r[i] = applet.windowCBS[i].getText() + (applet.windowCBS[i].isSelected() ? " +" : "") + (applet.defCheckCBS[i].isSelected() ? " D" : "");
			return r;
		});
	}

	/**
	 * Joins each list's items with a ';' after each item, so Cabinets and Rooms give
	 * "Cabinets;Rooms;" and an empty list gives "".
	 */
	String[] lists() throws Exception {
		return edt(() -> {
			String r[] = new String[4];
			JComboBox<?> all[] = {applet.classesList, applet.classesList2, applet.classesList3, applet.classesList4};
			for (int l = 0; l < 4; l++) {
				r[l] = "";
				for (int i = 0; i < all[l].getItemCount(); i++)
					r[l] += all[l].getItemAt(i) + ";";
			}
			return r;
		});
	}

	/** The text of the device window's Create / Apply button. */
	String createButtonText() throws Exception {
		// Finds the button by its action command, not by its label, because the label itself is
		// what the test checks.
		return edt(() -> find(applet.devicesWin.getContentPane(), JButton.class, b -> b.getActionCommand().equals("contDev")).getText());
	}

	/** Opens the device window and picks a device type in it. */
	void newClassOfType(String type) throws Exception {
		fire("newClass");
		await("device window", () -> showing(applet.devicesWin));
		JDialog first = applet.devicesWin;
		edt(() -> {
			// Picking a type builds a new device window, so the combo box of the first window is
			// the one changed.
			find(first.getContentPane(), JComboBox.class, c -> true).setSelectedItem(type);
			return null;
		});
		// Comparing with the first dialog stops the old window, still showing, from ending the
		// wait early.
		await("device window of " + type, () -> applet.devicesWin != first && showing(applet.devicesWin));
	}

	@Test
	void newClassIsAddedToAllFourLists() throws Exception {
		start();
		newClassOfType("all devices");
		// "all devices" lists six rows; "Cabinet" lists three.
		assertEquals(6, applet.totalIndexes);
		newClassOfType("Cabinet");
		assertEquals("[001 Dairy Cabinet 1, 002 Dairy Cabinet 2, 003 Meat Cabinet]", java.util.Arrays.toString(rows()));
		fire("selAll");
		await("all checked", () -> applet.windowCBS[0].isSelected() && applet.windowCBS[2].isSelected());
		fire("deselAll");
		await("none checked", () -> !applet.windowCBS[0].isSelected() && !applet.windowCBS[2].isSelected());
		assertEquals("Create", createButtonText());
		edt(() -> {
			// Rows 0 and 2 are checked with defrost on row 0 only. The class then stores device
			// indexes 0 and 2 in row order, and its defchecks follow that order: true, then false.
			applet.windowCBS[0].setSelected(true);
			applet.windowCBS[2].setSelected(true);
			applet.defCheckCBS[0].setSelected(true);
			applet.windowName.setText("Dairy and meat");
			return null;
		});
		fire("contDev");
		await("device window closed", () -> !showing(applet.devicesWin));
		// The new class must be the only entry in each of the four lists.
		for (String list : lists())
			assertEquals("Dairy and meat;", list);
		assertEquals(2, applet.devClasses[0].dispNr);
		assertEquals(0, applet.devClasses[0].dispositivi[0]);
		assertEquals(2, applet.devClasses[0].dispositivi[1]);
		assertTrue(applet.devClasses[0].defchecks[0]);
		assertFalse(applet.devClasses[0].defchecks[1]);
		assertTrue(applet.has_changed);
	}

	@Test
	void classWithoutNameOrDeviceIsRefusedWithAWarning() throws Exception {
		start();
		newClassOfType("all devices");
		// The first Create, with no name and no device, is refused for the name first.
		fire("contDev");
		await("no-name warning", () -> showing(applet.warnJDialog));
		assertEquals("Please give the class a name.", edt(() -> find(applet.warnJDialog.getContentPane(), JLabel.class, l -> true).getText()));
		fire("justContWarn");
		await("warning closed", () -> !showing(applet.warnJDialog));
		// Each warning is a new dialog, so the second wait compares against this one.
		JDialog firstWarning = applet.warnJDialog;
		edt(() -> {
			applet.windowName.setText("Empty");
			return null;
		});
		fire("contDev");
		await("no-device warning", () -> applet.warnJDialog != firstWarning && showing(applet.warnJDialog));
		assertEquals("Please check at least one device.", edt(() -> find(applet.warnJDialog.getContentPane(), JLabel.class, l -> true).getText()));
		fire("justContWarn");
		await("warning closed", () -> !showing(applet.warnJDialog));
		// After both refusals the device window stays open and no class is added.
		assertTrue(showing(applet.devicesWin));
		assertEquals(0, applet.classesList.getItemCount());
	}

	@Test
	void editedClassIsReplacedInPlaceAndStaysTheReference() throws Exception {
		// The last REGULATION field goes from 0 to 1, and the last list then selects Rooms, the
		// class in slot 1.
		saved(CLASSES.replace("|5|0|\n", "|5|1|\n"));
		start();
		assertEquals("Rooms", applet.classesList4.getSelectedItem());
		fire("editClass");
		await("edit window", () -> showing(applet.delclassWindow));
		assertEquals("Edit Class", applet.delclassWindow.getTitle());
		assertEquals("Edit", applet.delEditJButton.getText());
		edt(() -> {
			// Edit acts on the class chosen in the second list, here Rooms.
			applet.classesList2.setSelectedIndex(1);
			return null;
		});
		fire(applet.delEditJButton.getActionCommand());
		// The edit window lists all six devices, with Rooms' devices 3 and 4 checked and defrost
		// on 4.
		await("device window of the class", () -> showing(applet.devicesWin) && applet.totalIndexes == 6);
		assertEquals("[001 Dairy Cabinet 1, 002 Dairy Cabinet 2, 003 Meat Cabinet, 004 Fruit Cold Room +, 005 Frozen Cold Room + D, 010 Rack Controller]",
				java.util.Arrays.toString(rows()));
		assertEquals("Rooms", applet.windowName.getText());
		assertEquals("Apply", createButtonText());
		edt(() -> {
			// Adding device 2 with defrost and removing device 3 leaves the class as devices 2 and
			// 4 in row order.
			applet.windowCBS[2].setSelected(true);
			applet.windowCBS[3].setSelected(false);
			applet.defCheckCBS[2].setSelected(true);
			applet.windowName.setText("Mixed");
			return null;
		});
		fire("contDev");
		await("device window closed", () -> !showing(applet.devicesWin));
		// The edited class keeps its slot and list position; Cabinets in slot 0 is untouched.
		for (String list : lists())
			assertEquals("Cabinets;Mixed;", list);
		assertEquals("Mixed", applet.classesList4.getSelectedItem());
		assertEquals(2, applet.devClasses[1].dispNr);
		assertEquals(2, applet.devClasses[1].dispositivi[0]);
		assertEquals(4, applet.devClasses[1].dispositivi[1]);
		assertTrue(applet.devClasses[1].defchecks[0]);
		assertEquals("Cabinets", applet.devClasses[0].className);
	}

	@Test
	void deleteAsksAndNoKeepsTheClass() throws Exception {
		saved(CLASSES);
		start();
		fire("delClass");
		await("delete window", () -> showing(applet.delclassWindow));
		assertEquals("Delete Class", applet.delclassWindow.getTitle());
		// The confirmation names the class selected in the delete window, the first one by
		// default.
		fire("deleteConfirm");
		await("confirmation", () -> showing(applet.delclassWindowConfirm));
		assertEquals("Delete Class Cabinets?", applet.dellabel.getText());
		fire("deleteAbort");
		await("confirmation closed", () -> !showing(applet.delclassWindowConfirm));
		assertEquals("Cabinets;Rooms;", lists()[0]);
		// Both commands are posted without a wait between them; the event queue runs them in
		// order.
		fire("delClass");
		fire("deleteConfirm");
		await("confirmation", () -> showing(applet.delclassWindowConfirm));
		fire("delete");
		await("class deleted", () -> applet.classesList.getItemCount() == 1);
		for (String list : lists())
			assertEquals("Rooms;", list);
		// Deleting empties the class's slot rather than moving later classes down.
		assertNull(applet.devClasses[0]);
		assertTrue(applet.has_changed);
	}

	@Test
	void classNumberSkipsDeletedSlots() throws Exception {
		// Slot 1 is left empty. classesnr counts up to the highest slot plus one, here 4. The last
		// field 2 selects B, which sits in slot 2 but at list position 1.
		saved("CLASS|0|A|1|0|0|0\nCLASS|2|B|1|0|0|1\nCLASS|3|C|1|0|0|2\nREGULATION|60|10|3|2|4|5|5|10|106|1|0|25|5|2|\n");
		start();
		assertEquals("B", applet.classesList4.getSelectedItem());
		assertEquals(4, applet.classesnr);
		// getClassNR maps a list position to its slot: 0 to 0, 1 to 2, 2 to 3. It passes -1
		// through, and a position past the end (7) gives the last slot.
		assertEquals(0, applet.getClassNR(0));
		assertEquals(2, applet.getClassNR(1));
		assertEquals(3, applet.getClassNR(2));
		assertEquals(-1, applet.getClassNR(-1));
		assertEquals(3, applet.getClassNR(7));
	}
}
