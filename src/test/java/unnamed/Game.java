package unnamed;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless, the way the emulator loads it (its own class
 * loader, so the game finds its resources), and drives it through the emulator's key events.
 * The game's objects are reached by reflection, since they live in the MIDlet's class loader.
 */
final class Game
{
  static final int UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4, FIRE=-5, LEFT_SOFT=-6, RIGHT_SOFT=-7;

  private static MIDlet midlet;

  static synchronized void start()
  {
    if(midlet==null)
    {
      System.setProperty("java.awt.headless", "true");
      // The phone the game is made for, as in the README start command.
      Headless.main(new String[] { "--resizableDevice", "240", "320", "unnamed.GameMIDlet" });
      midlet=MIDletBridge.getCurrentMIDlet();
    }
  }

  /** True once the MIDlet has called notifyDestroyed (the emulator has let it go). */
  static boolean ended()
  {
    return MIDletBridge.getMIDletContext(midlet)==null;
  }

  /** Launches the MIDlet again after it has ended, as the emulator would: a fresh class loader. */
  static void restart() throws Exception
  {
    Field instance=Common.class.getDeclaredField("instance");
    instance.setAccessible(true);
    ((Common)instance.get(null)).initMIDlet(true);
    midlet=MIDletBridge.getCurrentMIDlet();
  }

  /** The current displayable, or null once the MIDlet has ended. */
  static Object canvas()
  {
    try
    {
      return ended() ? null : Display.getDisplay(midlet).getCurrent();
    } catch(NullPointerException e)
    {
      // The MIDlet ended between the two calls.
      return null;
    }
  }

  static Object game()
  {
    return get(canvas(), "game");
  }

  /** gameState[0], or -1 before the canvas is shown. */
  static int screen()
  {
    return canvas()==null ? -1 : ((int[])get(game(), "gameState"))[0];
  }

  static int menu()
  {
    return canvas()==null ? -1 : ((byte[])get(game(), "menuState"))[0];
  }

  static short var(int index)
  {
    return ((short[])get(game(), "vars"))[index];
  }

  /** A class of the game as the MIDlet's class loader holds it. */
  static Class gameClass(String name) throws ClassNotFoundException
  {
    return midlet.getClass().getClassLoader().loadClass("unnamed."+name);
  }

  static void press(int key) throws InterruptedException
  {
    DisplayAccess display=MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(key);
    Thread.sleep(150);
    display.keyReleased(key);
    Thread.sleep(100);
  }

  /** Holds a key down for the given time, as a player keeping it pressed. */
  static void hold(int key, long millis) throws InterruptedException
  {
    DisplayAccess display=MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(key);
    Thread.sleep(millis);
    display.keyReleased(key);
    Thread.sleep(100);
  }

  /** A number field of the game's player (x, y, facing ...). */
  static int hero(String field)
  {
    return ((Number)get(get(game(), "player"), field)).intValue();
  }

  interface Condition
  {
    boolean holds();
  }

  /**
   * Holds a key down until the condition holds (menus that read keys one frame in four, or a
   * key that ends the MIDlet), then lets it go.
   */
  static void hold(int key, Condition until) throws InterruptedException
  {
    DisplayAccess display=MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(key);
    try
    {
      waitFor("key "+key+" to act", until, 5000);
    } finally
    {
      if(!ended())
      {
        display.keyReleased(key);
      }
    }
    Thread.sleep(50);
  }

  static void waitFor(String what, Condition condition, long millis) throws InterruptedException
  {
    long end=System.currentTimeMillis()+millis;
    while(!condition.holds())
    {
      if(System.currentTimeMillis()>end)
      {
        throw new AssertionError("timed out waiting for "+what+" (screen "+screen()+", menu "+menu()+")");
      }
      Thread.sleep(50);
    }
  }

  static void waitForScreen(final int screen, final int menu, long millis) throws InterruptedException
  {
    waitFor("screen "+screen+"/"+menu, new Condition()
    {
      public boolean holds()
      {
        return screen()==screen&&menu()==menu;
      }
    }, millis);
  }

  /** Walks with short presses until the hero's x passes the given one. */
  static void walkTo(int x) throws InterruptedException
  {
    for(int i=0; i<60&&(hero("x")<x-4||hero("x")>x+4); i++)
    {
      if(var(44)==1)
        turnPage();
      else
        hold(hero("x")<x ? RIGHT : LEFT, 100);
    }
  }

  /** Fire once the open dialogue takes keys. */
  static void turnPage() throws InterruptedException
  {
    waitFor("the dialogue to take keys", new Condition()
    {
      public boolean holds()
      {
        return var(47)==1&&var(68)==0&&var(124)<=0;
      }
    }, 5000);
    press(FIRE);
  }

  /** At the way at x, fire asks "go there?" (event 202), fire travels to the given stage. */
  static void takeWay(int x, final int stage) throws InterruptedException
  {
    walkTo(x);
    for(int i=0; i<5&&((int[])get(game(), "eventId"))[0]!=202; i++)
    {
      press(FIRE);
      Thread.sleep(1000);
    }
    turnPage();
    waitFor("stage "+stage, () -> ((Integer)get(game(), "stage")).intValue()==stage&&screen()==7, 40000);
  }

  /** Answers the sound prompt and waits until the main menu takes keys. */
  static void toMainMenu(int soundAnswer) throws InterruptedException
  {
    start();
    waitForScreen(42, 0, 20000);
    press(soundAnswer);
    waitFor("the main menu", new Condition()
    {
      public boolean holds()
      {
        return screen()==4&&menu()==1&&var(73)==1;
      }
    }, 30000);
  }

  static Object get(Object object, String name)
  {
    for(Class c=object.getClass(); c!=null; c=c.getSuperclass())
    {
      try
      {
        Field field=c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
      } catch(NoSuchFieldException e)
      {
      } catch(IllegalAccessException e)
      {
        throw new RuntimeException(e);
      }
    }
    throw new RuntimeException("no field "+name+" in "+object.getClass());
  }
}
