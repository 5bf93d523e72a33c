/*
 * Drives Terminal as a user would, on the port of the lamp stand-in (stubs/lamp.py), and reads
 * what the lamp receives. Runs from the project root under a display (Xvfb).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test builds its own Terminal, while one lamp process, its frame queue and the copy of
 * console output are shared by all tests; stop() after each test yields a launched Terminal so the
 * next test can open the lamp port again.
 */
public class TerminalTest {
  /**
   * Absolute path of the port the lamp script is started on; startLamp also puts it in
   * javax.comm.ports so the port list offers it.
   */
  final static String LAMP = new File("target/lamp").getAbsolutePath();
  final static String PAGE = "http://www.fotocommunity.de/pc/pc/channel/2/extra/new/display/";
  final static String PHOTO = "http://img.fotocommunity.com/photos/";
  /**
   * Last lamp frame of each photo's fade: its mean colour without the white band on top and
   * the black borders of the frame, as setColor converts it.
   */
  final static Map<String,String> FADED = Map.of(
    "red.jpg", "255 220 155 247", "green.jpg", "255 250 61 248", "blue.jpg", "255 248 134 226");
  static Process myLamp;
  /**
   * Holds each line the lamp prints after its first one, filled by the reader thread in startLamp.
   */
  static BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
  /**
   * Collects everything written to System.out since startLamp and is never reset, so until()
   * searches the output of all tests run so far.
   */
  static ByteArrayOutputStream printed = new ByteArrayOutputStream();
  Terminal terminal;

  @BeforeClass
  public static void startLamp() throws Exception {
    myLamp = new ProcessBuilder( "python3", "stubs/lamp.py", LAMP).start();
    BufferedReader reader = new BufferedReader( new InputStreamReader( myLamp.getInputStream()));
    // Skips the lamp's first line so that frames holds only frames.
    reader.readLine(); // lamp on LAMP
    // Reads lamp lines until its output closes; it is a daemon so it does not keep the JVM alive
    // after the tests end.
    Thread thread = new Thread( () -> {
      try {
        for (String line; (line = reader.readLine()) != null; ) frames.add( line);
      } catch (IOException ioe) { }
    });
    thread.setDaemon( true);
    thread.start();
    System.setProperty( "javax.comm.ports", LAMP);
    PrintStream console = System.out;
    // Echoes each byte to the real console and also keeps it in printed, so tests can both watch
    // and check the program's messages.
    System.setOut( new PrintStream( new OutputStream() {
      public void write( int b) { console.write( b); printed.write( b); }
    }, true));
  }

  @AfterClass
  public static void stopLamp() {
    myLamp.destroy();
  }

  @After
  public void stop() throws Exception {
    if (terminal.isLaunched) SwingUtilities.invokeAndWait( () -> terminal.myJButton[Terminal.YIELD].doClick());
    terminal.myJFrame.dispose();
  }

  void launch( String mission) throws Exception {
    // Drops frames left by an earlier test, so frame() reads only what this launch sends.
    frames.clear();
    // The Terminal is built and started on the event thread, and invokeAndWait returns only after
    // the Start click has been handled.
    SwingUtilities.invokeAndWait( () -> {
      terminal = new Terminal();
      terminal.myJComboBox[Terminal.TYPES].setSelectedItem( mission);
      terminal.myJButton[Terminal.START].doClick();
    });
  }

  /** Starts the site stand-in on the photos of folder and makes it the program's HTTP proxy. */
  static Process site( String folder) throws IOException {
    Process site = new ProcessBuilder( "python3", "stubs/site.py", folder).start();
    // The port is the fourth space-separated word of the site's first output line: for a line "a b
    // c 8123" it gives "8123".
    String port = new BufferedReader( new InputStreamReader( site.getInputStream())).readLine().split(" ")[3];
    System.setProperty( "http.proxyHost", "localhost");
    System.setProperty( "http.proxyPort", port);
    return site;
  }

  static String frame() throws InterruptedException {
    // poll returns null after 20 seconds without a frame, which fails the assert below.
    String frame = frames.poll( 20, TimeUnit.SECONDS);
    assertNotNull( "lamp frame", frame);
    return frame;
  }

  static String fade() throws InterruptedException {
    String last = null;
    // Reads Ambience.IMG_T frames and returns only the last; each read may wait up to 20 seconds.
    for (int i=0; i<Ambience.IMG_T; i++) last = frame();
    return last;
  }

