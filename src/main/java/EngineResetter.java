import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background worker that asks the save script to restart the engine, then saves and hides the wait
 * dialog.
 */
class EngineResetter extends Thread
{
	private final Aspira aspira;
	
								EngineResetter(Aspira aspira)
								{
									this.aspira = aspira;
								}
								
	public void					run()
								{
									try
									{
										URLConnection urlconnection = (new URL((new StringBuffer(
										"http://")).append(aspira.getCodeBase().getHost()).append(
										":").append(aspira.getCodeBase().getPort()).append(
										"/cgi-bin/aspira_save.cgi").toString())).openConnection();
										urlconnection.setDoOutput(true);
										PrintWriter printwriter = new PrintWriter(urlconnection.getOutputStream());
										// The body is two lines, "restart-engine" and "1".
										printwriter.println("restart-engine");
										printwriter.print((new StringBuffer("1")).append("\n").toString());
										printwriter.close();
										(new BufferedReader(new InputStreamReader(urlconnection.getInputStream()))).close();
									}
									catch(Exception exception)
									{
										System.err.println((new StringBuffer("Save error: ")).append(exception).toString());
									}
									// This runs even when the restart request failed.
									aspira.saveAll();
									aspira.waitWindow2.setVisible(false);
								}
									
}
