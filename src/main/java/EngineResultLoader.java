/*
 * Fetches the latest engine results for the class chosen in classesList3 and shows them in a new
 * non-modal resWindow dialog. run posts CLASS=<number> to the lastdata CGI script and parses each
 * reply line into one row of the results table and at most one row of the defrost error table.
 * While parsing it flags in aspira.devData which devices appear. Row 0 also sets aspira.sTime and
 * each device's wasInTable_pos, which GraphLoader later reads to order and time its graph
 * requests. The dialog's buttons send their commands to aspira.myself, and waitWindow2 is hidden
 * whether the load succeeds or fails; failures are only logged.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

class EngineResultLoader extends Thread
{
	private final Aspira aspira;
	
									EngineResultLoader(Aspira aspira)
									{
										this.aspira = aspira;
									}
									
	public void						run()
									{
										try
										{
											URLConnection conn = new URL("http://" + aspira.getCodeBase().getHost() + ":" + aspira.getCodeBase().getPort() + "/cgi-bin/aspira-lastdata.cgi").openConnection();
											// The selected position in classesList3 goes through
											// getClassNR to give the number posted as CLASS.
											int classNr = aspira.getClassNR(aspira.classesList3.getSelectedIndex());
											conn.setDoOutput(true);
											PrintWriter out = new PrintWriter(conn.getOutputStream());
											out.println("CLASS=" + classNr);
											out.close();
											BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
											// Room for 24 reply lines; unused rows stay null and
											// show as blank lines. A 25th line throws an index
											// exception, which the catch at the end logs, and no
											// dialog opens.
											Object rows[][] = new Object[24][14];
											// errRows holds MAX_ERR entries, but noErrorYet lets
											// only the first error in the whole reply through, so
											// errCount ends at most at 1.
											Object errRows[][] = new Object[Aspira.MAX_ERR][3];
											int errCount = 0;
											int row = 0;
											boolean noErrorYet = true;
											String line;
											while((line = br.readLine()) != null)
											{
												int col = 0;
												// A line has the form fields/set. The part before
												// the slash is split on bars into epoch seconds, up
												// to three device groups and an optional error uid;
												// the part after it, if any, fills the next free
												// column.
												StringTokenizer lineTokenizer = new StringTokenizer(line, "/");
												StringTokenizer fieldTokenizer = new StringTokenizer(lineTokenizer.nextToken(), "|");
												// The time arrives in seconds and is scaled to
												// milliseconds before createMyDate, so 60 becomes
												// 60000.
												rows[row][col++] = aspira.createMyDate(1000L * Long.parseLong(fieldTokenizer.nextToken()));
												int slot = 0;
												// up to three devices per line: uid|percent|start|channel
												for(; fieldTokenizer.hasMoreTokens() && slot < 3; slot++)
												{
													int uid = Integer.parseInt(fieldTokenizer.nextToken());
													String percent = fieldTokenizer.nextToken();
													// Every devData entry whose realuid matches and
													// whose percent is not 0.00 gets its name in the
													// group's first column (col is not advanced yet). In
													// row 0 it also records the group index 0 to 2 as
													// wasInTable_pos.
													for(int d = 0; d < aspira.devDatanr; d++)
													{
														if(aspira.devData[d].realuid != uid || percent.equals("0.00"))
															continue;
														aspira.devData[d].wasInTable = true;
														if(row == 0)
														{
															aspira.devData[d].wasInTable_first3 = true;
															aspira.devData[d].wasInTable_pos = slot;
														}
														rows[row][col] = aspira.devData[d].nomeDisp_orig;
													}

													col++;
													// A 0.00 percent blanks the whole group: name,
													// percent and channel cells. The start and channel
													// tokens are still read and dropped, so the
													// tokenizer stays aligned on the next group.
													if(percent.equals("0.00"))
													{
														rows[row][col - 1] = "";
														rows[row][col++] = "";
														fieldTokenizer.nextToken();
														fieldTokenizer.nextToken();
														rows[row][col++] = "";
														if(slot < 2)
															rows[row][col++] = "";
														continue;
													}
													rows[row][col++] = percent + "%";
													String startTime = fieldTokenizer.nextToken();
													// Only the start time of the first group in the
													// first line becomes aspira.sTime, which GraphLoader
													// sends as START. If that group is 0.00, sTime keeps
													// its earlier value.
													if(row == 0 && slot == 0)
														aspira.sTime = startTime;
													rows[row][col++] = fieldTokenizer.nextToken();
													// Each group takes four columns (name, percent,
													// channel and an empty spacer), except the third,
													// which has no spacer. Groups therefore start at
													// columns 1, 5 and 9, and after three groups col is
													// 12, the Set column.
													if(slot < 2)
														rows[row][col++] = "";
												}

												// A token left after the device loop is an error
												// uid. Its row gets the line's time, the matching
												// device name (the last match wins, null if none)
												// and the current defCHKInterval text.
												if(fieldTokenizer.hasMoreTokens() && errCount < Aspira.MAX_ERR && noErrorYet)
												{
													errRows[errCount][0] = rows[row][0];
													int errUid = Integer.parseInt(fieldTokenizer.nextToken());
													for(int d = 0; d < aspira.devDatanr; d++)
														if(aspira.devData[d].realuid == errUid)
															errRows[errCount][1] = aspira.devData[d].nomeDisp_orig;

													errRows[errCount][2] = aspira.defCHKInterval.getText();
													errCount++;
													noErrorYet = false;
												}
												// The text after the slash goes in column col, which
												// is 12 only when three groups were read.
												if(lineTokenizer.hasMoreTokens())
													rows[row][col++] = lineTokenizer.nextToken();
												row++;
											}
											br.close();
											// Thirteen headers: time, then name, ON/OFF and
											// channel for each device with an untitled spacer
											// after the first two, then Set.
											String columnNames[] = {
													"Calc. Time", "Device 1", "ON/OFF", "Ch.", "", "Device 2", "ON/OFF", "Ch.", "", "Device 3", 
													"ON/OFF", "Ch.", "Set"
											};
											JTable table = new JTable(rows, columnNames);
											table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
											table.removeEditor();
											// Fixed pixel widths follow the column order: 120 for
											// time, 198 per name, 53 per ON/OFF, 26 per channel, 5
											// per spacer and 44 for Set.
											TableColumn column = table.getColumnModel().getColumn(0);
											column.setMinWidth(120);
											column.setResizable(false);
											column.setMaxWidth(120);
											column = table.getColumnModel().getColumn(1);
											column.setMinWidth(198);
											column.setResizable(false);
											column.setMaxWidth(198);
											column = table.getColumnModel().getColumn(2);
											column.setMinWidth(53);
											column.setResizable(false);
											column.setMaxWidth(53);
											column = table.getColumnModel().getColumn(3);
											column.setMinWidth(26);
											column.setResizable(false);
											column.setMaxWidth(26);
											column = table.getColumnModel().getColumn(4);
											column.setMinWidth(5);
											column.setResizable(false);
											column.setMaxWidth(5);
											column = table.getColumnModel().getColumn(5);
											column.setMinWidth(198);
											column.setResizable(false);
											column.setMaxWidth(198);
											column = table.getColumnModel().getColumn(6);
											column.setMinWidth(53);
											column.setResizable(false);
											column.setMaxWidth(53);
											column = table.getColumnModel().getColumn(7);
											column.setMinWidth(26);
											column.setResizable(false);
											column.setMaxWidth(26);
											column = table.getColumnModel().getColumn(8);
											column.setMinWidth(5);
											column.setResizable(false);
											column.setMaxWidth(5);
											column = table.getColumnModel().getColumn(9);
											column.setMinWidth(198);
											column.setResizable(false);
											column.setMaxWidth(198);
											column = table.getColumnModel().getColumn(10);
											column.setMinWidth(53);
											column.setResizable(false);
											column.setMaxWidth(53);
											column = table.getColumnModel().getColumn(11);
											column.setMinWidth(26);
											column.setMaxWidth(26);
											column = table.getColumnModel().getColumn(12);
											column.setMinWidth(44);
											column.setMaxWidth(44);
											column.setResizable(false);
											String errColumnNames[] = {
												"Calc. Time", "Device Name", "Back Analisys Period"
											};
											// Copying into an array of exactly errCount rows keeps
											// the error table from showing the empty rows of
											// errRows.
											Object errData[][] = new Object[errCount][3];
											for(int r = 0; r < errCount; r++)
											{
												errData[r][0] = errRows[r][0];
												errData[r][1] = errRows[r][1];
												errData[r][2] = errRows[r][2];
											}

											JTable errTable = new JTable(errData, errColumnNames);
											errTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
											errTable.removeEditor();
											// Any earlier results dialog is hidden before its
											// reference is replaced, so repeated loads do not
											// stack visible windows.
											if(aspira.resWindow != null)
												aspira.resWindow.setVisible(false);
											aspira.resWindow = new JDialog(aspira.mainJDialog, "Cooling Demand Results", false);
											// Centres a 1024 by 600 dialog; on a 1920 by 1080
											// screen its corner lands at 448, 240.
											aspira.resWindow.setBounds(aspira.screenSize.width / 2 - 512, aspira.screenSize.height / 2 - 300, 1024, 600);
											aspira.resWindow.setResizable(false);
											aspira.resWindow.getContentPane().setLayout(new GridBagLayout());
											aspira.resWindow.setFont(aspira.appFont);
											aspira.resWindow.getContentPane().setBackground(aspira.blu_scuro);
											aspira.resWindow.getContentPane().setForeground(Color.black);
											// Single-column grid: the results table on row 0 with
											// the full vertical weight, the caption on row 1, the
											// error table on row 2 with weight 0.1 and the buttons
											// on row 3. gridy is advanced between adds.
											GridBagConstraints constraints = new GridBagConstraints();
											constraints.gridx = 0;
											constraints.gridy = 0;
											constraints.gridwidth = 1;
											constraints.gridheight = 1;
											constraints.fill = GridBagConstraints.BOTH;
											constraints.anchor = GridBagConstraints.CENTER;
											constraints.weightx = 1.0;
											constraints.weighty = 1.0;
											JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
											JPanel tablePanel = new JPanel();
											tablePanel.setLayout(new BorderLayout());
											// Header colours group the columns per device: red for
											// device 1, dark green for device 2 and blue for
											// device 3. Time and Set get MyRenderer_header, and
											// the two spacer columns keep the default header.
											table.getColumnModel().getColumn(1).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.RED, Color.WHITE));
											table.getColumnModel().getColumn(2).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.RED, Color.WHITE));
											table.getColumnModel().getColumn(3).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.RED, Color.WHITE));
											table.getColumnModel().getColumn(5).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.GREEN.darker(), Color.WHITE));
											table.getColumnModel().getColumn(6).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.GREEN.darker(), Color.WHITE));
											table.getColumnModel().getColumn(7).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.GREEN.darker(), Color.WHITE));
											table.getColumnModel().getColumn(9).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.BLUE, Color.WHITE));
											table.getColumnModel().getColumn(10).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.BLUE, Color.WHITE));
											table.getColumnModel().getColumn(11).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.BLUE, Color.WHITE));
											table.getColumnModel().getColumn(0).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											table.getColumnModel().getColumn(12).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											for(int c = 0; c < 13; c++)
												table.getColumnModel().getColumn(c).setCellRenderer(new Aspira.MyRenderer_cell(aspira));

											// The table sits in a panel rather than directly in
											// the viewport, so Swing does not install its header
											// in the scroll pane; the header is added by hand
											// above the rows.
											tablePanel.add(table.getTableHeader(), "First");
											tablePanel.add(table, "Center");
											scrollPane.getViewport().add(tablePanel);
											aspira.resWindow.getContentPane().add(scrollPane, constraints);
											constraints.gridy++;
											constraints.weighty = 0.0;
											constraints.anchor = GridBagConstraints.CENTER;
											constraints.fill = GridBagConstraints.BOTH;
											JPanel captionPanel = new JPanel();
											captionPanel.add(new JLabel("Defrost Error Device List", SwingConstants.CENTER));
											aspira.resWindow.getContentPane().add(captionPanel, constraints);
											constraints.gridy++;
											constraints.weighty = 0.1;
											JScrollPane errScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
											JPanel errTablePanel = new JPanel();
											errTablePanel.setLayout(new BorderLayout());
											errTablePanel.add(errTable.getTableHeader(), "First");
											errTablePanel.add(errTable, "Center");
											errTable.getColumnModel().getColumn(0).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											errTable.getColumnModel().getColumn(1).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											errTable.getColumnModel().getColumn(2).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											errTable.getColumnModel().getColumn(0).setCellRenderer(new Aspira.MyRenderer_cell(aspira));
											errTable.getColumnModel().getColumn(1).setCellRenderer(new Aspira.MyRenderer_cell(aspira));
											errTable.getColumnModel().getColumn(2).setCellRenderer(new Aspira.MyRenderer_cell(aspira));
											errScrollPane.getViewport().add(errTablePanel);
											aspira.resWindow.getContentPane().add(errScrollPane, constraints);
											constraints.gridy++;
											constraints.weighty = 0.0;
											JPanel buttonPanel = new JPanel();
											buttonPanel.setBackground(aspira.blu_scuro);
											// Each button only sets an action command;
											// aspira.myself is the listener that receives resetDo,
											// graphRes and closeRes.
											JButton resetButton = new JButton("Reset Engine");
											resetButton.setActionCommand("resetDo");
											resetButton.addActionListener(aspira.myself);
											buttonPanel.add(resetButton);
											JButton graphButton = new JButton("Graph Results");
											graphButton.setActionCommand("graphRes");
											graphButton.addActionListener(aspira.myself);
											buttonPanel.add(graphButton);
											JButton closeButton = new JButton("Close");
											closeButton.setActionCommand("closeRes");
											closeButton.addActionListener(aspira.myself);
											buttonPanel.add(closeButton);
											aspira.resWindow.getContentPane().add(buttonPanel, constraints);
											aspira.waitWindow2.setVisible(false);
											aspira.resWindow.setVisible(true);
										}
										catch(Exception e)
										{
											System.err.println(e);
										}
										// Reached after success and after any caught Exception
										// alike, so the wait window does not stay up after a
										// failed load.
										aspira.waitWindow2.setVisible(false);
									}
}
