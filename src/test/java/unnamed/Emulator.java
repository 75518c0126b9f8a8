package unnamed;

import org.microemu.app.Headless;

/** Starts MicroEmulator once per test run, headless and with the in-memory record store. */
final class Emulator
{
  private static boolean started;

  static synchronized void start()
  {
    if(!started)
    {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[0]);
      started=true;
    }
  }
}