  static void until( String text) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    // Polls every 50 ms and fails once 20 seconds pass without the text appearing.
    while (!printed.toString().contains( text)) {
      assertTrue( "printed: " + text, System.currentTimeMillis() < end);
      Thread.sleep( 50);
    }
  }

  @Test
  public void startsOnCommunityTheLampPortAnd19200() throws Exception {
    SwingUtilities.invokeAndWait( () -> terminal = new Terminal());
    assertEquals( "Terminal", terminal.myJFrame.getTitle());
    assertEquals( "Community", terminal.myJComboBox[Terminal.TYPES].getSelectedItem());
    JComboBox ports = terminal.myJComboBox[Terminal.PORTS];
    assertEquals( LAMP, ports.getSelectedItem());
    assertEquals( "void", ports.getItemAt( ports.getItemCount()-1));
    assertEquals( "19200", terminal.myJComboBox[Terminal.BAUDS].getSelectedItem());
    assertFalse( terminal.myJButton[Terminal.YIELD].isEnabled());
  }

  @Test
  public void calibrateSendsTheSliderColourAndStopClosesThePort() throws Exception {
    launch( "Calibrate");
    until( "serial port " + LAMP + " open");
    until( "baud rate 19200");
    // The slider change must produce exactly one frame, which the next line checks.
    SwingUtilities.invokeAndWait( () -> ((Calibrate)terminal.myRemote).myJSlider[1].setValue( 100));
    assertEquals( "255 254 94 254", frame());
    assertEquals( "94", ((Calibrate)terminal.myRemote).myJTextField[1].getText());
    SwingUtilities.invokeAndWait( () -> terminal.myJButton[Terminal.YIELD].doClick());
    until( "serial port closed");
    // After Yield the container is expected to hold just one component.
    assertEquals( 1, terminal.myContainer.getComponentCount());
    assertTrue( terminal.myJButton[Terminal.START].isEnabled());
  }

  @Test
  public void launchOnAMissingOrBusyPortLeavesTheTerminalStopped() throws Exception {
    SwingUtilities.invokeAndWait( () -> terminal = new Terminal());
    // Opening the lamp port here first makes the Terminal's own open fail as busy; the loop also
    // tries "void".
    com.fazecast.jSerialComm.SerialPort busy = com.fazecast.jSerialComm.SerialPort.getCommPort( LAMP);
    assertTrue( busy.openPort());
    try {
      for (String port : new String[] { "void", LAMP }) {
        SwingUtilities.invokeAndWait( () -> {
          terminal.myJComboBox[Terminal.PORTS].setSelectedItem( port);
          terminal.myJButton[Terminal.START].doClick();
        });
        assertFalse( port, terminal.isLaunched);
        assertTrue( port, terminal.myJButton[Terminal.START].isEnabled());
        assertTrue( port, terminal.myJComboBox[Terminal.PORTS].isEnabled());
      }
    } finally {
      // Closed in finally so a failed assert does not leave the port busy for later tests.
      busy.closePort();
    }
  }

  @Test
  public void setColorSkipsScalingForBlackAndFloorsLevelsAtZero() throws Exception {
    launch( "Calibrate");
    // setColor is static and is called here off the event thread; each call must yield one frame.
    Calibrate.setColor( 0, 0, 0);
    assertEquals( "255 254 254 254", frame());
    Calibrate.setColor( 255, 255, 255);
    assertEquals( "255 235 0 235", frame());
  }

  @Test
  public void serialInputWrapsAroundTheRingBuffer() throws Exception {
    launch( "Calibrate");
    // With head and tail at MOD-2, the six bytes of "hello\n" fill MOD-2 and MOD-1, then 0 to 3,
    // so head ends at 4.
    terminal.head = terminal.tail = Terminal.MOD - 2;
    // The test expects bytes written to the lamp's input to reach the Terminal through the port,
    // as the wait on length() shows.
    myLamp.getOutputStream().write( "hello\n".getBytes());
    myLamp.getOutputStream().flush();
    long end = System.currentTimeMillis() + 20000;
    while (terminal.length() < 6 && System.currentTimeMillis() < end) Thread.sleep( 50);
    assertEquals( "hello\n", terminal.format( terminal.read()));
    assertEquals( 4, terminal.head);
    // read() is expected to leave the bytes in place, so dropping three of them leaves "lo\n".
    terminal.clear( 3);
    assertEquals( "lo\n", terminal.format( terminal.read()));
    terminal.clear();
    assertEquals( 0, terminal.length());
  }

  @Test
  public void ambienceFadesTheLampToTheFirstPhotosMeanColour() throws Exception {
    launch( "Ambience");
    // Looks up the first name in the directory's listing order, unsorted, so the expected colour
    // depends on that order.
    assertEquals( FADED.get( new File("photos/.").list()[0]), fade());
  }

  @Test
  public void communityShowsTheSitesPhotoAndFollowsTheNextPageLink() throws Exception {
    Process site = site( "photos");
    try {
      String[] photos = new File("photos").list();
      Arrays.sort( photos);
      // Picks index 10675394 modulo the number of sorted files: with 3 photos that is index 2.
      String photo = photos[10675394 % photos.length];
      launch( "Community");
      // The messages are expected in order: the seed page, its photo, then the next page number.
      until( "seed : " + PAGE + "10675395");
      until( "photo: " + PHOTO + photo);
      assertEquals( FADED.get( photo), fade());
      until( "seed : " + PAGE + "10675396");
    } finally {
      site.destroy();
      System.clearProperty( "http.proxyHost");
    }
  }

  @Test
  public void communityGoesOnWithoutPhotosFolderPagePhotoOrSite() throws Exception {
    // With photos renamed away and the site serving an empty folder, the Terminal has neither a
    // local photo nor one on the page.
    File photos = new File("photos"), away = new File("target/photos"), empty = new File("target/empty");
    empty.mkdirs();
    Process site = site( empty.getPath());
    assertTrue( photos.renameTo( away));
    try {
      launch( "Community");
      until( "no photo on the page");
      // Killing the site and waiting for it to exit makes the next request fail with a refused
      // connection.
      site.destroy();
      site.waitFor();
      until( "Connection refused");
      // Gives the remote thread a second to fail after the refused connection before checking it
      // is still alive.
      Thread.sleep( 1000);
      assertTrue( terminal.myRemote.myThread.isAlive());
    } finally {
      // Restores the photos folder, which later tests read.
      away.renameTo( photos);
      site.destroy();
      System.clearProperty( "http.proxyHost");
    }
  }
}
