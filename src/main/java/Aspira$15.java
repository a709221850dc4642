import java.awt.event.ActionEvent;

/**
 * Saves without any restart request, then fires "operParam" as the restart variant does.
 */
class Aspira$15 extends Thread
{
	private final Aspira this$0;
	
										Aspira$15(Aspira aspira)
										{
											this$0 = aspira;
										}
										
	public void							run()
										{
											this$0.saveAll();
											this$0.waitWindow2.setVisible(false);
											ActionEvent actionevent = new ActionEvent(this, 1001, "operParam");
											this$0.actionPerformed(actionevent);
										}
										
}
