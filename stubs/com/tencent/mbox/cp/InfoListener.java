/*
 * Stand-in for the QQ MBox SDK's callback interface: the client reports each answer here.
 */
package com.tencent.mbox.cp;

public interface InfoListener
{
  void notify(int action, ResponseInfo info);
}
