import java.awt.event.ActionEvent;

/**
 * Saves without any restart request, then fires "operParam" as the restart variant does.
 */
class EngineStopper extends Thread
{
	private final Aspira aspira;
	
										EngineStopper(Aspira aspira)
										{
											this.aspira = aspira;
										}
										
	public void							run()
										{
											aspira.saveAll();
											aspira.waitWindow2.setVisible(false);
											ActionEvent actionevent = new ActionEvent(this, 1001, "operParam");
											aspira.actionPerformed(actionevent);
										}
										
}
