/* Stand-in for javax.comm, which no registry serves: receives the events of a SerialPort. */
package javax.comm;

public interface SerialPortEventListener extends java.util.EventListener {
  void serialEvent( SerialPortEvent serialPortEvent);
}
