/*
 * Stand-in for javax.comm, which no registry serves: names the serial ports that jSerialComm
 * finds, after those listed in the system property javax.comm.ports (comma separated paths,
 * such as the link of a pseudo-terminal), and opens them.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
  public final static int PORT_SERIAL = 1;
  String myName;

  CommPortIdentifier( String name) {
    myName = name;
  }

  public static Enumeration getPortIdentifiers() {
    Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
    for (String name : System.getProperty( "javax.comm.ports", "").split(",")) {
      if (!name.isEmpty()) ports.add( new CommPortIdentifier( name));
    }
    for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
      ports.add( new CommPortIdentifier( port.getSystemPortPath()));
    }
    return ports.elements();
  }

  public static CommPortIdentifier getPortIdentifier( String name) throws NoSuchPortException {
    for (Enumeration ene=getPortIdentifiers(); ene.hasMoreElements();) {
      CommPortIdentifier cpi = (CommPortIdentifier)ene.nextElement();
      if (cpi.myName.equals( name)) return cpi;
    }
    throw new NoSuchPortException();
  }

  public int getPortType() {
    return PORT_SERIAL;
  }

  public String getName() {
    return myName;
  }

  public SerialPort open( String owner, int timeout) throws PortInUseException {
    com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort( myName);
    if (!port.openPort()) throw new PortInUseException();
    return new SerialPort( port);
  }
}
