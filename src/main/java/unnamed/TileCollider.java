package unnamed;

public class TileCollider
extends Utils
{
  /**
  The tile layers of the map.
  A tile's value shifted right by 3 selects its
  collision type through tileTypeMap.
  */
  public short tileLayers[][][] = new short[6][][];

  /**
  Translates a tile's value shifted right by 3
  (plus one) to its collision type.
  */
  private static byte tileTypeMap[] =
  {
    -1,
    0,
    1,
    2,
    3,
    4,
    5,
    6,
    7,
    8
  };

  /** The width in pixels of a tile on the map. */
  public int tileWidth=20;
  /** The height in pixels of a tile on the map. */
  public int tileHeight=20;

  /** The width of the total map, in pixels. */
  public int mapWidth;
  /** The height of the total map, in pixels. */
  public int mapHeight;

  public int viewWidth=320;

  public int viewHeight=320;

  public int scrollX=0;

  public int scrollY=0;

  public int cursorX=0;

  public int cursorY=0;

  public int moveX=0;

  public int moveY=0;

  public int speed=0;

  public int frameCounter=0;

  public int lives=0;

  public int jumpHeight=17;

  //A number of "static" objects to be reused
  //by the various subroutines.
  private int rectA[]=new int[8];
  private int rectB[]=new int[8];
  private int rectC[]=new int[8];
  private int rectD[]=new int[8];
  private int rectE[]=new int[8];
  private int rectF[]=new int[8];
  private int rectG[]=new int[8];
  private int rectH[]=new int[8];
  private int rectI[]=new int[8];
  private int rectJ[]=new int[8];
  private int rectK[]=new int[8];
  private int rectL[]=new int[8];

  private int tileBoundsA[]=new int[4];
  private int tileBoundsB[]=new int[4];

  private int boxA[]=new int[8];
  private int boxB[]=new int[8];
  private int boxC[]=new int[8];
  private int boxD[]=new int[8];
  private int boxE[]=new int[8];
  private int boxF[]=new int[8];
  private int boxG[]=new int[8];

  /**
  @param direction:
  1 - Up
  2 - Down
  4 - Left
  8 - Right
  @return
  If a map tile that's blocked was encountered, returns
  the tile type plus 1000. Otherwise 3000 is returned.
  */
  protected final int scanPath
                      (
                        //The actor whose direction is being checked.
                        Actor actor,
                        //Dimension and position of the bounding box.
                        int ax, int ay, int aw, int ah,
                        //The map to use for reference.
                        short level[][],
                        //The direction of movement.
                        int direction,
                        //Push the actor out of the tile on contact.
                        boolean resolve
                      )
  {
    // Defaults used only if direction is none of 1, 2, 4 or 8; the box's corner (ax, ay) is then
    // the only point sampled, 2 by 3 times.
    int segments=2;
    int rows=2;
    int scanx=ax;
    int scany=ay;
    switch(direction)
    {
      case 1:
        // Number of 20-pixel tile columns the box spans, rounded up; a 30-pixel-wide box gives
        // 30/20=1 plus 1 for the remainder, so 2.
        segments=aw/20;
        if(aw%20!=0)
          ++segments;
        scanx=ax;
        scany=ay;
        rows=ah/20;
        if(ah%20!=0)
          ++rows;
        break;
      case 2:
        segments=aw/20;
        if(aw%20!=0)
          ++segments;
        scanx=ax;
        // Downward scans start ah-1 pixels above ay, so ay is treated as the bottom edge growing
        // upward here.
        scany=ay-ah+1;
        rows=ah/20;
        if(ah%20!=0)
          ++rows;
        break;
      case 4:
        segments=ah/20;
        if(ah%20!=0)
          ++segments;
        scanx=ax;
        scany=ay;
        rows=aw/20;
        if(aw%20!=0)
          ++rows;
        break;
      case 8:
        segments=ah/20;
        if(ah%20!=0)
          ++segments;
        // Rightward scans start on the box's last pixel column, ax+aw-1.
        scanx=ax+aw-1;
        scany=ay;
        rows=aw/20;
        if(aw%20!=0)
          ++rows;
        break;
    }

    //Scan one relevant tile at a time.
    //Each tile represents a particular type, and would be
    //permitted or not accordingly.
    for(int row=0; row<rows; ++row)
    {
      // The bound is inclusive, so segments+1 samples are taken; the extra one covers the far edge
      // after scanx is clamped to ax+aw.
      for(int i=0; i<=segments; ++i)
      {
        int tileX=scanx;
        // Snap the sample to the left edge of its tile column; for scanx=47 this gives 40.
        tileX-=scanx%20;

        int tileY=scany;
        // Snap down to the last pixel row of the tile; for scany=47 this gives 47+20-7-1=59.
        tileY+=tileHeight-scany%20-1;

        // Samples outside the map are skipped rather than treated as blocked.
        if(tileX>=0&&tileX<mapWidth&&tileY>=0&&tileY<mapHeight)
        {
          // The tile grid is indexed [column][row], and the low 3 bits of the tile value play no
          // part in the collision type.
          int typeIndex=level[tileX/20][tileY/20]>>3;
          // The plus one lets a shifted value of -1 land on index 0, which maps to type -1 and
          // blocks nothing.
          byte tileType=tileTypeMap[typeIndex+1];

          switch(tileType)
          {
            case 0:
              if(rectRelation(ax, ay, aw, ah, tileX, tileY, 20, 20, direction)==1000)
              {
                if(resolve&&actor!=null)
                {
                  fillRectPoints(ax, ay, aw, ah, rectA);
                  fillRectPoints(tileX, tileY, 20, 20, rectB);
                  pushApart(actor, rectA, rectB, direction);
                }
                return tileType+1000;
              }
              break;
            case 1:
              // Type 1 is a rising 45-degree slope, anchored one tile height above tileY.
              if(touchesSlope(resolve?actor:null,ax,ay,aw,ah,tileX,tileY-tileHeight+1,
                  1000, 1000, tileWidth, 0, direction))
                return tileType+1000;
              break;
            case 2:
              // Type 2 is a falling 45-degree slope anchored at tileY.
              if(touchesSlope
                 (
                   resolve?actor:null,
                   ax, ay, aw, ah, tileX, tileY,
                   -1000, 1000, tileWidth,
                   0,
                   direction
                 ))
                return tileType+1000;
              break;
            case 3:
              // Type 3 only stops downward movement, tested against a thin strip at the top of the
              // tile.
              if(direction==2
                 &&rectRelation
                   (
                     ax, ay-ah, aw, 1,
                     tileX, tileY-20,
                     20, 2, direction
                   )<3000)
              {
                //Snug top.
                if(resolve&&actor!=null)
                {
                  fillRectPoints(ax, ay-ah, aw, 1, rectC);
                  fillRectPoints(tileX, tileY-20, 20, 1, rectD);
                  pushApart(actor, rectC, rectD, direction);
                }
                return tileType+1000;
              }
              break;
            case 4:
              // Type 4 only stops upward movement, tested against a 2-pixel strip at the tile's
              // row tileY.
              if(direction==1
                 &&rectRelation(ax, ay, aw, ah, tileX, tileY, 20, 2, direction)<3000)
              {
                //Snug bottom.
                if(resolve&&actor!=null)
                {
                  fillRectPoints(ax, ay, aw, ah, rectE);
                  fillRectPoints(tileX, tileY, 20, 1, rectF);
                  pushApart(actor, rectE, rectF, direction);
                }
                return tileType+1000;
              }
              break;
            case 5:
              //Blocks only sideways movement.
              if((direction==4
                 ||direction==8)
                 &&rectRelation(ax, ay, aw, ah, tileX, tileY, 20, 20, direction)==1000)
              {
                if(resolve&&actor!=null)
                {
                  fillRectPoints(ax, ay, aw, ah, rectG);
                  fillRectPoints(tileX, tileY, 20, 20, rectH);
                  pushApart(actor, rectG, rectH, direction);
                }
                return tileType+1000;
              }
              break;
            case 6:
              // Type 6 blocks movement to the right only, type 7 to the left only.
              if(direction==8
                 &&rectRelation(ax, ay, aw, ah, tileX, tileY, 20, 20, direction)==1000)
              {
                if(resolve&&actor!=null)
                {
                  fillRectPoints(ax, ay, aw, ah, rectI);
                  fillRectPoints(tileX, tileY, 20, 20, rectJ);
                  pushApart(actor, rectI, rectJ, direction);
                }
                return tileType+1000;
              }
              break;
            case 7:
              if(direction==4
                 &&rectRelation(ax, ay, aw, ah, tileX, tileY, 20, 20, direction)==1000)
              {
                if(resolve&&actor!=null)
                {
                  fillRectPoints(ax, ay, aw, ah, rectK);
                  fillRectPoints(tileX, tileY, 20, 20, rectL);
                  pushApart(actor, rectK, rectL, direction);
                }
                return tileType+1000;
              }
              break;
            case 8:
              //Do a simple intersection test.
              if(rectRelation(ax, ay, aw, ah, tileX, tileY, 20, 20, direction)==1000)
                return tileType+1000;
              break;
            default:
              break;
          } // switch (tile number)
        } //if somewhere on map
        switch(direction)
        {
          case 1:
          case 2:
            //Advance to following segments next.
            scanx+=tileWidth;
            // Clamp so the last sample lands on the box's far edge instead of past it.
            if(scanx>ax+aw)
              scanx=ax+aw;
            break;
          case 4:
          case 8:
            //Advance to the scanned horizontal tile
            //in the next row.
            scany-=tileHeight;
            // Horizontal scans step upward through the box and stop at ay-ah.
            if(scany<ay-ah)
              scany=ay-ah;
        }
      } //for i over segments

      //Advance onto the next row to scan.
      switch(direction)
      {
        case 2:
          scany+=tileHeight;
          if(scany>ay+ah)
            scany=ay+ah;
          scanx=ax;
          break;
        case 1:
          scany-=tileHeight;
          if(scany<ay-ah)
            scany=ay-ah;
          scanx=ax;
          break;
        case 4:
          scanx-=tileWidth;
          if(scanx<ax-aw)
            scanx=ax-aw;
          scany=ay;
          break;
        // Rightward scans step one tile column right, at most to ax+aw.
        case 8:
          scanx+=tileWidth;
          if(scanx>ax+aw)
            scanx=ax+aw;
          scany=ay;
      }
    } //for row of the bounding box
    //No tiles in the path were blocked.
    return 3000;
  }

  /**
   * Fills b with x, y, width and height of the actor's current hitbox, mirrored when the actor
   * faces left.
   */
  public static void loadActorBox(Actor a, int b[])
  {
    int roleId=a.roleId;
    int row=a.frameIndex[0];

    // When the frame index is out of range b is left untouched, so it keeps whatever it held
    // before.
    if(row<SpriteData.roleCache[roleId].frameBoxes.length)
    {
      if(row==-1)
      {
        // Frame -1 gives an empty box, which rectRelation always reports as separate.
        b[0]=b[1]=b[2]=b[3]=0;
      } else
      {
        if(a.facing==1)
        {
          b[0]=a.x+SpriteData.roleCache[roleId].frameBoxes[row][1];
        } else
        {
          // Facing left mirrors the offset around a.x; with offset 3 and width 10 the box starts
          // at a.x-13.
          b[0]=a.x-(SpriteData.roleCache[roleId].frameBoxes[row][1]+SpriteData.roleCache[roleId].frameBoxes[row][3]);
        }
        // Box row layout is [unused, x offset, y offset, width, height].
        b[1]=a.y-SpriteData.roleCache[roleId].frameBoxes[row][2];
        b[2]=SpriteData.roleCache[roleId].frameBoxes[row][3];
        b[3]=SpriteData.roleCache[roleId].frameBoxes[row][4];
      }
    }
  }

  /**
  Check if this actor touches the sloped edge of a map cell.
  @param direction
  2 or 8 for an edge with positive xslope,
  2 or 4 for an edge with negative xslope;
  0 uses the actor's moveDirections instead.
  @return true on contact; the actor, if given, is nudged out.
  */
  private boolean touchesSlope
                  (
                    //The actor being checked.
                    Actor a,
                    //The axis-aligned bounding box of the actor.
                    int ax, int ay, int aw, int ah,
                    //The position of the tile.
                    int tileX, int tileY,
                    //The slope of the edge being checked,
                    //1000 = 45 degrees.
                    int xslope, int yslope,
                    //Length of one side of the tile.
                    int side,
                    int constant_distance,
                    int direction
                  )
  {
    fillRectPoints(ax, ay, aw, ah, boxA);

    // A direction of 0 reads a.moveDirections, so a must be non-null in that case.
    if(direction==0)
      direction=a.moveDirections;

    if(xslope>0)
    {
      switch(direction)
      {
        case 2:
          if(boxA[4]<tileX+side
             &&boxA[4]>=tileX)
          {
            //Check with offset along the slope.
            if(boxA[5]<=tileY+2+(boxA[4]-tileX)*1000/xslope)
            {
              if(a!=null)
                a.y+=(boxA[4]-tileX)*1000/xslope-(boxA[5]-tileY)+2;
              return true;
            }
          }
            else
            {
              //Check the far end of the slope.
              if(isInside(tileX+side-1, tileY+side*1000/xslope, boxA))
              {
                if(a!=null)
                  a.y+=tileY+side*1000/xslope-boxA[5]+1;
                return true;
              }
            }
          break;
        case 8:
          if(boxA[5]<tileY+side*1000/xslope
             &&boxA[5]>=tileY)
            {
              //Check with offset along the slope.
              if(boxA[4]>=tileX+1+(boxA[5]-tileY)*xslope/1000)
              {
                if(a!=null)
                  a.y+=(boxA[4]-tileX)*1000/xslope-(boxA[5]-tileY);
                return true;
              }
            }
            else
            {
              //Check the near end of the slope.
              if(isInside(tileX, tileY, boxA))
              {
                if(a!=null)
                  a.x-=boxA[4]-tileX+1;
                return true;
              }
            }
          break;
      }
    } else if(xslope<0)
    {
      switch(direction)
      {
        case 2:
          if(boxA[6]<tileX+side
             &&boxA[6]>tileX)
          {
            //Check with offset along the slope.
            if(boxA[7]<=tileY+2-(boxA[6]-tileX)*1000/-xslope)
            {
              if(a!=null)
                a.y+=tileY-boxA[7]-(boxA[6]-tileX)*1000/-xslope+2;
              return true;
            }
          }
            else
            {
              //Check the near end of the slope.
              if(isInside(tileX, tileY, boxA))
              {
                if(a!=null)
                  a.y+=tileY-boxA[5]+2;
                return true;
              }
            }
          break;
        case 4:
          if(boxA[7]<tileY
             &&boxA[7]>=tileY-side*1000/-xslope)
          {
            //Check with offset along the slope.
            if(boxA[6]<=tileX+(tileY-boxA[7])*-xslope/1000)
            {
              if(a!=null)
                a.y+=tileY-boxA[7]-(boxA[6]-tileX)*-1000/xslope;
              return true;
            }
          }
            else
            {
              //Check the far end of the slope.
              if(isInside(tileX+side-1, tileY-side*1000/-xslope, boxA))
              {
                if(a!=null)
                  a.x+=tileX+side-1-boxA[6]+1;
                return true;
              }
            }
          break;
      }
    }
    return false;
  }

  /**
  @return true if the point is within the rectangle
  whose corner points are packed in a, as filled by fillRectPoints.
  */
  private static boolean isInside(int px, int py, int a[])
  {
    // The test uses the left and right x values from slots 0 and 2, and the y range from slot 5 up
    // to slot 3.
    return(px>=a[0]
         &&px<=a[2]
         &&py>=a[5]
         &&py<=a[3]);
  }

  /**
  @return Returns one of:
  1000 - A and B are intersecting.
  2000 - A and B are touching.
  3000 - A and B are separate.
  */
  protected final int rectRelation
                      (
                        //The bounding box of actor A.
                        int ax, int ay, int aw, int ah,
                        //The bounding box of actor B (or the tile).
                        int bx, int by, int bw, int bh,
                        //The direction of A's movement.
                        int direction
                      )
  {
    fillRectPoints(ax, ay, aw, ah, boxB);
    fillRectPoints(bx, by, bw, bh, boxC);

    // A box with zero width and zero height never collides.
    if((aw==0&&ah==0)||(bw==0&&bh==0))
      return 3000;

    // Slots i<<1 and (i<<1)+1 are the x and y of corner i, as filled by fillRectPoints.
    for(int i=0; i<4; ++i)
      //Are any of A's vertices inside box B?
      if(boxB[i<<1]>=boxC[0]&&boxB[i<<1]<=boxC[2]
         &&boxB[(i<<1)+1]<=boxC[3]&&boxB[(i<<1)+1]>=boxC[5])
        return 1000;
        else
        //Are any of B's vertices inside box A?
        if(boxC[i<<1]>=boxB[0]&&boxC[i<<1]<=boxB[2]
           &&boxC[(i<<1)+1]<=boxB[3]&&boxC[(i<<1)+1]>=boxB[5])
          return 1000;

    //Are all of B's bounds inside box A?
    if(boxC[0]>=boxB[0]&&boxC[2]<=boxB[2]
       &&boxC[1]>=boxB[3]&&boxC[7]<=boxB[5])
      return 1000;

    //Are all of A's bounds inside box B?
    if(boxB[0]>=boxC[0]&&boxB[2]<=boxC[2]
       &&boxB[1]>=boxC[3]&&boxB[7]<=boxC[5])
      return 1000;

    //Are these boxes touching?
    //Check which edges are facing each other.
    switch(direction)
    {
    case 1:
      // Touching means the edges are exactly one pixel apart along the direction of movement and
      // the boxes overlap along the other axis.
      if(boxB[1]==boxC[5]-1
          &&((boxB[0]>=boxC[0]&&boxB[0]<=boxC[2])
             ||(boxB[2]>=boxC[0]&&boxB[2]<=boxC[2])
             ||(boxC[0]>=boxB[0]&&boxC[0]<=boxB[2])
             ||(boxC[2]>=boxB[0]&&boxC[2]<=boxB[2])
             )
          )
        return 2000;
      break;
    case 2:
      if(boxB[5]==boxC[1]+1
          &&((boxB[0]>=boxC[0]&&boxB[0]<=boxC[2])
             ||(boxB[2]>=boxC[0]&&boxB[2]<=boxC[2])
             ||(boxC[0]>=boxB[0]&&boxC[0]<=boxB[2])
             ||(boxC[2]>=boxB[0]&&boxC[2]<=boxB[2])
             )
          )
        return 2000;
      break;
    case 4:
      if(boxB[0]==boxC[2]+1
          &&((boxB[1]<=boxC[1]&&boxB[1]>=boxC[7])
             ||(boxB[7]<=boxC[1]&&boxB[7]>=boxC[7])
             ||(boxC[1]<=boxB[1]&&boxC[1]>=boxB[7])
             ||(boxC[7]<=boxB[1]&&boxC[7]>=boxB[7])
             )
          )
        return 2000;
      break;
    case 8:
      if(boxB[2]==boxC[0]-1
          &&((  (boxC[1]<=boxB[1])
             &&(boxC[1]>=boxB[7])
         )
             ||((boxC[7]<=boxB[1])
                &&(boxC[7]>=boxB[7])
             )
             ||((boxB[1]<=boxC[1])
                &&(boxB[1]>=boxC[7])
             )
             ||((boxB[7]<=boxC[1])
                &&(boxB[7]>=boxC[7])
                     )
             )
          )
        return 2000;
    }
    return 3000;
  }

  /**
  Do the actors' boxes overlap or touch?
  @return -1 - At least one actor is null.<br>
  3000 - No contact.<br>
  1000 + b.roleId + 500 - Intersecting.<br>
  or<br>
  2000 + b.roleId + 500 - Touching.
*/
  protected final int checkActorContact
                      (
                        Actor a,
                        Actor b,
                        int adx, int ady, boolean simplecollision
                      )
  { 
    if(a==null)
      return -1;

    if(b==null)
      return -1;

    //Check for contact using bounding box collision.
    int direction=2;

    //Save sprite boundaries in one array.
    int planes[]=new int[9];

    loadActorBox(a, tileBoundsA);
    for(int i=0; i<tileBoundsA.length; ++i)
      planes[i]=tileBoundsA[i];

    loadActorBox(b, tileBoundsB);
    for(int i=0; i<tileBoundsB.length; ++i)
      planes[i+4]=tileBoundsB[i];

    // The offset is added here and again on return; planes[8] is only used for the range checks
    // below.
    planes[8]=rectRelation(planes[0], planes[1],
      planes[2], planes[3], planes[4],
      planes[5], planes[6], planes[7], direction)
      +b.roleId+500;

    // With a negative roleId the sum can drop below 1000, in which case even an intersection
    // reports 3000.
    planes=
    (planes[8]>=1000&&planes[8]<3000)?
      planes
      :
      null;

    if(planes!=null)
    {
      //The rectangles are touching or intersecting.
      if(planes[8]<2000)
      {
        return 1000+b.roleId+500;
      } else
      {
        return 2000+b.roleId+500;
      }
    }
    return 3000;
  }

  /**
   * b is the mover's corner points and c the obstacle's; only the lowest set direction bit is
   * resolved.
   */
  private static void pushApart(Actor a, int b[], int c[],
                int direction)
  {
    if((direction&1)==1)
    {
      a.y-=b[1]-c[5]+1;
      return;
    }
    if((direction&2)==2)
    {
      // Moving down pushes 2 pixels clear, one more than the other directions.
      a.y+=c[1]-b[5]+2;
      return;
    }
    if((direction&4)==4)
    {
      a.x+=c[2]-b[0]+1;
      return;
    }
    if((direction&8)==8)
      a.x-=b[2]-c[0]+1;
  }
}
