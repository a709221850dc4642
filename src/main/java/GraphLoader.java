import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background worker that fetches graph series for the checked devices and one set-point series,
 * then opens a GraphApplet.
 */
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
									// Resetting here makes each run fill graphData and devNames
									// from slot 0.
									aspira.graphedDevs = 0;
									try
									{
										// The field is in minutes and is sent as seconds, so "5"
										// gives 300. Empty or non-numeric text falls back to 60.
										interval = Integer.parseInt(aspira.runInterval.getText()) * 60;
									}
									catch(Exception exception)
									{
										interval = 60;
									}
									int runSeconds = 0;
									try
									{
										// Same minute-to-second rule and the same fallback of 60
										// as the interval.
										runSeconds = Integer.parseInt(aspira.runTime.getText()) * 60;
									}
									catch(Exception exception1)
									{
										runSeconds = 60;
									}
									String devNames[] = new String[Aspira.MAX_DISP_GRAPH];
									// devices from the first result row, in table order
									for(int pos = 0; pos < 3; pos++)
									{
										// Checked devices are requested in the slot order they had
										// in the first result row, so series order matches the
										// table columns. At most MAX_DISP_GRAPH devices are taken
										// over both loops.
										for(int idx = 0; idx < aspira.totalIndexes; idx++)
										{
											if(!aspira.windowCBS[idx].isSelected() || aspira.graphedDevs >= Aspira.MAX_DISP_GRAPH || aspira.devData[aspira.windowIndexes[idx]].wasInTable_pos != pos)
												continue;
											try
											{
												URLConnection urlconnection = (new URL((new StringBuffer(
												"http://")).append(aspira.getCodeBase().getHost()).append(
												":").append(aspira.getCodeBase().getPort()).append(
												"/cgi-bin/aspira-getgraphdata.cgi").toString())).openConnection();
												urlconnection.setDoOutput(true);
												PrintWriter printwriter = new PrintWriter(urlconnection.getOutputStream());
												printwriter.println((new StringBuffer("UID=")).append(aspira.devData[aspira.windowIndexes[idx]].realuid).append("&INTE=").append(interval).append("&RTIME=").append(runSeconds).append("&START=").append(aspira.sTime).toString());
												System.err.println((new StringBuffer("UID=")).append(aspira.devData[aspira.windowIndexes[idx]].realuid).append("&INTE=").append(interval).append("&RTIME=").append(runSeconds).append("&START=").append(aspira.sTime).toString());
												printwriter.close();
												BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlconnection.getInputStream()));
												String line;
												int count = 0;
												while((line = bufferedreader.readLine()) != null && count < Aspira.MAX_DATA_GRAPH) 
													aspira.graphData[aspira.graphedDevs][count++] = line;
												aspira.graphData[aspira.graphedDevs][count] = null;
												devNames[aspira.graphedDevs] = aspira.devData[aspira.windowIndexes[idx]].nomeDisp_orig;
												// A device is counted only after a full read. A
												// failed request skips the device, and its slot goes
												// to the next one.
												aspira.graphedDevs++;
												bufferedreader.close();
											}
											catch(Exception exception2)
											{
												System.err.println((new StringBuffer("nerr:")).append(exception2).toString());
												continue;
											}
										}

									}

									// Checked devices whose position is 10 come after all the
									// table devices.
									for(int idx = 0; idx < aspira.totalIndexes; idx++)
									{
										if(!aspira.windowCBS[idx].isSelected() || aspira.graphedDevs >= Aspira.MAX_DISP_GRAPH || aspira.devData[aspira.windowIndexes[idx]].wasInTable_pos != 10)
											continue;
										try
										{
											URLConnection urlconnection1 = (new URL((new StringBuffer(
											"http://")).append(aspira.getCodeBase().getHost()).append(
											":").append(aspira.getCodeBase().getPort()).append(
											"/cgi-bin/aspira-getgraphdata.cgi").toString())).openConnection();
											urlconnection1.setDoOutput(true);
											PrintWriter printwriter1 = new PrintWriter(urlconnection1.getOutputStream());
											printwriter1.println((new StringBuffer("UID=")).append(aspira.devData[aspira.windowIndexes[idx]].realuid).append("&INTE=").append(interval).append("&RTIME=").append(runSeconds).append("&START=").append(aspira.sTime).toString());
											printwriter1.close();
											BufferedReader bufferedreader1 = new BufferedReader(new InputStreamReader(urlconnection1.getInputStream()));
											String line;
											int count = 0;
											while((line = bufferedreader1.readLine()) != null && count < Aspira.MAX_DATA_GRAPH) 
												aspira.graphData[aspira.graphedDevs][count++] = line;
											aspira.graphData[aspira.graphedDevs][count] = null;
											devNames[aspira.graphedDevs] = aspira.devData[aspira.windowIndexes[idx]].nomeDisp_orig;
											aspira.graphedDevs++;
											bufferedreader1.close();
										}
										catch(Exception exception3)
										{
											System.err.println((new StringBuffer("nerr:")).append(exception3).toString());
											continue;
										}
									}

									String selectedDevice = "";
									try
									{
										String spName = "";
										int realUid = -1;
										// The first three characters of the selected entry are
										// read as a uid and matched against devData uid; the
										// server receives realuid. No match leaves -1 and an empty
										// set-point name. A non-numeric prefix leaves this block
										// before selectedDevice is set.
										int selectedUid = Integer.parseInt(((String)aspira.deviceList.getSelectedItem()).substring(0, 3));
										selectedDevice = (String)aspira.deviceList.getSelectedItem();
										for(int d = 0; d < aspira.devDatanr; d++)
											if(aspira.devData[d].uid == selectedUid)
											{
												realUid = aspira.devData[d].realuid;
												// sp_graph is indexed by the selected set.
												spName = aspira.devData[d].sp_graph[aspira.setList.getSelectedIndex()];
											}

										String command = (new StringBuffer("xjstat 61 2 ")).append(realUid).append(" 0 6666666666 200 ").append(spName).append(" - - - - ").append(Aspira.MAX_SPDATA_GRAPH).append(" 1").toString();
										System.err.println((new StringBuffer("Per il SP: ")).append(command).toString());
										URLConnection urlconnection2 = (new URL((new StringBuffer(
										"http://")).append(aspira.getCodeBase().getHost()).append(
										":").append(aspira.getCodeBase().getPort()).append(
										"/cgi-bin/nph-graphdata.cgi").toString())).openConnection();
										urlconnection2.setDoOutput(true);
										PrintWriter printwriter2 = new PrintWriter(urlconnection2.getOutputStream());
										printwriter2.println(command);
										printwriter2.close();
										BufferedReader bufferedreader2 = new BufferedReader(new InputStreamReader(urlconnection2.getInputStream()));
										// skip the response headers up to the blank line
										while(!bufferedreader2.readLine().equals("")) ;
										int count = 0;
										String line;
										// Reading stops at end of stream, after MAX_SPDATA_GRAPH
										// lines, or at the "LOADOK" marker, which is not stored.
										while((line = bufferedreader2.readLine()) != null && count < Aspira.MAX_SPDATA_GRAPH && !line.equals("LOADOK")) 
											aspira.spData[count++] = line;
										aspira.spData[count] = null;
										bufferedreader2.close();
									}
									catch(Exception exception4)
									{
										System.err.println((new StringBuffer("nerr sp:")).append(exception4).toString());
									}
									// The graph opens even if every request failed, using whatever
									// data was read.
									aspira.waitWindow2.setVisible(false);
									aspira.myGraph = new GraphApplet();
									aspira.myGraph.multiRef = aspira.myself;
									aspira.myGraph.setBounds(0, 0, aspira.screenSize.width, aspira.screenSize.height);
									aspira.myGraph.setTitle((new StringBuffer("CRO Graph - ")).append(aspira.devClasses[aspira.getClassNR(aspira.classesList4.getSelectedIndex())].className).toString());
									boolean sameClass = false;
									// This tells the graph whether its class is the one the
									// results table was built for.
									if(((String)aspira.classesList4.getSelectedItem()).equals((String)aspira.classesList3.getSelectedItem()))
										sameClass = true;
									// The pressure fields bound the set-point scale. Empty or
									// non-numeric text falls back to 0 and 100, the graph's
									// first y range.
									float minPress;
									try
									{
										minPress = Float.parseFloat(aspira.inp_minpress.getText());
									}
									catch(Exception exception5)
									{
										minPress = 0;
									}
									float maxPress;
									try
									{
										maxPress = Float.parseFloat(aspira.inp_maxpress.getText());
									}
									catch(Exception exception6)
									{
										maxPress = 100;
									}
									aspira.myGraph.init(aspira.graphData, aspira.graphedDevs, devNames, 1, aspira.spData, selectedDevice, minPress, maxPress, sameClass);
									aspira.myGraph.repaint();
									aspira.myGraph.show();
									aspira.myGraph.setBounds(0, 0, aspira.screenSize.width, aspira.screenSize.height);
									aspira.myGraph.repaint();
								}
								
}
