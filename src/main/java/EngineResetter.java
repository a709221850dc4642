/*
 * Posts a "restart-engine" request with the value 1 to the save CGI script on the applet's
 * code-base host, then calls aspira.saveAll() and hides waitWindow2. A failed request is only
 * logged to stderr, and saving still runs.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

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
										URLConnection conn = new URL("http://" + aspira.getCodeBase().getHost() + ":" + aspira.getCodeBase().getPort() + "/cgi-bin/aspira_save.cgi").openConnection();
										conn.setDoOutput(true);
										PrintWriter out = new PrintWriter(conn.getOutputStream());
										out.println("restart-engine");
										out.print("1\n");
										out.close();
										// Opening the input stream sends the posted body and waits
										// for the reply; the reply text itself is discarded.
										new BufferedReader(new InputStreamReader(conn.getInputStream())).close();
									}
									catch(Exception e)
									{
										System.err.println("Save error: " + e);
									}
									aspira.saveAll();
									aspira.waitWindow2.setVisible(false);
								}
									
}
