import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Works like the restart worker, then reopens the operating-parameter view by firing "operParam"
 * at the applet.
 */
class EngineStarter extends Thread
{
	private final Aspira aspira;
	
									EngineStarter(Aspira aspira)
									{
										this.aspira = aspira;
									}
									
	public void						run()
									{
										try
										{
											URLConnection urlconnection = (new URL((new StringBuffer(
											"http://")).append(aspira.getCodeBase().getHost()).append(
											":").append(aspira.getCodeBase().getPort()).append(
											"/cgi-bin/aspira_save.cgi").toString())).openConnection();
											urlconnection.setDoOutput(true);
											PrintWriter printwriter = new PrintWriter(urlconnection.getOutputStream());
											printwriter.println("restart-engine");
											printwriter.print((new StringBuffer("1")).append("\n").toString());
											printwriter.close();
											(new BufferedReader(new InputStreamReader(urlconnection.getInputStream()))).close();
										}
										catch(Exception exception)
										{
											System.err.println((new StringBuffer("Save error: ")).append(exception).toString());
										}
										// The save runs whether or not the restart request
										// succeeded.
										aspira.saveAll();
										aspira.waitWindow2.setVisible(false);
										// 1001 is ActionEvent.ACTION_PERFORMED, and this thread is
										// the event source.
										ActionEvent actionevent = new ActionEvent(this, 1001, "operParam");
										aspira.actionPerformed(actionevent);
									}
									
}
