/*
 * Opens a full-screen frame from a browser applet for editing a regulation engine's configuration
 * and for starting analyses, and keeps that configuration on the server through CGI scripts on the
 * host and port the applet came from. init reads devices from applet parameters, fetches localized
 * text and builds the menus and reusable dialogs. It then calls loadAll, which fills the shared
 * fields and combo boxes. Buttons reach actionPerformed by action-command string and combo
 * selections reach itemStateChanged; these edit device classes, open dialogs or start worker
 * threads handed this instance. saveAll writes back the pipe-separated layout that loadAll parses.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Acts as the item, action, mouse and document listener for its own widgets, so one instance
 * receives every event. Worker objects are constructed with this instance, and most state is kept
 * in non-private fields instead of being passed around as arguments.
 */
public class Aspira extends Applet implements ItemListener, ActionListener, MouseListener, DocumentListener {
    /**
     * Sent as the language field of both getlang.cgi requests; init replaces it with the LANGSTR
     * parameter when one is given.
     */
    public String myLang = "en";
    public static final int MAX_LANG_STRINGS = 100;
    /**
     * Filled by init from the first getlang.cgi reply, one line per slot in the order received.
     * Dialogs read fixed positions such as 26 or 74, and any slot the reply did not reach stays
     * null. A reply longer than MAX_LANG_STRINGS lines throws inside the read loop; the
     * surrounding catch only logs it, so the lines already stored are kept.
     */
    public String langStrings[] = new String[MAX_LANG_STRINGS];
    /**
     * Filled the same way from the second getlang.cgi request, in its own try block.
     */
    public String langStrings_due[] = new String[MAX_LANG_STRINGS];

    /**
     * Mirrors the server's "aspira.active" value. loadAll and the Parameters command read it,
     * Enable and Disable flip it before starting their worker, and saveAll writes it back as "1"
     * or "0".
     */
    public boolean engineIsOn = false;

    private float automaticDef = 2;

    //Various maxes:
    private static int MAX_DISPOSITIVOS = 250;
    /**
     * Size of the devClasses slot array. Slot numbers come from classesnr for new classes and from
     * the saved file on load, and both must stay below this bound.
     */
    private static int MAX_CLASSES = 100;
    private static int MAX_ANALS = 32;
    private static int MAX_DIGIS = 128;

    static int MAX_ERR = 255;

    /**
     * Graph limits: devices per graph, lines per device row, and set-point samples.
     */
    public static int MAX_DISP_GRAPH = 25;
    public static int MAX_DATA_GRAPH = 2500;
    public static int MAX_SPDATA_GRAPH = 1500;

    /**
     * One row per graphed device, one "time/state/value" reply line a cell.
     */
    public String graphData[][] = new String[MAX_DISP_GRAPH][MAX_DATA_GRAPH + 5];
    public int graphedDevs = 0;
    public String spData[] = new String[MAX_SPDATA_GRAPH + 5];
    public int spDataNr = 0;

    /**
     * One FlowLayout instance is shared by every left-aligned row of the Parameters window.
     * FlowLayout lays out whatever container asks it, so sharing only means that alignment and
     * gaps are the same in every row.
     */
    public FlowLayout flol_left = new FlowLayout(FlowLayout.LEFT);

    public String sTime = "";

    /**
     * The application frame. It stays null when init returns early after the file-permission check
     * fails, so every command that uses it assumes init ran to the end.
     */
    public JFrame mainJDialog;
    /**
     * Raised by class create, edit or delete, by changed values when Parameters is closed, by a
     * failed save block and by a class member that loadAll could not remap. The Exit command asks
     * for confirmation only while it is true.
     */
    public boolean has_changed = false;

    /**
     * Holds the latest warning dialog. Each warning path creates a new one here, and justContWarn
     * hides whichever one the field holds at that moment.
     */
    public JDialog warnJDialog;

    /**
     * A fixed-height colored strip that spans the screen width minus 7 pixels. Size, minimum size
     * and preferred size are all set to the same value, so a layout manager neither stretches nor
     * shrinks it.
     */
    public static class SpaceBar extends JPanel {
        SpaceBar(Aspira a, int w, Color c) {
            super();
            // With a null layout, any child would need explicit bounds; the strip only paints its
            // opaque background.
            this.setLayout(null);
            this.setSize(a.screenSize.width - 7, w);
            this.setMinimumSize(new Dimension(a.screenSize.width - 7, w));
            this.setPreferredSize(new Dimension(a.screenSize.width - 7, w));
            this.setBackground(c);
            this.setForeground(c);
            this.setOpaque(true);
        }
    }

    public boolean loading = false;

    private Color blu_scuro_bg = Color.GRAY.brighter();

    public boolean fase = true;

    public JLabel waitlabel;

    private Color cool_green = new Color(0x328200);
    Color blu_scuro = new Color(0x9DB5CD);
    private Color blu_chiaro = new Color(0x6593B1);
    private Color blu_mix = new Color(0xBCD3E7);
    private Color blu_dixell = new Color(0x396B);
    public JLabel mainla;

    private Color color_sfondo = blu_mix;

    /**
     * Device records built by init from applet parameters, in parameter order. Class membership,
     * graph selection and the window index arrays all store positions in this array, not device
     * addresses.
     */
    public DispData devData[] = new DispData[MAX_DISPOSITIVOS];
    public int devDatanr = 0;
    /**
     * Indexed by slot number, which saveAll writes as CLASS|slot and loadAll reads back. Deleting
     * a class nulls its slot instead of compacting the array, so classesnr is one past the highest
     * slot used, not the number of live classes, and loops over it must skip null slots.
     */
    public DispClass devClasses[] = new DispClass[MAX_CLASSES];
    public int classesnr = 0;

    /**
     * Parsed from the LANG parameter in init; 0 when the parameter is absent.
     */
    public int param_lang = 0;

    public JFrame mF = new JFrame();

    public JTextField hoursVal = new JTextField(2);
    public JTextField analTime = new JTextField(4);
    public JTextField defcheckTime = new JTextField(4);

    /**
     * Paints every cell with the two colors given at construction and the owner's current appFont.
     * The font is read on each call, so a later change to appFont shows on the next repaint.
     */
    public static class MyRenderer extends DefaultTableCellRenderer {
        Color background;
        Color foreground;

        private final Aspira owner;

        public MyRenderer(Aspira owner, Color c, Color d) {
            this.owner=owner;
            background = c;
            foreground = d;
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            // DefaultTableCellRenderer returns itself from this call, so the settings below apply
            // to the shared label that is then painted for this cell.
            Component cell = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            cell.setFont(owner.appFont);
            cell.setBackground(background);
            cell.setForeground(foreground);
            return cell;
        }
    }

    /**
     * Font used by the two renderers below, which read it from the owner on every call.
     */
    public Font appFont_cell = new Font("times", Font.BOLD, 12);

    /**
     * Keeps the default selection and focus colors and only swaps the font for appFont_cell.
     */
    public static class MyRenderer_cell extends DefaultTableCellRenderer {
        private final Aspira owner;

        public MyRenderer_cell(Aspira owner) {
            this.owner=owner;
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Component cell = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            cell.setFont(owner.appFont_cell);
            return cell;
        }
    }

    /**
     * Header variant: same font as the cells, plus a one-pixel gray outline around each header
     * cell.
     */
    public static class MyRenderer_header extends DefaultTableCellRenderer {
        private final Aspira owner;

        public MyRenderer_header(Aspira owner) {
            this.owner=owner;
        }
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Component cell = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            cell.setFont(owner.appFont_cell);

