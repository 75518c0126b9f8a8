/*
 * Feeds Utils' stream readers hand-built big-endian data and checks the arrays they build, their
 * null results for a zero count or a null stream, the long decoders, clampSign, the 15-degree
 * rotation table and the y that drawTextLine passes to Graphics.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class UtilsReadersTest
{
  /** Big-endian shorts, as the game's data files hold them. */
  private static ByteArrayInputStream shorts(int... values) throws IOException
  {
    // DataOutputStream writes each value as two big-endian bytes, so a value beyond the short
    // range keeps only its low 16 bits.
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    DataOutputStream out=new DataOutputStream(bytes);
    for(int v : values)
    {
      out.writeShort(v);
    }
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  @Test
  public void countPrefixedShortTables() throws IOException
  {
    // Count 2, then each row as its length and values: length 3 gives 10, 11, 12 and length 1
    // gives -5.
    short[][] rows=Utils.readShortArray2(shorts(2, 3, 10, 11, 12, 1, -5));
    assertArrayEquals(new short[] { 10, 11, 12 }, rows[0]);
    assertArrayEquals(new short[] { -5 }, rows[1]);

    // readShortMatrix: rows, then one length for every row.
    short[][] matrix=Utils.readShortMatrix(shorts(2, 2, 1, 2, 3, 4));
    assertArrayEquals(new short[] { 3, 4 }, matrix[1]);

    // readShortCube: outer count, fixed innermost length, then a middle count per entry.
    short[][][] cube=Utils.readShortCube(shorts(2, 2, 1, 7, 8, 2, 1, 2, 3, 4));
    assertEquals(1, cube[0].length);
    assertArrayEquals(new short[] { 7, 8 }, cube[0][0]);
    assertArrayEquals(new short[] { 3, 4 }, cube[1][1]);

    // One outer entry holding 2 rows, the first of length 1 (5) and the second of length 2 (6, 7).
    short[][][] nested=Utils.readShortArray3(shorts(1, 2, 1, 5, 2, 6, 7));
    assertArrayEquals(new short[] { 6, 7 }, nested[0][1]);
  }

  @Test
  public void byteAndIntReadersNeedAPositiveCount() throws IOException
  {
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    DataOutputStream out=new DataOutputStream(bytes);
    out.writeShort(2);
    out.writeInt(0x112233);
    out.writeInt(-1);
    assertArrayEquals(new int[] { 0x112233, -1 }, Utils.readIntArray(new ByteArrayInputStream(bytes.toByteArray())));

    // The short 5 is written as bytes 0 and 5, so after the count 2 the byte reader returns those
    // two bytes.
    assertArrayEquals(new byte[] { 0, 5 }, Utils.readByteArray(shorts(2, 5)));
    assertNull(Utils.readByteArray(shorts(0)));
    assertNull(Utils.readIntArray(shorts(0)));
    assertNull(Utils.readShortArray2(null));
  }

  @Test
  public void numbersDecodeAndTablesHoldTheirPattern()
  {
    assertEquals(0x0102030405060708L, Utils.bytesToLong(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
    assertEquals(0x0102030405060708L, Utils.littleEndianToLong(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }));
    assertEquals(1, Utils.clampSign(5));
    assertEquals(-1, Utils.clampSign(-7));
    // Row k holds the cosine and sine of 15*k degrees.
    for(int k=0; k<Utils.rotationTable.length; k++)
    {
      // Entries are scaled by 65536 and may be off by one from the exact value.
      assertEquals(65536*Math.cos(Math.toRadians(15*k)), Utils.rotationTable[k][0], 1);
      assertEquals(65536*Math.sin(Math.toRadians(15*k)), Utils.rotationTable[k][1], 1);
    }
  }

  @Test
  public void drawTextLineDrawsAtItsY()
  {
    final int drawnY[]=new int[1];
    // The stub keeps only the y of the last drawString call, so the test sees where the text line
    // was placed.
    Graphics g=new Graphics()
    {
      public void drawString(String s, int x, int y, int anchor)
      {
        drawnY[0]=y;
      }
    };
    Utils.drawTextLine(g, "A", 10, 200, 36, 16711680, Utils.fonts[0]);
    assertEquals(200, drawnY[0]);
  }
}
