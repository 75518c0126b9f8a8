package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest
{
  private static int room()
  {
    return ((Integer)Game.get(Game.game(), "roomId")).intValue();
  }

  private static void dump(String what)
  {
    Object g=Game.game();
    Object[] enemies=(Object[])Game.get(g, "enemies");
    String e="";
    if(enemies!=null)
      for(int i=0; i<enemies.length; i++)
        if(enemies[i]!=null)
          e+=" [lv"+Game.get(enemies[i], "levelIndex")+" x"+Game.get(enemies[i], "x")+" hp"+((int[])Game.get(enemies[i], "hp"))[0]
            +" act"+((int[])Game.get(enemies[i], "actions"))[0]+" a"+Game.get(enemies[i], "active")+" a2"+Game.get(enemies[i], "active2")+"]";
    System.out.println(what+": gs "+Game.screen()+"/"+Game.menu()+" room "+room()+" x "+Game.hero("x")+" y "+Game.hero("y")
      +" v22 "+Game.var(22)+" v4 "+Game.var(4)+" ev "+((int[])Game.get(g, "eventId"))[0]+" page "+Game.get(g, "pageIndex")+e);
  }

  @Test
  public void a_explore() throws Exception
  {
    Game.toMainMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.waitForScreen(27, 1, 5000);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.RIGHT_SOFT);
    Game.waitForScreen(7, 0, 30000);
    for(int i=0; i<140; i++)
    {
      dump("t"+i);
      Object[] en=(Object[])Game.get(Game.game(), "enemies");
      if(Game.var(44)==1)
        Game.press(Game.FIRE);
      else if(room()>=1&&en!=null&&en.length>0&&en[0]!=null&&((Boolean)Game.get(en[0], "active2")).booleanValue())
      {
        Game.hold(((Integer)Game.get(en[0], "x")).intValue()<Game.hero("x") ? Game.LEFT : Game.RIGHT, 50);
        Game.press(Game.FIRE);
      }
      else
        Game.hold(Game.RIGHT, 400);
    }
  }
}
