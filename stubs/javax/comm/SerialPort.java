/*
 * Stand-in for javax.comm, which no registry serves: an open serial port, handing the real work
 * to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
  public final static int DATABITS_8 = 8;
  public final static int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
  public final static int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
  com.fazecast.jSerialComm.SerialPort myPort;
  boolean notifyOnData = false;

  SerialPort( com.fazecast.jSerialComm.SerialPort port) {
    myPort = port;
  }

  public void setSerialPortParams( int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
    if (!myPort.setComPortParameters( baud, dataBits, stopBits, parity)) throw new UnsupportedCommOperationException();
  }

  public void notifyOnDataAvailable( boolean enable) {
    notifyOnData = enable;
  }

  public void addEventListener( SerialPortEventListener listener) throws TooManyListenersException {
    SerialPort serialPort = this;
    // This stub registers for data-available events only; javax.comm can also report other event
    // types, such as output buffer empty or line-state changes, which this stub never delivers.
    boolean added = myPort.addDataListener( new SerialPortDataListener() {
      public int getListeningEvents() {
        return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
      }
      public void serialEvent( com.fazecast.jSerialComm.SerialPortEvent event) {
        if (notifyOnData) listener.serialEvent( new SerialPortEvent( serialPort, SerialPortEvent.DATA_AVAILABLE));
      }
    });
    if (!added) throw new TooManyListenersException();
  }

  public InputStream getInputStream() throws IOException {
    return myPort.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return myPort.getOutputStream();
  }

  public void close() {
    myPort.removeDataListener();
    myPort.closePort();
  }
}
