import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background worker that fetches graph series for the checked devices and one set-point series,
 * then opens a GraphApplet.
 */
class Aspira$13 extends Thread
{
	private final Aspira this$0;
	
								Aspira$13(Aspira aspira)
								{
									this$0 = aspira;
								}
																
	public void					run()
								{
									int interval = 0;
									// Resetting here makes each run fill graphData and devNames
									// from slot 0.
									this$0.graphedDevs = 0;
									try
									{
										// The field is in minutes and is sent as seconds, so "5"
										// gives 300. Empty or non-numeric text falls back to 60.
										interval = Integer.parseInt(this$0.runInterval.getText()) * 60;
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
										runSeconds = Integer.parseInt(this$0.runTime.getText()) * 60;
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
										for(int idx = 0; idx < this$0.totalIndexes; idx++)
										{
											if(!this$0.windowCBS[idx].isSelected() || this$0.graphedDevs >= Aspira.MAX_DISP_GRAPH || this$0.devData[this$0.windowIndexes[idx]].wasInTable_pos != pos)
												continue;
											try
											{
												URLConnection urlconnection = (new URL((new StringBuffer(
												"http://")).append(this$0.getCodeBase().getHost()).append(
												":").append(this$0.getCodeBase().getPort()).append(
												"/cgi-bin/aspira-getgraphdata.cgi").toString())).openConnection();
												urlconnection.setDoOutput(true);
												PrintWriter printwriter = new PrintWriter(urlconnection.getOutputStream());
												printwriter.println((new StringBuffer("UID=")).append(this$0.devData[this$0.windowIndexes[idx]].realuid).append("&INTE=").append(interval).append("&RTIME=").append(runSeconds).append("&START=").append(this$0.sTime).toString());
												System.err.println((new StringBuffer("UID=")).append(this$0.devData[this$0.windowIndexes[idx]].realuid).append("&INTE=").append(interval).append("&RTIME=").append(runSeconds).append("&START=").append(this$0.sTime).toString());
												printwriter.close();
												BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlconnection.getInputStream()));
												String line;
												int count = 0;
												while((line = bufferedreader.readLine()) != null && count < Aspira.MAX_DATA_GRAPH) 
													this$0.graphData[this$0.graphedDevs][count++] = line;
												this$0.graphData[this$0.graphedDevs][count] = null;
												devNames[this$0.graphedDevs] = this$0.devData[this$0.windowIndexes[idx]].nomeDisp_orig;
												// A device is counted only after a full read. A
												// failed request skips the device, and its slot goes
												// to the next one.
												this$0.graphedDevs++;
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
									for(int idx = 0; idx < this$0.totalIndexes; idx++)
									{
										if(!this$0.windowCBS[idx].isSelected() || this$0.graphedDevs >= Aspira.MAX_DISP_GRAPH || this$0.devData[this$0.windowIndexes[idx]].wasInTable_pos != 10)
											continue;
										try
										{
											URLConnection urlconnection1 = (new URL((new StringBuffer(
											"http://")).append(this$0.getCodeBase().getHost()).append(
											":").append(this$0.getCodeBase().getPort()).append(
											"/cgi-bin/aspira-getgraphdata.cgi").toString())).openConnection();
											urlconnection1.setDoOutput(true);
											PrintWriter printwriter1 = new PrintWriter(urlconnection1.getOutputStream());
											printwriter1.println((new StringBuffer("UID=")).append(this$0.devData[this$0.windowIndexes[idx]].realuid).append("&INTE=").append(interval).append("&RTIME=").append(runSeconds).append("&START=").append(this$0.sTime).toString());
											printwriter1.close();
											BufferedReader bufferedreader1 = new BufferedReader(new InputStreamReader(urlconnection1.getInputStream()));
											String line;
											int count = 0;
											while((line = bufferedreader1.readLine()) != null && count < Aspira.MAX_DATA_GRAPH) 
												this$0.graphData[this$0.graphedDevs][count++] = line;
											this$0.graphData[this$0.graphedDevs][count] = null;
											devNames[this$0.graphedDevs] = this$0.devData[this$0.windowIndexes[idx]].nomeDisp_orig;
											this$0.graphedDevs++;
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
										int selectedUid = Integer.parseInt(((String)this$0.deviceList.getSelectedItem()).substring(0, 3));
										selectedDevice = (String)this$0.deviceList.getSelectedItem();
										for(int d = 0; d < this$0.devDatanr; d++)
											if(this$0.devData[d].uid == selectedUid)
											{
												realUid = this$0.devData[d].realuid;
												// sp_graph is indexed by the selected set.
												spName = this$0.devData[d].sp_graph[this$0.setList.getSelectedIndex()];
											}

										String command = (new StringBuffer("xjstat 61 2 ")).append(realUid).append(" 0 6666666666 200 ").append(spName).append(" - - - - ").append(Aspira.MAX_SPDATA_GRAPH).append(" 1").toString();
										System.err.println((new StringBuffer("Per il SP: ")).append(command).toString());
										URLConnection urlconnection2 = (new URL((new StringBuffer(
										"http://")).append(this$0.getCodeBase().getHost()).append(
										":").append(this$0.getCodeBase().getPort()).append(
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
											this$0.spData[count++] = line;
										this$0.spData[count] = null;
										bufferedreader2.close();
									}
									catch(Exception exception4)
									{
										System.err.println((new StringBuffer("nerr sp:")).append(exception4).toString());
									}
									// The graph opens even if every request failed, using whatever
									// data was read.
									this$0.waitWindow2.setVisible(false);
									this$0.myGraph = new GraphApplet();
									this$0.myGraph.multiRef = this$0.myself;
									this$0.myGraph.setBounds(0, 0, this$0.screenSize.width, this$0.screenSize.height);
									this$0.myGraph.setTitle((new StringBuffer("CRO Graph - ")).append(this$0.devClasses[this$0.getClassNR(this$0.classesList4.getSelectedIndex())].className).toString());
									boolean sameClass = false;
									// This tells the graph whether its class is the one the
									// results table was built for.
									if(((String)this$0.classesList4.getSelectedItem()).equals((String)this$0.classesList3.getSelectedItem()))
										sameClass = true;
									// The pressure fields bound the set-point scale. Empty or
									// non-numeric text falls back to 0 and 100, the graph's
									// first y range.
									float minPress;
									try
									{
										minPress = Float.parseFloat(this$0.inp_minpress.getText());
									}
									catch(Exception exception5)
									{
										minPress = 0;
									}
									float maxPress;
									try
									{
										maxPress = Float.parseFloat(this$0.inp_maxpress.getText());
									}
									catch(Exception exception6)
									{
										maxPress = 100;
									}
									this$0.myGraph.init(this$0.graphData, this$0.graphedDevs, devNames, 1, this$0.spData, selectedDevice, minPress, maxPress, sameClass);
									this$0.myGraph.repaint();
									this$0.myGraph.show();
									this$0.myGraph.setBounds(0, 0, this$0.screenSize.width, this$0.screenSize.height);
									this$0.myGraph.repaint();
								}
								
}
