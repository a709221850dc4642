/*
 * Builds a modal results dialog for the device class picked in the list, posts that class's device
 * uids, defrost-check flags and time settings to a CGI script on the applet's host, and turns the
 * two-line reply into text. It runs on its own thread and replaces the dialog and text area held
 * in shared fields of the Aspira object. The Close button is added and the wait window hidden only
 * after the request finishes or fails.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class ResultLoader
extends Thread
{

Aspira aspira;

ResultLoader(Aspira aspira){
  this.aspira = aspira;
}

public void run()
{
// The previous dialog is hidden before its reference is overwritten, otherwise it would stay on
// screen.
if (aspira.resultDialog != null) aspira.resultDialog.setVisible(false);

// creo nuova finestra
aspira.resultDialog = new JDialog(aspira.mainJDialog,"Results",true);
// Centres an 800x400 box; on a 1920x1080 screen it lands at x=560, y=340.
aspira.resultDialog.setBounds(aspira.screenSize.width/2-400,aspira.screenSize.height/2-200,800,400);
aspira.resultDialog.setResizable(false);
aspira.resultDialog.getContentPane().setLayout(new GridBagLayout());
aspira.resultDialog.setFont(aspira.appFont);
aspira.resultDialog.getContentPane().setBackground(aspira.blu_scuro);
aspira.resultDialog.getContentPane().setForeground(Color.black);


GridBagConstraints constr = new GridBagConstraints();
// Area risultati
constr.gridx = 0;
constr.gridy = 0;
constr.gridwidth = 1;
constr.gridheight = 1;
constr.fill = GridBagConstraints.BOTH;
constr.anchor = GridBagConstraints.CENTER;
constr.weightx = 1.0;
constr.weighty = 1.0;

aspira.resultArea = new JTextArea();
aspira.resultArea.setEditable(false);
aspira.resultArea.setText("");
JScrollPane scrollAlarm = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
scrollAlarm.getViewport().add(aspira.resultArea);
aspira.resultDialog.getContentPane().add(scrollAlarm,constr);

// Both lists end with a pipe and keep the same device order, e.g. uids 5 and 7 with only the
// second checked give "5|7|" and "0|1|".
int x = aspira.getClassNR(aspira.classesList.getSelectedIndex());
String uids="";
String defchk="";
for(int i=0;i < aspira.devClasses[x].dispNr;i++){
 uids += aspira.devData[aspira.devClasses[x].dispositivi[i]].realuid + "|";
 if (aspira.devClasses[x].defchecks[i]) defchk += "1|";
 else defchk += "0|";
}
int Finte = 0;
String inte = "";
try{
 // Minutes become seconds, so "2" sends 120; unparsable text sends the literal "120".
 Finte = Integer.parseInt(aspira.analTime.getText())*60;
 inte += "" + Finte;
}catch(Exception e){
 inte = "120";
}
int Fdfchk = 0;
String dfchk = "";
try{
 Fdfchk = Integer.parseInt(aspira.defcheckTime.getText())*60;
 dfchk += "" + Fdfchk;
}catch(Exception e){
 dfchk = "720";
}
String endh = "&ENDH=";
GregorianCalendar tempGreg = new GregorianCalendar();
// The year field is two-digit and months are zero-based in GregorianCalendar; the end time goes as
// epoch seconds, and ENDH is dropped entirely if any field fails to parse.
try{
  tempGreg.set(
	Integer.parseInt(aspira.from_c.getText())+2000,
	Integer.parseInt(aspira.from_b.getText())-1,
  Integer.parseInt(aspira.from_a.getText()),
  Integer.parseInt(aspira.from_d.getText()),
  Integer.parseInt(aspira.from_e.getText()));
	endh += "" + (int)(tempGreg.getTime().getTime() / 1000);
}catch(Exception e){
 endh = "";
 System.err.println(e);
}

try{
	URL cgi;
cgi = new URL("http://"+aspira.getCodeBase().getHost()+":"+aspira.getCodeBase().getPort()+"/cgi-bin/aspira-calc.cgi");

URLConnection con;
con = cgi.openConnection();
// Enabling output makes this a POST, and the writer is closed before the reply is read.
con.setDoOutput(true);
PrintWriter out = new PrintWriter(con.getOutputStream());
out.println("UIDS=" + uids + "&DFTIME=" + dfchk + "&DEFCHK=" + defchk + "&INTE=" + inte + endh);
System.err.println("UIDS=" + uids + "&DFTIME=" + dfchk + "&DEFCHK=" + defchk + "&INTE=" + inte + endh);

out.close();
BufferedReader in = new BufferedReader(
            new InputStreamReader(
            con.getInputStream()));
//Result format:
//
// first line: uid|percent|seconds|state changes|... repeated per device
// second line: uids of devices with no defrost, separated by |

int n=0;
String nomeDisp="";
// At most 255 groups of four tokens fit in these arrays.
int[] devuids= new int[255];
float[] devperc= new float[255];
long[] devmills= new long[255];
int[] devstch= new int[255];

String fromServ = in.readLine();
StringTokenizer items = new StringTokenizer(fromServ,"|");
System.err.println("read: " + fromServ);
while (items.hasMoreTokens()) {
   devuids[n] = Integer.parseInt(items.nextToken());
   devperc[n] = Float.parseFloat(items.nextToken());
   devmills[n] = Long.parseLong(items.nextToken());
   devstch[n] = Integer.parseInt(items.nextToken());
   n++;
}
// only the last three entries are shown, newest on top
for(int k= n-1 ; k>=0 && k > n-4 ;k--){
 for(int j=0;j<aspira.devDatanr;j++){
	 if (aspira.devData[j].realuid == (devuids[k]) ){
		nomeDisp = aspira.devData[j].nomeDisp_orig;
	 }
 }
  if ( devperc[k] > 0 ) aspira.resultArea.insert(
	nomeDisp+" -> "
	+ devperc[k] + "% - State changes: " + devstch[k] + " (calculated from " + aspira.createMyDate( devmills[k] * 1000 ) +")\n",0
        );
}


// The second line lists uids only, appended below the percentages.
fromServ = in.readLine();
items = new StringTokenizer(fromServ,"|");
System.err.println("read: " + fromServ);
aspira.resultArea.append("\n\n\nDevices with no Defrost since "+aspira.defcheckTime.getText()+" mins:\n");
while (items.hasMoreTokens()) {
   int xx =  Integer.parseInt(items.nextToken());
   for(int j=0;j<aspira.devDatanr;j++){
	if (aspira.devData[j].realuid == (xx) ){
	 nomeDisp = aspira.devData[j].nomeDisp_orig;
	}
   }
   aspira.resultArea.append(nomeDisp+"\n");
}


 // drain the rest of the response
 while ((fromServ = in.readLine()) != null) {
 }
 in.close();
 }catch(Exception e){
  System.err.println("Error in load-data");
 }


constr.gridx = 0;
constr.gridy = 1;
constr.gridwidth = 1;
constr.gridheight = 1;
constr.fill = GridBagConstraints.BOTH;
constr.anchor = GridBagConstraints.CENTER;
// Zero weights let the text area take all extra space above the button.
constr.weightx = 0.0;
constr.weighty = 0.0;
JButton Button;
Button = new JButton("Close");
Button.setActionCommand("closeCalc");
Button.addActionListener(aspira.myself);
aspira.resultDialog.getContentPane().add(Button,constr);


// A modal dialog blocks this thread in setVisible until it is closed.
aspira.waitWindow2.setVisible(false);
aspira.resultDialog.setVisible(true);


}
}
