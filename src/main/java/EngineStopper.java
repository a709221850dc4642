import java.awt.event.ActionEvent;

/**
 * Saves without any restart request, then fires "operParam" as EngineStarter does.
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
											aspira.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "operParam"));
										}
										
}
