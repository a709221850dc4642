/*
 * Gathers graph series for the devices checked in windowCBS and opens a full-screen GraphApplet
 * with them. For each device, run posts the realuid, the run interval and run time in seconds, and
 * the aspira.sTime set by EngineResultLoader to the graph-data CGI script. Each reply fills the
 * next row of aspira.graphData, counted by graphedDevs. Devices are requested in results-table
 * order (wasInTable_pos 0, 1, 2), then those with position 10, up to MAX_DISP_GRAPH. A further
 * request fetches the set-point series for the device chosen in deviceList into aspira.spData
 * before the graph is built.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

class GraphLoader extends Thread
{
	private final Aspira aspira;
	
								GraphLoader(Aspira aspira)
								{
									this.aspira = aspira;
								}
																
	public void					run()
								{
									int interval = 0;
									aspira.graphedDevs = 0;
									try
									{
										// Converts minutes to seconds, so "5" gives 300. Empty or
										// non-numeric text falls back to 60 seconds, and runTime
										// below follows the same rule.
										interval = Integer.parseInt(aspira.runInterval.getText()) * 60;
									}
									catch(Exception e)
									{
										interval = 60;
									}
									int runSeconds = 0;
									try
									{
										runSeconds = Integer.parseInt(aspira.runTime.getText()) * 60;
									}
									catch(Exception e)
									{
										runSeconds = 60;
									}
									// Each name is stored at the same index as its graphData row,
									// so series and labels line up by position.
									String devNames[] = new String[Aspira.MAX_DISP_GRAPH];
									// devices from the first result row, in table order
									for(int pos = 0; pos < 3; pos++)
									{
										for(int idx = 0; idx < aspira.totalIndexes; idx++)
										{
											// windowIndexes maps each checkbox to its devData
											// entry. A device is taken only when it is checked,
											// slots remain, and its first-row position equals the
											// current pass.
											if(!aspira.windowCBS[idx].isSelected() || aspira.graphedDevs >= Aspira.MAX_DISP_GRAPH || aspira.devData[aspira.windowIndexes[idx]].wasInTable_pos != pos)
												continue;
											try
											{
												URLConnection conn = new URL("http://" + aspira.getCodeBase().getHost() + ":" + aspira.getCodeBase().getPort() + "/cgi-bin/aspira-getgraphdata.cgi").openConnection();
												conn.setDoOutput(true);
												PrintWriter out = new PrintWriter(conn.getOutputStream());
												out.println("UID=" + aspira.devData[aspira.windowIndexes[idx]].realuid + "&INTE=" + interval + "&RTIME=" + runSeconds + "&START=" + aspira.sTime);
												System.err.println("UID=" + aspira.devData[aspira.windowIndexes[idx]].realuid + "&INTE=" + interval + "&RTIME=" + runSeconds + "&START=" + aspira.sTime);
												out.close();
												BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
												String line;
												int count = 0;
												// At most MAX_DATA_GRAPH lines are kept per device,
												// followed by a null end marker, so each graphData
												// row needs MAX_DATA_GRAPH + 1 entries.
												while((line = br.readLine()) != null && count < Aspira.MAX_DATA_GRAPH) 
													aspira.graphData[aspira.graphedDevs][count++] = line;
												aspira.graphData[aspira.graphedDevs][count] = null;
												devNames[aspira.graphedDevs] = aspira.devData[aspira.windowIndexes[idx]].nomeDisp_orig;
												// graphedDevs advances only after a full read. On an
												// exception the device is skipped and its partly
												// written row is reused by the next one.
												aspira.graphedDevs++;
												br.close();
											}
											catch(Exception e)
											{
												System.err.println("nerr:" + e);
												continue;
											}
										}

									}

									// A second pass makes the same request for checked devices
									// whose wasInTable_pos is 10, placing them after the
									// table-ordered ones.
									for(int idx = 0; idx < aspira.totalIndexes; idx++)
									{
										if(!aspira.windowCBS[idx].isSelected() || aspira.graphedDevs >= Aspira.MAX_DISP_GRAPH || aspira.devData[aspira.windowIndexes[idx]].wasInTable_pos != 10)
											continue;
										try
										{
											URLConnection conn = new URL("http://" + aspira.getCodeBase().getHost() + ":" + aspira.getCodeBase().getPort() + "/cgi-bin/aspira-getgraphdata.cgi").openConnection();
											conn.setDoOutput(true);
											PrintWriter out = new PrintWriter(conn.getOutputStream());
											out.println("UID=" + aspira.devData[aspira.windowIndexes[idx]].realuid + "&INTE=" + interval + "&RTIME=" + runSeconds + "&START=" + aspira.sTime);
											out.close();
											BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
											String line;
											int count = 0;
											while((line = br.readLine()) != null && count < Aspira.MAX_DATA_GRAPH) 
												aspira.graphData[aspira.graphedDevs][count++] = line;
											aspira.graphData[aspira.graphedDevs][count] = null;
											devNames[aspira.graphedDevs] = aspira.devData[aspira.windowIndexes[idx]].nomeDisp_orig;
											aspira.graphedDevs++;
											br.close();
										}
										catch(Exception e)
										{
											System.err.println("nerr:" + e);
											continue;
										}
									}

									String selectedDevice = "";
									try
									{
										String spName = "";
										int realUid = -1;
										// The first three characters of the selected item are
										// parsed as the uid, so "012 ..." gives 12. The last
										// devData entry with that uid supplies realuid and the
										// sp_graph name at the setList position; with no match,
										// realUid stays -1 and spName stays empty.
										int selectedUid = Integer.parseInt(((String)aspira.deviceList.getSelectedItem()).substring(0, 3));
										selectedDevice = (String)aspira.deviceList.getSelectedItem();
										for(int d = 0; d < aspira.devDatanr; d++)
											if(aspira.devData[d].uid == selectedUid)
											{
												realUid = aspira.devData[d].realuid;
												spName = aspira.devData[d].sp_graph[aspira.setList.getSelectedIndex()];
											}

										String command = "xjstat 61 2 " + realUid + " 0 6666666666 200 " + spName + " - - - - " + Aspira.MAX_SPDATA_GRAPH + " 1";
										System.err.println("Per il SP: " + command);
										URLConnection conn = new URL("http://" + aspira.getCodeBase().getHost() + ":" + aspira.getCodeBase().getPort() + "/cgi-bin/nph-graphdata.cgi").openConnection();
										conn.setDoOutput(true);
										PrintWriter out = new PrintWriter(conn.getOutputStream());
										out.println(command);
										out.close();
										BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
										// skip the response headers up to the blank line
										while(!br.readLine().equals("")) ;
										int count = 0;
										String line;
										// Reading stops at MAX_SPDATA_GRAPH lines, at the end of
										// the stream, or at a LOADOK line; a null after the last
										// stored line ends the series.
										while((line = br.readLine()) != null && count < Aspira.MAX_SPDATA_GRAPH && !line.equals("LOADOK")) 
											aspira.spData[count++] = line;
										aspira.spData[count] = null;
										br.close();
									}
									catch(Exception e)
									{
										System.err.println("nerr sp:" + e);
									}
									aspira.waitWindow2.setVisible(false);
									aspira.myGraph = new GraphApplet();
									aspira.myGraph.multiRef = aspira.myself;
									aspira.myGraph.setBounds(0, 0, aspira.screenSize.width, aspira.screenSize.height);
									aspira.myGraph.setTitle("CRO Graph - " + aspira.devClasses[aspira.getClassNR(aspira.classesList4.getSelectedIndex())].className);
									boolean sameClass = false;
									// sameClass is true when the class chosen for graphing matches
									// the one whose results were loaded from classesList3.
									if(((String)aspira.classesList4.getSelectedItem()).equals(aspira.classesList3.getSelectedItem()))
										sameClass = true;
									// The pressure fields bound the set-point scale. Empty or
									// non-numeric text falls back to 0 and 100, the graph's
									// first y range.
									float minPress;
									try
									{
										minPress = Float.parseFloat(aspira.inp_minpress.getText());
									}
									catch(Exception e)
									{
										minPress = 0;
									}
									float maxPress;
									try
									{
										maxPress = Float.parseFloat(aspira.inp_maxpress.getText());
									}
									catch(Exception e)
									{
										maxPress = 100;
									}
									// init receives the device rows with their count and names,
									// the set-point series, the selected device text and the
									// pressure bounds.
									aspira.myGraph.init(aspira.graphData, aspira.graphedDevs, devNames, 1, aspira.spData, selectedDevice, minPress, maxPress, sameClass);
									aspira.myGraph.repaint();
									aspira.myGraph.show();
									aspira.myGraph.setBounds(0, 0, aspira.screenSize.width, aspira.screenSize.height);
									aspira.myGraph.repaint();
								}
								
}
