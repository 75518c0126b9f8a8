package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest
{
  @Test
  public void logosSoundPromptAndIntroLeadToTheMainMenu() throws Exception
  {
    Game.start();
    Game.waitForScreen(42, 0, 20000);
    Game.press(Game.RIGHT_SOFT);
    // "No" mutes the music and keeps the choice in the media_state record.
    Game.waitForScreen(28, 0, 5000);
    assertEquals((byte)0, Game.gameClass("MediaPlayerHelper").getMethod("getVolume", byte.class).invoke(null, (byte)1));
    Game.waitFor("the main menu", new Game.Condition()
    {
      public boolean holds()
      {
        return Game.screen()==4&&Game.menu()==1&&Game.var(73)==1;
      }
    }, 30000);
    // No save yet: the menu lists its items without "continue".
    assertTrue(Game.var(34)<0);
  }
}
