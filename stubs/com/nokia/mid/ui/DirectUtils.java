/*
 * Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics that fills polygons with
 * an ARGB colour on a MIDP Graphics, blending through drawRGB so that the alpha is kept.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics()
    {
      public void fillPolygon(int xPoints[], int xOffset, int yPoints[], int yOffset, int nPoints, int argbColor)
      {
        int minX=Integer.MAX_VALUE, minY=Integer.MAX_VALUE, maxX=Integer.MIN_VALUE, maxY=Integer.MIN_VALUE;
        for(int i=0; i<nPoints; i++)
        {
          minX=Math.min(minX, xPoints[i]+xOffset);
          maxX=Math.max(maxX, xPoints[i]+xOffset);
          minY=Math.min(minY, yPoints[i]+yOffset);
          maxY=Math.max(maxY, yPoints[i]+yOffset);
        }
        // Only the part inside the clip is filled.
        minX=Math.max(minX, g.getClipX());
        minY=Math.max(minY, g.getClipY());
        maxX=Math.min(maxX, g.getClipX()+g.getClipWidth());
        maxY=Math.min(maxY, g.getClipY()+g.getClipHeight());
        int w=maxX-minX, h=maxY-minY;
        if(nPoints<3||w<=0||h<=0)
        {
          return;
        }
        int rgb[]=new int[w*h];
        for(int row=0; row<h; row++)
        {
          // Even-odd rule at the pixel centre of each cell.
          double cy=minY+row+0.5;
          for(int col=0; col<w; col++)
          {
            double cx=minX+col+0.5;
            boolean inside=false;
            for(int i=0, j=nPoints-1; i<nPoints; j=i++)
            {
              double xi=xPoints[i]+xOffset, yi=yPoints[i]+yOffset;
              double xj=xPoints[j]+xOffset, yj=yPoints[j]+yOffset;
              if((yi>cy)!=(yj>cy)&&cx<(xj-xi)*(cy-yi)/(yj-yi)+xi)
              {
                inside=!inside;
              }
            }
            if(inside)
            {
              rgb[row*w+col]=argbColor;
            }
          }
        }
        g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
      }
    };
  }
}
