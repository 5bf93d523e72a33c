/* Stand-in for javax.comm, which no registry serves: an event of a SerialPort. */
package javax.comm;

public class SerialPortEvent extends java.util.EventObject {
  public final static int DATA_AVAILABLE = 1;
  int myEventType;

  public SerialPortEvent( SerialPort serialPort, int eventType) {
    super( serialPort);
    myEventType = eventType;
  }

  public int getEventType() {
    return myEventType;
  }
}
