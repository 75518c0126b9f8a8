/*
 * Stand-in for the QQ MBox client (the QQ score service cannot be reached here). Uploaded scores
 * are kept in memory, one per nickname, and come back in the ranking, best first. Answers reach
 * the listener through notify: action 3 after an upload (the message is the player's nickname),
 * action 9 when the ranking is ready. startMBox shows a plain box that returns to the game.
 */
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MBoxClient
{
  /** The scores uploaded during this run, shared by every client. */
  private static Vector scores=new Vector();
  private static final String NICKNAME="player";

  private Display display;
  private Displayable screen;
  private InfoListener listener;
  private PlayerInfo ranking[]=new PlayerInfo[0];

  public MBoxClient(MIDlet midlet, Display display, Displayable screen, InfoListener listener,
                    int width, int height, int leftSoftKey, int rightSoftKey, int appId, int appKey,
                    String channel)
  {
    this.display=display;
    this.screen=screen;
    this.listener=listener;
  }

  public void startMBox(int page, int count)
  {
    display.setCurrent(new Alert("MBox", "QQ", null, null), screen);
  }

  public void uploadUserData(int score, String a, int b, int c, String d, String e, String f)
  {
    synchronized(scores)
    {
      for(int i=0; i<scores.size(); i++)
      {
        if(((PlayerInfo)scores.elementAt(i)).nickName.equals(NICKNAME))
        {
          scores.removeElementAt(i);
          break;
        }
      }
      scores.addElement(new PlayerInfo(NICKNAME, score));
    }
    listener.notify(3, new ResponseInfo(0, NICKNAME));
  }

  public void getUserInfo()
  {
  }

  public void requestPlayerInfo(int type, int count, int start)
  {
    synchronized(scores)
    {
      int n=Math.max(0, Math.min(count, scores.size()-start));
      PlayerInfo sorted[]=new PlayerInfo[scores.size()];
      scores.copyInto(sorted);
      for(int i=1; i<sorted.length; i++)
      {
        for(int j=i; j>0&&sorted[j].score>sorted[j-1].score; j--)
        {
          PlayerInfo t=sorted[j];
          sorted[j]=sorted[j-1];
          sorted[j-1]=t;
        }
      }
      ranking=new PlayerInfo[n];
      System.arraycopy(sorted, start, ranking, 0, n);
    }
    listener.notify(9, new ResponseInfo(0, ""));
  }

  public PlayerInfo[] getPlayersInfo()
  {
    return ranking;
  }
}
