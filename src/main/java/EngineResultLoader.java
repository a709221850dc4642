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
import javax.swing.table.TableColumn;

/**
 * Background worker that posts the selected class to the last-data script, builds one table row
 * per response line and opens the results dialog, with a defrost-error list below it.
 */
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
											// The request always goes back to the host and port of
											// the applet's code base.
											URLConnection urlconnection = (new URL((new StringBuffer(
											"http://")).append(aspira.getCodeBase().getHost()).append(
											":").append(aspira.getCodeBase().getPort()).append(
											"/cgi-bin/aspira-lastdata.cgi").toString())).openConnection();
											int classNr = aspira.getClassNR(aspira.classesList3.getSelectedIndex());
											urlconnection.setDoOutput(true);
											PrintWriter printwriter = new PrintWriter(urlconnection.getOutputStream());
											// The body is a single line, for example "CLASS=3" for
											// class number 3.
											printwriter.println((new StringBuffer("CLASS=")).append(classNr).toString());
											printwriter.close();
											BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlconnection.getInputStream()));
											// There is room for at most 24 response lines. A 25th
											// line throws ArrayIndexOutOfBoundsException, which
											// the catch only logs, so no dialog opens. Only
											// columns 0 to 12 are ever filled.
											Object rows[][] = new Object[24][14];
											Object errRows[][] = new Object[Aspira.MAX_ERR][3];
											int errCount = 0;
											int row = 0;
											int unusedIndex = 0;
											boolean noErrorYet = true;
											String line;
											while((line = bufferedreader.readLine()) != null)
											{
												int col = 0;
												// Expected line shape is
												// seconds|uid|percent|start|channel, with the uid
												// group repeated up to three times, an optional
												// error uid, then "/" and the value for the Set
												// column.
												StringTokenizer stringtokenizer = new StringTokenizer(line, "/");
												StringTokenizer fieldtokenizer = new StringTokenizer(stringtokenizer.nextToken(), "|");
												// The response carries seconds, and createMyDate is
												// given milliseconds.
												rows[row][col++] = aspira.createMyDate(1000L * Long.parseLong(fieldtokenizer.nextToken()));
												int slot = 0;
												// up to three devices per line: uid|percent|start|channel
												for(; fieldtokenizer.hasMoreTokens() && slot < 3; slot++)
												{
													int uid = Integer.parseInt(fieldtokenizer.nextToken());
													String percent = fieldtokenizer.nextToken();
													for(int d = 0; d < aspira.devDatanr; d++)
													{
														// A device whose slot reads "0.00" is neither marked
														// nor named. A uid with no match in devData leaves
														// the name cell null.
														if(aspira.devData[d].realuid != uid || percent.equals("0.00"))
															continue;
														aspira.devData[d].wasInTable = true;
														// Only the first row records which slot (0 to 2)
														// each device held. The graph thread orders its
														// requests by this position.
														if(row == 0)
														{
															aspira.devData[d].wasInTable_first3 = true;
															aspira.devData[d].wasInTable_pos = slot;
														}
														rows[row][col] = aspira.devData[d].nomeDisp_orig;
													}

													col++;
													// A zero slot still consumes its start and channel
													// tokens. It advances col by the same 4 columns as a
													// filled slot (3 for the last slot), so later
													// devices stay under their own headers.
													if(percent.equals("0.00"))
													{
														rows[row][col - 1] = "";
														rows[row][col++] = "";
														fieldtokenizer.nextToken();
														fieldtokenizer.nextToken();
														rows[row][col++] = "";
														if(slot < 2)
															rows[row][col++] = "";
														continue;
													}
													rows[row][col++] = (new StringBuffer(String.valueOf(percent))).append("%").toString();
													String startTime = fieldtokenizer.nextToken();
													// The start time sent with every graph request comes
													// from slot 0 of the first row. It is set only when
													// that slot is not "0.00".
													if(row == 0 && slot == 0)
														aspira.sTime = startTime;
													rows[row][col++] = fieldtokenizer.nextToken();
													if(slot < 2)
														rows[row][col++] = "";
												}

												// After three slots, any remaining "|" token is the
												// uid of a device with a defrost error. noErrorYet
												// keeps only the first such line, so errCount never
												// exceeds 1.
												if(fieldtokenizer.hasMoreTokens() && errCount < Aspira.MAX_ERR && noErrorYet)
												{
													errRows[errCount][0] = rows[row][0];
													int errUid = Integer.parseInt(fieldtokenizer.nextToken());
													for(int d = 0; d < aspira.devDatanr; d++)
														if(aspira.devData[d].realuid == errUid)
															errRows[errCount][1] = aspira.devData[d].nomeDisp_orig;

													// The third error column shows the current
													// check-interval field text, not a value from the
													// response.
													errRows[errCount][2] = aspira.defCHKInterval.getText();
													errCount++;
													noErrorYet = false;
												}
												if(stringtokenizer.hasMoreTokens())
													rows[row][col++] = stringtokenizer.nextToken();
												row++;
											}
											bufferedreader.close();
											// Thirteen names fix the model at 13 columns, so the
											// 14th array column is never shown. The empty names
											// are narrow spacers between device groups.
											String columnNames[] = {
													"Calc. Time", "Device 1", "ON/OFF", "Ch.", "", "Device 2", "ON/OFF", "Ch.", "", "Device 3", 
													"ON/OFF", "Ch.", "Set"
											};
											JTable jtable = new JTable(rows, columnNames);
											// 4 is AUTO_RESIZE_ALL_COLUMNS.
											jtable.setAutoResizeMode(4);
											jtable.removeEditor();
											// Every column gets equal min and max width, so all
											// widths are fixed. The total is
											// 120+198+53+26+5+198+53+26+5+198+53+26+44 = 1005 px,
											// which fits the 1024 px dialog.
											TableColumn tablecolumn = jtable.getColumnModel().getColumn(0);
											tablecolumn.setMinWidth(120);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(120);
											tablecolumn = jtable.getColumnModel().getColumn(1);
											tablecolumn.setMinWidth(198);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(198);
											tablecolumn = jtable.getColumnModel().getColumn(2);
											tablecolumn.setMinWidth(53);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(53);
											tablecolumn = jtable.getColumnModel().getColumn(3);
											tablecolumn.setMinWidth(26);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(26);
											tablecolumn = jtable.getColumnModel().getColumn(4);
											tablecolumn.setMinWidth(5);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(5);
											tablecolumn = jtable.getColumnModel().getColumn(5);
											tablecolumn.setMinWidth(198);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(198);
											tablecolumn = jtable.getColumnModel().getColumn(6);
											tablecolumn.setMinWidth(53);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(53);
											tablecolumn = jtable.getColumnModel().getColumn(7);
											tablecolumn.setMinWidth(26);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(26);
											tablecolumn = jtable.getColumnModel().getColumn(8);
											tablecolumn.setMinWidth(5);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(5);
											tablecolumn = jtable.getColumnModel().getColumn(9);
											tablecolumn.setMinWidth(198);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(198);
											tablecolumn = jtable.getColumnModel().getColumn(10);
											tablecolumn.setMinWidth(53);
											tablecolumn.setResizable(false);
											tablecolumn.setMaxWidth(53);
											tablecolumn = jtable.getColumnModel().getColumn(11);
											tablecolumn.setMinWidth(26);
											tablecolumn.setMaxWidth(26);
											tablecolumn = jtable.getColumnModel().getColumn(12);
											tablecolumn.setMinWidth(44);
											tablecolumn.setMaxWidth(44);
											tablecolumn.setResizable(false);
											String errColumnNames[] = {
												"Calc. Time", "Device Name", "Back Analisys Period"
											};
											// The rows are copied into an array of exactly
											// errCount rows so the error table shows no empty
											// rows.
											Object errData[][] = new Object[errCount][3];
											for(int r = 0; r < errCount; r++)
											{
												errData[r][0] = errRows[r][0];
												errData[r][1] = errRows[r][1];
												errData[r][2] = errRows[r][2];
											}

											JTable jtable1 = new JTable(errData, errColumnNames);
											jtable1.setAutoResizeMode(4);
											jtable1.removeEditor();
											// Only the newest dialog is kept in resWindow, and an
											// earlier one is hidden first.
											if(aspira.resWindow != null)
												aspira.resWindow.setVisible(false);
											// The dialog is non-modal and owned by mainJDialog, so
											// the main dialog stays usable.
											aspira.resWindow = new JDialog(aspira.mainJDialog, "Cooling Demand Results", false);
											// This centres a 1024x600 box. On a 1280x1024 screen
											// it lands at x=128, y=212.
											aspira.resWindow.setBounds(aspira.screenSize.width / 2 - 512, aspira.screenSize.height / 2 - 300, 1024, 600);
											aspira.resWindow.setResizable(false);
											aspira.resWindow.getContentPane().setLayout(new GridBagLayout());
											aspira.resWindow.setFont(aspira.appFont);
											aspira.resWindow.getContentPane().setBackground(aspira.blu_scuro);
											aspira.resWindow.getContentPane().setForeground(Color.black);
											GridBagConstraints gridbagconstraints = new GridBagConstraints();
											gridbagconstraints.gridx = 0;
											gridbagconstraints.gridy = 0;
											gridbagconstraints.gridwidth = 1;
											gridbagconstraints.gridheight = 1;
											// 1 is BOTH and 10 is CENTER.
											gridbagconstraints.fill = 1;
											gridbagconstraints.anchor = 10;
											gridbagconstraints.weightx = 1.0D;
											gridbagconstraints.weighty = 1.0D;
											// 20 and 30 are the vertical and horizontal AS_NEEDED
											// scrollbar policies.
											JScrollPane jscrollpane = new JScrollPane(20, 30);
											JPanel jpanel = new JPanel();
											jpanel.setLayout(new BorderLayout());
											// Header colours group the device columns: red for
											// device 1, dark green for device 2 and blue for
											// device 3. Spacer columns 4 and 8 keep the default
											// header.
											jtable.getColumnModel().getColumn(1).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.RED, Color.WHITE));
											jtable.getColumnModel().getColumn(2).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.RED, Color.WHITE));
											jtable.getColumnModel().getColumn(3).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.RED, Color.WHITE));
											jtable.getColumnModel().getColumn(5).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.GREEN.darker(), Color.WHITE));
											jtable.getColumnModel().getColumn(6).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.GREEN.darker(), Color.WHITE));
											jtable.getColumnModel().getColumn(7).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.GREEN.darker(), Color.WHITE));
											jtable.getColumnModel().getColumn(9).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.BLUE, Color.WHITE));
											jtable.getColumnModel().getColumn(10).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.BLUE, Color.WHITE));
											jtable.getColumnModel().getColumn(11).setHeaderRenderer(new Aspira.MyRenderer(aspira, Color.BLUE, Color.WHITE));
											jtable.getColumnModel().getColumn(0).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											jtable.getColumnModel().getColumn(12).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											for(int c = 0; c < 13; c++)
												jtable.getColumnModel().getColumn(c).setCellRenderer(new Aspira.MyRenderer_cell(aspira));

											// The table sits inside a panel rather than directly
											// in the viewport, so the scroll pane does not supply
											// its header. The header is placed on top here
											// instead.
											jpanel.add(jtable.getTableHeader(), "First");
											jpanel.add(jtable, "Center");
											jscrollpane.getViewport().add(jpanel);
											aspira.resWindow.getContentPane().add(jscrollpane, gridbagconstraints);
											// Grid rows are 0 for the results table (weighty 1), 1
											// for the caption, 2 for the error table (weighty 0.1)
											// and 3 for the buttons. Only the tables take extra
											// height.
											gridbagconstraints.gridy++;
											gridbagconstraints.weighty = 0.0D;
											gridbagconstraints.anchor = 10;
											gridbagconstraints.fill = 1;
											JPanel jpanel1 = new JPanel();
											// 0 is SwingConstants.CENTER.
											jpanel1.add(new JLabel("Defrost Error Device List", 0));
											aspira.resWindow.getContentPane().add(jpanel1, gridbagconstraints);
											gridbagconstraints.gridy++;
											gridbagconstraints.weighty = 0.10000000000000001D;
											JScrollPane jscrollpane1 = new JScrollPane(20, 30);
											JPanel jpanel3 = new JPanel();
											jpanel3.setLayout(new BorderLayout());
											jpanel3.add(jtable1.getTableHeader(), "First");
											jpanel3.add(jtable1, "Center");
											jtable1.getColumnModel().getColumn(0).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											jtable1.getColumnModel().getColumn(1).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											jtable1.getColumnModel().getColumn(2).setHeaderRenderer(new Aspira.MyRenderer_header(aspira));
											jtable1.getColumnModel().getColumn(0).setCellRenderer(new Aspira.MyRenderer_cell(aspira));
											jtable1.getColumnModel().getColumn(1).setCellRenderer(new Aspira.MyRenderer_cell(aspira));
											jtable1.getColumnModel().getColumn(2).setCellRenderer(new Aspira.MyRenderer_cell(aspira));
											jscrollpane1.getViewport().add(jpanel3);
											aspira.resWindow.getContentPane().add(jscrollpane1, gridbagconstraints);
											gridbagconstraints.gridy++;
											gridbagconstraints.weighty = 0.0D;
											JPanel jpanel2 = new JPanel();
											jpanel2.setBackground(aspira.blu_scuro);
											JButton jbutton = new JButton("Reset Engine");
											jbutton.setActionCommand("resetDo");
											// All three buttons go to the applet's listener, which
											// tells them apart by action command.
											jbutton.addActionListener(aspira.myself);
											jpanel2.add(jbutton);
											JButton jbutton1 = new JButton("Graph Results");
											jbutton1.setActionCommand("graphRes");
											jbutton1.addActionListener(aspira.myself);
											jpanel2.add(jbutton1);
											JButton jbutton2 = new JButton("Close");
											jbutton2.setActionCommand("closeRes");
											jbutton2.addActionListener(aspira.myself);
											jpanel2.add(jbutton2);
											aspira.resWindow.getContentPane().add(jpanel2, gridbagconstraints);
											aspira.waitWindow2.setVisible(false);
											aspira.resWindow.setVisible(true);
										}
										catch(Exception exception)
										{
											System.err.println(exception);
										}
										// This runs after both success and failure, so the wait
										// dialog never stays up.
										aspira.waitWindow2.setVisible(false);
									}
}
