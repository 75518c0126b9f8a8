package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the game canvas once and shows it. The canvas runs its own loop
 * thread and calls destroyApp(true) and notifyDestroyed() when that loop ends.
 */
public class GameMIDlet extends MIDlet
{
  /**
   * Game-centre and recommended-game links, opened through platformRequest. Their values are
   * not in the code: plain placeholders on this machine.
   */
  public static String GameCenterName="\u6e38\u620f\u4e2d\u5fc3";
  public static String GameCenterUrl="http://localhost/gamecenter";
  public static String Tj1Url="http://localhost/tj1";
  public static String Tj2Url="http://localhost/tj2";
  public static String Tj3Url="http://localhost/tj3";

  private GameMenuCanvas canvas;

  protected void startApp()
  {
    if(canvas==null)
    {
      canvas=new GameMenuCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