            // setBorder is called on the renderer itself, which is the component that super
            // returned as cell, so every header cell gets the border.
            setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));

            return cell;
        }
    }

    /**
     * Inserts, removals and attribute changes all go through changedUpdate, so the five
     * date-and-time fields share one validation path.
     */
    public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    /**
     * Checks the date-and-time field whose document changed. Non-numeric text or a value out of
     * range clears the field, and a valid two-digit value moves focus to the next field. Each
     * block finds its field by comparing document instances, because the event carries only the
     * document.
     */
    public void changedUpdate(DocumentEvent e) {
        if (e.getDocument() == from_a.getDocument()) {
			// An empty field, for instance one that was just cleared, is skipped, so a clear does
			// not trigger another clear.
			if (from_a.getText().length() >= 1) {
				try {
					int val = Integer.parseInt(from_a.getText());
					// Day range is 0 to 31: typing "3" passes, and typing a second digit to make
					// "32" clears the field.
					if ((val < 0) || (val > 31)) {
						// Swing throws IllegalStateException when a document is changed from
						// inside its own listener notification, so the clear is posted to run
						// after the current edit finishes.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								from_a.setText("");
							}
						});
					} else {
						// A second valid digit, such as "1" then "5", hands focus to the month
						// field, so the whole timestamp can be typed without tabbing.
						if (from_a.getText().length() == 2) {
							from_b.requestFocus();
						}
					}
				} catch (Exception errr) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							from_a.setText("");
						}
					});
				}
			}
		}

        if (e.getDocument() == from_b.getDocument()) {
			if (from_b.getText().length() >= 1) {
				try {
					int val = Integer.parseInt(from_b.getText());
					// Month range is 0 to 12; a valid two-digit month moves focus to the year
					// field.
					if ((val < 0) || (val > 12)) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								from_b.setText("");
							}
						});
					} else {
						if (from_b.getText().length() == 2) {
							from_c.requestFocus();
						}
					}
				} catch (Exception errr) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							from_b.setText("");
						}
					});
				}
			}
		}

        if (e.getDocument() == from_c.getDocument()) {
			if (from_c.getText().length() >= 1) {
				try {
					int val = Integer.parseInt(from_c.getText());
					// The two-digit year is checked against 0 to 99, the same form that init and
					// nowCalc fill in as the current year minus 2000.
					if ((val < 0) || (val > 99)) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								from_c.setText("");
							}
						});
					} else {
						if (from_c.getText().length() == 2) {
							from_d.requestFocus();
						}
					}
				} catch (Exception errr) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							from_c.setText("");
						}
					});
				}
			}
		}

        if (e.getDocument() == from_d.getDocument()) {
			if (from_d.getText().length() >= 1) {
				try {
					int val = Integer.parseInt(from_d.getText());
					// Hour range is 0 to 23; two digits move focus to the minute field.
					if ((val < 0) || (val > 23)) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								from_d.setText("");
							}
						});
					} else {
						if (from_d.getText().length() == 2) {
							from_e.requestFocus();
						}
					}
				} catch (Exception errr) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							from_d.setText("");
						}
					});
				}
			}
		}

        // Minute range is 0 to 59; this last field moves focus nowhere.
        if (e.getDocument() == from_e.getDocument()) {
			if (from_e.getText().length() >= 1) {
				try {
					int val = Integer.parseInt(from_e.getText());
					if ((val < 0) || (val > 59)) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								from_e.setText("");
							}
						});
					}
				} catch (Exception errr) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							from_e.setText("");
						}
					});
				}
			}
		}
    }

    /**
     * Day, month, two-digit year, hour and minute of the analysis end time in the class-selection
     * window, laid out and focus-chained in this order.
     */
    public JTextField from_a = new JTextField(2);
    public JTextField from_b = new JTextField(2);
    public JTextField from_c = new JTextField(2);
    public JTextField from_d = new JTextField(2);
    public JTextField from_e = new JTextField(2);

    /**
     * Read once when the applet object is built. Instance initializers run in source order, so
     * this value is set before myScreenSize uses it below.
     */
    public Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    public int xStart = 30;
    /**
     * Screen width minus a 10-pixel margin and the xStart offset; a 1920-pixel screen gives 1920 -
     * 10 - 30 = 1880.
     */
    public int myScreenSize = screenSize.width - 10 - xStart;
    /**
     * The current class device window. It is null until the first one is built and is replaced,
     * with the old one hidden, on every type change.
     */
    public JDialog devicesWin;

    /**
     * Formats a millisecond timestamp in timeZone as day/month/four-digit year followed by a
     * 24-hour hours:minutes, zero-padding each field to two digits. Day 5 of month 3 at 9:07 gives
     * "05/03/", then the year, then " 09:07". An ID that TimeZone.getTimeZone does not recognize
     * yields GMT.
     */
    public String createMyDate(long t) {
        int today = 0;
        String dateStr = "";
        GregorianCalendar def = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        def.setTime(new Date(t));
        // With today set to 0, the day/month/year layout is the one produced.
        if (today == 0) {
			if (def.get(GregorianCalendar.DATE) < 10) {
				dateStr += "0";
			}

			dateStr += def.get(GregorianCalendar.DATE) + "/";

			// Calendar months count from 0, so one is added before padding; January prints as
			// "01".
			if ((def.get(GregorianCalendar.MONTH) + 1) < 10) {
				dateStr += "0";
			}

			dateStr += (def.get(GregorianCalendar.MONTH) + 1) + "/" + def.get(GregorianCalendar.YEAR);
		} else {
			if ((def.get(GregorianCalendar.MONTH) + 1) < 10) {
				dateStr += "0";
			}

			dateStr += (def.get(GregorianCalendar.MONTH) + 1) + "/";

			if (def.get(GregorianCalendar.DATE) < 10) {
				dateStr += "0";
			}

			dateStr += def.get(GregorianCalendar.DATE) + "/" + def.get(GregorianCalendar.YEAR);
		}

        dateStr += " ";

        // HOUR_OF_DAY is the 24-hour field, so 14:05 prints as "14:05" and not "02:05".
        if (def.get(GregorianCalendar.HOUR_OF_DAY) < 10) {
			dateStr += "0";
		}

        dateStr += def.get(GregorianCalendar.HOUR_OF_DAY) + ":";

        if (def.get(GregorianCalendar.MINUTE) < 10) {
			dateStr += "0";
		}

        dateStr += def.get(GregorianCalendar.MINUTE) + "";

        return dateStr;
    }

    public boolean editingClass = false;
    /**
     * Controller choices. Each item is the three-digit zero-padded address, a space and the device
     * name; saveAll, loadAll and itemStateChanged parse the address back from the first three
     * characters.
     */
    JComboBox deviceList = new JComboBox();
    /**
     * Set-point labels of the device chosen in deviceList, refilled by itemStateChanged. Index j
     * here corresponds to sp_idx[j], sp_rx[j] and sp_dv[j] of that device.
     */
    JComboBox setList = new JComboBox();
    /**
     * Type filter of the class device window. Item 0 is "---", item 1 is the entry that lists
     * every device, and each distinct device typology follows.
     */
    private JComboBox deviceType = new JComboBox();
    /**
     * Class name typed in the device window, shared by create and edit; contDev refuses an empty
     * name.
     */
    public JTextField windowName = new JTextField(26);
    /**
     * Slot in devClasses of the class being edited, resolved by getClassNR from the selection in
     * classesList2.
     */
    public int editingClassWhich = 0;
    /**
     * Number of rows currently held in windowCBS and windowIndexes. Both the class device window
     * and the graph selection window overwrite it when they are built.
     */
    public int totalIndexes = 0;
    public Font appBoldFont = new Font("arial", Font.BOLD, 12);
    public Font appFont = new Font("arial", Font.BOLD, 12);
    public Font appFontBigger = new Font("arial", Font.BOLD, 14);
    public Font appFontSmall = new Font("arial", Font.BOLD, 11);
    /**
     * Maps each checkbox row to its position in devData: row u of windowCBS, and of defCheckCBS in
     * the class window, belongs to devData[windowIndexes[u]].
     */
    public int windowIndexes[] = new int[MAX_DISPOSITIVOS];
    public JCheckBox windowCBS[] = new JCheckBox[MAX_DISPOSITIVOS];
    /**
     * Defrost-check flags per row, created only by the class device window; contDev reads them in
     * step with windowCBS.
     */
    public JCheckBox defCheckCBS[] = new JCheckBox[MAX_DISPOSITIVOS];
    public JLabel deleteJLabel;
    public JLabel dellabel;

    /**
     * One controller as described by the applet parameters, plus per-run table flags that are
     * reset before each engine data view.
     */
    protected class DispData {
        /**
         * realuid holds the UIDDISP parameter and uid holds the ADRDISP address. Lookups by
         * address use uid, while the real-time engine block in saveAll writes realuid.
         */
        public int realuid;
        public int uid;
        public String typology;
        public boolean wasInTable = false;
        public boolean wasInTable_first3 = false;
        /**
         * Reset to 10, together with the two flags above, before each engine data view.
         */
        public int wasInTable_pos = 10;
        public int labels_idx[] = new int[MAX_ANALS];
        public JCheckBox labels_orig[] = new JCheckBox[MAX_ANALS];
        public JLabel labels_um[] = new JLabel[MAX_ANALS];
        public int analNR = 0;
        public int sp_idx[] = new int[MAX_ANALS];
        public JLabel sp_orig[] = new JLabel[MAX_ANALS];
        public JLabel sp_um[] = new JLabel[MAX_ANALS];
        public int spNR = 0;
        public String sp_rx[] = new String[MAX_ANALS];
        public String sp_dv[] = new String[MAX_ANALS];
        public String sp_graph[] = new String[MAX_ANALS];
        public String alarms_labels[] = new String[MAX_DIGIS];
        public String alarms;
        public int alarms_labels_nr = 0;

        /**
         * Builds a device from one group of applet parameters. spvals is read as repeating groups
         * of five "|"-separated tokens: label, numeric index, rx, dv and graph, one group per set
         * point. allabels is a plain "|" list of alarm labels. A group with fewer than five tokens
         * makes nextToken throw NoSuchElementException out of the constructor. More than MAX_ANALS
         * groups, or more than MAX_DIGIS labels, run past the arrays.
         */
        public DispData(int adr, String val, String typology, int realuid,
                String anVals, String altxt, String allabels, String spvals) {

            alarms = altxt;

            this.typology = typology;
            this.realuid = realuid;
            uid = adr;

            String a = "";
            // Pads the address to three digits: 7 becomes "007", 42 becomes "042", and 123 stays
            // "123". For addresses below 1000, the name prefix is therefore always four
            // characters, address plus space.
            if (adr < 100) {
                a += "0";
            }
            if (adr < 10) {
                a += "0";
            }

            // loadAll strips this four-character prefix with substring(4) when it matches remapped
            // class members by name.
            nomeDisp_orig = a + adr + " " + val;

            spNR = 0;
            if (spvals != null) {
                // StringTokenizer skips empty tokens, so an empty field between two "|" shifts
                // every following field of the group.
                StringTokenizer sp = new StringTokenizer(spvals, "|");
                while (sp.hasMoreTokens()) {
                    String tmp = sp.nextToken();
                    sp_orig[spNR] = new JLabel(tmp);
                    // Must be an integer, or NumberFormatException leaves the constructor. saveAll
                    // sends this index as the controller position, and loadAll matches the saved
                    // value against it to reselect the set point.
                    int nu = Integer.parseInt(sp.nextToken());
                    sp_idx[spNR] = nu;
                    String rx = sp.nextToken();
                    sp_rx[spNR] = rx;
                    String dv = sp.nextToken();
                    sp_dv[spNR] = dv;
                    String graph = sp.nextToken();
                    sp_graph[spNR] = graph;
                    spNR++;
                }
            }

            // A null parameter leaves the device with no alarm labels and alarms_labels_nr at 0.
            if (allabels != null) {
                StringTokenizer all = new StringTokenizer(allabels, "|");
                while (all.hasMoreTokens()) {
                    String tmp = all.nextToken();
                    alarms_labels[alarms_labels_nr] = new String(tmp);
                    alarms_labels_nr++;
                }
            }
        }

        /**
         * Display name of the form "NNN name" built by the constructor; it is the checkbox caption
         * in the class and graph windows.
         */
        public String nomeDisp_orig;
        public JTextField nomeDisp;
    }

    /**
     * A named group of devices. dispositivi holds devData positions and defchecks holds the
     * matching defrost-check flags; only the first dispNr entries of each are meaningful.
     */
    protected class DispClass {
        int dispositivi[] = new int[MAX_DISPOSITIVOS];
        boolean defchecks[] = new boolean[MAX_DISPOSITIVOS];
        String className;
        int dispNr;

        /**
         * Keeps the caller's arrays themselves, not copies. contDev and loadAll allocate fresh
         * arrays for every class, so no two classes share one.
         */
        public DispClass(String className, int idx[], int nr, boolean def[]) {
            this.className = className;
            dispositivi = idx;
            defchecks = def;
            dispNr = nr;
        }
    }

    /**
     * Status text shown in the applet area itself, since the applet's own panel holds only this
     * label.
     */
    private JLabel stateJLabel = new JLabel("                                         ", SwingConstants.CENTER);

    Aspira myself = this;

    public String sysname = "";
    /**
     * Set from os.name in init: "\r\n" on Windows and "\n" otherwise. saveAll always writes "\n"
     * instead.
     */
    public String line_separator = "";

    private JMenuBar mb = new JMenuBar();
    private JMenu fileJMenu;
    private JMenu perfJMenu;
    private JMenu operJMenu;
    private JMenu tools;
    private JDialog waitWindow;

    /**
     * Default size until init copies in the real screen size; the permission dialog, the wait
     * dialog and the exit dialog center themselves on these values.
     */
    private int screenX=800;
    private int screenY=600;
    /**
     * One single-column GridLayout shared by several dialogs' content panes. GridLayout keeps no
     * per-container state, so sharing it only shares the grid shape.
     */
    private GridLayout gr_lo_0_1 = new GridLayout(0, 1);

    public JDialog waitWindow2;

    /**
     * Zone ID taken from the TimeZone parameter after init's abbreviation mapping; createMyDate
     * formats times in this zone.
     */
    public String timeZone = "";

    /**
     * Button of the shared delete/edit window. The Delete and Edit menu commands switch its label
     * and action command between "deleteConfirm" and "newClass".
     */
    public JButton delEditJButton;
    public JDialog classWindow;
    public JDialog opclassWindow;
    public JDialog delclassWindow;
    public JDialog delclassWindowConfirm;

    /**
     * Runs once when the applet starts, and the order of steps matters. Localized text comes first
     * because every dialog built afterwards reads langStrings, and the permission check then
     * decides whether to continue. Devices are read before the combo boxes that list them, and
     * listeners are attached after those boxes are filled. loadAll runs last, once every list and
     * field it fills exists, just before the frame is shown.
     */
    public void init() {
        if (this.getParameter("LANGSTR") != null) {
            myLang = this.getParameter("LANGSTR");

        }

        //Time Zone Management
        if (this.getParameter("TimeZone") != null) {
            timeZone = this.getParameter("TimeZone");
        }
        // Map zone abbreviations to the IDs used with TimeZone
        if (timeZone.equals("CET") || timeZone.equals("CEST")) {
            // ECT, MST and EST are short IDs that TimeZone.getTimeZone accepts; CEST, MDT and EDT
            // are not, and an unknown ID falls back to GMT.
            timeZone = "ECT";
        }
        if (timeZone.equals("MDT")) {
            timeZone = "MST";
        }
        if (timeZone.equals("EDT")) {
            timeZone = "EST";
        }

        try {
            // Posts to getlang.cgi on the code-base host and port. setDoOutput(true) turns the
            // HTTP request into a POST whose body is the single line written next.
            java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/getlang.cgi");
            java.net.URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            // The body is "LANGTEXT=" followed by the language, a section name and the keys, all
            // "|"-separated. The reply lines land in langStrings in the order they are received.
            out.println("LANGTEXT=" + myLang + "|applet-perform|DIATITLE|SEL_CIRC|SEL_MAIN|SAVE_DIA|LOADING|LEG_HIGHAL|LEG_HIRANGE|LEG_DEFROST|LEG_NORMAL|LEG_LOWER|LEG_LOWAL|SEL_ALL|MI_VCLASS|MI_DATASS|MI_EXPORT|MI_CCLASS|MI_ECLASS|MI_DCLASS|MI_EXIT|VC_SELTXT|VC_CLASS|VC_SAMPLING|VC_AVGFACT|VC_FROM|VC_TO|VC_SHOW|CANCEL_BUT|DEL_DIA|YES_BUT|NO_BUT|DEL_TXT|DELETE_BUT|PERF_STARTED|MENU_PROJECT|MENU_PERF|MENU_CLASS|WINCLEAN|DELETECL|LAB_CLASS|LAB_PROBE|LAB_PERIOD|LAB_NORMAL|LAB_LEGENDA1|LAB_LEGENDA2|TAB_DEVNAME|TAB_AVG|TAB_MIN|TAB_MAX|TAB_TDEF|TAB_COOL|CLEAN_BUT|TAB_DNLOADING|TAB_PROCESSING|TAB_NODATA|EDIT_TXT|EDIT_BUT|CDEF_DIA|CDEF_NAME|CDEF_TYPE|CDEF_SP|CDEF_PB|CDEF_NORMAL|CDEF_MIN|CDEF_MAX|CDEF_DOFF|BUT_SALL|BUT_DALL|BUT_APPL|BUT_CREA|WARNWIN|CHANG1|CHANG2|CHANG3|CHANG4|BUT_CONTINUE|ALARMSFOR|ALM_DESC|ALM_START|ALM_END|BUT_CLOSE|POP_MAXAT|POP_TDEFAT|POP_MINAT|SHORT_PROBE|SHORT_SPOINT|SHORT_NOLIM|ERR_NOCLASSNAME|ERR_NODEVSELECTED|JVMPERMISS|");
            out.close();
            // Decoding as UTF-8 keeps non-ASCII translations intact whatever the platform's
            // default charset is.
            Charset ch = Charset.forName("UTF-8");
            InputStreamReader isr = new InputStreamReader(conn.getInputStream(), ch);
            BufferedReader br = new BufferedReader(isr);
            String s;
            int pos = 0;
            while ((s = br.readLine()) != null) {
                langStrings[pos++] = s;
            }
            br.close();
        } catch (Exception E) {
            System.err.println(E);
        }

        // Second section, read into langStrings_due the same way. Its own try block means a
        // failure here leaves langStrings untouched.
        try {
            java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/getlang.cgi");
            java.net.URLConnection conn = url.openConnection();
            conn.setDoOutput(true);

            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.println("LANGTEXT=" + myLang + "|applet-graph|OLDJVMVER1|OLDJVMVER2|CONTINUE-BUT|ABORT-BUT|GRAPHLOADED|RECNRLOADED|CLOSEALL|RECNRSMALL|NETWORKERR|ERRRETRY|EXITSTR|DOWNLOADING|WARNING|CALCRECNR|DOWNDEVICE|MENU-TOOLS|MENU-SCALE|MENU-SYNC|MENU-GRID|MENU-RESETSIZE|MENU-MANUALSIZE|MENU-LEGENDA|MENU-PRINT|MENU-SAVE|MENU-LOAD|SETGSIZE|MINX|MAXX|MINY|MAXY|CANCELBUT|INVALIDINT|FILEOP|FILEERR|HELP|BACKGROUND|DEVOFF|DEVNOL|DEVSTOP|CLOSE|MINX-US|MAXX-US|JVMPERMISS|CROSS|");
            out.close();
            Charset ch = Charset.forName("UTF-8");
            InputStreamReader isr = new InputStreamReader(conn.getInputStream(), ch);
            BufferedReader br = new BufferedReader(isr);
            String s;
            int pos = 0;
            while ((s = br.readLine()) != null) {
                langStrings_due[pos++] = s;
            }
            br.close();
        } catch (Exception E) {
            System.err.println(E);
        }

        // Replaces the 800 by 600 defaults before any dialog is centered.
        screenX = screenSize.width;
        screenY = screenSize.height;
        // Reading the absolute path needs the user.dir property, which a sandboxed applet without
        // file permission may not read. The resulting SecurityException is the signal that
        // matters; the computed substring is discarded.
        try {
            // Fails without file permissions
            File dd = new File(".");
            dd.getAbsolutePath().substring(0, dd.getAbsolutePath().length() - 1);
        } catch (Exception E) {
            // Without permission, only this modal dialog is built, owned by mF, a frame that is
            // never made visible. Its button sends "evmw", and init returns without creating the
            // main frame or loading data.
            waitWindow = new JDialog(mF, langStrings[69], true);
            waitWindow.getContentPane().setBackground(blu_chiaro);
            waitWindow.getContentPane().setForeground(Color.black);
            waitWindow.setBounds(screenX / 2 - 300, screenY / 2 - 65, 600,
                    130);

            waitWindow.getContentPane().setLayout(gr_lo_0_1);

            waitWindow.getContentPane().add(new JLabel(langStrings[88], SwingConstants.CENTER));
            Panel comands = new Panel();
            JButton continua = new JButton(langStrings[74]);
            continua.setActionCommand("evmw");
            continua.addActionListener(this);
            comands.add(continua);
            waitWindow.getContentPane().add(comands);

            // Modal, so this call blocks until the "evmw" handler hides the dialog.
            waitWindow.setVisible(true);
            return;
        }

        // Created only after the permission check passes.
        mainJDialog = new JFrame("Compressor Rack Optimizer");

        fileJMenu = new JMenu(langStrings[33]);
        perfJMenu = new JMenu("View Data");
        operJMenu = new JMenu("Operation");
        tools = new JMenu(langStrings[35]);

        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            line_separator = "\r\n";
        } else {
            line_separator = "\n";
        }
        if (getParameter("SYSNAME") != null) {
            sysname = getParameter("SYSNAME");
        }

        // The applet area holds only the status label; all real work happens in the separate
        // full-screen frame.
        this.setLayout(new GridLayout(1, 1));
        this.setBackground(blu_chiaro);

        this.setForeground(Color.black);
        stateJLabel.setForeground(Color.black);

        stateJLabel.setFont(appFont);

        // Starts with a localized text and is replaced once init has finished.
        stateJLabel.setText(langStrings[4]);

        this.add(stateJLabel);

        GridBagConstraints m = new GridBagConstraints();
        JPanel pane = new JPanel(new GridLayout(0, 1, -4, -6));
        Insets in = new Insets(2, 2, 2, 2);
        m.gridx = 0;
        m.gridy = 0;
        m.gridwidth = 1;
        m.gridheight = 1;
        m.fill = GridBagConstraints.BOTH;
        m.anchor = GridBagConstraints.CENTER;
        m.weightx = 1.0;
        m.weighty = 1.0;
        m.insets = in;

        pane.setBackground(Color.WHITE);

        reportJLabel.setFont(appFont);
        reportJLabel.setOpaque(true);
        reportJLabel.setBackground(Color.GRAY);
        reportJLabel.setForeground(Color.WHITE);

        pane.add(reportJLabel);
        // Integer.valueOf throws NumberFormatException for a non-numeric LANG value, and nothing
        // here catches it.
        String param = this.getParameter("LANG");
        if (param != null) {
            param_lang = Integer.valueOf(param).intValue();
        } else {
            param_lang = 0;
        }

        // Devices are read from parameters numbered 0, 1, 2 and onward. The first missing
        // UIDDISP-n ends the list, so the numbering must have no gaps, and at most
        // MAX_DISPOSITIVOS devices fit.
        while (this.getParameter("UIDDISP-" + devDatanr) != null) {
            String num = "";
            // Left-pads the raw ADRDISP string to three characters, so the combo item starts with
            // the same three-digit address as nomeDisp_orig; "7" becomes "007". A string that
            // already has three or more characters gets no padding.
            for (int j = 0; j < 3 - this.getParameter("ADRDISP-" + devDatanr).length(); j++) {
                num += "0";
            }

            deviceList.addItem(num + this.getParameter("ADRDISP-" + devDatanr) + " " + this.getParameter("NOMEDISP-" + devDatanr));
            // ADRDISP and UIDDISP must be integers. A NumberFormatException here, like any
            // exception from the DispData constructor, propagates out of init.
            devData[devDatanr] = new DispData(Integer.parseInt(this.getParameter("ADRDISP-" + devDatanr)), this.getParameter("NOMEDISP-" + devDatanr), this.getParameter("TYPEDISP-" + devDatanr), Integer.parseInt(this.getParameter("UIDDISP-" + devDatanr)), this.getParameter("AN-VALS-" + devDatanr), this.getParameter("ALM-VALS-" + devDatanr), this.getParameter("ALM-LAB-" + devDatanr), this.getParameter("SP-VALS-" + devDatanr));
            devDatanr++;
        }

        // The first two entries are fixed. Index 0 is the neutral start choice used for a new
        // class, and index 1 is the entry that itemStateChanged treats as every device; newClass
        // selects both by index.
        deviceType.addItem("---");
        deviceType.addItem(langStrings[11]);
        for (int i = 0; i < devDatanr; i++) {
            boolean gi = false;
            // Adds each typology once, comparing it against every entry already present, including
            // the two fixed ones. Devices with a null typology appear only under the every-device
            // entry.
            for (int j = 0; j < deviceType.getItemCount(); j++) {
                if (((String) deviceType.getItemAt(j)).equals(devData[i].typology)) {
                    gi = true;
                }

            }
            if (gi == false) {
                if (devData[i].typology != null) {
                    deviceType.addItem(devData[i].typology);
                }

            }
        }

        // Attached only after both boxes are filled. The first addItem on an empty JComboBox
        // selects that item and fires an ItemEvent, which would otherwise have reached
        // itemStateChanged during startup and opened the device window.
        deviceType.addItemListener(this);
        deviceList.addItemListener(this);

        mainJDialog.setResizable(false);

        // The frame covers the whole screen and cannot be resized.
        mainJDialog.setBounds(0, 0, screenSize.width, screenSize.height);
        mainJDialog.getContentPane().setLayout(new GridBagLayout());

        // Each menu item reaches actionPerformed with the command string set here. The handler
        // compares commands with ==, which matches because both sides are the same interned
        // literal.
        JMenuItem newDoIt = new JMenuItem(langStrings[15]);
        newDoIt.setActionCommand("newClass");
        newDoIt.addActionListener(this);
        tools.add(newDoIt);

        JMenuItem editDoIt = new JMenuItem(langStrings[16]);
        editDoIt.setActionCommand("editClass");
        editDoIt.addActionListener(this);
        tools.add(editDoIt);

        JMenuItem delDoIt = new JMenuItem(langStrings[17]);
        delDoIt.setActionCommand("delClass");
        delDoIt.addActionListener(this);
        tools.add(delDoIt);

        JMenuItem save = new JMenuItem("Save");
        save.setActionCommand("saveAll");
        save.addActionListener(this);
        fileJMenu.add(save);

        JMenuItem quit = new JMenuItem("Exit");
        quit.setActionCommand("exitApp");
        quit.addActionListener(this);
        fileJMenu.add(quit);

        JMenuItem calcDoIt = new JMenuItem("Data Analysis");
        calcDoIt.setActionCommand("nowCalc");
        calcDoIt.addActionListener(this);
        perfJMenu.add(calcDoIt);

        JMenuItem paramDoIt = new JMenuItem("Parameter");
        paramDoIt.setActionCommand("operParam");
        paramDoIt.addActionListener(this);
        operJMenu.add(paramDoIt);
        operJMenu.addSeparator();
        JMenuItem viewEngine = new JMenuItem("View Data");
        viewEngine.setActionCommand("operView");
        viewEngine.addActionListener(this);
        operJMenu.add(viewEngine);

        mb.add(fileJMenu);
        mb.add(tools);
        mb.add(perfJMenu);
        mb.add(operJMenu);

        mainJDialog.setJMenuBar(mb);

        // Non-modal, so setVisible(true) returns at once and the handler that shows it can go on
        // to start its worker thread.
        waitWindow2 = new JDialog(mainJDialog, "Please Wait", false);
        waitWindow2.getContentPane().setBackground(blu_chiaro);
        waitWindow2.getContentPane().setForeground(Color.black);
        waitWindow2.setBounds(screenX / 2 - 115, screenY / 2 - 70, 230,
                163);

        waitWindow2.getContentPane().setLayout(gr_lo_0_1);
        waitWindow2.getContentPane().add(new JLabel("Loading Data, Please Wait", SwingConstants.CENTER));

        // Modal class-selection window for Data Analysis. nowCalc refreshes its date fields before
        // showing it, and its Continue button sends "calc".
        classWindow = new JDialog(mainJDialog, langStrings[12], true);
        classWindow.setBounds(screenSize.width / 2 - 310, screenSize.height / 2 - 85, 620, 170);
        classWindow.setResizable(false);
        classWindow.getContentPane().setLayout(new GridBagLayout());
        classWindow.setFont(appFont);
        classWindow.getContentPane().setBackground(blu_scuro);

        classWindow.getContentPane().setForeground(Color.black);

        GridBagConstraints d = new GridBagConstraints();

        d.gridx = 0;
        d.gridy = 0;
        d.gridwidth = 3;
        d.gridheight = 1;
        d.fill = GridBagConstraints.BOTH;
        d.anchor = GridBagConstraints.WEST;
        d.weightx = 1.0;
        d.weighty = 0.0;

        JLabel positionLabel = new JLabel(langStrings[19], SwingConstants.CENTER);

        positionLabel.setFont(appFont);

        d.gridy++;
        classWindow.getContentPane().add(positionLabel, d);
        d.fill = GridBagConstraints.NONE;

        d.gridy++;

        JPanel useOfClass = new JPanel();
        useOfClass.setBackground(blu_scuro);
        JLabel useOfClassLabel = new JLabel(langStrings[20]);
        useOfClassLabel.setFont(appFont);
        useOfClass.add(useOfClassLabel);

        classesList.addItemListener(this);
        classesList.setFont(appFont);
        classesList.setBackground(blu_scuro);
        classesList.setForeground(Color.BLACK);
        useOfClass.add(classesList);

        // Plain text fields in minutes, not validated here.
        useOfClass.add(new JLabel("  Analisys Time (min):"));
        // Defaults are in minutes. The calc command sends 120 seconds when analTime is not an
        // integer.
        analTime.setText("120");
        useOfClass.add(analTime);

        useOfClass.add(new JLabel("  Defrost Max Int (min):"));
        // Default defrost interval of 720 minutes, that is 12 hours.
        defcheckTime.setText("720");
        useOfClass.add(defcheckTime);

        classWindow.getContentPane().add(useOfClass, d);

        JPanel fromPann = new JPanel();
        fromPann.setLayout(new FlowLayout());
        FlowLayout hFlow = new FlowLayout();
        // fromPann and giorno share hFlow. Its zero horizontal gap keeps the "/" and ":"
        // separators tight against the fields.
        hFlow.setHgap(0);
        d.gridx = 1;
        d.gridwidth = 3;
        d.gridy++;
        d.anchor = GridBagConstraints.WEST;
        fromPann.setBackground(blu_scuro);
        fromPann.setLayout(hFlow);

        fromPann.add(new JLabel("End of Analisys:  "));

        JPanel giorno = new JPanel();
        giorno.setBackground(blu_scuro);
        giorno.setLayout(hFlow);
        giorno.add(from_a);
        from_a.setFont(appFont);
        giorno.add(new JLabel("/", SwingConstants.CENTER));
        giorno.add(from_b);
        from_b.setFont(appFont);
        giorno.add(new JLabel("/", SwingConstants.CENTER));
        giorno.add(from_c);
        from_c.setFont(appFont);

        giorno.add(new JLabel(" ", SwingConstants.CENTER));
        giorno.add(from_d);
        from_d.setFont(appFont);
        giorno.add(new JLabel(":", SwingConstants.CENTER));

        from_e.setFont(appFont);
        giorno.add(from_e);

        fromPann.add(giorno);

        classWindow.getContentPane().add(fromPann, d);

        // Default to the current date and time
        GregorianCalendar cal = new GregorianCalendar();

        // Prefilled with the current date and time in the JVM's default zone, not in timeZone.
        // This runs before the document listeners are added, so these setText calls are neither
        // validated nor auto-advanced.
        from_a.setText("" + (cal.get(GregorianCalendar.DATE)));
        from_b.setText("" + (cal.get(GregorianCalendar.MONTH) + 1));
        // Two-digit year, the year minus 2000, which fits the 0 to 99 check in changedUpdate
        // within this century.
        from_c.setText("" + (cal.get(GregorianCalendar.YEAR) - 2000));
        from_d.setText("" + (cal.get(GregorianCalendar.HOUR_OF_DAY)));
        from_e.setText("" + (cal.get(GregorianCalendar.MINUTE)));

        // Pads single digits so every field shows two characters; minute 7 shows as "07".
        if (from_a.getText().length() == 1) {
            from_a.setText("0" + from_a.getText());
        }

        if (from_b.getText().length() == 1) {
            from_b.setText("0" + from_b.getText());
        }

        if (from_c.getText().length() == 1) {
            from_c.setText("0" + from_c.getText());
        }

        if (from_d.getText().length() == 1) {
            from_d.setText("0" + from_d.getText());
        }

        if (from_e.getText().length() == 1) {
            from_e.setText("0" + from_e.getText());
        }

        // One listener instance serves all five documents; changedUpdate tells them apart by
        // document identity.
        from_a.getDocument().addDocumentListener(this);
        from_b.getDocument().addDocumentListener(this);
        from_c.getDocument().addDocumentListener(this);
        from_d.getDocument().addDocumentListener(this);
        from_e.getDocument().addDocumentListener(this);

        d.fill = GridBagConstraints.BOTH;
        d.anchor = GridBagConstraints.CENTER;
        d.gridx = 0;
        d.gridy++;
        d.gridwidth = 3;
        d.weightx = 1.0;

        JPanel comands2 = new JPanel();
        comands2.setBackground(blu_scuro);
        // Continue sends "calc", which hides this window, shows the wait dialog and starts a
        // ResultLoader; Cancel only hides the window.
        JButton continua = new JButton(langStrings[25]);
        continua.setActionCommand("calc");
        continua.addActionListener(this);
        comands2.add(continua);
        JButton annulla = new JButton(langStrings[26]);
        annulla.setActionCommand("endSelectClass");
        annulla.addActionListener(this);
        comands2.add(annulla);
        classWindow.getContentPane().add(comands2, d);

        //OP CLASS WINDOW
        opclassWindow = new JDialog(mainJDialog, "Engine Data View", true);
        // Modal window for the engine data view. The class choice sits in classesList3, and
        // Continue sends "opCalc".
        opclassWindow.setBounds(screenSize.width / 2 - 275, screenSize.height / 2 - 85, 550, 170);
        opclassWindow.setResizable(false);
        opclassWindow.getContentPane().setLayout(new GridBagLayout());
        opclassWindow.setFont(appFont);
        opclassWindow.getContentPane().setBackground(blu_scuro);

        opclassWindow.getContentPane().setForeground(Color.black);

        GridBagConstraints txx = new GridBagConstraints();

        txx.gridx = 0;
        txx.gridy = 0;
        txx.gridwidth = 3;
        txx.gridheight = 1;
        txx.fill = GridBagConstraints.BOTH;
        txx.anchor = GridBagConstraints.WEST;
        txx.weightx = 1.0;
        txx.weighty = 0.0;

        JLabel positionLabelz = new JLabel("Engine Data View", SwingConstants.CENTER);

        positionLabelz.setFont(appFont);

        opclassWindow.getContentPane().add(positionLabelz, txx);

        txx.gridy++;

        JPanel useOfClassz = new JPanel();
        useOfClassz.setBackground(blu_scuro);
        JLabel useOfClassLabelz = new JLabel("Class to display:");
        useOfClassLabelz.setFont(appFont);
        useOfClassz.add(useOfClassLabelz);

        classesList3.setFont(appFont);
        classesList3.setBackground(blu_scuro);
        classesList3.setForeground(Color.BLACK);
        useOfClassz.add(classesList3);

        opclassWindow.getContentPane().add(useOfClassz, txx);

        txx.fill = GridBagConstraints.BOTH;
        txx.anchor = GridBagConstraints.CENTER;
        txx.gridx = 0;
        txx.gridy++;
        txx.gridwidth = 3;
        txx.weightx = 1.0;

        JPanel comandsz = new JPanel();
        comandsz.setBackground(blu_scuro);
        JButton contz = new JButton(langStrings[25]);
        contz.setActionCommand("opCalc");
        contz.addActionListener(this);
        comandsz.add(contz);
        JButton annullaz = new JButton(langStrings[26]);
        annullaz.setActionCommand("opEnd");
        annullaz.addActionListener(this);
        comandsz.add(annullaz);

        opclassWindow.getContentPane().add(comandsz, txx);

        //Delete Class Warning
        delclassWindowConfirm = new JDialog(mainJDialog, langStrings[27], true);
        delclassWindowConfirm.setBounds(screenSize.width / 2 - 225, screenSize.height / 2 - 60, 450, 120);
        delclassWindowConfirm.getContentPane().setLayout(new GridLayout(0, 1));
        delclassWindowConfirm.getContentPane().setBackground(blu_scuro);

        delclassWindowConfirm.getContentPane().setForeground(Color.black);

        // Placeholder text; the deleteConfirm command replaces it with the class name before the
        // dialog is shown.
        dellabel = new JLabel("Delete Class                                       ?", SwingConstants.CENTER);
        dellabel.setFont(appFont);

        delclassWindowConfirm.getContentPane().add(dellabel);

        JPanel delcomands = new JPanel();
        delcomands.setBackground(blu_scuro);
        JButton delcomand1 = new JButton(langStrings[28]);
        delcomand1.setActionCommand("delete");
        delcomand1.addActionListener(this);
        delcomands.add(delcomand1);

        JButton delcomand2 = new JButton(langStrings[29]);
        delcomand2.setActionCommand("deleteAbort");
        delcomand2.addActionListener(this);
        delcomands.add(delcomand2);
        delclassWindowConfirm.getContentPane().add(delcomands);

        //Delete / Edit Class window
        delclassWindow = new JDialog(mainJDialog, langStrings[17], true);
        // Shared by Delete Class and Edit Class. The menu commands rewrite its label, button text,
        // button command and title before showing it, and classesList2 supplies the chosen class
        // in both modes.
        delclassWindow.setBounds(screenSize.width / 2 - 250, screenSize.height / 2 - 70, 500, 140);
        delclassWindow.getContentPane().setLayout(new GridLayout(0, 1));
        delclassWindow.getContentPane().setBackground(blu_scuro);

        delclassWindow.getContentPane().setForeground(Color.black);

        deleteJLabel = new JLabel(langStrings[30], SwingConstants.CENTER);
        deleteJLabel.setFont(appFont);

        delclassWindow.getContentPane().add(deleteJLabel);

        JPanel delcomands2 = new JPanel();
        delcomands2.setBackground(blu_scuro);

        delcomands2.add(classesList2);

        delEditJButton = new JButton(langStrings[31]);
        delEditJButton.setActionCommand("deleteConfirm");
        delEditJButton.addActionListener(this);
        delcomands2.add(delEditJButton);

        JButton delcomand22 = new JButton(langStrings[26]);
        delcomand22.setActionCommand("enddelClass");
        delcomand22.addActionListener(this);
        delcomands2.add(delcomand22);
        delclassWindow.getContentPane().add(delcomands2);

        // Loads the saved configuration after every combo box and dialog it touches exists, and
        // before the frame becomes visible.
        loadAll();

        mainJDialog.setVisible(true);

        // Showing a JFrame does not block, so the status text changes right after the frame
        // appears.
        stateJLabel.setText("CRO Started!");
    }

    /**
     * Position in the class lists of the class being edited; contDev uses it to replace the entry
     * in place.
     */
    private int editingWhichIndex = 0;

    /**
     * The four class lists hold the same names in the same order, one list per dialog: analysis,
     * delete/edit, engine view, and reference class in Parameters. Every add, replace and delete
     * updates all four, so a position means the same class in each, and getClassNR turns that
     * position into a devClasses slot.
     */
    public JComboBox classesList = new JComboBox();
    public JComboBox classesList2 = new JComboBox();
    public JComboBox classesList3 = new JComboBox();
    public JComboBox classesList4 = new JComboBox();
    private JDialog calcWin;
    public JLabel mainJLabel;
    public JLabel timeJLabel;

    public JLabel reportJLabel = new JLabel("", SwingConstants.CENTER);

    public int nrTOT = 0;
    public JPanel mainPan = new JPanel(new GridBagLayout());
    public JPanel main_pann2 = new JPanel(new GridBagLayout());

    /**
     * Set by saveAll.
     */
    public boolean stopCalc = false;

    public JPanel pann = new JPanel();

    public JDialog resultDialog;
    public JTextArea resultArea;

    /**
     * Shown in Parameters as the execution, back analysis and defrost check intervals in minutes.
     * saveAll writes them as TIMES and converts them to seconds for the real-time block, and
     * loadAll fills them from TIMES.
     */
    public JTextField runTime = new JTextField(4);
    public JTextField runInterval = new JTextField(4);
    public JTextField defCHKInterval = new JTextField(4);
    public GraphApplet myGraph;
    public JDialog resWindow;
    public JDialog graphWindow;

    /**
     * Regulation values edited as free text in Parameters. saveAll writes them in this order as
     * the first seven REGULATION fields, and loadAll reads them back in the same order.
     */
    public JTextField inp_wccool = new JTextField(4);
    public JTextField inp_deadband = new JTextField(4);
    public JTextField inp_inipress = new JTextField(4);
    public JTextField inp_minpress = new JTextField(4);
    public JTextField inp_maxpress = new JTextField(4);
    public JTextField inp_release = new JTextField(4);
    public JTextField inp_call = new JTextField(4);
    /**
     * Its selected state is written as acqOnly, 1 or 0, in the REGULATION line.
     */
    public JCheckBox inp_acq = new JCheckBox("Acquire Data Only");

    // Parameter values when the parameter window was opened
    public String sav1;
    public String sav2;
    public String sav3;
    public String sav4;
    public String sav5;
    public String sav6;
    public String sav7;
    public String sav8;
    public String sav9;
    public String sav10;
    /**
     * savInt1 and savInt2 hold the deviceList and setList indexes; savBool1 holds the acquire-only
     * checkbox.
     */
    public int savInt1;
    public int savInt2;
    public boolean savBool1;

    /**
     * Rebuilt on every Parameters command and null until the first one, which the deviceList
     * listener checks before reusing it.
     */
    public JDialog paramWindow;
    /**
     * Created only when Exit finds unsaved changes; noexit and exitAppReal hide it only if it
     * exists.
     */
    public JDialog exitWindow;

    /**
     * Dispatches on the action-command string. Commands are compared with ==, which works because
     * every command is set from, and compared against, the same string literals, which Java
     * interns; a new command must follow that rule. Some branches return early, and some call
     * actionPerformed or itemStateChanged again with synthetic events to reuse another branch.
     */
    public void actionPerformed(ActionEvent e) {
        // Only the permission-failure dialog sends this command. It closes that dialog and asks
        // the browser to show a page from the code-base host; failures of that request are
        // ignored.
        if (e.getActionCommand() == "evmw") {
            waitWindow.setVisible(false);
            try {
                getAppletContext().showDocument(new java.net.URL("http://" + this.getCodeBase().getHost() + "/closew.html"));
            } catch (Exception ef) {
            }
            waitWindow = null;
            return;
        } else if (e.getActionCommand() == "closeRes") {
            resWindow.setVisible(false);
        } else if (e.getActionCommand() == "opCalc") {
            opclassWindow.setVisible(false);
            waitWindow2.setVisible(true);
            // Clears every device's table flags before the loader runs. graphRes later lists only
            // devices with wasInTable set and preselects those with wasInTable_first3, so flags
            // left over from an earlier run would show up there.
            for (int i = 0; i < devDatanr; i++) {
                devData[i].wasInTable = false;
                devData[i].wasInTable_first3 = false;
                devData[i].wasInTable_pos = 10;
            }

            new EngineResultLoader(this).start();
        } else if (e.getActionCommand() == "graphRes") {
            // Builds a new non-modal selection window on every call, with one checkbox per device
            // flagged wasInTable. It overwrites windowCBS, windowIndexes and totalIndexes, the
            // arrays the class device window also uses, so Select All and Deselect All act on
            // these rows until that window is built again.
            graphWindow = new JDialog(resWindow, "Graph Device Selection", false);
            graphWindow.setBounds(screenSize.width / 2 - 250, screenSize.height / 2 - 130, 500, 260);
            graphWindow.setResizable(false);
            graphWindow.setFont(appFont);
            graphWindow.getContentPane().setBackground(blu_scuro);

            graphWindow.getContentPane().setForeground(Color.black);
            graphWindow.getContentPane().setLayout(new GridBagLayout());

            JScrollPane z = new JScrollPane();

            GridBagConstraints m2 = new GridBagConstraints();
            JPanel mainPan = new JPanel();
            mainPan.setLayout(new GridBagLayout());
            mainPan.setBackground(blu_scuro);
            m2.gridx = 0;

            //add panels
            m2.gridwidth = 1;
            m2.gridheight = 1;
            m2.fill = GridBagConstraints.HORIZONTAL;
            m2.anchor = GridBagConstraints.NORTH;
            m2.weightx = 1.0;
            m2.weighty = 0.0;

            int u = 0;
            for (int i = 0; i < devDatanr; i++) {
                if (devData[i].wasInTable) {
                    boolean selected = false;
                    if (devData[i].wasInTable_first3) {
                        selected = true;
                    }

                    // Checked from the start when the device was among wasInTable_first3;
                    // windowIndexes maps the row back to its devData position.
                    windowCBS[u] = new JCheckBox(devData[i].nomeDisp_orig, selected);
                    windowCBS[u].setBackground(blu_scuro);
                    windowCBS[u].setForeground(Color.black);
                    // Rows are numbered by u, not i, so the grid has no holes for devices that
                    // were not in the table.
                    m2.gridy = u;
                    m2.gridx = 0;
                    m2.weightx = 1.0;
                    mainPan.add(windowCBS[u], m2);
                    windowIndexes[u] = i;

                    u++;
                }
            }

            // Graph row count, read by the select and deselect branches below.
            totalIndexes = u;
            m2.gridx = 0;
            m2.gridy = u;
            m2.weightx = 0.0;
            m2.weighty = 1.0;
            // An empty panel in the row after the last checkbox, with weighty 1, takes the spare
            // height and keeps the checkboxes at the top of the scroll area.
            JPanel nn = new JPanel();
            nn.setBackground(blu_scuro);
            mainPan.add(nn, m2);

            z.getViewport().add(mainPan);

            m2.gridx = 0;
            m2.gridwidth = 1;
            m2.gridheight = 1;
            m2.fill = GridBagConstraints.BOTH;
            m2.anchor = GridBagConstraints.CENTER;
            m2.weightx = 1.0;
            m2.weighty = 1.0;

            graphWindow.getContentPane().add(z, m2);

            m2.weighty = 0.0;
            m2.gridy++;

            JPanel comands = new JPanel();
            comands.setBackground(blu_scuro);
            JButton hall = new JButton("Select All");
            hall.setActionCommand("sallGraph");
            // myself is this same instance, so these buttons come back into actionPerformed.
            hall.addActionListener(myself);
            comands.add(hall);

            JButton dall = new JButton("Deselect All");
            dall.setActionCommand("dallGraph");
            dall.addActionListener(myself);
            comands.add(dall);

            comands.add(new JLabel("    "));

            JButton graph = new JButton("Graph Data");
            graph.setActionCommand("graphDo");
            graph.addActionListener(myself);
            comands.add(graph);

            JButton dismiss = new JButton("Close");
            dismiss.setActionCommand("graphClose");
            dismiss.addActionListener(myself);
            comands.add(dismiss);

            graphWindow.getContentPane().add(comands, m2);

            graphWindow.setVisible(true);

        } else if (e.getActionCommand() == "sallGraph") {
            // Each row has its own catch, so one missing checkbox does not stop the rest.
            for (int i = 0; i < totalIndexes; i++) {
                try {
                    windowCBS[i].setSelected(true);
                } catch (Exception ex) {
                }
            }
        } else if (e.getActionCommand() == "dallGraph") {
            for (int i = 0; i < totalIndexes; i++) {
                try {
                    windowCBS[i].setSelected(false);
                } catch (Exception ex) {
                }
            }
        } else if (e.getActionCommand() == "resetDo") {
            // Shows the wait dialog and hands the work to a new EngineResetter thread.
            waitWindow2.setVisible(true);
            new EngineResetter(this).start();
        } else if (e.getActionCommand() == "graphClose") {
            graphWindow.setVisible(false);
        } else if (e.getActionCommand() == "graphDo") {
            // Shows the wait dialog and hands the work to a GraphLoader thread.
            waitWindow2.setVisible(true);
            new GraphLoader(this).start();
        } else if (e.getActionCommand() == "opEnd") {
            opclassWindow.setVisible(false);
        } else if (e.getActionCommand() == "operParam") {

            // Ask the server whether the engine is active
            boolean enableEngine = true;
            // Builds the modal Parameters window afresh each time. It first asks the server
            // whether the engine is active, then snapshots every editable value so Close can tell
            // whether anything changed, then lays out one row per value using the long-lived field
            // and combo objects.
            try {
                java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/aspira_load.cgi");
                java.net.URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.println("aspira.active");
                out.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // The first reply line must be an integer: 0 means stopped and anything else means
                // active. A missing or non-numeric line counts as stopped through the catch below.
                int ok = Integer.parseInt(br.readLine());
                if (ok == 0) {
                    enableEngine = false;
                } else {
                    enableEngine = true;
                }
            } catch (Exception E) {
                System.err.println("Error in load-data");
                enableEngine = false;
            }

            engineIsOn = enableEngine;

            sav1 = inp_wccool.getText();
            sav2 = inp_deadband.getText();
            sav3 = inp_inipress.getText();
            sav4 = inp_minpress.getText();
            sav5 = inp_maxpress.getText();
            sav6 = inp_release.getText();
            sav7 = inp_call.getText();
            // deviceList and setList are compared by selected index, not by text.
            savInt1 = deviceList.getSelectedIndex();
            savInt2 = setList.getSelectedIndex();
            sav8 = runTime.getText();
            sav9 = runInterval.getText();
            sav10 = defCHKInterval.getText();
            savBool1 = inp_acq.isSelected();

            inp_acq.setBackground(blu_scuro);

            // The long-lived fields, checkbox and combo boxes are added into the new panels. Swing
            // removes a component from its previous parent when it is added elsewhere, so they
            // leave the old window and keep their contents.
            paramWindow = new JDialog(mainJDialog, "Parameters", true);
            paramWindow.setBounds(screenSize.width / 2 - 250, screenSize.height / 2 - 260, 500, 520);
            paramWindow.setResizable(false);
            paramWindow.getContentPane().setLayout(new GridLayout(0, 1));
            paramWindow.setFont(appFont);
            paramWindow.getContentPane().setBackground(blu_scuro);

            paramWindow.getContentPane().setForeground(Color.black);

            JLabel la = new JLabel("Engine Parameters", SwingConstants.CENTER);
            la.setFont(appFont);
            paramWindow.getContentPane().add(la);

            JPanel poo = new JPanel();
            JPanel ppp = null;
            poo.setBackground(blu_scuro);
            JLabel le = new JLabel("Engine is: ", SwingConstants.LEFT);
            le.setFont(appFont);
            poo.add(le);

            // Shows the state just read from the server.
            if (engineIsOn) {
                le = new JLabel("ACTIVE", SwingConstants.LEFT);
                le.setForeground(Color.GREEN.darker());
            } else {
                le = new JLabel("STOPPED", SwingConstants.LEFT);
                le.setForeground(Color.RED);
            }
            le.setFont(appFont);
            poo.add(le);

            paramWindow.getContentPane().add(poo);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Execution Interval (min): ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(runTime);
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Back Analisys Interval (min): ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(runInterval);
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Defrost Check Interval (min): ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(defCHKInterval);
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            paramWindow.getContentPane().add(new JLabel("Regulation Parameters", SwingConstants.CENTER));

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Reference Class: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            // Reference class list. saveAll writes the slot of the class whose name matches this
            // selection as the last REGULATION field.
            poo.add(classesList4);
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Controller: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            // Changing this selection refills setList through itemStateChanged, which hides and
            // reshows this window while it is visible.
            poo.add(deviceList);
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Set Point: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(setList);
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Worst Case Set: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(inp_wccool);
            poo.add(new JLabel("(% Cool)", SwingConstants.LEFT));
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Dead Band: ", SwingConstants.RIGHT));

            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(inp_deadband);
            poo.add(new JLabel("(%)", SwingConstants.LEFT));
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Initial Pressure (Bar): ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(inp_inipress);
            poo.add(new JLabel("(Bar)", SwingConstants.LEFT));
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Min. Suct. Press: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(inp_minpress);
            poo.add(new JLabel("(Bar)", SwingConstants.LEFT));
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Max. Suct. Press: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(inp_maxpress);
            poo.add(new JLabel("(Bar)", SwingConstants.LEFT));
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Release Gain: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(inp_release);
            poo.add(new JLabel("(mBar / %Cool)", SwingConstants.LEFT));
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Call Gain: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(inp_call);
            poo.add(new JLabel("(mBar / %Cool)", SwingConstants.LEFT));
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            ppp = new JPanel(new GridLayout(1, 0));
            ppp.setBackground(blu_scuro);
            ppp.add(new JLabel("Simulation Mode: ", SwingConstants.RIGHT));
            poo = new JPanel(flol_left);
            poo.setBackground(blu_scuro);
            poo.add(inp_acq);
            ppp.add(poo);
            paramWindow.getContentPane().add(ppp);

            JPanel paramButtonPan = new JPanel();
            paramButtonPan.setBackground(blu_scuro);

            // Enable and Disable each do nothing when the engine is already in the requested
            // state; Close records whether any value changed.
            JButton analyze = new JButton("Enable Engine");
            analyze.setActionCommand("operStartMot");
            analyze.addActionListener(this);
            paramButtonPan.add(analyze);

            JButton stop2 = new JButton("Disable Engine");
            stop2.setActionCommand("operStopMot");
            stop2.addActionListener(this);
            paramButtonPan.add(stop2);

            JButton cancel2 = new JButton("Close");
            cancel2.setActionCommand("operCanc");
            cancel2.addActionListener(this);
            paramButtonPan.add(cancel2);

            paramWindow.getContentPane().add(paramButtonPan);

            // Modal, so actionPerformed waits here until one of the three buttons hides the
            // window.
            paramWindow.setVisible(true);

        } else if (e.getActionCommand() == "operCanc") {
            // Close does not undo edits. The values stay in the shared fields, and has_changed is
            // raised when something differs from the snapshot, so Save writes the values or Exit
            // asks first. The sav fields were set when the window opened, and this button exists
            // only in that window.
            if (!sav1.equals(inp_wccool.getText())
                    || !sav2.equals(inp_deadband.getText())
                    || !sav3.equals(inp_inipress.getText())
                    || !sav4.equals(inp_minpress.getText())
                    || !sav5.equals(inp_maxpress.getText())
                    || !sav6.equals(inp_release.getText())
                    || !sav7.equals(inp_call.getText())
                    || savInt1 != deviceList.getSelectedIndex()
                    || !sav8.equals(runTime.getText())
                    || !sav9.equals(runInterval.getText())
                    || !sav10.equals(defCHKInterval.getText())
                    || savInt2 != setList.getSelectedIndex()
                    || savBool1 != inp_acq.isSelected()) {
                has_changed = true;
            }
            paramWindow.setVisible(false);
        } else if (e.getActionCommand() == "operStartMot") {
            if (engineIsOn) {
                return;
            }
            paramWindow.setVisible(false);
            // Set before the worker starts, so a second click finds the engine on and returns.
            engineIsOn = true;

            waitWindow2.setVisible(true);
            new EngineStarter(this).start();
        } else if (e.getActionCommand() == "operStopMot") {
            if (!engineIsOn) {
                return;
            }
            paramWindow.setVisible(false);

            waitWindow2.setVisible(true);
            // Cleared before the EngineStopper starts, mirroring Enable.
            engineIsOn = false;

            new EngineStopper(this).start();
        } else if (e.getActionCommand() == "operView") {
            opclassWindow.setVisible(true);
        } else if (e.getActionCommand() == "newClass") {

            // Reached from the Create menu item and, in edit mode, from the shared delete/edit
            // window's button, whose command is then "newClass". It prepares windowName and
            // deviceType and builds the device window through itemStateChanged.
            if (delclassWindow != null) {
                delclassWindow.setVisible(false);
            }

            if (editingClass) {
                // Edit mode resolves the class from its position in classesList2, shows every
                // device so all current members can appear ticked, and starts from the existing
                // name.
                editingClassWhich = getClassNR(classesList2.getSelectedIndex());

                deviceType.setSelectedIndex(1); // all devices
                windowName.setText(devClasses[editingClassWhich].className);

            } else {
                deviceType.setSelectedIndex(0);
                windowName.setText("");
            }

            // Called directly because setSelectedIndex fires no ItemEvent when the index is
            // already selected, and the device window must be built every time.
            itemStateChanged(new ItemEvent(deviceType, ItemEvent.ITEM_STATE_CHANGED, deviceType, ItemEvent.SELECTED));

        } else if (e.getActionCommand() == "justContWarn") {
            // Hides whichever warning warnJDialog last held.
            if (warnJDialog != null) {
                warnJDialog.setVisible(false);
            }
        } else if (e.getActionCommand() == "deleteAbort") {
            delclassWindowConfirm.setVisible(false);

        } else if (e.getActionCommand() == "deleteConfirm") {

            // Puts the chosen class name into the confirmation label, then swaps the chooser for
            // the modal confirmation dialog.
            dellabel.setText(langStrings[37] + " " + devClasses[getClassNR(classesList2.getSelectedIndex())].className + "?");
            delclassWindow.setVisible(false);
            delclassWindowConfirm.setVisible(true);
        } else if (e.getActionCommand() == "delete") {

            // The slot is nulled, not removed, so other classes keep their slot numbers;
            // getClassNR skips it from now on.
            devClasses[getClassNR(classesList2.getSelectedIndex())] = null;

            classesList.removeItemAt(classesList2.getSelectedIndex());
            classesList3.removeItemAt(classesList2.getSelectedIndex());
            classesList4.removeItemAt(classesList2.getSelectedIndex());
            // classesList2 is changed last because its selected index is the position removed from
            // the other three lists; removing its own item first would move that selection.
            classesList2.removeItemAt(classesList2.getSelectedIndex());

            delclassWindowConfirm.setVisible(false);
            delclassWindow.setVisible(false);

            // The deletion exists only in memory until saveAll runs.
            has_changed = true;

        } else if (e.getActionCommand() == "delClass") {
            // Puts the shared chooser in delete mode, with its button sending "deleteConfirm".
            // Edit mode sets the same button to "newClass", so this reset is needed before every
            // delete.
            deleteJLabel.setText(langStrings[30]);
            delEditJButton.setText(langStrings[31]);
            delEditJButton.setActionCommand("deleteConfirm");
            delclassWindow.setTitle(langStrings[17]);
            delclassWindow.setVisible(true);

        } else if (e.getActionCommand() == "selectClass") {
            itemStateChanged(new ItemEvent(classesList, ItemEvent.ITEM_STATE_CHANGED, classesList, ItemEvent.SELECTED));
            classWindow.setVisible(true);
        } else if (e.getActionCommand() == "enddelClass") {
            // Cancel in the shared chooser also ends edit mode.
            editingClass = false;
            delclassWindow.setVisible(false);
        } else if (e.getActionCommand() == "endSelectClass") {
            classWindow.setVisible(false);
        } else if (e.getActionCommand() == "contDev") {

            // Confirms the device window. It needs a class name and at least one ticked device;
            // each failure opens a modal warning and returns without changing anything. It then
            // stores a new DispClass in a fresh slot, or replaces the edited one, and updates all
            // four class lists.
            if (windowName.getText().length() < 1) {
                warnJDialog = new JDialog(devicesWin, langStrings[69], true);
                warnJDialog.setBackground(blu_scuro);
                warnJDialog.setForeground(Color.black);
                warnJDialog.getContentPane().setBackground(blu_scuro);
                warnJDialog.getContentPane().setForeground(Color.black);
                warnJDialog.getContentPane().setLayout(new GridLayout(0, 1));
                warnJDialog.getContentPane().add(new JLabel(langStrings[86], SwingConstants.CENTER));

                JPanel poool = new JPanel();
                poool.setBackground(blu_scuro);
                poool.setForeground(Color.black);

                JButton ll = new JButton(langStrings[74]);
                ll.setForeground(Color.black);
                ll.setBackground(blu_scuro);
                ll.setActionCommand("justContWarn");
                ll.addActionListener(this);
                poool.add(ll);
                warnJDialog.getContentPane().add(poool);
                warnJDialog.setBounds(screenSize.width / 2 - 200, screenSize.height / 2 - 50, 400, 100);
                warnJDialog.setVisible(true);
                return;
            }

            // Collects ticked rows into new arrays, relying on windowCBS and defCheckCBS having
            // been built together by the class device window. Rows for devData 2, 5 and 7 with the
            // first and last ticked give idx {2, 7} and nu 2, and each defrost flag comes from the
            // same row's defCheckCBS.
            int nu = 0;
            int idx[] = new int[MAX_DISPOSITIVOS];
            boolean def[] = new boolean[MAX_DISPOSITIVOS];
            for (int i = 0; i < totalIndexes; i++) {
                if (windowCBS[i].isSelected()) {
                    idx[nu] = windowIndexes[i];
                    if (defCheckCBS[i].isSelected()) {
                        def[nu] = true;
                    } else {
                        def[nu] = false;
                    }

                    nu++;
                }
            }

            // Nothing ticked: the class is not created and the device window stays open behind the
            // warning.
            if (nu == 0) {
                warnJDialog = new JDialog(devicesWin, langStrings[69], true);
                warnJDialog.setBackground(blu_scuro);
                warnJDialog.setForeground(Color.black);
                warnJDialog.getContentPane().setBackground(blu_scuro);
                warnJDialog.getContentPane().setForeground(Color.black);
                warnJDialog.getContentPane().setLayout(new GridLayout(0, 1));
                warnJDialog.getContentPane().add(new JLabel(langStrings[87], SwingConstants.CENTER));

                JPanel poool = new JPanel();
                poool.setBackground(blu_scuro);
                poool.setForeground(Color.black);

                JButton ll = new JButton(langStrings[74]);
                ll.setForeground(Color.black);
                ll.setBackground(blu_scuro);
                ll.setActionCommand("justContWarn");
                ll.addActionListener(this);
                poool.add(ll);
                warnJDialog.getContentPane().add(poool);
                warnJDialog.setBounds(screenSize.width / 2 - 200, screenSize.height / 2 - 50, 400, 100);
                warnJDialog.setVisible(true);
                return;
            }

            // Hidden only after both checks pass, so a failed check leaves the user in the window
            // to correct it.
            if (devicesWin != null) {
                devicesWin.setVisible(false);
            }

            // Action listeners are detached while entries are inserted and removed below;
            // afterwards this instance is attached again as action listener on classesList and
            // classesList2.
            classesList.removeActionListener(this);
            classesList2.removeActionListener(this);
            classesList3.removeActionListener(this);
            classesList4.removeActionListener(this);

            if (editingClass) {
                editingClassWhich = getClassNR(classesList2.getSelectedIndex());

                // In edit mode the class keeps its slot, and the rebuilt DispClass replaces the
                // old one there.
                devClasses[editingClassWhich] = new DispClass(windowName.getText(), idx, nu, def);

                editingWhichIndex = classesList2.getSelectedIndex();

                // Each list swaps the entry in place: the new name is inserted at the old one's
                // position and the old one, now one further down, is then removed, so the class
                // keeps its position in all four lists and a list that selected it still does.
                classesList.insertItemAt(devClasses[editingClassWhich].className, editingWhichIndex);
                classesList.removeItemAt(editingWhichIndex + 1);
                classesList2.insertItemAt(devClasses[editingClassWhich].className, editingWhichIndex);
                classesList2.removeItemAt(editingWhichIndex + 1);
                classesList3.insertItemAt(devClasses[editingClassWhich].className, editingWhichIndex);
                classesList3.removeItemAt(editingWhichIndex + 1);
                classesList4.insertItemAt(devClasses[editingClassWhich].className, editingWhichIndex);
                classesList4.removeItemAt(editingWhichIndex + 1);
            } else {
                // A new class takes slot classesnr and is appended to all four lists, so list
                // order stays equal to ascending slot order with deleted slots left out.
                devClasses[classesnr] = new DispClass(windowName.getText(), idx, nu, def);
                classesList.addItem(devClasses[classesnr].className);
                classesList2.addItem(devClasses[classesnr].className);
                classesList3.addItem(devClasses[classesnr].className);
                classesList4.addItem(devClasses[classesnr].className);
                classesnr++;
            }

            classesList.addActionListener(this);
            classesList2.addActionListener(this);
            // Both the create and the edit path end here, marking the configuration unsaved and
            // leaving edit mode.
            has_changed = true;
            editingClass = false;

        } else if (e.getActionCommand() == "editClass") {

            // Puts the shared chooser in edit mode. Its button now sends "newClass", and
            // editingClass tells newClass, itemStateChanged and contDev to work on the selected
            // class instead of a new one.
            deleteJLabel.setText(langStrings[54]);
            delEditJButton.setText(langStrings[55]);
            delEditJButton.setActionCommand("newClass");
            editingClass = true;
            delclassWindow.setTitle(langStrings[16]);
            delclassWindow.setVisible(true);
        } else if (e.getActionCommand() == "cancDev") {
            if (devicesWin != null) {
                // Closing the device window also ends edit mode, so the next Create starts clean.
                devicesWin.setVisible(false);
            }
            editingClass = false;
        } else if (e.getActionCommand() == "selAll") {

            // Ticks every row currently in windowCBS; totalIndexes bounds the loop, so rows left
            // from a larger earlier window are not touched.
            for (int i = 0; i < totalIndexes; i++) {
                windowCBS[i].setSelected(true);
            }

        } else if (e.getActionCommand() == "deselAll") {

            for (int i = 0; i < totalIndexes; i++) {
                windowCBS[i].setSelected(false);
            }
        } else if (e.getActionCommand() == "closeCalc") {
            resultDialog.setVisible(false);
        } else if (e.getActionCommand() == "calc") {
            // Hides the modal class window first so the wait dialog shows, then hands the analysis
            // to a ResultLoader thread.
            classWindow.setVisible(false);
            waitWindow2.setVisible(true);
            new ResultLoader(this).start();
        } else if (e.getActionCommand() == "nowCalc") {
            // Opens the Data Analysis window after resetting the end-time fields to the current
            // date and time. The document listeners are attached by now, so each setText below is
            // validated, and a two-digit value also moves focus along the fields.
            itemStateChanged(new ItemEvent(classesList, ItemEvent.ITEM_STATE_CHANGED, classesList, ItemEvent.SELECTED));
            // Default to the current date and time
            GregorianCalendar cal = new GregorianCalendar();

            from_a.setText("" + (cal.get(GregorianCalendar.DATE)));
            from_b.setText("" + (cal.get(GregorianCalendar.MONTH) + 1));
            from_c.setText("" + (cal.get(GregorianCalendar.YEAR) - 2000));
            from_d.setText("" + (cal.get(GregorianCalendar.HOUR_OF_DAY)));
            from_e.setText("" + (cal.get(GregorianCalendar.MINUTE)));

            if (from_a.getText().length() == 1) {
                from_a.setText("0" + from_a.getText());
            }

            if (from_b.getText().length() == 1) {
                from_b.setText("0" + from_b.getText());
            }

            if (from_c.getText().length() == 1) {
                from_c.setText("0" + from_c.getText());
            }

            if (from_d.getText().length() == 1) {
                from_d.setText("0" + from_d.getText());
            }

            if (from_e.getText().length() == 1) {
                from_e.setText("0" + from_e.getText());
            }

            classWindow.setVisible(true);
        } else if (e.getActionCommand() == "clAlWin") {
            alarmJDialog.setVisible(false);
        } else if (e.getActionCommand() == "exitApp") {
            // With unsaved changes, a modal confirmation offers Cancel or Exit Anyway; otherwise
            // exitAppReal runs at once through a synthetic event.
            if (has_changed) {
                exitWindow = new JDialog(mainJDialog, "Confirm Exit", true);
                exitWindow.getContentPane().setBackground(blu_chiaro);
                exitWindow.getContentPane().setForeground(Color.black);
                exitWindow.setBounds(screenX / 2 - 200, screenY / 2 - 50, 400,
                        100);

                exitWindow.getContentPane().setLayout(gr_lo_0_1);
                exitWindow.getContentPane().add(new JLabel("Changes detected, Exit Anyway?", SwingConstants.CENTER));
                Panel comands = new Panel();
                JButton continua = new JButton("Cancel");
                continua.setActionCommand("noexit");
                continua.addActionListener(this);
                comands.add(continua);

                JButton annulla = new JButton("Exit Anyway");
                annulla.setActionCommand("exitAppReal");
                annulla.addActionListener(this);
                comands.add(annulla);

                exitWindow.getContentPane().add(comands);
                exitWindow.setVisible(true);
            } else {
                // Dispatched synchronously through actionPerformed, so exitAppReal has finished
                // before this branch returns.
                this.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "exitAppReal"));
            }
            return;
        } else if (e.getActionCommand() == "noexit") {
            if (exitWindow != null) {
                exitWindow.setVisible(false);
            }
            return;
        } else if (e.getActionCommand() == "exitAppReal") {
            if (exitWindow != null) {
                exitWindow.setVisible(false);
            }

            // Hides the frame and asks the browser for a page on the code-base host; nothing is
            // saved here.
            mainJDialog.setVisible(false);

            try {
                getAppletContext().showDocument(new java.net.URL("http://" + this.getCodeBase().getHost() + "/closew.html"));
            } catch (Exception ef) {
            }

        } else if (e.getActionCommand() == "saveAll") {

            // Sends all four save requests even when nothing changed.
            saveAll();

        } else if (e.getActionCommand() == "loadAll") {
            // Reloads from the server, replacing the class lists and fields with the saved state.
            loadAll();
        }
    }

    /**
     * Sends three blocks to aspira_save.cgi ("aspira", "aspira.active", "aspira.motore") and then
     * a "reload-config" request. Each request logs its own failure and the next one is still sent,
     * so a save can be partial; a failed block sets has_changed again, so Exit still asks.
     */
    public void saveAll() {

        // Always "\n", whatever line_separator holds.
        String newline = "\n";

        // These three flags change before any request is sent, whether or not the save later
        // succeeds.
        stopblink = false;
        stopCalc = true;
        stopblink_alm = true;

        // has_changed is forced true and then cleared, so every call sends all four requests; only
        // a failed block below raises it again.
        has_changed = true;
        if (has_changed) {
            has_changed = false;

            // Controller address taken from the first three characters of deviceList's item; "042
            // name" gives 42.
            int adr = Integer.parseInt(((String) deviceList.getSelectedItem()).substring(
		0, 3));

            // Index in setList, translated below into the set point's own index. It is sent
            // unchanged when no device matches, and -1 when nothing is selected.
            int ctrPos = setList.getSelectedIndex();

            int devPos = -1;
            int uid = -1;
            String rx = "-1";
            String dv = "-1";
            // The loop has no break, so the last device whose address matches wins; uid stays -1
            // when none does.
            for (int i = 0; i < devDatanr; i++) {
                if (devData[i].uid == adr) {
                    devPos = i;
                    uid = devData[i].realuid;
                }
            }

            if (devPos != -1) {
                // For setList index 1 of a device with sp_idx {5, 9}, ctrPos becomes 9, and rx and
                // dv come from the same entry. An index out of range keeps ctrPos as it is and
                // leaves rx and dv at "-1".
                if (ctrPos >= 0 && ctrPos < devData[devPos].spNR) {
                    rx = devData[devPos].sp_rx[ctrPos];
                    dv = devData[devPos].sp_dv[ctrPos];
                    ctrPos = devData[devPos].sp_idx[ctrPos];
                }
            }

            // Stays -1 when no live class has the name selected in classesList4.
            int refClass = -1;
            int acqOnly=0;
            if (inp_acq.isSelected())
				acqOnly=1;
              
            // Starts with a newline, then TIMES with the three interval fields exactly as typed.
            String blocco = newline + "TIMES|" + runTime.getText() + "|" + runInterval.getText() + "|" + defCHKInterval.getText() + "|"+newline;

            // Null slots are skipped, but the slot number i itself is written, so loadAll restores
            // each class into the slot it had.
            for (int i = 0; i < classesnr; i++) {
                if (devClasses[i] == null) {
                    continue;
                }

                // Matched by name; with duplicate names, the highest matching slot wins.
                if (devClasses[i].className.equals(classesList4.getSelectedItem())) {
                    refClass = i;
                }

                // Each class adds three lines. A class in slot 0 named A, with devData positions 3
                // and 5 and defrost flags true and false, gives "CLASS|0|A|2|0|0|3|5",
                // "DCLIST|1|0" and "OTHERCLASS|0|0|"; loadAll skips the two zeros after the count.
                String str = blocco + "CLASS|" + i + "|" + devClasses[i].className + "|" + devClasses[i].dispNr + "|0|0";
                for (int j = 0; j < devClasses[i].dispNr; j++) {
                    str += "|" + devClasses[i].dispositivi[j];
                }
                str += newline;
                // DCLIST must directly follow its CLASS line. loadAll attaches it to slot
                // classesnr - 1, which is this class because slots are written in ascending order.
                str += "DCLIST";
                
                for (int j = 0; j < devClasses[i].dispNr; j++) {
                    if (devClasses[i].defchecks[j]) {
                        str+="|1";
                    } else {
                        str+="|0";
                    }
                }
                str += newline;
                
                blocco = str + "OTHERCLASS|0|0|"+newline;
            }
            // REGULATION fields in order: the seven regulation texts, address, real uid, set-point
            // index, acquire-only flag, rx, dv and reference slot. loadAll reads them by position
            // with StringTokenizer, which drops empty tokens, so every text field must be
            // non-empty for the later fields to line up.
            blocco += "REGULATION|"+inp_wccool.getText()+"|"+inp_deadband.getText()+"|"+inp_inipress.getText()+"|"+inp_minpress.getText()+"|"+inp_maxpress.getText()+"|"+inp_release.getText()+"|"+inp_call.getText()+"|"+adr+"|"+uid+"|"+ctrPos+"|"+acqOnly+"|"+rx+"|"+dv+"|"+refClass+"|"+newline;
                            
            try {
                java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/aspira_save.cgi");
                java.net.URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                // The first line names the target, "aspira", and the block follows it.
                out.println("aspira");
                out.print(blocco);
                out.close();
                // Opening the input stream makes the connection complete the POST and turns an
                // HTTP error status into an IOException; the reply body itself is not read.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                br.close();
            } catch (Exception E) {
                // A failed block is logged and raises has_changed, but the remaining requests
                // still go out.
                System.err.println("Save error: " + E);
                has_changed = true;
            }
            
            //engine
            String enginebt = "0";
            if (engineIsOn)
            	enginebt="1";
            
            try {
                java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/aspira_save.cgi");
                java.net.URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.println("aspira.active");
                // Engine state as a single "1" or "0", with no newline after it.
                out.print(enginebt);
                out.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                br.close();
            } catch (Exception E) {
                System.err.println("Save error: " + E);
                has_changed = true;
            }

            //real time engine 
            String bloccoMot = "";
            for (int i = 0; i < classesnr; i++) {
                if (devClasses[i] == null) {
                    continue;
                }

                String str = bloccoMot + "CLASS|" + i + "|" + devClasses[i].className + "|" + devClasses[i].dispNr + "|0|0";
                for (int j = 0; j < devClasses[i].dispNr; j++) {
                    try {
                        // A member position that fails to index devData is dropped silently, while
                        // the count already written stays dispNr.
                        str += "|" + devData[devClasses[i].dispositivi[j]].realuid;
                    } catch (Exception E) {
                    }
                }
                str += newline;


                // Fallbacks in minutes, used only when the matching text field does not hold an
                // integer.
                int sampl = 4;
                int int1 = 1;
                int int2 = 12;

                try {
                    sampl = Integer.parseInt(runTime.getText());
                } catch (Exception E) {
                }
                try {
                    int1 = Integer.parseInt(runInterval.getText());
                } catch (Exception E) {
                }
                try {
                    int2 = Integer.parseInt(defCHKInterval.getText());
                } catch (Exception E) {
                }

                // Minutes become seconds, with the back analysis interval first: runTime 240,
                // runInterval 60 and defCHKInterval 60 give "OTHERCLASS|3600|14400|3600|".
                String othercl = "OTHERCLASS|" + (60 * int1) + "|" + (60 * sampl) + "|" + (60 * int2) + "|"+newline;
                str += othercl;

                str += "DEFCH";

                for (int j = 0; j < devClasses[i].dispNr; j++) {
                    try {
                        if (devClasses[i].defchecks[j]) {
                            str+="|1";
                        } else {
                            str+="|0";
                        }
                    } catch (Exception E) {
                    }
                }
                str+=newline;
                bloccoMot = str;
            }
			
            // The same REGULATION line as in the first block.
            bloccoMot += "REGULATION|"+inp_wccool.getText()+"|"+inp_deadband.getText()+"|"+inp_inipress.getText()+"|"+inp_minpress.getText()+"|"+inp_maxpress.getText()+"|"+inp_release.getText()+"|"+inp_call.getText()+"|"+adr+"|"+uid+"|"+ctrPos+"|"+acqOnly+"|"+rx+"|"+dv+"|"+refClass+"|"+newline;


            try {
                java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/aspira_save.cgi");
                java.net.URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.println("aspira.motore");
                out.print(bloccoMot);
                out.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                br.close();
            } catch (Exception E) {
                System.err.println("Save error: " + E);
                has_changed = true;
            }
            
            //RELOAD CONFIG (MEM)
            String reload = "1" + newline;
            try {
                java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/aspira_save.cgi");
                java.net.URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.println("reload-config");
                out.print(reload);
                out.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                br.close();
            } catch (Exception E) {
                System.err.println("Save error: " + E);
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
        // Reacts only to SELECTED events; the DESELECTED event that comes with every combo change
        // is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getItemSelectable() == deviceType) {
                if (devicesWin != null) {
                    devicesWin.setVisible(false);
                }
                // Each type change builds a new modal device window after hiding the old one. Rows
                // are listed for devices whose typology equals the selected type, or for all
                // devices when the every-device entry is chosen. In edit mode, rows already in the
                // class start ticked, along with their defrost flags.
                devicesWin = new JDialog(mainJDialog, langStrings[57], true);

                devicesWin.setBackground(blu_scuro);
                devicesWin.setForeground(Color.black);

                JScrollPane center = new JScrollPane();
                JPanel centerPan = new JPanel();
                centerPan.setBackground(blu_scuro);

                JPanel centro2 = new JPanel();
                devicesWin.getContentPane().setLayout(new GridBagLayout());
                GridBagConstraints m2 = new GridBagConstraints();
                centro2.setLayout(new GridBagLayout());
                centro2.setBackground(blu_scuro);
                m2.gridx = 0;

                //add panels
                m2.gridwidth = 1;
                m2.gridheight = 1;
                m2.fill = GridBagConstraints.HORIZONTAL;
                m2.anchor = GridBagConstraints.NORTH;
                m2.weightx = 1.0;
                m2.weighty = 0.0;

                int u = 0;
                for (int i = 0; i < devDatanr; i++) {
                    // deviceType always holds its two fixed items, so getSelectedItem has a value
                    // to compare here.
                    if ((devData[i].typology != null && devData[i].typology.equals(deviceType.getSelectedItem())) || (deviceType.getSelectedItem().equals(langStrings[11]))) {
                        boolean selected = false;
                        boolean defSel = false;

                        if (editingClass) {
                            // Membership is found by scanning the class's dispositivi for this
                            // devData position; the defrost flag comes from the same entry j.
                            for (int j = 0; j < devClasses[editingClassWhich].dispNr; j++) {
                                if (devClasses[editingClassWhich].dispositivi[j] == i) {
                                    selected = true;
                                    if (devClasses[editingClassWhich].defchecks[j]) defSel=true;
                                }
                            }
                        }

                        windowCBS[u] = new JCheckBox(devData[i].nomeDisp_orig, selected);
                        windowCBS[u].setBackground(blu_scuro);
                        windowCBS[u].setForeground(Color.black);
                        // Rows go in grid row u, not i, so filtered-out devices leave no empty
                        // rows.
                        m2.gridy = u;
                        m2.gridx = 0;
                        m2.weightx = 1.0;
                        centro2.add(windowCBS[u], m2);
                        windowIndexes[u] = i;
						
                        m2.gridx=1;
                        m2.weightx=0;
                        // Each row gets a second checkbox in column 1 with no horizontal weight,
                        // so the name column takes the extra width.
                        defCheckCBS[u] = new JCheckBox("Def.Check",defSel);
                        defCheckCBS[u].setBackground(blu_scuro);
                        defCheckCBS[u].setForeground(Color.black);
                        centro2.add(defCheckCBS[u], m2);
						
                        u++;
                    }
                }

                // Filler row holding all the vertical weight, which keeps the rows at the top.
                m2.gridx = 0;
                m2.gridy = u;
                m2.weightx = 0.0;
                m2.weighty = 1.0;
                JPanel nn = new JPanel();
                nn.setBackground(blu_scuro);
                centro2.add(nn, m2);

                // Row count shared with contDev, selAll and deselAll.
                totalIndexes = u;

                center.setSize(350, 350);
                center.getViewport().add(centro2);
                centerPan.setLayout(new GridLayout(2, 2));
                centerPan.setFont(appBoldFont);

                centerPan.add(new JLabel(langStrings[57]));
                centerPan.add(windowName);
                windowName.setForeground(Color.black);
                // Only edit mode sets the name here; for a new class, newClass has already cleared
                // it.
                if (editingClass) {
                    windowName.setText(devClasses[editingClassWhich].className);
                }

                m2.gridx = 0;
                m2.gridy = 0;
                m2.gridwidth = 2;
                m2.gridheight = 1;
                m2.fill = GridBagConstraints.HORIZONTAL;
                m2.anchor = GridBagConstraints.CENTER;
                m2.weightx = 1.0;
                m2.weighty = 0.0;

                devicesWin.getContentPane().add(centerPan, m2);

                // Device type
                centerPan.add(new JLabel(langStrings[58]));
                // deviceType sits inside the window it controls, so choosing another type from
                // here rebuilds the window.
                centerPan.add(deviceType);
                deviceType.setForeground(Color.black);

                m2.gridy = 1;
                devicesWin.getContentPane().add(centerPan, m2);

                m2.gridy = 2;
                m2.fill = GridBagConstraints.BOTH;
                m2.weighty = 1.0;
                devicesWin.getContentPane().add(center, m2);

                devicesWin.getContentPane().setBackground(blu_scuro);

                JPanel pp = new JPanel();
                pp.setBackground(blu_scuro);
                pp.setLayout(new GridLayout(2, 2, 0, 0));

                JButton hall = new JButton(langStrings[65]);
                hall.setForeground(Color.black);
                hall.setBackground(blu_scuro);

                hall.setActionCommand("selAll");
                hall.addActionListener(this);
                pp.add(hall);

                JButton dall = new JButton(langStrings[66]);
                dall.setForeground(Color.black);
                dall.setBackground(blu_scuro);

                dall.setActionCommand("deselAll");
                dall.addActionListener(this);
                pp.add(dall);

                JButton ikis;

                if (editingClass) {
                    ikis = new JButton(langStrings[67]);
                } else {
                    ikis = new JButton(langStrings[68]);
                }
                ikis.setForeground(Color.black);
                ikis.setBackground(blu_scuro);
                ikis.setActionCommand("contDev");
                ikis.addActionListener(this);
                pp.add(ikis);

                JButton canc = new JButton(langStrings[26]);
                canc.setForeground(Color.black);
                canc.setBackground(blu_scuro);

                canc.setActionCommand("cancDev");
                canc.addActionListener(this);
                pp.add(canc);

                m2.gridx = 0;
                m2.gridy = 6;
                m2.gridwidth = 2;
                m2.gridheight = 1;
                m2.fill = GridBagConstraints.HORIZONTAL;
                m2.weightx = 1.0;
                m2.weighty = 0.0;
                devicesWin.getContentPane().add(pp, m2);
                devicesWin.setBounds(screenSize.width / 2 - 245, screenSize.height / 2 - 275, 490, 550);
                // Deferred because setVisible(true) on a modal dialog blocks. Posting it lets the
                // current handler return first, including one running inside a setSelectedIndex
                // call. The runnable reads the devicesWin field when it runs, so it shows the
                // newest window.
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        devicesWin.setVisible(true);
                    }
                });
            } else if (e.getItemSelectable() == deviceList) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Refills setList with the set-point labels of the device whose address heads
                    // the selected item, in sp order, so setList index j matches sp_idx[j].
                    int adr = Integer.parseInt(((String) deviceList.getSelectedItem()).substring(
                            0, 3));

                    boolean refresh = false;
                    // A visible modal Parameters window is hidden during the refill and shown
                    // again afterwards; the reshow blocks this listener until that window is
                    // closed.
                    if (paramWindow != null && paramWindow.isVisible()) {
                        refresh = true;
                    }
                    if (refresh) {
                        paramWindow.setVisible(false);
                    }

                    // setList stays empty when no device matches the address.
                    setList.removeAllItems();

                    for (int i = 0; i < devDatanr; i++) {
                        if (devData[i].uid == adr) {
                            for (int j = 0; j < devData[i].spNR; j++) {
                                setList.addItem(devData[i].sp_orig[j].getText());
                            }
                        }
                    }

                    if (refresh) {
                        paramWindow.setVisible(true);
                    }
                }
            } else if (e.getItemSelectable() == classesList) {
                if (classesList.getSelectedIndex() > -1) {
                }
            }
        }
    }

    // Maps a list position to the devClasses index, skipping deleted classes
    public int getClassNR(int sr) {
        // Walks the slots from 0, counting live ones, until sr + 1 have been seen, and returns the
        // last slot visited. With slots A, null, C and sr 1, it visits 0 (count 1), 1 (count still
        // 1) and 2 (count 2), then returns 2. An sr of -1 returns -1, and an sr past the live
        // count returns classesnr - 1.
        int u = 0;
        int i = 0;
        int fin = 0;
        while (u < sr + 1 && i < classesnr) {
            fin++;
            if (devClasses[i] != null) {
                u++;
            }

            i++;
        }
        // fin equals i after the loop, so this is the index of the last slot examined.
        return fin - 1;
    }

    /**
     * Reloads the saved configuration: first the engine state, then the "aspira" block line by
     * line. TIMES sets the interval fields, CLASSMAP and CLASSMAPNAMES switch class members to
     * matching by address and name, CLASS rebuilds a slot and adds its name to all four lists,
     * DCLIST sets that slot's defrost flags, and REGULATION restores the regulation fields and
     * selections. An exception outside the inner catches ends the read at that line and keeps what
     * was loaded so far.
     */
    public void loadAll() {

        // Set to 1 by a CLASSMAP line. From then on, CLASS members are read as positions in the
        // map arrays, not as devData positions.
        int remap = 0;

        boolean enableEngine = true;
        // Same check as the Parameters command: 0 means stopped, anything else means active, and
        // any failure counts as stopped.
        try {
            java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/aspira_load.cgi");
            java.net.URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.println("aspira.active");
            out.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            int ok = Integer.parseInt(br.readLine());
            if (ok == 0) {
                enableEngine = false;
            } else {
                enableEngine = true;
            }
        } catch (Exception E) {
            System.err.println("Error in load-data");
            enableEngine = false;
        }

        engineIsOn = enableEngine;

        try {
            java.net.URL url = new java.net.URL("http://" + getCodeBase().getHost() + ":" + getCodeBase().getPort() + "/cgi-bin/aspira_load.cgi");
            java.net.URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.println("aspira");
            out.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String s;
            boolean goOn = true;
            // Classes are rebuilt from scratch, so the count and all four lists are cleared before
            // parsing.
            classesnr = 0;
            classesList.removeAllItems();
            classesList2.removeAllItems();
            classesList3.removeAllItems();
            classesList4.removeAllItems();
            // Empties the frame's content pane; the menu bar is held by the frame separately and
            // stays.
            mainJDialog.getContentPane().removeAll();

            // Map tables filled by CLASSMAP with addresses and by CLASSMAPNAMES with names, index
            // for index.
            int devzId[] = new int[MAX_DISPOSITIVOS];
            String devzNames[] = new String[MAX_DISPOSITIVOS];

            // Defaults that apply when the file has no TIMES line.
            runTime.setText("240");
            runInterval.setText("60");
            defCHKInterval.setText("60");

            while ((s = br.readLine()) != null && goOn == true) {
                StringTokenizer lo = new StringTokenizer(s, "|");
                if (lo.hasMoreTokens()) {
                    String txx = lo.nextToken();
                    // TIMES holds the execution, back analysis and defrost check intervals. A line
                    // with only two values sets the defrost interval to 1, and any parse failure
                    // restores 240, 60 and 60.
                    if (txx.equals("TIMES")) {
                        int timerunt = 240;
                        int timerunt2 = 60;
                        int timerunt3 = 60;

                        try {
                            timerunt = Integer.parseInt(lo.nextToken());
                            timerunt2 = Integer.parseInt(lo.nextToken());
                            if (lo.hasMoreTokens()) {
                                timerunt3 = Integer.parseInt(lo.nextToken());
                            } else {
                                timerunt3 = 1;
                            }
                        } catch (Exception eii) {
                            System.err.println(eii);
                            timerunt = 240;
                            timerunt2 = 60;
                            timerunt3 = 60;
                        }
                        runTime.setText("" + timerunt);
                        runInterval.setText("" + timerunt2);
                        defCHKInterval.setText("" + timerunt3);
                    }else if (txx.equals("REGULATION")) {
                        inp_wccool.setText(lo.nextToken());
                        inp_deadband.setText(lo.nextToken());
                        inp_inipress.setText(lo.nextToken());
                        inp_minpress.setText(lo.nextToken());
                        inp_maxpress.setText(lo.nextToken());
                        inp_release.setText(lo.nextToken());
                        inp_call.setText(lo.nextToken());

                        int adr = Integer.parseInt(lo.nextToken());
                        // real uid, not needed here
                        Integer.parseInt(lo.nextToken());
                        int ctrl = Integer.parseInt(lo.nextToken());
                        int acq = Integer.parseInt(lo.nextToken());
                        // set point rx and dv, not needed here
                        Integer.parseInt(lo.nextToken());
                        Integer.parseInt(lo.nextToken());
                        // Stays 0, the first list entry, when the line has no reference field.
                        int refClass = 0;

                        if (lo.hasMoreTokens()) {
                            int vvv = Integer.parseInt(lo.nextToken());
                            // The saved reference class is a slot. Its list position counts the
                            // live slots before it. A saved -1 yields -1, and setSelectedIndex(-1)
                            // clears the selection of classesList4.
                            refClass = vvv < 0 ? -1 : 0;
                            for (int q = 0; q < vvv && q < classesnr; q++) {
                                if (devClasses[q] != null) {
                                    refClass++;
                                }
                            }
                        }
                        
						// An index at or beyond the list size throws IllegalArgumentException,
						// which is only logged.
						try {
                        	classesList4.setSelectedIndex(refClass);
                        } catch (Exception errr) {
                        	System.err.println("here:"+errr);
                        }

                        // Select the controller in the device list
                        String add = "";
                        if (adr < 100) {
                            add += "0";
                        }
                        if (adr < 10) {
                            add += "0";
                        }

                        // Same three-digit form as the start of each deviceList item, so 42 is
                        // matched against "042".
                        String is = add + adr;
                        // change the selection first so the item listener fires
                        try {
                            deviceList.setSelectedIndex(1);
                        } catch (Exception errr) {
                        }
                        try {
                            deviceList.setSelectedIndex(0);
                        } catch (Exception errr) {
                        }
                        // Selects the last item whose first three characters match. The ItemEvent
                        // from that change refills setList before the set point is chosen below.
                        for (int q = 0; q < deviceList.getItemCount(); q++) {
                            if (((String) deviceList.getItemAt(q)).substring(0, 3).equals(is + "")) {
                                deviceList.setSelectedIndex(q);
                            }
                        }
                        // Finds the device by address so the saved set-point index can be mapped
                        // back to a setList position; with sp_idx {5, 9} and a saved 9, setList
                        // index 1 is selected.
                        int devIdx = -1;
                        for (int q = 0; q < devDatanr; q++) {
                            if (devData[q].uid == adr) {
                                devIdx = q;
                            }
                        }
                        if (devIdx != -1) {
                            for (int q = 0; q < devData[devIdx].spNR; q++) {
                                if (devData[devIdx].sp_idx[q] == ctrl) {
                                    setList.setSelectedIndex(q);
                                }
                            }
                        }

                        // A value of 1 ticks acquire-only; any other value clears it.
                        if (acq == 1) {
                            inp_acq.setSelected(true);
                        } else {
                            inp_acq.setSelected(false);
                        }

                    } else if (txx.equals("CLASS")) {
                        // CLASS line layout: slot, name, member count, two ignored values, then
                        // the members.
                        int idx = Integer.parseInt(lo.nextToken());
                        String nomeClasse = lo.nextToken();
                        int dispNr = Integer.parseInt(lo.nextToken());
                        Integer.parseInt(lo.nextToken());
                        Integer.parseInt(lo.nextToken());
                        int elIdx[] = new int[MAX_DISPOSITIVOS];
                        
                        int zr=0;
                        
                        while (lo.hasMoreTokens()) {
                            // With remap on, each member is a position in the map tables. The
                            // device is found by address and by its name after the four-character
                            // "NNN " prefix, and a match stores its current devData position.
                            if (remap == 1) {
                                // entries refer to the CLASSMAP table: match by address and name
                                int ik = -1;
                                int idz = Integer.parseInt(lo.nextToken());
                                // Stops at the first match, unlike the address lookups elsewhere,
                                // which keep the last one.
                                for (int qk = 0; ik == -1 && qk < devDatanr; qk++) {
                                    if (devData[qk].uid == devzId[idz] && devzNames[idz].equals(devData[qk].nomeDisp_orig.substring(4))) {
                                        ik = qk;
                                    }

                                }
								
                                if (ik != -1) {
                                    elIdx[zr++] = ik;
                                } else {

                                    System.err.println("Dispositivo " + devzNames[idz] + " changed");

                                    // When no device matches, a modal warning is shown and blocks
                                    // the load until dismissed. The member is dropped, dispNr is
                                    // reduced, and has_changed is raised so the reduced class is
                                    // saved or Exit asks first.
                                    warnJDialog = new JDialog(mainJDialog, langStrings[69], true);
                                    warnJDialog.setBackground(blu_scuro);
                                    warnJDialog.setForeground(Color.black);
                                    warnJDialog.getContentPane().setBackground(blu_scuro);
                                    warnJDialog.getContentPane().setForeground(Color.black);
                                    warnJDialog.getContentPane().setLayout(new GridLayout(0, 1));
                                    warnJDialog.getContentPane().add(new JLabel(langStrings[70] + " " + devzNames[idz] + " " + langStrings[71], SwingConstants.CENTER));
                                    warnJDialog.getContentPane().add(new JLabel(langStrings[72], SwingConstants.CENTER));
                                    warnJDialog.getContentPane().add(new JLabel(langStrings[73], SwingConstants.CENTER));

                                    JPanel poooo = new JPanel();
                                    poooo.setBackground(blu_scuro);
                                    poooo.setForeground(Color.black);

                                    JButton l = new JButton(langStrings[74]);
                                    l.setForeground(Color.black);
                                    l.setBackground(blu_scuro);

                                    l.setActionCommand("justContWarn");
                                    l.addActionListener(this);
                                    poooo.add(l);
                                    warnJDialog.getContentPane().add(poooo);

                                    warnJDialog.setBounds(screenSize.width / 2 - 200, screenSize.height / 2 - 72, 400, 145);
                                    warnJDialog.setVisible(true);
                                    dispNr--;
                                    has_changed = true;
                                }

                            } else {
                                // Without a map, the member is taken as a devData position
                                // directly.
                                elIdx[zr++] = Integer.parseInt(lo.nextToken());
                            }
                        }

						// Defrost flags start false and are replaced when the following DCLIST
						// line is read.
						boolean defchecks[]=new boolean[MAX_DISPOSITIVOS];
						
                        devClasses[idx] = new DispClass(nomeClasse, elIdx, dispNr,defchecks);

                        classesList.addItem(nomeClasse);
                        classesList2.addItem(nomeClasse);
                        classesList3.addItem(nomeClasse);
                        classesList4.addItem(nomeClasse);
                        // classesnr becomes one past the highest slot seen, so a gap in the saved
                        // slot numbers becomes a gap in devClasses.
                        if (idx >= classesnr) {
                            classesnr = idx + 1;
                        }

                    } else if (txx.equals("DCLIST")) {
                    	// Attached to slot classesnr - 1, the highest slot loaded so far. That is
                    	// the CLASS line just read when classes arrive in ascending slot order, as
                    	// saveAll writes them. Any value other than 1 reads as false.
                    	boolean defsel[]=new boolean[MAX_DISPOSITIVOS];
                        int zr=0;
                        while (lo.hasMoreTokens()) {

                        	int dev=Integer.parseInt(lo.nextToken());
                        	
                            if (dev==1) {
                            	defsel[zr++]=true;
                            } else {
                            	defsel[zr++]=false;
                            }
                        }
						
                        devClasses[classesnr-1].defchecks=defsel;
                    } else if (txx.equals("CLASSMAP")) {
                        // Turns on remapping for every CLASS line that follows and fills devzId,
                        // so this line must come before the CLASS lines it applies to.
                        remap = 1;
                        int ss=0;
                        while (lo.hasMoreTokens()) {
                        	int xx=Integer.parseInt(lo.nextToken());
                            devzId[ss++]=xx;
                        }
                    } else if (txx.equals("CLASSMAPNAMES")) {
                        // Names for the map, stored at the same positions as the addresses from
                        // CLASSMAP.
                        int ss=0;
                        while (lo.hasMoreTokens()) {
                            devzNames[ss++]=lo.nextToken();
                        }
                    } else if (txx.equals("OTHERCLASS")) {
                    }
                }
            }
            br.close();

        } catch (Exception E) {
            // Only logged; fields and lists keep whatever was set before the failure.
            System.err.println("Error in load");
            System.err.println(E);
        }
    }

    boolean stopblink = false;
    boolean stopblink_alm = false;
    public JDialog alarmJDialog;

    public void mouseClicked(MouseEvent e) {
    }

    public Cursor cursorPati = new Cursor(Cursor.HAND_CURSOR);
    public Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public String getAppletInfo() {
        return "Aspira applet for Example Corp\nby John Example 2007\n";
    }
}
