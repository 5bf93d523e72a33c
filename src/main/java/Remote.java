/** base of the missions launched by Terminal */
abstract class Remote implements Runnable {
  /**
   * Static, so every mission and Calibrate.setColor share one Terminal.
   */
  static Terminal myTerminal;
  Thread myThread;
  Remote() { }
};
