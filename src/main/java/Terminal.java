/*
 * Shows a toolbar for choosing a mission, a serial port and a baud rate, and toggles between
 * launched and stopped with the Launch and Stop buttons. Launch opens the port, then constructs
 * the mission, which runs on its own thread and sends data through write, print and println.
 * Incoming bytes are stored by serialEvent in a MOD-byte ring buffer. The serial event thread
 * advances head, and readers consume input by advancing tail through clear. Stop clears
 * isLaunched, waits for the mission thread to end, closes the port and cuts the window back to its
 * toolbar.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/** serial terminal that launches a mission */
public class Terminal implements ActionListener, SerialPortEventListener {
  /**
   * Index 1, Community, is selected at startup.
   */
  final static String[] _TYPES = {"Ambience","Community","Calibrate" };
  final static String[] _BAUDS = { "9600","19200","38400" };
  final static int WIDTH = 400; // window.width

  JFrame myJFrame;
  Container myContainer;
  Remote myRemote;
  
  JButton[] myJButton;
  final static int START=0, YIELD=1;
  JComboBox[] myJComboBox;
  /**
   * Indexes into myJComboBox.
   */
  final static int TYPES=2, PORTS=0, BAUDS=1;
  /**
   * Mission threads poll this as their loop condition; volatile so they see Stop.
   */
  volatile boolean isLaunched=false;
  long atLaunch;
  final static int TIMEOUT_OPEN = 2000; //millisecond
  
  CommPortIdentifier myCommPortIdentifier;
  SerialPort mySerialPort;
  OutputStream myOutputStream;
  PrintWriter myPrintWriter;
  InputStream myInputStream;
  volatile byte[] buffer;
  
  public static void main( String[] arguments) {
    new Terminal();
  } // main

