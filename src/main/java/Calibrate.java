/*
 * Lets the user set the lamp colour by hand with three 0 to 255 sliders. Each change repaints a
 * swatch, sends the colour through setColor and shows the levels that were sent. The widgets go
 * into Terminal's own window. setColor is static, so Ambience drives the lamp through the same
 * conversion.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**  calibrate the rgb lamp */
class Calibrate extends Remote implements ChangeListener {
  final static int COL_W = 30;
  final static int COL_H = 250;

  JSlider[] myJSlider;
  JTextField[] myJTextField;
  JComponent myJComponent;
  ImageIcon[] myImageIcon;
  Color myColor;

  Calibrate( Terminal terminal) {
    myTerminal = terminal;
    myJSlider=new JSlider[3];
    myJTextField=new JTextField[3];
    myImageIcon=new ImageIcon[3];
    myImageIcon[0]=new ImageIcon("res/icon.bbr.gif");
    myImageIcon[1]=new ImageIcon("res/icon.bbg.gif");
    myImageIcon[2]=new ImageIcon("res/icon.bbb.gif");
    myColor=new Color(0,0,0);
    myJComponent = new JComponent () {
      public void paintComponent(Graphics g) {
        g.setColor(myColor);
        g.fillRect( 0,0,COL_W,COL_H);
      }
    };
    myJComponent.setMinimumSize(new Dimension(COL_W, COL_H));
    myJComponent.setPreferredSize(new Dimension(COL_W, COL_H));
    // Added to the Terminal window; Terminal removes these on Stop and keeps only its toolbar.
    myTerminal.myContainer.add("West",myJComponent);
    JPanel panel=new JPanel();
    panel.setLayout( new GridLayout(1,3,1,1));
    for (int i=0; i<3; i++) {
      myJSlider[i]=new JSlider( JSlider.VERTICAL, 0, 255, 0);
      myJSlider[i].setPaintLabels(true);
      myJSlider[i].setMajorTickSpacing( 50);
      myJSlider[i].setMinorTickSpacing( 25);
      myJSlider[i].setPaintTicks(true);
      myJSlider[i].addChangeListener(this);
      panel.add(myJSlider[i]);
    }
    myTerminal.myContainer.add("Center",panel);
    panel=new JPanel();
    panel.setLayout( new GridLayout(1,3,1,1));
    for (int i=0; i<3; i++) {
      JPanel sub=new JPanel();
      sub.setLayout(new FlowLayout());
      sub.add(new JLabel(" ",myImageIcon[i],SwingConstants.RIGHT));
      myJTextField[i]=new JTextField(4);
      sub.add(myJTextField[i]);
      panel.add(sub);
    }
    myTerminal.myContainer.add("South",panel);
    myTerminal.myJFrame.setSize( Terminal.WIDTH, COL_H+100);
    myTerminal.myJFrame.validate();
    myTerminal.debug=0;
    myThread = new Thread(this);
    myThread.start();
  }
 
  /**
   * Hold the last levels computed by setColor, which stateChanged reads afterwards.
   */
  static double col_r=0,col_g=0,col_b=0;
  /**
   * Builds a four-byte lamp command: 255, then three levels. Red and blue are divided by 14. All
   * three are then scaled by sqrt(256 / max), so the strongest becomes 16*sqrt(max). Each is
   * inverted as 254 minus the value, floored at 0. For (0,100,0): factor 1.6, green 160, sent as
   * (254,94,254).
   */
  static void setColor( int r, int g, int b) {
    byte[] bytes = new byte[4];
    bytes[0]=(byte)255;
    col_r=r;
    col_g=g;
    col_b=b;
    col_r/=14.0d; col_g/=01.0d; col_b/=14.0d; // per-channel correction
    double hue=Math.max(Math.max(col_r,col_g),col_b);
    // Black skips scaling, so there is no division by zero.
    if (0.01d<hue) {
      hue=Math.sqrt(256.0d/hue);
        col_r*=hue;
        col_g*=hue;
        col_b*=hue;
    }
    System.out.println("("+r+","+g+","+b+") => ("+Math.round(col_r)+","+Math.round(col_g)+","+Math.round(col_b)+")");
    col_r=Math.max(254.0-col_r,0.0);
    col_g=Math.max(254.0-col_g,0.0);
    col_b=Math.max(254.0-col_b,0.0);
    bytes[1]=(byte)col_r;
    bytes[2]=(byte)col_g;
    bytes[3]=(byte)col_b;
    myTerminal.write(bytes);
  }
  
  public void stateChanged(ChangeEvent ev) {
    int r = myJSlider[0].getValue();
    int g = myJSlider[1].getValue();
    int b = myJSlider[2].getValue();
    myColor = new Color(r,g,b);
    setColor( r, g, b);
    // Shows the inverted levels actually sent, not the slider values.
    myJTextField[0].setText(""+Math.round(col_r));
    myJTextField[1].setText(""+Math.round(col_g));
    myJTextField[2].setText(""+Math.round(col_b));
    myJComponent.repaint();
    try {
      // sleep is static, so this blocks the Swing event thread for 25 ms after each change.
      myThread.sleep( 25);
    } catch (InterruptedException ie) { System.out.println( ie); }
  } // stateChanged

  /**
   * Only keeps the mission thread alive until Terminal clears isLaunched, which the Stop handler
   * waits for.
   */
  public void run() {
    while (myTerminal.isLaunched) {
      try {
        myThread.sleep( 125);
      } catch (InterruptedException ie) { System.out.println( ie); }
    }
  }
 
};
