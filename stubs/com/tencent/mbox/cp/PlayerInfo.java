/*
 * Stand-in for the QQ MBox SDK's ranking row: a player's score and nickname.
 */
package com.tencent.mbox.cp;

public class PlayerInfo
{
  public int score;
  public String nickName;

  public PlayerInfo(String nickName, int score)
  {
    this.nickName=nickName;
    this.score=score;
  }
}
