/*
 * Checks the data analysis dialog against the server's own figures, then the range checks on the
 * date fields, then the applet's date format. The first test loads the saved classes, fills the
 * end fields from a fixed instant and fires calc. It then checks the request sent to the server
 * and each result line against the server's share and state-change counts for the same window.
 * Every applet call runs on the event thread through edt, fire or await.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Job 7: View Data > Data Analysis; the date fields' checks; the applet's date format. */
class AnalysisTest extends AppletTestBase {

	/**
	 * Pads to two digits: 7 gives "07" and 12 stays "12".
	 */
	static String two(int v) {
		return v < 10 ? "0" + v : "" + v;
	}

	@Test
	void dataAnalysisShowsSharesAndDevicesWithoutDefrost() throws Exception {
		saved(CLASSES);
		start();
		fire("nowCalc");
		await("analysis window", () -> showing(applet.classWindow));
		// The calendar reads fields in the JVM's default zone, so the fields hold local time.
		GregorianCalendar end = new GregorianCalendar();
		end.setTimeInMillis(1796166000000L); // 2026-12-01 23:00 UTC
		edt(() -> {
			applet.classesList.setSelectedIndex(0);
			applet.analTime.setText("120");
			applet.defcheckTime.setText("720");
			applet.from_a.setText(two(end.get(GregorianCalendar.DATE)));
			applet.from_b.setText(two(end.get(GregorianCalendar.MONTH) + 1));
			applet.from_c.setText(two(end.get(GregorianCalendar.YEAR) - 2000));
			applet.from_d.setText(two(end.get(GregorianCalendar.HOUR_OF_DAY)));
			applet.from_e.setText(two(end.get(GregorianCalendar.MINUTE)));
			return null;
		});
		fire("calc");
		await("results", () -> showing(applet.resultDialog));
		assertEquals("Results", applet.resultDialog.getTitle());
		String request = server.requests.stream().filter(r -> r.contains("aspira-calc")).findFirst().get();
		// DFTIME is 720 minutes times 60 and INTE is 120 times 60. UIDS are device indexes 0 to 2
		// plus 101. ENDH is matched on eight digits only, so the end may fall anywhere in a
		// 100-second band.
		assertTrue(request.startsWith("/cgi-bin/aspira-calc.cgi UIDS=101|102|103|&DFTIME=43200&DEFCHK=1|1|1|&INTE=7200&ENDH=17961660"), request);
		// The window checked below runs from e - 7200 to e, both in seconds.
		long e = Long.parseLong(request.substring(request.indexOf("ENDH=") + 5));
		List<String> expected = new ArrayList<>(List.of("101", "102", "103"));
		// Result lines are in ascending share order; List.sort is stable, so tied devices keep the
		// order 101, 102, 103.
		expected.sort((x, y) -> Double.compare(server.share(x, e - 7200, e), server.share(y, e - 7200, e)));
		String lines[] = applet.resultArea.getText().split("\n");
		for (int k = 0; k < 3; k++) {
			String uid = expected.get(k);
			// Device uid 101 is devData[0].
			String name = applet.devData[Integer.parseInt(uid) - 101].nomeDisp_orig;
			// Parsing the server's two-decimal text as a float gives the form the applet prints,
			// so "12.50" is compared as "12.5". createMyDate takes milliseconds, hence the times
			// 1000.
			assertEquals(name + " -> " + Float.parseFloat(AspiraServer.two(server.share(uid, e - 7200, e))) + "% - State changes: "
					+ server.changes(uid, e - 7200, e) + " (calculated from " + applet.createMyDate((e - 7200) * 1000) + ")", lines[k]);
		}
		// The server's data leaves device 003 as the only one with no defrost inside 720 minutes.
		assertTrue(applet.resultArea.getText().endsWith("Devices with no Defrost since 720 mins:\n003 Meat Cabinet\n"), applet.resultArea.getText());
		fire("closeCalc");
		await("results closed", () -> !showing(applet.resultDialog));
	}

	@Test
	void dateFieldsClearWhatIsOutOfRangeOrNotANumber() throws Exception {
		start();
		JTextField fields[] = {applet.from_a, applet.from_b, applet.from_c, applet.from_d, applet.from_e};
		// These are the largest values each field accepts, so max + 1 is the first value it
		// refuses.
		int max[] = {31, 12, 99, 23, 59};
		for (int f = 0; f < 5; f++) {
			JTextField field = fields[f];
			String ok = "" + max[f], over = "" + (max[f] + 1);
			edt(() -> {
				field.setText(ok);
				return null;
			});
			// An empty call drains the event queue, so any listener has run before the valid value
			// is read back.
			edt(() -> null);
			assertEquals(ok, edt(field::getText));
			for (String bad : new String[] {over, "x"}) {
				edt(() -> {
					field.setText(bad);
					return null;
				});
				// await is used because the field is cleared on the event thread, possibly after
				// the setText returns.
				await(bad + " cleared from field " + f, () -> field.getText().isEmpty());
			}
		}
	}

	@Test
	void datesArePaddedInTheAppletsZone() throws Exception {
		start();
		// 2026-03-05 08:07 UTC is 09:07 in Central Europe.
		assertEquals("05/03/2026 09:07", applet.createMyDate(1772698020000L));
		// For an unknown zone id the expected text is the UTC time, one hour before the first
		// result.
		applet.timeZone = "Nowhere/Unknown";
		assertEquals("05/03/2026 08:07", applet.createMyDate(1772698020000L));
	}
}
