/*
 * Plots up to 25 time-stamped series, plus an optional dashed set-point series with its own
 * right-hand scale, in a Swing frame that offers mouse and keyboard zoom and pan, a manual scale
 * dialog, printing, and saving and loading as plain text. init parses "time/state/value" strings
 * into the dati_x/dati_y arrays and sets the visible window disp_start_x..disp_end_x (epoch
 * milliseconds) and disp_start_y..disp_end_y (data units). Every view change edits those four
 * fields and calls the frame's repaint. That repaint copies the drawing panel's size into
 * x_end/y_end before the nested DrawArea redraws everything into an offscreen buffer and copies it
 * to the screen. DrawArea handles mouse and arrow keys by calling back into zoomin, zoomout and
 * sl/sr/sd/su. init calls init_local first, which reads labels from multiRef, so multiRef must be
 * assigned before init.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class GraphApplet extends JFrame implements ActionListener, FocusListener,ItemListener, WindowListener, KeyListener {

	/**
	 * Supplies the time zone and the localized labels (langStrings_due) read in init and
	 * init_local; it must be set before init runs.
	 */
	public Aspira multiRef;
	/**
	 * Delays in milliseconds for the thread started in mousePressed. It waits
	 * REPEATED_CLICK_TIME_FIRST before the first repeated zoom step, then REPEATED_CLICK_TIME
	 * between steps, so holding a button for one second gives about (1000-500)/60, that is roughly
	 * 8, extra steps.
	 */
	private final int REPEATED_CLICK_TIME=60;
	private final int REPEATED_CLICK_TIME_FIRST=500;
	/**
	 * Sizes the first dimension of dati_x, dati_y, dati_valid, dati_color and dati_legenda, so
	 * init or loadfromdisk with more series than this runs past the arrays.
	 */
	private final int MAX_VALUES_DISPLAYED=25;	
	/**
	 * Count of series actually loaded; every per-series loop in drawing, saving and printing stops
	 * here.
	 */
	public int valuesDisplayed=0;
	/**
	 * Pixel bounds of the plot. repaint overwrites x_end and y_end with the panel's width-1 and
	 * height, and the print branch temporarily replaces all four with page coordinates.
	 */
	public int x_start=0, x_end=400;
	public int y_start=0, y_end=400;
	
	/**
	 * Filled over the whole plot on each paint and behind the y-axis labels, so labels hide the
	 * grid lines under them.
	 */
	public Color sfondoGrafico=new Color(229,229,229);
	
	/**
	 * Background shading for an interval whose earlier point has dati_valid 1, 3, or any other
	 * non-zero value, in that order; bghelpWin shows the same three colours as a key.
	 */
	private final Color shadowColor=new Color(15395562);
	private final Color shadowColor_off=new Color(13434828);
	private final Color shadowColor_stop=new Color(16764108);

	/**
	 * Visible window. Every pixel mapping divides by disp_end-disp_start, so equal start and end
	 * make the long x mapping throw ArithmeticException and the float y mapping yield infinities;
	 * the manual-scale handler and the rectangle zoom both refuse to set equal ends.
	 */
	public long disp_start_x, disp_end_x;
	public float disp_start_y, disp_end_y;
	/**
	 * Window set by init or loadfromdisk; the reset menu item restores it through setExtremes.
	 */
	public long orig_sx, orig_ex;
	public float orig_sy, orig_ey;
	/**
	 * Maximum points per series taken by init; the arrays carry 20 extra slots beyond it.
	 */
	public int pnt_nr_max=251;
	/**
	 * Length of the longest series after init, or the point count read from a file. Drawing,
	 * saving and printing treat every series as having this many points, so a shorter series
	 * contributes whatever its remaining slots hold (zero unless earlier data was loaded).
	 */
	public int pnt_read=0;
	public int pnt_read_sp=0;
	public long[][] dati_x=new long[MAX_VALUES_DISPLAYED][pnt_nr_max + 20];
	public float[][] dati_y=new float[MAX_VALUES_DISPLAYED][pnt_nr_max + 20];
	public Color[] dati_color=new Color[MAX_VALUES_DISPLAYED];
	public JLabel[] dati_legenda=new JLabel[MAX_VALUES_DISPLAYED];
	/**
	 * Per-point flag, 0 meaning no shading. A non-zero flag on point i-1 shades the band between
	 * points i-1 and i. Only series 0's flags are ever drawn.
	 */
	public int[][] dati_valid=new int[MAX_VALUES_DISPLAYED][pnt_nr_max + 20];
	/**
	 * Capacity of the set-point arrays; pnt_read_sp holds how many were read.
	 */
	public int pntsp_nr_max=1501;
	public long[] dati_sp_x=new long[pntsp_nr_max + 20];
	public float[] dati_sp_y=new float[pntsp_nr_max + 20];
	/**
	 * Selects step drawing, the OFF/ON y labels, the OFF/ON mouse readout, and locks the y window
	 * during zoom.
	 */
	public boolean graphsDigital;
	/**
	 * Limits of the data in x. sl, sr and zoomout refuse to move an edge past them. In init, max_x
	 * ends up as the last point of the last series.
	 */
	public long min_x=0, max_x=0;
	public float min_y=(float)0, max_y=(float)0;
	/**
	 * Raw panel coordinates of the pointer, -1 until the first move; the crosshair skips a line
	 * while its value is -1.
	 */
	public int mousePosX=-1, mousePosY=-1;
	/**
	 * coTitle is the base title; mouse readouts are appended to it and focusLost restores it.
	 */
	public String AppTitle, coTitle;
	
	//definite nel init_local
	public Font appfont_bold=new Font("timesnewroman",Font.BOLD,11),
		appfont_bold_big=new Font("timesnewroman",Font.BOLD,12);
	/**
	 * Toggled by the grid and cross menu checkboxes through itemStateChanged.
	 */
	public boolean isGrid=true, isCross=true;
	public JDialog legendaWin; //finestra legenda grafica
	/**
	 * justGotFocus makes mouseClicked swallow the click that gave focus; focusPresent gates the
	 * title readout in mouseMoved.
	 */
	public boolean focusPresent=false, justGotFocus=false, mustBeRepaintedAll=true;
	/**
	 * repeatedMouse picks zoom in (button 1) or out for the repeat thread, and repeatedZoom keeps
	 * that thread looping. repeatedJust is set after any repeat step, so mouseClicked ignores the
	 * release click and mouseReleased discards the rectangle.
	 */
	public boolean repeatedMouse=false, repeatedZoom=false, repeatedJust=false;
	public Thread repeatedThread;
	
	/**
	 * Modal dialogs built in init_local and shown from actionPerformed.
	 */
	public JDialog manualScale, errorScale, errorIO, bghelpWin;
	public JMenuBar mb=new JMenuBar();
	public JMenu tool_menu, scale_menu, help_menu;
	public JCheckBoxMenuItem grid, cross;
	public JMenuItem resetJMenu, manualJMenu, legendaJMenu,
			printJMenu, saveJMenu, loadJMenu, bghelpJMenu; 
	public String graphsUM="";
		
	/**
	 * Manual-scale fields for end and start: hour, minute, second, two date fields and year. The
	 * two date fields hold day then month, or month then day when dateType is 1.
	 */
	public TextField aMaxX_h, aMaxX_m, aMaxX_s, aMaxX_d, aMaxX_k, aMaxX_y;
	public TextField aMinX_h, aMinX_m, aMinX_s, aMinX_d, aMinX_k, aMinX_y;
	
	public TextField askMaxY, askMinY;
	public JButton okMS, cancelMS, cancelMSE, cancelIOE;
	public String timezone="";
	public int dateType=0; //0 U.K., 1 U.S.
	/**
	 * Prefix of the frame title and part of the printed header; init clears it before init_local
	 * builds the title.
	 */
	public String dispName;
	public String sysname="", sysdesc="";
	/**
	 * Percent of half the page width or height taken off each side as an extra margin when
	 * printing.
	 */
	public int x_page_ratio=0, y_page_ratio=0; // percento di riserva di spazio in stampa
	/**
	 * Data coordinates under the pointer, from calActPos; the vertical crosshair and the title
	 * readout use them.
	 */
	public long act_mouse_x=0;
	public float act_mouse_y=0;
  
    /**
     * Offscreen image and its Graphics. Setting gg to null, or changedSize to true, makes update
     * rebuild both at the current target size.
     */
    public Image buffer;
    public Graphics gg;
  
  //disegna un rettangolo per sottolineare la finestra di zoom
  public boolean md_draw=false;
	/**
	 * md_x/md_y is where the button went down and md_act_x/md_act_y the current drag point;
	 * together they are the zoom rectangle corners in pixels.
	 */
	public int md_x, md_y, md_act_x, md_act_y;
	public DrawArea thisGraph;
	public int param_lang;
	
  public int my_index;
  /**
   * Range of the right-hand set-point scale. It is independent of disp_start_y/disp_end_y, so
   * vertical zoom and pan never move the set-point line.
   */
  public float max_sp_y, min_sp_y;


  /**
   * Panel that paints the graph from the frame's fields and turns mouse and arrow-key input into
   * view changes on the frame. It holds no data of its own beyond the dashed stroke and the last
   * press quadrant.
   */
  public static class DrawArea extends JPanel implements MouseListener,
                                                         MouseMotionListener, KeyListener {
    
    final GraphApplet applet;
    
    /**
     * Dashed stroke used only for the set-point line.
     */
    Stroke tratteggiato;
    /**
     * Grid cell 0..8 (row*3+column) of the last press, read by the repeat thread when it calls
     * zoomin or zoomout.
     */
    public int quadrant;

    public DrawArea(GraphApplet applet) {
      this.applet = applet;
      // The miter limit of 0 is accepted only because the join is not JOIN_MITER. The dash
      // pattern is 3 on, 3 off.
      tratteggiato = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{3,3}, 0);
    }
    
    // allow this panel to receive keyboard as well as mouse events
    public boolean isFocusable() {
      return true;
    }
    
    /**
     * Goes straight to update, so the panel is never cleared first; the full buffer always covers
     * it.
     */
    public void paint(Graphics g) {
      update(g);
    }
    static class GetRedFilter extends RGBImageFilter {
        private final DrawArea area;

        public GetRedFilter(DrawArea area) {
            this.area = area;
            canFilterIndexColorModel = true;
        }

        public int filterRGB(int x, int y, int pixel) {
            return pixel & 0xffffff;
        }
    }
  
    /**
     * Rebuilds the buffer when missing or resized, then draws background, series, shading, set
     * point, axes, y labels, time ticks, zoom rectangle and crosshair into it, and copies it to
     * gdest. During printing it is called with the printer Graphics, and the buffer is sized to
     * the page.
     */
    public void update(Graphics gdest) {
      
      getColorModel();
      
      if (applet.gg==null ||
           applet.changedSize) {
        // costruisce il buffer offscreen; la variabile booleana, azzerata qua,
        // indica che la finestra non ha cambiato grandezza dall'ultima volta
      	if (!applet.isPrinting) { 
					applet.buffer=createImage(getSize().width, getSize().height);

					prepareImage(applet.buffer, getSize().width, getSize().height,null);
				} else {
					// Page size stored by the print branch in actionPerformed before it calls
					// update.
					applet.buffer=createImage(applet.printing_x,applet.printing_y);
				}
				
				applet.buffer.flush();
				// ottiene l'oggetto grafico del buffer
				applet.gg=applet.buffer.getGraphics();
				
				applet.changedSize=false;
				}
  
      // si disegna solo sul buffer in memoria
      applet.gg.setPaintMode();
      applet.gg.setColor(applet.sfondoGrafico);
      
      // Ten pixels past x_end are also filled, so the column at the panel's right edge is covered
      // too.
      applet.gg.fillRect(0,0,applet.x_end+10,applet.y_end);
      
      applet.gg.setColor(Color.black);
      boolean firstTime=true;
      int last_x, last_y, new_x, new_y, drawn_x, i, j, offx_start=0,
      offx_end=applet.pnt_read-1;
      applet.gg.setFont(applet.appfont_bold);
      String line="", barline="", new_barline="";
      // Tick spacing is one eighth of the span rounded down to whole seconds, in ms. Example: a 1
      // h span gives 3600*1000/8 = 450000 ms (7.5 min) and 7 ticks inside the window. Spans under
      // one second would give 0, so 1000 ms is used.
      long delta_labels=(applet.disp_end_x-applet.disp_start_x)/1000; // delta etichette in secondi
      delta_labels=delta_labels*1000/8;
      if (delta_labels<=0) delta_labels=1000;
      // cerca gli indici dei punti visibili
      for (i=0; i<applet.pnt_read-1 && applet.dati_x[0][i]!=0; i++) {
      		if (applet.dati_x[0][i]<applet.disp_start_x) {
      			offx_start=i;
      		}
      		if (applet.dati_x[0][i]>applet.disp_end_x) {
      			offx_end=i;
      			break;
      		}
      	}
      for (j=0; j<applet.valuesDisplayed; j++ ) {
      	drawn_x=-1;
      	
      	applet.gg.setColor(applet.dati_color[j]);
      	// x pixel = x_start + width*(t-disp_start_x)/span in long arithmetic. Example: width 400,
      	// window 0..100000 ms, t=25000 gives 100.
      	last_x=(int)(
      					(applet.x_end-applet.x_start)
      					*((applet.dati_x[j][offx_start])-applet.disp_start_x)
      					/
      					(
      					(
      					Math.abs(applet.disp_end_x-applet.disp_start_x))
      					) + applet.x_start);
        // Screen y grows downward, so the value's offset is subtracted from y_end. Example: y
        // 0..400, window 0..100, value 25 gives 400-100 = 300.
        last_y=(int)(applet.y_end - ((applet.y_end-applet.y_start)*
          ((applet.dati_y[j][offx_start])-applet.disp_start_y)
          /
          (Math.abs(applet.disp_end_y-applet.disp_start_y))
                                     ));
      	for (i=offx_start; i<=offx_end; i++) {
      		new_x=(int)(
      					(applet.x_end-applet.x_start)
      					*((applet.dati_x[j][i])-applet.disp_start_x)
      					/
      					(
      					(
      					Math.abs(applet.disp_end_x-applet.disp_start_x))
      					) + applet.x_start);
      		// drawn_x starts at -1 so the first sample is drawn. After that, samples mapping to
      		// the same or an earlier column are skipped, which keeps dense data to about one
      		// segment per pixel column.
      		if (new_x>drawn_x) { // evita punti sullo stesso pixel
      			new_y=applet.y_end - (int)((applet.y_end-applet.y_start)*
          ((applet.dati_y[j][i])-applet.disp_start_y)
          /
                        (Math.abs(applet.disp_end_y-applet.disp_start_y))
          );
      			// firstTime is true only while series 0 is drawn, so shading is painted once.
      			// Later series draw over it.
      			if (firstTime) {
      				if (i>offx_start) {
      					// The flag of the previous sample colours the band between the previous
      					// and current pixels. Bands three pixels or narrower become 2 px wide so
      					// they stay visible.
      					if (applet.dati_valid[j][i-1]!=0) {
      						if (applet.dati_valid[j][i-1]==1) {
      							applet.gg.setColor(applet.shadowColor);
      						} else if (applet.dati_valid[j][i-1]==3) {
      							applet.gg.setColor(applet.shadowColor_off);
      						} else {
      							applet.gg.setColor(applet.shadowColor_stop);
      						}
									// ombreggia l'intervallo
									if(new_x > last_x + 2) {
										applet.gg.fillRect(last_x, applet.y_start, new_x-last_x,applet.y_end-applet.y_start);
									} else {
										applet.gg.fillRect(last_x, applet.y_start, 2,applet.y_end-applet.y_start);
									}
									// Shading changed the colour; the series colour is restored
									// before its line segment is drawn.
									applet.gg.setColor(applet.dati_color[j]);
								}
							}
      			}
      			// grafico digitale a gradini o lineare
      			if (applet.graphsDigital) {
      				// Step shape: horizontal at the old level to the new x, then vertical. Each
      				// stroke is repeated one pixel over to make it 2 px thick.
      				applet.gg.drawLine(last_x, last_y, new_x, last_y);
      				applet.gg.drawLine(new_x, last_y, new_x, new_y);
      				// linee raddoppiate per lo spessore
      				applet.gg.drawLine(last_x, last_y+1, new_x, last_y+1);
      				applet.gg.drawLine(new_x-1, last_y, new_x-1, new_y);
      				
      			} else {
      				applet.gg.drawLine(last_x, last_y, new_x, new_y);
      			}
      			last_x=new_x;
      			last_y=new_y;
      			drawn_x=new_x;
      		}
      	}
      	
      	firstTime=false;
      }
      // disegna i punti di set point
      if (applet.has_sp) {
	  			// The dashed stroke needs Graphics2D; the previous stroke is saved and put back
	  			// after the set-point line so axes and labels stay solid.
	  			Graphics2D g2d = (Graphics2D)applet.gg;
				Stroke store = g2d.getStroke();
				g2d.setStroke(tratteggiato);
		      	int sp_start=0;
	      	int sp_end=applet.pnt_read_sp-1;
	      	// Same visible-range search as for the series, over the set-point times.
	      	for (i=0; i<applet.pnt_read_sp-1 && applet.dati_sp_x[i]!=0; i++) {
	      			if (applet.dati_sp_x[i]<applet.disp_start_x) {
	      				sp_start=i;
	      			}
	      			if (applet.dati_sp_x[i]>applet.disp_end_x) {
	      				sp_end=i;
	      				break;
	      			}
	      		}
	      	drawn_x=-1;
	      	new_y=-676;
	      	int old_y=-612;
	      	applet.gg.setColor(Color.GRAY);
	      	last_x=(int)(
	      					(applet.x_end-applet.x_start)
	      					*((applet.dati_sp_x[sp_start])-applet.disp_start_x)
	      					/
	      					(
	      					(
	      					Math.abs(applet.disp_end_x-applet.disp_start_x))
	      					) + applet.x_start);
	        // Set-point y is scaled to min_sp_y..max_sp_y, matching the right-hand labels, not the
	        // left y window.
	        last_y=(int)(applet.y_end - ((applet.y_end-applet.y_start)*
	          ((applet.dati_sp_y[sp_start])-applet.min_sp_y)
	          /
	                        (Math.abs(applet.max_sp_y-applet.min_sp_y))
	          ));
	      	for (i=sp_start; i<=sp_end; i++) {
	      		new_x=(int)(
	      					(applet.x_end-applet.x_start)
	      					*((applet.dati_sp_x[i])-applet.disp_start_x)
	      					/
	      					(
	      					(
	      					Math.abs(applet.disp_end_x-applet.disp_start_x))
	      					) + applet.x_start);
	      		if (new_x>drawn_x) { // evita punti sullo stesso pixel
	      			new_y=applet.y_end - (int)((applet.y_end-applet.y_start)*
	                 ((applet.dati_sp_y[i])-applet.min_sp_y)
	                 /
	                               (Math.abs(applet.max_sp_y-applet.min_sp_y))
	             );
		
						// peek_sp_y is the next sample's pixel y, and old_y that of the last point
						// actually drawn. The test below drops a point only when it equals both,
						// so a flat run collapses to one segment. The last visible point
						// (i>=sp_end) is always drawn. Example: values 5,5,5,7 draw point 0, skip
						// 1, then join 0 to 2 and 2 to 3.
						int peek_sp_y;
						
						// Guards the read of i+1; otherwise peek gets a negative value that an
						// on-screen y will not match.
						if(i < applet.pnt_read_sp-1-1) {
						peek_sp_y=applet.y_end - (int)((applet.y_end-applet.y_start)*
	                 ((applet.dati_sp_y[i+1])-applet.min_sp_y)
	                 /
	                               (Math.abs(applet.max_sp_y-applet.min_sp_y))
	             );
	             } else {
	             	peek_sp_y=-665;
	             }

	      			 // salta i punti intermedi dei tratti piatti
							if(!((new_y==old_y) && (new_y==peek_sp_y)) || (i>=sp_end)) {
								applet.gg.drawLine(last_x, last_y, new_x, new_y);

								last_x=new_x;
								last_y=new_y;
								drawn_x=new_x;
								old_y=new_y;
							}
						}
			}
			g2d.setStroke(store);
		}
	
      // Axes drawn twice one pixel apart for 2-px lines. The x axis sits 46 px above the bottom,
      // leaving a strip for time and date labels.
      applet.gg.setColor(Color.black);
      // assi
      applet.gg.drawLine(applet.x_start, applet.y_end-46, applet.x_end, applet.y_end-46);
      applet.gg.drawLine(applet.x_start+6, applet.y_start, applet.x_start+6, applet.y_end);
      applet.gg.drawLine(applet.x_start, applet.y_end-45, applet.x_end, applet.y_end-45);
      applet.gg.drawLine(applet.x_start+7, applet.y_start, applet.x_start+7, applet.y_end);
      applet.gg.drawString("% Cool", applet.x_start+12, applet.y_start+20);
      // Right-hand axis and heading for the set-point scale, only when set-point data was given.
      if (applet.has_sp) {
      	applet.gg.drawLine(applet.x_end-7, applet.y_start, applet.x_end-7, applet.y_end);
				applet.gg.drawLine(applet.x_end-6, applet.y_start, applet.x_end-6, applet.y_end);
				applet.gg.drawString("Set", applet.x_end-30, applet.y_start+20);
			}
			FontMetrics fm=applet.gg.getFontMetrics();
      	
      // Series k gets a line labelled OFF at data level 2k and ON at 2k+1. Example: with 3 series
      // the labels sit at levels 0..5. mouseMoved reads the same parity.
      if (applet.graphsDigital) {
      	float q_high, q_low, imgH_h, imgH_l;
      	
      	// livelli OFF/ON per ogni valore
				for (q_high=0; q_high<applet.valuesDisplayed*(float)(2); q_high+=2) {
					q_low=q_high+1;
					imgH_h=q_high;
					imgH_l=q_low;
					
					new_y=(int)(applet.y_end - ((applet.y_end-applet.y_start)*
          					(imgH_h-applet.disp_start_y)
          /  
                        (Math.abs(applet.disp_end_y-applet.disp_start_y))
          								));
						
							applet.gg.setColor(Color.lightGray);
							applet.gg.drawLine(applet.x_start+9, new_y, applet.x_end, new_y);
							applet.gg.setColor(Color.white);
							applet.gg.fillRect(applet.x_start+9,new_y-14, 30,14);
							applet.gg.setColor(Color.black);
							applet.gg.drawLine(applet.x_start+4, new_y, applet.x_start+9, new_y);
						
							applet.gg.drawString("OFF",applet.x_start+10, new_y-3);
	
          				new_y=(int)(applet.y_end - ((applet.y_end-applet.y_start)*
          					(imgH_l-applet.disp_start_y)
          /  
                        (Math.abs(applet.disp_end_y-applet.disp_start_y))
          								));
						
						applet.gg.setColor(Color.lightGray);
						applet.gg.drawLine(applet.x_start+9, new_y, applet.x_end, new_y);
						applet.gg.setColor(Color.white);
						applet.gg.fillRect(applet.x_start+9,new_y-14, 30,14);
						applet.gg.setColor(Color.black);
						applet.gg.drawLine(applet.x_start+4, new_y, applet.x_start+9, new_y);
						
						applet.gg.drawString("ON",applet.x_start+10, new_y-3);
				}
			} else {
      								
				float delta_f;
      	// Twelve divisions. Labels start one step above the bottom and are truncated to 2
      	// decimals. Example: window 0..60 labels 5,10,...,60. A zero span is skipped, and a
      	// reversed window draws no labels because the first value already exceeds the end.
      	delta_f=(float)(applet.disp_end_y-applet.disp_start_y)/(float)12;
      	if (delta_f!=0) for (float x=applet.disp_start_y+delta_f; x<=applet.disp_end_y; x=x+delta_f) {
					new_y=(int)(applet.y_end - ((applet.y_end-applet.y_start)*
          				(x-applet.disp_start_y)
                	/  
      	              (Math.abs(applet.disp_end_y-applet.disp_start_y))
          			));
					if (applet.isGrid) { 
						applet.gg.setColor(Color.lightGray);
						applet.gg.drawLine(applet.x_start+9, new_y-2, applet.x_end,new_y-2);
						applet.gg.setColor(Color.black);
					}
					// etichetta del valore su sfondo
					line=String.valueOf( ((int)(x*100))/100F);
					applet.gg.drawLine(applet.x_start+4, new_y-2, applet.x_start+9, new_y-2);
					applet.gg.setColor(applet.sfondoGrafico);
					applet.gg.fillRect(applet.x_start+9, new_y-15, fm.stringWidth(line)+2,13);
					applet.gg.setColor(Color.black);
					applet.gg.drawString(line,applet.x_start+10, new_y-4);
						// scala del set point a destra
					if (applet.has_sp) {
							// Right-hand label inverts the pixel mapping with the set-point range:
							// min_sp_y + (y_end-new_y)*range/height. It reuses new_y, so both
							// scales share grid lines. Example: height 400, range 10..30, new_y
							// 200 gives 20.
							line =String.valueOf((int)((-((new_y-applet.y_end)*Math.abs(applet.max_sp_y-applet.min_sp_y)/(applet.y_end-applet.y_start))+applet.min_sp_y)*100F)/100F);
							applet.gg.drawLine(applet.x_end-4, new_y-2, applet.x_end-9, new_y-2);
							applet.gg.setColor(applet.sfondoGrafico);
							applet.gg.fillRect(applet.x_end-39, new_y-15, fm.stringWidth(line)+2,13);
							applet.gg.setColor(Color.black);
							applet.gg.drawString(line,applet.x_end-40, new_y-4);
						}
				}
			}
      	// marche di tempo sull'asse x
      	for (long tick=applet.disp_start_x+delta_labels; tick<applet.disp_end_x; tick+=delta_labels) {
      		new_x=(int)(applet.x_start + (
              (applet.x_end-applet.x_start)*
              (tick - applet.disp_start_x)
              /
              (Math.abs(applet.disp_end_x-applet.disp_start_x))
              ));
          applet.gg.drawLine(new_x, applet.y_end-46-2, new_x, applet.y_end-46+2);
          if (applet.isGrid) { 
			applet.gg.setColor(Color.lightGray);
			applet.gg.drawLine(new_x, applet.y_end, new_x,applet.y_start);
			applet.gg.setColor(Color.black);
		  }
          new_barline=applet.createMyDate(tick).substring(9);
      		if (!new_barline.equals(barline)) {
          	// la data viene scritta solo quando cambia
          	applet.gg.drawString(new_barline,new_x-33, applet.y_end-24);
      			barline=new_barline;
      		}
      			// Compares the span of the visible samples of series 0, not the window span, so
      			// sparse data can switch formats differently from the window.
      			if (applet.dati_x[0][offx_end]-applet.dati_x[0][offx_start]>1000*60*60) { // oltre 1h mostra solo ore e minuti
      				applet.gg.drawString(applet.createMyDate(tick).substring(0,5),new_x-17, applet.y_end-46+12);
      			} else {
      				applet.gg.drawString(applet.createMyDate(tick).substring(0,8),new_x-20, applet.y_end-46+12);
      			}
      	}
      
      // disegna il rettangolo di zoom
      if (applet.md_draw) {
				// Corners are ordered so drawRect gets a non-negative width and height whichever
				// way the drag went.
				int w_x=applet.md_x, w_y=applet.md_y, w_ax=applet.md_act_x, w_ay=applet.md_act_y;

				
				if (w_ax<w_x) {int t=w_x; w_x=w_ax; w_ax=t;}
				if (w_ay<w_y) {int t=w_y; w_y=w_ay; w_ay=t;}
				
				applet.gg.drawRect(w_x, w_y, w_ax-w_x, w_ay-w_y);
      	
      	}
      // disegna la croce del mouse
      if (applet.isCross) {
			if (applet.mousePosY!=-1) applet.gg.drawLine(applet.x_start, applet.mousePosY, applet.x_end, applet.mousePosY);
			if (applet.mousePosX!=-1) {
				// The vertical line is placed from act_mouse_x mapped back to pixels, while the
				// horizontal line uses the raw pointer y.
				int cross_x=(int)((float)(applet.act_mouse_x-applet.disp_start_x)/(applet.disp_end_x-applet.disp_start_x)
								*(applet.x_end-applet.x_start)+applet.x_start);
				applet.gg.drawLine(cross_x, applet.y_start, cross_x, applet.y_end);
			}
		}

     if (applet.isPrinting) {
     	// The buffer is rebuilt through a FilteredImageSource with the base ImageFilter, which
     	// passes pixels unchanged, and that new image is what the printer Graphics receives.
     	ImageFilter theFilter = new ImageFilter();
						FilteredImageSource theProducer = new FilteredImageSource(
							applet.buffer.getSource(), theFilter);
					applet.buffer=Toolkit.getDefaultToolkit().createImage(theProducer);
     	}
     
     // copia il buffer sulla destinazione
     gdest.drawImage(applet.buffer, 0, 0, this);
    }  
   
    /**
     * Ignores the click that gave focus or that ends a hold-to-zoom. A real rectangle with the
     * click inside it zooms to the rectangle. A click outside it only clears it. With no real
     * rectangle (a simple click), it takes one step toward the clicked cell: in for button 1, out
     * otherwise.
     */
    public void mouseClicked(MouseEvent e) {
      int b;

      // eliminate the just got focus
			if (applet.justGotFocus) {
				applet.justGotFocus=false;
				return;
			}
			if (applet.repeatedJust) {
        			applet.repeatedJust=false;
        			return;
			}
      
      // Step factor: 3 with Ctrl, else 1. zoomin and zoomout scale their 1%-based step by it.
      if ((e.getModifiers()&InputEvent.CTRL_MASK)!=0) b=3; else b=1;
      // zoom sul rettangolo disegnato
      if (applet.md_draw && applet.md_x!=applet.md_act_x && applet.md_y!=applet.md_act_y) {
			// ordina gli estremi del rettangolo
			if (applet.md_x>applet.md_act_x) {int t=applet.md_act_x; applet.md_act_x=applet.md_x; applet.md_x=t;}
			if (applet.md_y>applet.md_act_y) {int t=applet.md_act_y; applet.md_act_y=applet.md_y; applet.md_y=t;}
      if (e.getX()>=applet.md_x && e.getX()<=applet.md_act_x &&
      	e.getY()>=applet.md_y && e.getY()<=applet.md_act_y) {
      	if (applet.md_x!=applet.md_act_x && applet.md_y!=applet.md_act_y) {
					// Pixel-to-data conversion as in calActPos. The top pixel gives the larger y,
					// so it becomes disp_end_y. Example: height 400, window 0..100, md_y 100 and
					// md_act_y 300 give a new y window 25..75.
					long app_d_x=(applet.md_x-applet.x_start)*(applet.disp_end_x-applet.disp_start_x)/
							(applet.x_end-applet.x_start)+applet.disp_start_x;
					long app_d_ax=(applet.md_act_x-applet.x_start)*(applet.disp_end_x-applet.disp_start_x)/
							(applet.x_end-applet.x_start)+applet.disp_start_x;
					float app_d_y=-((applet.md_y-applet.y_end)*(applet.disp_end_y-applet.disp_start_y)/
							(applet.y_end-applet.y_start)-applet.disp_start_y);
					float app_d_ay=-((applet.md_act_y-applet.y_end)*(applet.disp_end_y-applet.disp_start_y)/
							(applet.y_end-applet.y_start)-applet.disp_start_y);
					// Skips the zoom when the corners map to equal data values, for example when
					// the window is already a few ms wide, so no zero span is stored.
					if (app_d_ax!=app_d_x && app_d_ay!=app_d_y) {
						applet.disp_start_x = app_d_x;
					  applet.disp_end_x = app_d_ax;
					  applet.disp_start_y = app_d_ay;
					  applet.disp_end_y = app_d_y;
				  	}
				}
				applet.md_draw=false;
				applet.mustBeRepaintedAll=true;
				repaint();
			}
    } else {
      			// Cell row*3+column, rows and columns being thirds of the plot size measured from
      			// pixel 0. Example: a 400x400 plot clicked at (300,50) is row 0, column 2, area 2.
      			int area=0; // zona 0..8 del clic
  				if (e.getY()>(applet.y_end-applet.y_start)/3) {
  						area+=3;
  						if (e.getY()>2*(applet.y_end-applet.y_start)/3) area+=3;
  					}
  					if (e.getX()>(applet.x_end-applet.x_start)/3) {
  						area++;
  						if (e.getX()>2*(applet.x_end-applet.x_start)/3) area++;
  					}
      		if ((e.getModifiers()&InputEvent.BUTTON1_MASK)!=0) {
  		  		applet.zoomin(b,area);
  			} else {
  						applet.zoomout(b,area);
  		}
    	}
		applet.md_draw=false;
    
    }
      
    /**
     * Tracks the pointer for the crosshair and, while focused and over a nonzero time, writes time
     * and value into the title.
     */
    public void mouseMoved(MouseEvent e) {
      
      applet.mousePosX=e.getX();
      applet.mousePosY=e.getY();
		
      calActPos(e.getX(), e.getY());
      if (applet.isCross) repaint();
      
      if (applet.focusPresent && applet.act_mouse_x!=0) {
      	String appString;
      	if (applet.graphsDigital) {
					appString= applet.createMyDate(applet.act_mouse_x)+" ";
					// OFF when value*10 truncates to a multiple of 20, ON when (value-1)*10 does,
					// else no state. Example: 2.05 gives OFF, 3.05 gives ON, 2.5 gives neither.
					if (((int)(applet.act_mouse_y*(float)10))%(int)(2*(float)10)==0) appString+="OFF";
				else if (((int)((applet.act_mouse_y-1)*(float)10))%(int)(2*(float)10)==0) appString+="ON";
      	} else {
      		appString=applet.createMyDate(applet.act_mouse_x)+"  "+
					(((int)(applet.act_mouse_y*(float)100))/(float)100)+
					" "+applet.graphsUM;
			}
       		// Skipped while a rectangle is shown, because mouseDragged writes the selected range
       		// into the title then.
       		if (!applet.md_draw) applet.setTitle(applet.coTitle+"    "+appString);
    	}
    }
    
    /**
     * Inverse of update's mapping. x is x_start-relative pixel times span over width plus
     * disp_start_x, in long arithmetic. y is disp_start_y plus (y_end-y) times span over height.
     * Example: width 400 from 0, window 0..100000 ms, x=100 gives 25000.
     */
    public void calActPos(int x, int y) {
      applet.act_mouse_x=(x-applet.x_start)*(applet.disp_end_x-applet.disp_start_x)/
	  (applet.x_end-applet.x_start)+applet.disp_start_x;
      applet.act_mouse_y=-((y-applet.y_end)*(applet.disp_end_y-applet.disp_start_y)/
      (applet.y_end-applet.y_start)-applet.disp_start_y);
    }
    
    /**
     * Dragging stops the repeat zoom, moves the rectangle's free corner, and shows the selected
     * range and its length in the title.
     */
    public void mouseDragged(MouseEvent e) {
      String appString;
      applet.repeatedZoom=false;
      calActPos(e.getX(), e.getY());
		applet.md_act_x=e.getX();
		applet.md_act_y=e.getY();
		if (applet.md_draw) {
		int w_x=applet.md_x, w_y=applet.md_y, w_ax=applet.md_act_x, w_ay=applet.md_act_y;
			if (w_ax<w_x) {int t=w_x; w_x=w_ax; w_ax=t;}
		
			if (w_ay<w_y) {int t=w_y; w_y=w_ay; w_ay=t;}
			long z1=(long)((w_x-applet.x_start)*(applet.disp_end_x-applet.disp_start_x)/(applet.x_end-applet.x_start)+applet.disp_start_x);
			long z2=(long)((w_ax-applet.x_start)*(applet.disp_end_x-applet.disp_start_x)/(applet.x_end-applet.x_start)+applet.disp_start_x);
			// durata della selezione in ore e minuti
			long tempo=(z2-z1)/1000;
			tempo=(long)(tempo / (long)(60));
			long min=tempo-(long)((tempo/60)*60);
			tempo=(long)(tempo/(long)(60));
			appString="";
			if (tempo>0) appString=appString+tempo+"h ";
			appString=appString+min+"min";
			appString = applet.createMyDate(z1)+" <-> "+applet.createMyDate(z2)+" ("+appString+")";

			applet.setTitle(applet.coTitle+"    "+appString);
			}
		applet.mustBeRepaintedAll=true;  
		repaint();
	}
                   
  /**
   * Records the cell pressed, starts a hold-to-zoom thread, and anchors a zoom rectangle. A quick
   * click ends before the thread's first 500 ms wait expires, so only mouseClicked acts.
   */
  public void mousePressed(MouseEvent e) {
				if (applet.justGotFocus) {
					applet.justGotFocus=false;
				}
				applet.repeatedJust=false;
				
				applet.repeatedZoom=true;
				applet.repeatedMouse=true;
				if ((e.getModifiers()&InputEvent.BUTTON1_MASK)==0) {
					applet.repeatedMouse=false;
				}
	  		quadrant=0; // zona 0..8 della pressione
			if (e.getY()>(applet.y_end-applet.y_start)/3) {
				quadrant+=3;
				if (e.getY()>2*(applet.y_end-applet.y_start)/3) quadrant+=3;
			}
			if (e.getX()>(applet.x_end-applet.x_start)/3) {
				quadrant++;
				if (e.getX()>2*(applet.x_end-applet.x_start)/3) quadrant++;
			}
			
	  		// zoom ripetuto finché il pulsante resta premuto
	  		applet.repeatedThread=new Thread() {
				public void run() {
					try {
						sleep(applet.REPEATED_CLICK_TIME_FIRST);
						while (applet.repeatedZoom) {
							applet.repeatedJust=true;
							if (applet.repeatedMouse) applet.zoomin(1, quadrant);
							else applet.zoomout(1, quadrant);
							sleep(applet.REPEATED_CLICK_TIME);
						}
					} catch (InterruptedException e) {}
				}
				};
			applet.repeatedThread.start();
			// A rectangle already shown keeps its anchor. Otherwise it starts with zero size,
			// which mouseClicked treats as a plain click.
			if (!applet.md_draw) {
				applet.md_x=e.getX();
				applet.md_y=e.getY();
				applet.md_act_x=applet.md_x;
				applet.md_act_y=applet.md_y;
				applet.md_draw=true;
      	}
  }

  /**
   * Stopping repeatedZoom ends the thread's loop at its next wake. After a hold-to-zoom the press
   * was not a selection, so the rectangle is dropped.
   */
  public void mouseReleased(MouseEvent e) {
  	applet.repeatedZoom=false;
  	
    if (applet.repeatedJust)
    	applet.md_draw=false;
    applet.mustBeRepaintedAll=true;  
	repaint();
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void keyTyped(KeyEvent e) {
    
  }
  
  public void keyReleased(KeyEvent e) {
    
  }
  
  /**
   * Arrow keys pan the window by 10% of its span through the frame's sl/sr/sd/su.
   */
  public void keyPressed(KeyEvent e) {
    // handle cursor keys
    if( e.getKeyCode() == KeyEvent.VK_LEFT ) { applet.sl();
    } else if( e.getKeyCode() == KeyEvent.VK_RIGHT ) { applet.sr();
    } else if( e.getKeyCode() == KeyEvent.VK_DOWN ) { applet.sd();
    } else if( e.getKeyCode() == KeyEvent.VK_UP ) { applet.su();
    }
    repaint();
  }
}

	/**
	 * Passing 0 for both y values keeps the current y window, so a caller can move x alone.
	 */
	public void setExtremes(long start_x, long end_x, float start_y, float end_y) {
		disp_start_x = start_x;
    	disp_end_x = end_x;
		if (!(start_y==0 && end_y==0)) {
	      	disp_start_y = start_y;
	    	disp_end_y = end_y;
      	}
    	mustBeRepaintedAll=true;  
		repaint();
	}
	
	/**
	 * Pans left by 10% of the span only if the new start stays at or above min_x. Otherwise
	 * nothing moves, with no clamping. Example: window 1000..2000 with min_x 950 would start at
	 * 900, so it stays.
	 */
	public void sl() {
		long slide_value=(long)((disp_end_x-disp_start_x)*(float)(0.1));
		if (disp_start_x-slide_value>=min_x) {
      		disp_start_x -= slide_value;
			disp_end_x -= slide_value;
		}
		mustBeRepaintedAll=true;  
		repaint();
	}
	/**
	 * Mirror of sl against max_x.
	 */
	public void sr() {
		long slide_value=(long)((disp_end_x-disp_start_x)*(float)(0.1));
      	if (disp_end_x+slide_value<=max_x) {
			disp_start_x+=slide_value;
			disp_end_x+=slide_value;
      	}
		mustBeRepaintedAll=true;  
		repaint();
	}
		
	/**
	 * Vertical pans have no limits and also run in digital mode.
	 */
	public void sd() {
		float slide_value=(disp_end_y-disp_start_y)*(float)(0.1);
				disp_start_y -= slide_value;
			disp_end_y -= slide_value;
		mustBeRepaintedAll=true;  
		repaint();
	}
	public void su() {
		float slide_value=(disp_end_y-disp_start_y)*(float)(0.1);
      	disp_start_y+=slide_value;
      	disp_end_y+=slide_value;
		mustBeRepaintedAll=true;  
		repaint();
	}

	/**
	 * Cycles 12 colours by index mod 12. A negative index gives a negative remainder and falls to
	 * GRAY.
	 */
	public Color nextColor(int index) {
      	switch (index%12) {
      		case 0: return Color.RED;
      		case 1: return Color.GREEN.darker();
      		case 2: return Color.BLUE;
      		case 3: return Color.YELLOW.darker();
      		case 4: return Color.BLACK;
      		case 5: return Color.MAGENTA;
      		case 6: return Color.CYAN.darker();
      		case 7: return Color.ORANGE;
      		case 8: return Color.PINK.darker();
      		case 9: return Color.GRAY.darker();
      		case 10: return Color.lightGray.darker();
      		case 11: return Color.darkGray;  
		  	default: return Color.GRAY;
      	}
    }
	public boolean has_sp = false;
	
	/**
	 * Parses the set-point and series strings ("seconds/state/value", state ignored, seconds
	 * turned into ms), builds the UI through init_local, sets the initial window and builds the
	 * legend dialog. min_x comes from series 0's first point, and each series stops at its first
	 * null or at pnt_nr_max.
	 */
	public void init(String x_m[][], int nr_dati, String legenda[], int sp_nr_dati, String sp[], String y_measure, float sp_min, float sp_max, boolean has_sp) {
	
	
		  	setBackground(Color.white);
	  	this.has_sp = has_sp;
				
		String s_tmp="";
    		timezone=multiRef.timeZone;
		// Turns these abbreviations into the IDs later passed to TimeZone.getTimeZone; an ID that
		// lookup does not know yields GMT.
		if (timezone.equals("CET") || timezone.equals("CEST")) timezone="ECT";
		if (timezone.equals("MDT")) timezone="MST";
		if (timezone.equals("EDT")) timezone="EST";
		sysname="";
		sysdesc="";
		dispName="";
	  
		init_local(); // crea menu, area di disegno e finestre di dialogo

		
		pnt_read=0;
		int i=0;
		StringTokenizer dati_punti;
		
		// punti del set point, nel formato tempo/stato/valore
		if (this.has_sp) {
			// The observed min and max only size the 10% padding delta_f. The final range is
			// sp_min..sp_max widened by delta_f on both sides. Example: observed 18..22, sp_min
			// 15, sp_max 25 give delta 0.4 and a range of 14.6..25.4.
			for (i=0; sp[i]!=null && i<pntsp_nr_max; i++) {
			dati_punti = new StringTokenizer(sp[i],"/");
 			s_tmp="";
			s_tmp=dati_punti.nextToken(); // T
			dati_sp_x[i]=Long.parseLong(s_tmp)*1000;
			s_tmp=dati_punti.nextToken(); // bypass stato
			
			s_tmp=dati_punti.nextToken(); // value
			dati_sp_y[i]=Float.valueOf(s_tmp);
			if (i==0){
				min_sp_y=dati_sp_y[i];
				max_sp_y=dati_sp_y[i];

			} else {
				if (dati_sp_y[i]<min_sp_y) {
					min_sp_y=dati_sp_y[i];
				} else {
		    			if (dati_sp_y[i]>max_sp_y) {
						max_sp_y=dati_sp_y[i];
					}
				}
			}
		}
	    pnt_read_sp=i;
		float delta_f = ((max_sp_y-min_sp_y)*(float)0.1);
		min_sp_y-=delta_f;
		max_sp_y+=delta_f;
		min_sp_y=sp_min-delta_f;
		max_sp_y=sp_max+delta_f;
		}
	
		valuesDisplayed=0;
		for (int i2=0; i2<nr_dati; i2++) {
			// Each series fills row valuesDisplayed. pnt_read becomes the longest length, and
			// max_x ends as the last point of the last series.
			for (i=0; x_m[i2][i]!=null && i<pnt_nr_max; i++) {
				dati_punti = new StringTokenizer(x_m[i2][i],"/");
				 s_tmp="";
			
				// tempo da secondi a millisecondi
				s_tmp=dati_punti.nextToken(); // T
				dati_x[valuesDisplayed][i]=Long.parseLong(s_tmp)*(long)1000;
				s_tmp=dati_punti.nextToken(); // bypass stato
				
				s_tmp=dati_punti.nextToken(); // value
				dati_y[valuesDisplayed][i]=Float.valueOf(s_tmp);
				// Freshly parsed data has no validity flags, so nothing is shaded after init.
				dati_valid[valuesDisplayed][i]=0;
				max_x=dati_x[valuesDisplayed][i];
	      	}
		if (pnt_read<i) pnt_read=i;
		dati_color[valuesDisplayed]=nextColor(valuesDisplayed);
		valuesDisplayed++;	
		}

		min_x=dati_x[0][0];

		disp_start_x=min_x; //inizia con asse x primo punto
      			disp_end_x=max_x;
		// The initial y window is fixed at 0..100 whatever values were read.
		disp_start_y = 0;
    		disp_end_y = 100;
  		// Saved so the reset menu returns to this view.
  		orig_sx=disp_start_x;
  		orig_ex=disp_end_x;
 		orig_sy=disp_start_y;
  		orig_ey=disp_end_y;

  		Rectangle win=getBounds();
          
		// One legend row per series in the series colour, placed near the frame's right edge;
		// windowOpened shows it.
		legendaWin=new JDialog(this, AppTitle);
		legendaWin.getContentPane().setLayout(new GridLayout(valuesDisplayed,1));
		legendaWin.setBackground(Color.white); //setta colore legenda bianco
		for (int i2=0; i2<nr_dati; i2++) {
			dati_legenda[i2]=new JLabel(legenda[i2]);
			dati_legenda[i2].setHorizontalAlignment(SwingConstants.CENTER);
			dati_legenda[i2].setForeground(dati_color[i2]);
			dati_legenda[i2].setBackground(sfondoGrafico);
			dati_legenda[i2].setOpaque(true);
		  	legendaWin.getContentPane().add(dati_legenda[i2]);
		}
		legendaWin.setBounds(win.x+win.width-360, win.y+50, 200, 28*(nr_dati)+32);
		legendaWin.setResizable(false);
		legendaWin.addWindowListener(this);
		
		// The click that follows is swallowed because justGotFocus is set.
		requestFocus();
		justGotFocus=true;focusPresent=true;
  	
		addKeyListener(this);
	}

	/**
	 * Builds the menus, each item tied by an action command to actionPerformed, then the drawing
	 * panel, the manual-scale dialog, the two error dialogs and the shading key, and finally
	 * registers listeners. All labels come from multiRef.langStrings_due by index.
	 */
	public void init_local() {
		tool_menu = new JMenu(multiRef.langStrings_due[15]);
		scale_menu = new JMenu(multiRef.langStrings_due[16]);
		help_menu=new JMenu(multiRef.langStrings_due[34]);
		grid = new JCheckBoxMenuItem(multiRef.langStrings_due[18], true);
		cross = new JCheckBoxMenuItem(multiRef.langStrings_due[43], true);
		resetJMenu = new JMenuItem(multiRef.langStrings_due[19]);
		manualJMenu = new JMenuItem(multiRef.langStrings_due[20]);
		legendaJMenu = new JMenuItem(multiRef.langStrings_due[21]);
		printJMenu = new JMenuItem(multiRef.langStrings_due[22]);
		saveJMenu = new JMenuItem(multiRef.langStrings_due[23]);
		loadJMenu = new JMenuItem(multiRef.langStrings_due[24]);
		
			bghelpJMenu = new JMenuItem(multiRef.langStrings_due[35]);
		// AppTitle keeps the frame's title before the dispName prefix, and coTitle the prefixed
		// one used as the base for readouts.
		AppTitle=getTitle();
		setTitle(dispName+" "+AppTitle);
		coTitle=getTitle();

		help_menu.setFont(appfont_bold_big);
		tool_menu.setFont(appfont_bold_big);
		tool_menu.add(grid);
		tool_menu.add(cross);
		legendaJMenu.setActionCommand("leg");
		legendaJMenu.addActionListener(this);
		tool_menu.add(legendaJMenu);
		printJMenu.setActionCommand("pri");
		printJMenu.addActionListener(this);
		tool_menu.add(printJMenu);
		saveJMenu.setActionCommand("save");
		saveJMenu.addActionListener(this);
		tool_menu.add(saveJMenu);
		loadJMenu.setActionCommand("load");
		loadJMenu.addActionListener(this);
		tool_menu.add(loadJMenu);
		scale_menu.setFont(appfont_bold_big);
		resetJMenu.setActionCommand("rst");
		resetJMenu.addActionListener(this);
		scale_menu.add(resetJMenu);
		manualJMenu.setActionCommand("man");
		manualJMenu.addActionListener(this);
		scale_menu.add(manualJMenu);
		
		bghelpJMenu.setActionCommand("bgh");
		bghelpJMenu.addActionListener(this);
		help_menu.add(bghelpJMenu);
		
		grid.addItemListener(this);
		cross.addItemListener(this);
		mb.add(tool_menu);
		mb.add(scale_menu);

		mb.add(help_menu);
		this.setBackground(Color.white); 
		thisGraph =new DrawArea(this);
		this.getContentPane().add(thisGraph);
		setJMenuBar(mb);	
		Rectangle win=getBounds();
		
		FlowLayout flay = new FlowLayout();
     	flay.setHgap(0);
		Panel aspra_p;
		JLabel etichetta=new JLabel();
		// A 5x3 grid: start label, time and date, then end label, time and date, then min Y and
		// max Y rows, then OK and cancel. Empty panels fill the unused cells so the grid keeps its
		// shape.
		manualScale = new JDialog(this, multiRef.langStrings_due[25], true);
		manualScale.setBackground(Color.white);
		manualScale.setBounds(win.x, win.y, 634, 198);
		manualScale.getContentPane().setLayout(new GridLayout(5,3));
		etichetta = new JLabel(multiRef.langStrings_due[26]);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
		manualScale.getContentPane().add(etichetta); //prima riga
		aMinX_h= new TextField(2);
     	aspra_p = new Panel(flay);
     	aspra_p.setBackground(Color.white);
     	aspra_p.add(aMinX_h);
     	etichetta = new JLabel(":",SwingConstants.CENTER);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	aspra_p.add(etichetta);
     	aMinX_m= new TextField(2); 
     	aspra_p.add(aMinX_m);
     	etichetta = new JLabel(":",SwingConstants.CENTER);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	aspra_p.add(etichetta);
     	aMinX_s= new TextField(2);
     	aspra_p.add(aMinX_s);
		manualScale.getContentPane().add(aspra_p );
     	aspra_p = new Panel(flay);
		aspra_p.setBackground(Color.white);
     	aMinX_d = new TextField(2);
     	aspra_p.add(aMinX_d);
		etichetta = new JLabel("/",SwingConstants.CENTER);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	aspra_p.add(etichetta);
     	aMinX_k = new TextField(2);
     	aspra_p.add(aMinX_k);
		etichetta = new JLabel("/",SwingConstants.CENTER);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	aspra_p.add(etichetta);
     	aMinX_y = new TextField(4);
     	aspra_p.add(aMinX_y);
     	manualScale.getContentPane().add(aspra_p);
     	etichetta = new JLabel(multiRef.langStrings_due[27]);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	manualScale.getContentPane().add(etichetta);
     	aspra_p = new Panel(flay);
     	aspra_p.setBackground(Color.white);
		aMaxX_h= new TextField(2);
     	aspra_p.add(aMaxX_h);
     	etichetta = new JLabel(":",SwingConstants.CENTER);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	aspra_p.add(etichetta);
     	aMaxX_m= new TextField(2); 
     	aspra_p.add(aMaxX_m);
     	etichetta = new JLabel(":",SwingConstants.CENTER);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	aspra_p.add(etichetta);
     	aMaxX_s= new TextField(2);
     	aspra_p.add(aMaxX_s);
		manualScale.getContentPane().add(aspra_p);
     	aspra_p = new Panel(flay);
     	aspra_p.setBackground(Color.white);
     	aMaxX_d = new TextField(2);
     	aspra_p.add(aMaxX_d);
		etichetta = new JLabel("/",SwingConstants.CENTER);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	aspra_p.add(etichetta);
     	aMaxX_k = new TextField(2);
     	aspra_p.add(aMaxX_k);
		etichetta = new JLabel("/",SwingConstants.CENTER);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
     	aspra_p.add(etichetta);
     	aMaxX_y = new TextField(4);
     	aspra_p.add(aMaxX_y);
     	manualScale.getContentPane().add(aspra_p);
		etichetta = new JLabel(multiRef.langStrings_due[28]);
     	etichetta.setBackground(Color.white); 
		etichetta.setOpaque(true);
		manualScale.getContentPane().add(etichetta);
		askMinY = new TextField(16);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		aspra_p.add(askMinY);
		manualScale.getContentPane().add(aspra_p);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		manualScale.getContentPane().add(aspra_p);
		etichetta = new JLabel(multiRef.langStrings_due[29]);
     	etichetta.setBackground(Color.white); 
		etichetta.setOpaque(true);
		manualScale.getContentPane().add(etichetta);
		askMaxY = new TextField(16);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		aspra_p.add(askMaxY);
		manualScale.getContentPane().add(aspra_p);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		manualScale.getContentPane().add(aspra_p);
		okMS=new JButton("     OK     ");
		okMS.setActionCommand("okMS");
		okMS.addActionListener(this);
		cancelMS=new JButton(multiRef.langStrings_due[30]);
		cancelMS.setActionCommand("cMS");
		cancelMS.addActionListener(this);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		aspra_p.add(okMS);
		manualScale.getContentPane().add(aspra_p);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		manualScale.getContentPane().add(aspra_p);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		aspra_p.add(cancelMS);
		manualScale.getContentPane().add(aspra_p);
		// errorScale reports bad manual-scale input and errorIO a failed load or save; each has
		// only a close button.
		errorScale=new JDialog(this, multiRef.langStrings_due[25], true);
		errorScale.setBackground(Color.white);
		errorScale.setBounds(win.x, win.y, 200, 100);
		errorScale.getContentPane().setLayout(new GridLayout(2,1));
		etichetta = new JLabel(multiRef.langStrings_due[31], SwingConstants.CENTER);
		errorScale.getContentPane().add(etichetta);
		cancelMSE=new JButton(multiRef.langStrings_due[30]);
		cancelMSE.setActionCommand("cMSE");
		cancelMSE.addActionListener(this);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		aspra_p.add(cancelMSE);
		errorScale.getContentPane().add(aspra_p);
		errorIO=new JDialog(this, multiRef.langStrings_due[32], true);
		errorIO.setBackground(Color.white);
		errorIO.setBounds(win.x, win.y, 200, 100);
		errorIO.getContentPane().setLayout(new GridLayout(2,1));
		etichetta = new JLabel(multiRef.langStrings_due[33], SwingConstants.CENTER);
		errorIO.getContentPane().add(etichetta);
		cancelIOE=new JButton(multiRef.langStrings_due[30]);
		cancelIOE.setActionCommand("cIOE");
		cancelIOE.addActionListener(this);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		aspra_p.add(cancelIOE);
		errorIO.getContentPane().add(aspra_p);
		
		// Key to the three shading colours painted from dati_valid.
		bghelpWin=new JDialog(this, multiRef.langStrings_due[35], true);
		bghelpWin.setBackground(Color.white);
		bghelpWin.setBounds(win.x, win.y, 190, 160);
		bghelpWin.getContentPane().setLayout(new GridLayout(4,1));
		
		aspra_p=new Panel(new FlowLayout(FlowLayout.LEFT));
		aspra_p.setBackground(Color.white);
		etichetta = new JLabel("    ", SwingConstants.LEFT);
			etichetta.setBackground(shadowColor_off); 
			etichetta.setOpaque(true);
		aspra_p.add(etichetta);
		etichetta = new JLabel(multiRef.langStrings_due[36]);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
		aspra_p.add(etichetta);
		bghelpWin.getContentPane().add(aspra_p);
		
		aspra_p=new Panel(new FlowLayout(FlowLayout.LEFT));
		aspra_p.setBackground(Color.white);
		etichetta = new JLabel("    ", SwingConstants.LEFT);
			etichetta.setBackground(shadowColor); 
			etichetta.setOpaque(true);
		aspra_p.add(etichetta);
		etichetta = new JLabel(multiRef.langStrings_due[37]);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
		aspra_p.add(etichetta);
		bghelpWin.getContentPane().add(aspra_p);
		
		aspra_p=new Panel(new FlowLayout(FlowLayout.LEFT));
		aspra_p.setBackground(Color.white);
		etichetta = new JLabel("    ", SwingConstants.LEFT);
			etichetta.setBackground(shadowColor_stop); 
			etichetta.setOpaque(true);
		aspra_p.add(etichetta);
		etichetta = new JLabel(multiRef.langStrings_due[38]);
			etichetta.setBackground(Color.white); 
			etichetta.setOpaque(true);
		aspra_p.add(etichetta);
		bghelpWin.getContentPane().add(aspra_p);
		
		JButton bgClose=new JButton(multiRef.langStrings_due[39]);
		bgClose.setActionCommand("bgc");
		bgClose.addActionListener(this);
		aspra_p=new Panel();
		aspra_p.setBackground(Color.white);
		aspra_p.add(bgClose);
		bghelpWin.getContentPane().add(aspra_p);
		
		// The frame handles focus and window events. The panel listens to itself for mouse, motion
		// and keys. init also adds the frame as a key listener, so arrows work whichever of the
		// two has focus.
		addFocusListener(this);
		addWindowListener(this);
		thisGraph.addMouseListener(thisGraph);
		thisGraph.addMouseMotionListener(thisGraph);
		thisGraph.addKeyListener(thisGraph);
	}

	/**
	 * Moves each edge inward by factor% of its span, except the edge on the pressed side: column 0
	 * keeps the left edge, column 2 the right, row 0 the top, row 2 the bottom. Example: window
	 * 0..100000 ms, factor 1, area 4 gives 1000..99000. The guard skips the step when either span
	 * is not positive. Spans under 100 ms give a zero x step. Digital mode leaves y alone.
	 */
	public void zoomin(int factor, int area) {
		long slide_valueX=(long)((disp_end_x-disp_start_x)*(0.01*factor));
		float slide_valueY=(float)((disp_end_y-disp_start_y)*(0.01*factor));
		if (disp_end_x>disp_start_x+slide_valueX*2 && disp_end_y>disp_start_y+slide_valueY*2) {
			if (area%3!=0) disp_start_x += slide_valueX;
			if ((area-2)%3!=0) disp_end_x -= slide_valueX;
			if (!graphsDigital) {
				if (area<6) disp_start_y+=slide_valueY;
				if (area>2) disp_end_y-=slide_valueY;
			}
		}
		mustBeRepaintedAll=true;
		repaint();
	}

	/**
	 * Same cell rule as zoomin with a step of factor/90 of the span. An x edge moves only if it
	 * stays strictly inside min_x..max_x, with no clamping. Example: span 90000 ms, factor 1 moves
	 * each allowed edge out by 1000.
	 */
	public void zoomout(int factor, int area) {
		long slide_valueX=(long)((disp_end_x-disp_start_x)*(0.011111111F*factor));
		float slide_valueY=(disp_end_y-disp_start_y)*(0.011111111F*factor);
		// l'asse x non va oltre i limiti dei dati
		if (disp_start_x-slide_valueX>min_x && area%3!=0) disp_start_x -= slide_valueX;
		if (disp_end_x+slide_valueX<max_x && (area-2)%3!=0) disp_end_x += slide_valueX;
		if (!graphsDigital) {
			if (area<6) disp_start_y-=slide_valueY;
			if (area>2) disp_end_y+=slide_valueY;
		}
		mustBeRepaintedAll=true;  
		repaint();
	}
	
	// ridefinisce repaint() aggiornando le dimensioni dell'area di disegno
	public void repaint() {
		mustBeRepaintedAll=true;  
		Rectangle aSize=thisGraph.getBounds();
		if (x_end!=aSize.width-1 || y_end!=aSize.height) {
			x_end=aSize.width-1;
			y_end=aSize.height;
			changedSize=true;
		}
		super.repaint();
	}
	
	/**
	 * Set by repaint on a size change and cleared by update once the buffer is rebuilt.
	 */
	public boolean changedSize=false;

	/**
	 * Dispatches on the action command string set in init_local.
	 */
	public void actionPerformed(ActionEvent eae) {
		if (eae.getActionCommand()=="rst") {
			md_draw=false;
			setExtremes(orig_sx, orig_ex, orig_sy, orig_ey);
		} else if (eae.getActionCommand()=="leg") {
			legendaWin.setVisible(true);
		} else if (eae.getActionCommand()=="man") {
			// Prefills the dialog from createMyDate's fixed offsets: hour 0-2, minute 3-5, second
			// 6-8, the two date fields 9-11 and 12-14, year from 15. Y fields are pulled in by
			// span/12 (span*5/6*0.1), which okMS undoes. Example: window 0..120 shows 10 and 110,
			// and OK widens by 10 back to 0..120.
			GregorianCalendar mday=new GregorianCalendar(TimeZone.getTimeZone(timezone));
			mday.setTime(new Date(disp_start_x));
			float appfloat=(float)((disp_end_y-disp_start_y)*5f/6f*0.1);
			askMinY.setText(String.valueOf(disp_start_y+appfloat));
			askMaxY.setText(String.valueOf(disp_end_y-appfloat));
			
			String manualEnd=createMyDate(disp_end_x);
			aMaxX_h.setText(manualEnd.substring(0,2));
			aMaxX_m.setText(manualEnd.substring(3,5));
			aMaxX_s.setText(manualEnd.substring(6,8));
			aMaxX_d.setText(manualEnd.substring(9,11));
			aMaxX_k.setText(manualEnd.substring(12,14));
			aMaxX_y.setText(manualEnd.substring(15));
			manualEnd=createMyDate(disp_start_x);
			aMinX_h.setText(manualEnd.substring(0,2));
			aMinX_m.setText(manualEnd.substring(3,5));
			aMinX_s.setText(manualEnd.substring(6,8));
			aMinX_d.setText(manualEnd.substring(9,11));
			aMinX_k.setText(manualEnd.substring(12,14));
			aMinX_y.setText(manualEnd.substring(15));

			manualScale.setVisible(true);
		} else if (eae.getActionCommand()=="okMS") {
			// Builds start and end calendars in the graph's time zone, each seeded from the
			// current edge so its milliseconds carry over. dateType 1 swaps the day and month
			// fields. GregorianCalendar is lenient by default, so minute 75 rolls into the next
			// hour. Any bad number opens errorScale and leaves the dialog and view unchanged.
			GregorianCalendar mday=new GregorianCalendar(TimeZone.getTimeZone(timezone));
			GregorianCalendar mday_end;
			int ore, mins, secs, gio, mes, ann;
			try {
				mday=new GregorianCalendar(TimeZone.getTimeZone(timezone));
				mday.setTime(new Date(disp_start_x));
				ore=Integer.valueOf(aMinX_h.getText()).intValue();
				mins=Integer.valueOf(aMinX_m.getText()).intValue();
				secs=Integer.valueOf(aMinX_s.getText()).intValue();
				if (dateType==0) {
					gio=Integer.valueOf(aMinX_d.getText()).intValue();
					mes=Integer.valueOf(aMinX_k.getText()).intValue();
				} else {
					gio=Integer.valueOf(aMinX_k.getText()).intValue();
					mes=Integer.valueOf(aMinX_d.getText()).intValue();
				}
				ann=Integer.valueOf(aMinX_y.getText()).intValue();
				mday.set(GregorianCalendar.YEAR, ann);
				mday.set(GregorianCalendar.MONTH, mes-1);
				mday.set(GregorianCalendar.DAY_OF_MONTH, gio);
				mday.set(GregorianCalendar.HOUR_OF_DAY, ore);
				mday.set(GregorianCalendar.MINUTE, mins);
				mday.set(GregorianCalendar.SECOND, secs);
				mday_end=new GregorianCalendar(TimeZone.getTimeZone(timezone));
				mday_end.setTime(new Date(disp_end_x));
				ore=Integer.valueOf(aMaxX_h.getText()).intValue();
				mins=Integer.valueOf(aMaxX_m.getText()).intValue();
				secs=Integer.valueOf(aMaxX_s.getText()).intValue();
				if (dateType==0) {
					gio=Integer.valueOf(aMaxX_d.getText()).intValue();
					mes=Integer.valueOf(aMaxX_k.getText()).intValue();
				} else {
					gio=Integer.valueOf(aMaxX_k.getText()).intValue();
					mes=Integer.valueOf(aMaxX_d.getText()).intValue();
				}
				ann=Integer.valueOf(aMaxX_y.getText()).intValue();
				mday_end.set(GregorianCalendar.YEAR, ann);
				mday_end.set(GregorianCalendar.MONTH, mes-1);
				mday_end.set(GregorianCalendar.DAY_OF_MONTH, gio);
				mday_end.set(GregorianCalendar.HOUR_OF_DAY, ore);
				mday_end.set(GregorianCalendar.MINUTE, mins);
				mday_end.set(GregorianCalendar.SECOND, secs);
				// A parse failure, or an end equal to the start (no x span to paint), throws before
				// the view is touched and opens errorScale instead.
				if (mday_end.getTime().getTime()==mday.getTime().getTime()) throw new Exception();
				float minY=Float.valueOf(askMinY.getText());
				float maxY=Float.valueOf(askMaxY.getText());
				float appfloat=(float)((maxY-minY)*0.1);
				minY=minY-appfloat;
				maxY=maxY+appfloat;
				disp_start_x = mday.getTime().getTime(); 
			  	disp_end_x = mday_end.getTime().getTime();
			  	disp_start_y = minY;
			  	disp_end_y = maxY;
				mustBeRepaintedAll=true;  
				repaint();
				manualScale.setVisible(false);
			} catch (Exception e) {errorScale.setVisible(true);}
		} else if (eae.getActionCommand()=="cMS") {
			manualScale.setVisible(false);
		} else if (eae.getActionCommand()=="cMSE") {
			errorScale.setVisible(false);
		} else if (eae.getActionCommand()=="cIOE") {
			errorIO.setVisible(false);
		} else if (eae.getActionCommand()=="load") {
			// FileDialog.show blocks until a choice is made, and a cancel leaves getFile null. The
			// directory and file name are joined with "/".
			FileDialog myFD=new FileDialog(this,"Load Data", FileDialog.LOAD);
			myFD.show();
			if (myFD.getFile()!=null) {
				loadfromdisk(myFD.getDirectory()+"/"+myFD.getFile(), myFD.getFile());
				mustBeRepaintedAll=true;  
				repaint();
			}
		} else if (eae.getActionCommand()=="save") {
			FileDialog myFD=new FileDialog(this,"Save Data", FileDialog.SAVE);
			String appfile;
			myFD.show();
			if (myFD.getFile()!=null) {
				try {
					appfile="";
					// Writes one value per line: header, time zone, pnt_read, valuesDisplayed, the
					// four window values, graphsDigital, min_x, max_x, min_y, max_y. Then, per
					// series, the legend text, the colour as an RGB int, and for each of pnt_read
					// points its flag, x and y. loadfromdisk reads the same order. Any exception
					// opens errorIO.
					FileWriter out = new FileWriter(myFD.getDirectory()+"/"+myFD.getFile());
					String appstring="NORDVALE GRAPH DATA FILE V1.1\n";
					out.write(appstring, 0,appstring.length());
					appstring=timezone+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=pnt_read+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=valuesDisplayed+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=disp_start_x+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=disp_end_x+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=disp_start_y+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=disp_end_y+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=graphsDigital+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=min_x+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=max_x+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=min_y+"\n";
					out.write(appstring, 0,appstring.length());
					appstring=max_y+"\n";
					out.write(appstring, 0,appstring.length());
					for (int i2=0; i2<valuesDisplayed; i2++) {
						appstring=dati_legenda[i2].getText()+"\n";
						out.write(appstring, 0,appstring.length());
						int tmp_color=dati_color[i2].getRGB();
						appstring=tmp_color+"\n";
						out.write(appstring, 0,appstring.length());
						for (int i=0; i<pnt_read; i++) {
							appstring=dati_valid[i2][i]+"\n";
							out.write(appstring, 0,appstring.length());
							appstring=dati_x[i2][i]+"\n";
							out.write(appstring, 0,appstring.length());
							appstring=dati_y[i2][i]+"\n";
							out.write(appstring, 0,appstring.length());
						} // per tutti i punti nel valore
					} // per tutti i valori visualizzati
					out.close();
				} catch (Exception e) {errorIO.setVisible(true);}
	      	}
		} else if (eae.getActionCommand()=="pri") {
			  try {
			  	Graphics pg;
			  	 // A cancelled print dialog makes getPrintJob return null. The next call then
			  	 // throws before any bounds change, and the empty catch ends the branch.
			  	 PrintJob pj = Toolkit.getDefaultToolkit().getPrintJob(this,dispName+" "+AppTitle,null);
            pg=pj.getGraphics();
            Dimension page_size = pj.getPageDimension();
            int my_x_start=x_start,my_y_start=y_start,my_x_end=x_end,my_y_end=y_end;
            // The plot is inset 10 px each side and 42 px top and bottom, then shrunk by the
            // ratios. Example: a page 600 wide with x_page_ratio 10 takes 10% of 580/2, that is 29
            // px, from each side, giving 39..561.
            x_start=10;
		y_start=42;
            x_end=page_size.width-10;
		y_end=page_size.height-42;
 	      	System.err.println("PRIMA: x_start="+x_start+"  x_end  ="+x_end+"   y_start="+y_start+"   y_end  ="+y_end);
		    int delta_minore=(int)((float)x_page_ratio/(float)100*((float)(page_size.width-20)/(float)2)); 
		  	// margine orizzontale
		    x_start+=delta_minore;
		    x_end-=delta_minore;
		    delta_minore=(int)((float)y_page_ratio/(float)100*((float)(page_size.height))/(float)2); 
		  	// margine verticale
		    y_start+=delta_minore;
		    y_end-=delta_minore;
            System.err.println("DOPO: x_start="+x_start+"  x_end  ="+x_end+"   y_start="+y_start+"   y_end  ="+y_end);
            mustBeRepaintedAll=true;
              isPrinting=true;
              printing_x=page_size.width;
              printing_y=page_size.height;
              // Clearing gg and buffer with isPrinting set makes update build a page-sized buffer
              // and draw straight to the printer Graphics.
              gg=null;
		      buffer=null;
            thisGraph.update(pg);
            pg.setColor(Color.black);
        		// Header line above the plot, then a grey legend box at top right with one 15-px
        		// line per series in its colour.
        		pg.drawString(sysname+" - "+sysdesc+" - "+dispName+" "+AppTitle,100, y_start-10);
        		pg.setColor(Color.lightGray);
        		pg.fillRect(x_end-160, y_start-10-1,158,15*(valuesDisplayed)+4+2);
        		//disegno le legende
        		for (int i=0; i<valuesDisplayed; i++) {
        			pg.setColor(dati_legenda[i].getForeground());
        			pg.drawString(dati_legenda[i].getText(),x_end-160, y_start-10+15*(i+1));
        		}
			// Screen bounds restored before the job ends. Nulling buffer and gg afterwards makes
			// the next screen paint rebuild at panel size.
			x_end=my_x_end;
			y_end=my_y_end;
			x_start=my_x_start;
			y_start=my_y_start;
            pg.dispose();
            pj.end();

         } catch (Exception e) {}
         isPrinting=false;
     	      gg=null;
		      buffer=null;
         
      } else if (eae.getActionCommand()=="bgh") {
			bghelpWin.setVisible(true);
      } else if (eae.getActionCommand()=="bgc") {
			bghelpWin.setVisible(false);
      }
	}
	public boolean isPrinting=false;
	public int printing_x, printing_y;
		/**
		 * Accepts two header versions; 1.0 lacks the per-point flag. Any other header, a short
		 * file or a bad number opens errorIO, but fields already read stay overwritten. Counts are
		 * not checked against the array sizes. The dispName parameter, not the field, titles the
		 * frame and legend.
		 */
		public void loadfromdisk(String path, String dispName) {
		try {
			FileReader fr = new FileReader(path);
			BufferedReader br = new BufferedReader(fr);
			String appstring="";
			appstring=br.readLine();
			if (appstring.equals("NORDVALE GRAPH DATA FILE V1.0")) {
				timezone=br.readLine();
				pnt_read=Integer.parseInt(br.readLine());
				valuesDisplayed=Integer.parseInt(br.readLine());
				disp_start_x=Long.parseLong(br.readLine());
				orig_sx=disp_start_x;
				disp_end_x=Long.parseLong(br.readLine());
				orig_ex=disp_end_x;
				disp_start_y=Float.valueOf(br.readLine());
				orig_sy=disp_start_y;
				disp_end_y=Float.valueOf(br.readLine());
				orig_ey=disp_end_y;
				// Any text other than "false" turns digital mode on.
				if (br.readLine().compareTo("false")==0) graphsDigital=false;
					else graphsDigital=true;
				min_x=Long.parseLong(br.readLine());
				max_x=Long.parseLong(br.readLine());
				min_y=Float.valueOf(br.readLine());
				max_y=Float.valueOf(br.readLine());
				
				for (int i2=0; i2<valuesDisplayed; i2++) {
					appstring=br.readLine();
					dati_legenda[i2]=new JLabel(appstring);
					appstring=br.readLine();
					dati_color[i2]=new Color(Integer.parseInt(appstring));
					for (int i=0; i<pnt_read; i++){
						// V1.0 stores no validity flag, so no earlier flag stays.
						dati_valid[i2][i]=0;
						appstring=br.readLine();
						dati_x[i2][i]=Long.parseLong(appstring);
						appstring=br.readLine();
						dati_y[i2][i]=Float.valueOf(appstring);
					}
				}
				br.close();
			} else if (appstring.equals("NORDVALE GRAPH DATA FILE V1.1")) {
				timezone=br.readLine();
				pnt_read=Integer.parseInt(br.readLine());
				valuesDisplayed=Integer.parseInt(br.readLine());
				disp_start_x=Long.parseLong(br.readLine());
				// Each loaded window also becomes the reset target.
				orig_sx=disp_start_x;
				disp_end_x=Long.parseLong(br.readLine());
				orig_ex=disp_end_x;
				disp_start_y=Float.valueOf(br.readLine());
				orig_sy=disp_start_y;
				disp_end_y=Float.valueOf(br.readLine());
				orig_ey=disp_end_y;
				if (br.readLine().compareTo("false")==0) graphsDigital=false;
					else graphsDigital=true;
				min_x=Long.parseLong(br.readLine());
				max_x=Long.parseLong(br.readLine());
				min_y=Float.valueOf(br.readLine());
				max_y=Float.valueOf(br.readLine());
				for (int i2=0; i2<valuesDisplayed; i2++) {
					appstring=br.readLine();
					dati_legenda[i2]=new JLabel(appstring);
					appstring=br.readLine();
					dati_color[i2]=new Color(Integer.parseInt(appstring));
					for (int i=0; i<pnt_read; i++){
						appstring=br.readLine();
						dati_valid[i2][i]=Integer.parseInt(appstring);
						appstring=br.readLine();
						dati_x[i2][i]=Long.parseLong(appstring);
						appstring=br.readLine();
						dati_y[i2][i]=Float.valueOf(appstring);
					}
				}
				br.close();
			} else throw new Exception();
			Rectangle win=getBounds();
			// The old legend dialog is disposed and unhooked before a new one is built for the
			// loaded series.
			if (legendaWin!=null) {
				legendaWin.dispose();
				legendaWin.removeWindowListener(this);
			}
			legendaWin=new JDialog(this, dispName);
			legendaWin.getContentPane().setLayout(new GridLayout(valuesDisplayed,1));
			legendaWin.setBackground(Color.white); // colore legenda
			for (int i2=0; i2<valuesDisplayed; i2++) {
				dati_legenda[i2].setHorizontalAlignment(SwingConstants.CENTER);
				dati_legenda[i2].setForeground(dati_color[i2]);
				legendaWin.getContentPane().add(dati_legenda[i2]);
			}
			// The replacement legend is 150 px wide at the frame's right edge and is shown at
			// once.
			legendaWin.setBounds(win.x+win.width-150, win.y+50, 150, 28*(valuesDisplayed)+32);
			legendaWin.setResizable(false);
			legendaWin.addWindowListener(this);
			legendaWin.setVisible(true);
			this.requestFocus();
			// coTitle follows the new title so mouse readouts append to the loaded name.
			AppTitle=dispName;
			setTitle(AppTitle);
			coTitle=getTitle();
		} catch (Exception e) {errorIO.setVisible(true);}
	}

	/**
	 * Flips the flags rather than reading checkbox state; they stay in step because both start
	 * true.
	 */
	public void itemStateChanged(ItemEvent ev) {
   	Object source = ev.getSource();
    if (source==grid) {
    	isGrid=!isGrid;
    	mustBeRepaintedAll=true;
    	repaint();
    } else if (source==cross) {
    	isCross=!isCross;
    	mustBeRepaintedAll=true;
    	repaint();
    }
	}
	
  /**
   * Losing focus drops any rectangle and removes the readout from the title.
   */
  public void focusLost(FocusEvent e) {
    focusPresent=false;
	md_draw=false;
    mustBeRepaintedAll=true;
    setTitle(coTitle);
    repaint();
    justGotFocus=false;
  }
  
  /**
   * The click that brings focus back is swallowed by mouseClicked.
   */
  public void focusGained(FocusEvent e) {
    justGotFocus=true;
    focusPresent=true;
	md_draw=false;
    mustBeRepaintedAll=true;
    repaint();
  }

  public void windowActivated(WindowEvent event) {
  }
  public void windowClosed(WindowEvent event) {
  }
  /**
   * Closing the legend hides only the legend. Closing the frame hides both, and nothing is
   * disposed.
   */
  public void windowClosing(WindowEvent event) {
 		if (legendaWin!=null) legendaWin.setVisible(false);
  		if (event.getWindow()!=legendaWin) setVisible(false);
  }
  public void exitApp() {
  	legendaWin.setVisible(false);
		setVisible(false);
	}
  
  public void windowDeactivated(WindowEvent event) {
  	repaint();
  }
  public void windowDeiconified(WindowEvent event) {
  }
  public void windowIconified(WindowEvent event) {
  }
  
  /**
   * Shows the legend built by init when the frame first opens.
   */
  public void windowOpened(WindowEvent event) {
    mustBeRepaintedAll=true;
    if (legendaWin!=null) legendaWin.setVisible(true);
    requestFocus();
    justGotFocus=true;focusPresent=true;
  }
  
  /**
   * Fixed-width "hh:mm:ss dd/mm/yyyy", or mm/dd when dateType is 1, in the graph's time zone. Zero
   * padding keeps the offsets used by update and the manual dialog. Example: hour 9, minute 5,
   * second 3, day 7, month 3 gives "09:05:03 07/03/" followed by the year.
   */
  public String createMyDate(long pat) {
		String appstring="";
		int appint; // hh:mm:ss dd/mm/yyyy
		GregorianCalendar calendar=new GregorianCalendar(TimeZone.getTimeZone(timezone));
		calendar.setTime(new Date(pat));
		appint=calendar.get(GregorianCalendar.HOUR_OF_DAY);
		if (appint<10) appstring="0";
		appstring=appstring+appint+":";
		appint=calendar.get(GregorianCalendar.MINUTE);
		if (appint<10) appstring=appstring+"0";
		appstring=appstring+appint+":";
  		appint=calendar.get(GregorianCalendar.SECOND);
		if (appint<10) appstring=appstring+"0";
		appstring=appstring+appint+" ";
		if (dateType==0){
			appint=calendar.get(GregorianCalendar.DATE);
			if (appint<10) appstring=appstring+"0";
			appstring=appstring+appint+"/";
			appint=calendar.get(GregorianCalendar.MONTH)+1;//1 Gennaio
			if (appint<10) appstring=appstring+"0";
			appstring=appstring+appint+"/"+calendar.get(GregorianCalendar.YEAR);
		} else {
			appint=calendar.get(GregorianCalendar.MONTH)+1;//1 Gennaio
			if (appint<10) appstring=appstring+"0";
			appstring=appstring+appint+"/";
	  		appint=calendar.get(GregorianCalendar.DATE);
			if (appint<10) appstring=appstring+"0";
			appstring=appstring+appint+"/"+calendar.get(GregorianCalendar.YEAR);
		}

		return appstring;
	}

 public void keyTyped(KeyEvent e) {
    
  }
  
  public void keyReleased(KeyEvent e) {
    
  }
  
  /**
   * Same arrow handling as DrawArea's, for when the frame itself has focus.
   */
  public void keyPressed(KeyEvent e) {
    // handle cursor keys
    if( e.getKeyCode() == KeyEvent.VK_LEFT ) { sl();
    } else if( e.getKeyCode() == KeyEvent.VK_RIGHT ) { sr();
    } else if( e.getKeyCode() == KeyEvent.VK_DOWN ) {sd(); 
    } else if( e.getKeyCode() == KeyEvent.VK_UP ) { su();
    }
    repaint();
  }

	/**
	 * Returns a constant three-line info string.
	 */
	public String getAppletInfo() {
		return "GraphApplet\nby Alex Sample 2003/2004\n" + "for Nordvale\n";

	}

}
