/*
 * Stand-in for the Nokia UI API's FullCanvas (no artifact of it is served): a Canvas that covers
 * the whole screen. Only what the game uses is here; the key and paint callbacks are the plain,
 * overridable ones of Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