  public Terminal() {
    myJFrame = new JFrame("Terminal");
    myJButton = new JButton[2];
    myJComboBox = new JComboBox[3];
    myContainer = new Container();
    myContainer.setLayout(new BorderLayout());
    JToolBar toolBar = new JToolBar();
    myJComboBox[TYPES]=new JComboBox(_TYPES);
    myJComboBox[TYPES].setToolTipText("choose mission");
    myJComboBox[TYPES].addActionListener( this);
    toolBar.add( myJComboBox[TYPES]);
    toolBar.addSeparator();
    myJComboBox[PORTS] = new JComboBox();
    myJComboBox[PORTS].setToolTipText("select serial port");
    for (Enumeration ene=CommPortIdentifier.getPortIdentifiers(); ene.hasMoreElements();) {
      CommPortIdentifier cpi = (CommPortIdentifier)ene.nextElement();
      if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
        myJComboBox[PORTS].addItem( cpi.getName());
      }
    }
    myJComboBox[PORTS].addItem( "void");
    myJComboBox[PORTS].addItem( "void");
    myJComboBox[PORTS].addItem( "void");
    toolBar.add( myJComboBox[PORTS]);
    toolBar.add( new JLabel(" "));
    myJComboBox[BAUDS]=new JComboBox(_BAUDS);
    myJComboBox[BAUDS].setToolTipText("choose baud rate of serial communication");
    toolBar.add( myJComboBox[BAUDS]);
    toolBar.addSeparator();
    myJButton[START]=new JButton("Launch",new ImageIcon("res/icon.lc0.gif"));
    myJButton[START].setToolTipText("launch mission");
    myJButton[START].addActionListener( this);
    toolBar.add(myJButton[START]);
    myJButton[YIELD]=new JButton("Stop",new ImageIcon("res/icon.lc1.gif"));
    myJButton[YIELD].setEnabled(false);
    myJButton[YIELD].setToolTipText("terminate mission");
    myJButton[YIELD].addActionListener( this);
    toolBar.add(myJButton[YIELD]);
    myContainer.add("North",toolBar);
    // Starts on Community, the first port and 19200 baud. This fires actionPerformed, which
    // changes nothing because Community is not Ambience.
    myJComboBox[TYPES].setSelectedIndex(1);
    myJComboBox[PORTS].setSelectedIndex(0);
    myJComboBox[BAUDS].setSelectedIndex(1);
    myJFrame.getContentPane().add( myContainer);
    myJFrame.addWindowListener(
      new WindowAdapter() { public void windowClosing( WindowEvent ev) { System.exit( 0); } }
    );
    myJFrame.setLocation(450, 200);
    myJFrame.setSize( WIDTH, 56);
    myJFrame.setVisible(true);
  } // Terminal

  public void actionPerformed( ActionEvent ev) {
    if (ev.getSource()==myJButton[START] || ev.getSource()==myJButton[YIELD]) { // Launch or Stop button
      // Opened before the mission is built, because mission threads write as soon as they start.
      // A port not found or in use returns before the flip and leaves the terminal stopped.
      if (!isLaunched && !serialPortOpen()) return;
      // Runs before the flip, so launching disables the choices and Launch, and stopping
      // re-enables them.
      myJComboBox[TYPES].setEnabled( isLaunched);
      myJComboBox[PORTS].setEnabled( isLaunched);
      myJComboBox[BAUDS].setEnabled( isLaunched);
      myJButton[START].setEnabled( isLaunched);
      isLaunched=!isLaunched;
      myJButton[YIELD].setEnabled( isLaunched);
      if (isLaunched) {
        atLaunch=System.currentTimeMillis();
        // Ambience and Community both run Ambience, reading local photos or web photos
        // respectively.
        if ("Ambience".equals(myJComboBox[TYPES].getSelectedItem())) myRemote = new Ambience ( this, true );
        if ("Community".equals(myJComboBox[TYPES].getSelectedItem())) myRemote = new Ambience ( this, false );
        if ("Calibrate".equals(myJComboBox[TYPES].getSelectedItem())) myRemote = new Calibrate ( this );
      } else { // !isLaunched
        // Spins on the event thread until the mission's run loop sees isLaunched false and
        // returns.
        while (myRemote.myThread.isAlive()) { } // wait for the mission to end
        serialPortClose();
        // Index 0 is the toolbar; everything a mission added after it is removed.
        for ( int i=myContainer.getComponentCount()-1; i>0; i--) { // remove all added components ...
          myContainer.remove(i);
        }
        myJFrame.setSize(WIDTH, 56);
      }
    }
    // Choosing Ambience restores the first port and 19200 baud.
    if (ev.getSource()==myJComboBox[TYPES]) { // when switching... 
      if ("Ambience".equals(myJComboBox[TYPES].getSelectedItem())) {
        myJComboBox[PORTS].setSelectedIndex(0);
        myJComboBox[BAUDS].setSelectedIndex(1);
      }
    }
  } // actionPerformed

  volatile int tail=0, head=0;
  int debug=0;
  /**
   * Ring buffer size; the unread count is taken modulo this, so head equal to tail means empty.
   */
  public final static int MOD=2048;

  /**
   * Opens the chosen port with a TIMEOUT_OPEN wait and sets 8 data bits, 1 stop bit and no parity.
   * It registers this object for data-available events and wraps the output in a PrintWriter for
   * text. A port that is not found or is in use is printed and returns false; each other
   * exception is printed and the next step still runs.
   */
  boolean serialPortOpen() {
    int baud = Integer.parseInt( (String)myJComboBox[BAUDS].getSelectedItem());
    buffer=new byte[MOD];
    head=tail=0;
    try {
      myCommPortIdentifier = CommPortIdentifier.getPortIdentifier( (String)myJComboBox[PORTS].getSelectedItem());
    } catch (NoSuchPortException nospe) { System.out.println( nospe); return false; }
    try {
      mySerialPort = (SerialPort)myCommPortIdentifier.open( "noname", TIMEOUT_OPEN);
      System.out.println("serial port "+myJComboBox[PORTS].getSelectedItem()+" open");
    } catch (PortInUseException piue) { System.out.println( piue); return false; }
    System.out.println("baud rate "+baud);
      try {
      mySerialPort.setSerialPortParams( baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
    } catch (UnsupportedCommOperationException ucoe) { System.out.println(ucoe); }
    mySerialPort.notifyOnDataAvailable( true);
    try {
      mySerialPort.addEventListener( this);
    } catch (TooManyListenersException tmle) { System.out.println(tmle); }
    try {
      myOutputStream=mySerialPort.getOutputStream();
      myInputStream = mySerialPort.getInputStream();
    } catch (IOException ioe1) { System.out.println( ioe1); }
    myPrintWriter = new PrintWriter( myOutputStream);
    return true;
  }

  void serialPortClose() {
    try {
      // The first IOException is printed and ends the closing sequence; the port itself is
      // closed all the same.
      myOutputStream.flush();
      myOutputStream.close();
      myPrintWriter.flush();
      myPrintWriter.close();
      myInputStream.close();
      mySerialPort.close();
      System.out.println("serial port closed");
    } catch (IOException ioe2) { System.out.println( ioe2); mySerialPort.close(); }
  }

  // read input into the ring buffer, called by the serial port
  public synchronized void serialEvent( SerialPortEvent serialPortEvent) {
    if (serialPortEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
      try { 
        // Takes everything available and appends it at head, wrapping at MOD. With debug above 2,
        // each byte is printed as 0 to 255.
        byte[] readBuffer = new byte[myInputStream.available()];
        myInputStream.read(readBuffer);
        for (int i=0; i<readBuffer.length; i++ ) {
          buffer[head++]=readBuffer[i];
          head%=MOD;
          if (2<debug) {int k=readBuffer[i]; if (readBuffer[i]<0) k+=256; System.out.print(""+k+".");}
        }
        if (2<debug) System.out.println("");
      } catch (IOException ioe3) { System.out.println( ioe3); }
    }
  } // serialEvent

  // write output to serial
  void write( byte[] buffer) {
    try {
      // Raw bytes go out unchanged and are flushed at once; Calibrate.setColor sends its four-byte
      // command this way.
      myOutputStream.write( buffer);
      myOutputStream.flush();
    } catch (IOException ioe) { System.out.println( ioe); }
  }

  void print( String string) {
    // The PrintWriter encodes text with the platform default charset; flushing sends each string
    // immediately.
    myPrintWriter.print( string);
    myPrintWriter.flush();
  }

  void println( String string) {
    myPrintWriter.println( string);
    myPrintWriter.flush();
  }

  // read input, not a serial Event
  synchronized int[] read() {
    int[] interim;
    // With head 5 and tail 2040, head minus tail is -2035, plus 2048 gives 13 unread bytes.
    int inlen=(head-tail);
    if (inlen<0) inlen+=MOD;
    interim=new int[inlen];
    for (int i=0; i<interim.length; i++) {
      // Copies without consuming; tail moves only through clear.
      interim[i] = buffer[(tail+i)%MOD];
      if (interim[i]<0) interim[i]+=256; // unsigned
    }
    if (1<debug && 0<inlen) System.out.println( "read["+inlen+"]");
    return interim;
  }

  // drop the first redun bytes of input
  synchronized void clear(int redun) {
    // Consumes redun bytes after a read; tail wraps at MOD like head.
    tail+=redun;
    tail%=MOD;
  }

  synchronized int length() {
    // Same count as read's inlen, with MOD added first so the value is never negative.
    return (head+MOD-tail)%MOD;
  }

  synchronized void clear() {
    if (2<debug) System.out.println("<"+(head+MOD-tail)%MOD+">");
    // Discards all unread input.
    tail=head;
  }

  String format( int[] using) {
    String list = "";
    for (int i=0; i<using.length; i++) {
      // One char per int, so values from read map to characters 0 to 255.
      list += (char)using[i];
    }
    return list;
  }

};
