/*
 * Sends "restart-engine" and "1" to the save script on the code base's host and port, then saves
 * through the applet, hides the wait dialog and fires "operParam". A failed request is only logged
 * to standard error.
 */
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Works like EngineResetter, then reopens the operating-parameter view by firing "operParam"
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
											URLConnection conn = new URL("http://" + aspira.getCodeBase().getHost() + ":" + aspira.getCodeBase().getPort() + "/cgi-bin/aspira_save.cgi").openConnection();
											conn.setDoOutput(true);
											PrintWriter out = new PrintWriter(conn.getOutputStream());
											out.println("restart-engine");
											out.print("1\n");
											out.close();
											// Asking for the input stream sends the request and
											// waits for the reply, which is then closed unread.
											new BufferedReader(new InputStreamReader(conn.getInputStream())).close();
										}
										catch(Exception e)
										{
											System.err.println("Save error: " + e);
										}
										// The save runs whether or not the restart request
										// succeeded.
										aspira.saveAll();
										aspira.waitWindow2.setVisible(false);
										// The applet's handler runs here on this worker thread,
										// not on the event dispatch thread, with this thread as
										// the event source.
										aspira.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "operParam"));
									}
									
}
