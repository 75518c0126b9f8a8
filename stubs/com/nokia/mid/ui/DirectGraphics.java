/*
 * Stand-in for the Nokia UI API's DirectGraphics: only the ARGB polygon fill the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
  void fillPolygon(int xPoints[], int xOffset, int yPoints[], int yOffset, int nPoints, int argbColor);
}
