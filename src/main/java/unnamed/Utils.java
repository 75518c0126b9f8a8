/*
 * Static helpers for a MIDP game, in four groups: big-endian resource readers that unpack
 * length-prefixed arrays of bytes, shorts, ints and strings; small integer math, search and random
 * routines; drawing helpers built on Graphics; and a PNG builder. The array readers catch every
 * exception and return whatever they built so far. That is null when the header read fails, so
 * callers must check for null. buildPngBytes turns a packed resource into standard PNG chunks,
 * then fills in each chunk's CRC with crc32 before the bytes reach Image.createImage. recolorImage
 * keeps that buffer in the static pngData and paletteLocation fields while it edits palette
 * entries and re-checksums the palette chunk.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Utils {
    /**
     * Indexed 0..2, this gives the step values 0, +1 and -1.
     */
    public static byte[] signs = {0, 1, -1};
    /**
     * System plain fonts in small, medium and large size, indexed 0..2.
     */
    public static Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
    private static Random random = new Random();
    /**
     * Indices 0..3 are plain rotations by 0, 90, 180 and 270 degrees, and 4..7 are the mirrored
     * variants; drawTransformedRegion maps a frame number through this table.
     */
    private static int[] frameOrder = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90};
    /**
     * A permutation of frame indices 0..7 that swaps the unmirrored half (0..3) with the mirrored
     * half (4..7), so 2 becomes 6 and 6 becomes 2.
     */
    public static int[] rotateMap = {4, 5, 6, 7, 0, 1, 2, 3};
    /**
     * A permutation of frame indices that leaves all entries in place except 5 and 7, which trade
     * places.
     */
    public static int[] flipMap = {0, 1, 2, 3, 4, 7, 6, 5};
    /**
     * A separate generator from random; only randomIndex draws from it.
     */
    private static Random positiveRandom = new Random();
    // 16.16 fixed-point cosine/sine pairs
    public static final int[][] rotationTable = {
        {65536, 0}, {63303, 16962}, {56756, 32768}, {46341, 46341}, {32768, 56756},
        {16962, 63303}, {0, 65536}, {-16962, 63303}, {-32768, 56756}, {-46341, 46341},
        {-56756, 32768}, {-63303, 16962}, {-65536, 0}, {-63303, -16962}, {-56756, -32768},
        {-46341, -46341}, {-32768, -56756}, {-16962, -63303}, {0, -65536}, {16962, -63303},
        {32768, -56756}, {46341, -46341}, {56756, -32768}, {63303, -16962}, {65536, 0}
    };
    /**
     * Each row is {offset of the chunk's length field, length of the chunk's data}. buildPngBytes
     * fills it so the CRC pass can find every chunk it wrote.
     */
    private static int[][] chunkTable = new int[20][2];
    /**
     * Built lazily on the first crc32 call and reused afterwards.
     */
    private static int[] crcTable;
    /**
     * Holds the last PNG bytes built by recolorImage, which edits them in place before decoding.
     */
    private static byte[] pngData = null;
    /**
     * Filled by recolorImage as {palette data start, CRC position, palette entry count}.
     */
    private static int[] paletteLocation = {0, 0, 0};

    /**
     * Writes four corners as x,y pairs, running from (x, y) to the right and then upward, so the
     * rectangle grows toward smaller y. Example: x=10, y=20, w=5, h=3 gives (10,20), (14,20),
     * (14,18), (10,18).
     */
    public static void fillRectPoints(int x, int y, int w, int h, int[] points) {
        points[0] = x;
        points[1] = y;
        points[2] = (x + w) - 1;
        points[3] = y;
        points[4] = (x + w) - 1;
        points[5] = (y - h) + 1;
        points[6] = x;
        points[7] = (y - h) + 1;
    }

    /**
     * Keeps a two-slot history: the previous newest value moves to index 1 and the new one takes
     * index 0.
     */
    public static void pushByte(byte[] values, int value) {
        values[1] = values[0];
        values[0] = (byte) value;
    }

    public static void pushInt(int[] values, int value) {
        values[1] = values[0];
        values[0] = value;
    }

    /**
     * Digit-by-digit integer square root that rounds down. The starting bit 1048576 is 4 to the
     * tenth power, so results reach at most 2047. Trace for 10: nothing fits until bit=4, which
     * gives value=6 and result=4. At bit=1, result halves to 2, candidate 5 fits, and the method
     * returns 3.
     */
    public static int isqrt(long value) {
        int result = 0;
        for (int bit = 1048576; bit != 0; bit >>= 2) {
            int candidate = result + bit;
            result >>= 1;
            if (candidate <= value) {
                value -= candidate;
                result += bit;
            }
        }
        return result;
    }

    public static int square(int x) {
        return x * x;
    }

    /**
     * Repeated multiplication. An exp of zero or less returns 1, and overflow wraps as int
     * arithmetic does.
     */
    public static int pow(int base, int exp) {
        int result = 1;
        for (int k = 0; k < exp; k++) {
            result *= base;
        }
        return result;
    }

    /**
     * Draws the outline of a circle of radius r centred on (x, y): a round rect whose arc size
     * equals its 2r width. The fourth parameter is never read.
     */
    public static void drawRoundDot(int x, int y, int r, int unused, Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRoundRect(x - r, y - r, r + r, r + r, r + r, r + r);
    }

    /**
     * Big-endian: the most significant of the low length bytes comes first. Example: toBytes(258,
     * 2) gives {1, 2}.
     */
    public static byte[] toBytes(long value, int length) {
        byte[] bytes = new byte[length];
        int pos = length - 1;
        int idx = 0;
        while (pos >= 0) {
            bytes[idx] = (byte) ((value >> (pos << 3)) & 255);
            pos--;
            idx++;
        }
        return bytes;
    }

    /**
     * Reads big-endian bytes and sign-extends at the array's own width. Lengths 1 and 2 go through
     * byte and short casts, so {0xFF, 0xFE} gives -2. Lengths other than 1, 2, 4 or 8 add nothing
     * and return 0, and a null array returns -2147483647.
     */
    public static long bytesToLong(byte[] bytes) {
        long result = 0;
        if (bytes == null) {
            return -2147483647L;
        }
        int length;
        int pos = (length = bytes.length) - 1;
        int idx = 0;
        while (pos >= 0) {
            switch (length) {
                case 1:
                    result += (byte) ((bytes[idx] & 255) << (pos << 3));
                    break;
                case 2:
                    result += (short) ((bytes[idx] & 255) << (pos << 3));
                    break;
                case 4:
                    result += (bytes[idx] & 255) << (pos << 3);
                    break;
                case 8:
                    result += (long) (bytes[idx] & 255) << (pos << 3);
                    break;
            }
            pos--;
            idx++;
        }
        return result;
    }

    /**
     * The little-endian mirror of bytesToLong: byte idx is shifted by idx*8, so index 0 is least
     * significant. The same sign rules per length apply.
     */
    protected static long littleEndianToLong(byte[] bytes) {
        long result = 0;
        int length = bytes.length;
        for (int idx = 0; idx < length; idx++) {
            switch (length) {
                case 1:
                    result += (byte) ((bytes[idx] & 255) << (idx << 3));
                    break;
                case 2:
                    result += (short) ((bytes[idx] & 255) << (idx << 3));
                    break;
                case 4:
                    result += (bytes[idx] & 255) << (idx << 3);
                    break;
                case 8:
                    result += (long) (bytes[idx] & 255) << (idx << 3);
                    break;
            }
        }
        return result;
    }

    /**
     * Format: a short outer count, then for each outer entry a short middle count, then for each
     * middle entry a short length followed by that many bytes.
     */
    public static byte[][][] readByteArray3(String path) {
        byte[][][] result = null;
        try {
            InputStream input = "".getClass().getResourceAsStream(path);
            DataInputStream stream;
            short count;
            // A count of zero or less leaves result null. The loop below then throws, the catch
            // swallows it, and null is returned.
            if ((count = (stream = new DataInputStream(input)).readShort()) > 0) {
                result = new byte[count][][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new byte[stream.readShort()][];
                for (int middle = 0; middle < result[outer].length; middle++) {
                    short innerCount = stream.readShort();
                    result[outer][middle] = new byte[innerCount];
                    for (int inner = 0; inner < innerCount; inner++) {
                        result[outer][middle][inner] = stream.readByte();
                    }
                }
            }
            input.close();
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * The same layout as readByteArray3 with one more level: each innermost byte array has its own
     * short length prefix.
     */
    public static byte[][][][] readByteArray4(String path) {
        byte[][][][] result = null;
        try {
            InputStream input = "".getClass().getResourceAsStream(path);
            DataInputStream stream;
            short count;
            if ((count = (stream = new DataInputStream(input)).readShort()) > 0) {
                result = new byte[count][][][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new byte[stream.readShort()][][];
                for (int middle = 0; middle < result[outer].length; middle++) {
                    short innerCount = stream.readShort();
                    result[outer][middle] = new byte[innerCount][];
                    for (int inner = 0; inner < result[outer][middle].length; inner++) {
                        short innermostCount = stream.readShort();
                        result[outer][middle][inner] = new byte[innermostCount];
                        for (int innermost = 0; innermost < innermostCount; innermost++) {
                            result[outer][middle][inner][innermost] = stream.readByte();
                        }
                    }
                }
            }
            input.close();
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * Same layout as readByteArray3, except the leaves are shorts. A count of zero yields an empty
     * array instead of null. Unlike the path-based readers, this one does not close the caller's
     * stream.
     */
    public static short[][][] readShortArray3(InputStream stream) {
        short[][][] result = null;
        if (stream == null) {
            return null;
        }
        try {
            DataInputStream dataStream;
            short count;
            if ((count = (dataStream = new DataInputStream(stream)).readShort()) >= 0) {
                result = new short[count][][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new short[dataStream.readShort()][];
                for (int middle = 0; middle < result[outer].length; middle++) {
                    short innerCount = dataStream.readShort();
                    result[outer][middle] = new short[innerCount];
                    for (int inner = 0; inner < innerCount; inner++) {
                        result[outer][middle][inner] = dataStream.readShort();
                    }
                }
            }
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * Reads a short count and then that many bytes. Closing the DataInputStream also closes the
     * stream passed in, so the caller gives up ownership of it.
     */
    public static byte[] readByteArray(InputStream stream) {
        byte[] result = null;
        if (stream == null) {
            return null;
        }
        DataInputStream dataStream = new DataInputStream(stream);
        try {
            short count;
            if ((count = dataStream.readShort()) > 0) {
                result = new byte[count];
            }
            for (int idx = 0; idx < result.length; idx++) {
                result[idx] = dataStream.readByte();
            }
            dataStream.close();
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * Format: a short row count, then for each row a short length and its bytes. A count of zero
     * gives an empty array. If a read fails midway, the array comes back partly filled.
     */
    public static byte[][] readByteArray2(String path) {
        byte[][] result = null;
        try {
            InputStream input = "".getClass().getResourceAsStream(path);
            DataInputStream stream;
            short count;
            if ((count = (stream = new DataInputStream(input)).readShort()) >= 0) {
                result = new byte[count][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new byte[stream.readShort()];
                for (int inner = 0; inner < result[outer].length; inner++) {
                    result[outer][inner] = stream.readByte();
                }
            }
            input.close();
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * Reads a short count and then that many 4-byte big-endian ints. It closes the caller's
     * stream, as readByteArray does.
     */
    public static int[] readIntArray(InputStream stream) {
        int[] result = null;
        if (stream == null) {
            return null;
        }
        DataInputStream dataStream = new DataInputStream(stream);
        try {
            short count;
            if ((count = dataStream.readShort()) > 0) {
                result = new int[count];
            }
            for (int idx = 0; idx < result.length; idx++) {
                result[idx] = dataStream.readInt();
            }
            dataStream.close();
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * Resolves the path through the String class's loader; an absent resource comes back as null
     * from getResourceAsStream itself.
     */
    public static InputStream openResource(String path) {
        try {
            return "".getClass().getResourceAsStream(path);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Unlike readShortArray2, the header holds both a row count and a single row length, so every
     * row has the same width. The values follow row by row.
     */
    public static short[][] readShortMatrix(InputStream stream) {
        short[][] result = null;
        if (stream == null) {
            return null;
        }
        try {
            DataInputStream dataStream;
            short rowCount = (dataStream = new DataInputStream(stream)).readShort();
            short rowLength = dataStream.readShort();
            if (rowCount >= 0) {
                result = new short[rowCount][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new short[rowLength];
                for (int inner = 0; inner < result[outer].length; inner++) {
                    result[outer][inner] = dataStream.readShort();
                }
            }
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * The header holds the outer count and one leaf length shared by all leaves. Each outer entry
     * then gives its own short middle count before its leaves.
     */
    public static short[][][] readShortCube(InputStream stream) {
        short[][][] result = null;
        if (stream == null) {
            return null;
        }
        try {
            DataInputStream dataStream;
            short count = (dataStream = new DataInputStream(stream)).readShort();
            short innerLength = dataStream.readShort();
            if (count >= 0) {
                result = new short[count][][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new short[dataStream.readShort()][];
                for (int middle = 0; middle < result[outer].length; middle++) {
                    result[outer][middle] = new short[innerLength];
                    for (int inner = 0; inner < innerLength; inner++) {
                        result[outer][middle][inner] = dataStream.readShort();
                    }
                }
            }
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * A jagged short table: a short row count, then for each row a short length and its values.
     */
    public static short[][] readShortArray2(InputStream stream) {
        short[][] result = null;
        if (stream == null) {
            return null;
        }
        try {
            DataInputStream dataStream;
            short count;
            if ((count = (dataStream = new DataInputStream(stream)).readShort()) >= 0) {
                result = new short[count][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new short[dataStream.readShort()];
                for (int inner = 0; inner < result[outer].length; inner++) {
                    result[outer][inner] = dataStream.readShort();
                }
            }
        } catch (Exception error) {
        }
        return result;
    }

    public static int indexOfByte(byte value, byte[] values) {
        for (int idx = 0; idx < values.length; idx++) {
            if (value == values[idx]) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Matches only column 0 of each row and returns the first matching row, or -1.
     */
    public static int indexOfKey(int key, short[][] table) {
        for (int row = 0; row < table.length; row++) {
            if (key == table[row][0]) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Writes the row index of each row whose column 0 equals key into results, in order. The first
     * two slots are preset to 1000, so 1000 means "no match" there.
     */
    public static void findMatches(short key, short[][] table, short[] results) {
        int count = 0;
        results[0] = 1000;
        results[1] = 1000;
        for (int row = 0; row < table.length; row++) {
            if (key == table[row][0]) {
                results[count] = (short) row;
                count++;
            }
        }
    }

    public static int indexOfChar(char c, char[] chars) {
        for (int idx = 0; idx < chars.length; idx++) {
            if (c == chars[idx]) {
                return idx;
            }
        }
        return -1;
    }

    public static int indexOfInt(int value, int[] values) {
        for (int idx = 0; idx < values.length; idx++) {
            if (value == values[idx]) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Any failure to load or decode gives null instead of an exception.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * frame 0..7 is mapped through frameOrder to a transform.
     */
    public static void drawTransformedRegion(Graphics graphics, Image image, int x, int y, int extra, int frame, int srcX, int srcY, int srcW, int srcH) {
        // The extra parameter is not read, and the region is anchored by its top-left corner.
        graphics.drawRegion(image, srcX, srcY, srcW, srcH, frameOrder[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The result has the sign of the raw nextInt value, so it lies strictly between -bound and
     * bound. Example: bound 5 yields -4..4.
     */
    public static int randomSigned(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Masking off the sign bit keeps the result in 0..bound-1.
     */
    public static int randomIndex(int bound) {
        return (positiveRandom.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Counts decimal digits by repeated division; zero counts as one digit. Division truncates
     * toward zero, so negatives work too: -45 gives 2.
     */
    public static int digitCount(int value) {
        int count = 0;
        if (value == 0) {
            return 1;
        }
        while (value != 0) {
            value /= 10;
            count++;
        }
        return count;
    }

    /**
     * Returns 10 to the power exp-1, the place value of the leading digit of a number with exp
     * digits. Example: powerOfTen(digitCount(345)) is 100. An exp of 1 or less returns 1.
     */
    public static int powerOfTen(int exp) {
        int result = 1;
        for (int k = 0; k < exp - 1; k++) {
            result *= 10;
        }
        return result;
    }

    /**
     * Returns the pixel width of the one-character sample string in the given font.
     */
    public static int measureWideChar(Font font) {
        return font.stringWidth("\u5b57");
    }

    /**
     * Four nested short-counted levels like readByteArray4. Each leaf string is a signed length
     * byte followed by that many 16-bit chars, so a length byte above 127 reads as negative and
     * yields an empty string.
     */
    public static String[][][][] readStringArray4(String path) {
        String[][][][] result = null;
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream input = "".getClass().getResourceAsStream(path);
            DataInputStream stream;
            short count;
            if ((count = (stream = new DataInputStream(input)).readShort()) > 0) {
                result = new String[count][][][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new String[stream.readShort()][][];
                for (int middle = 0; middle < result[outer].length; middle++) {
                    short innerCount = stream.readShort();
                    result[outer][middle] = new String[innerCount][];
                    for (int inner = 0; inner < result[outer][middle].length; inner++) {
                        short innermostCount = stream.readShort();
                        result[outer][middle][inner] = new String[innermostCount];
                        for (int innermost = 0; innermost < result[outer][middle][inner].length; innermost++) {
                            byte length = stream.readByte();
                            for (int k = 0; k < length; k++) {
                                buffer.append((char) stream.readShort());
                            }
                            result[outer][middle][inner][innermost] = buffer.toString();
                            // A fresh buffer for each string keeps one string's chars from running
                            // into the next.
                            buffer = new StringBuffer();
                        }
                    }
                }
            }
            input.close();
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * A short row count, then for each row a short string count. Each string is encoded as in
     * readStringArray4.
     */
    public static String[][] readStringArray2(String path) {
        String[][] result = null;
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream input = "".getClass().getResourceAsStream(path);
            DataInputStream stream;
            short count;
            if ((count = (stream = new DataInputStream(input)).readShort()) > 0) {
                result = new String[count][];
            }
            for (int outer = 0; outer < result.length; outer++) {
                result[outer] = new String[stream.readShort()];
                for (int inner = 0; inner < result[outer].length; inner++) {
                    byte length = stream.readByte();
                    for (int k = 0; k < length; k++) {
                        buffer.append((char) stream.readShort());
                    }
                    result[outer][inner] = buffer.toString();
                    buffer = new StringBuffer();
                }
            }
            input.close();
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * Values already in -1..1 pass through unchanged; anything else becomes its sign. Example: 7
     * gives 1 and -3 gives -1.
     */
    public static int clampSign(int value) {
        if (value <= 1 && value >= -1) {
            return value;
        }
        return value > 1 ? 1 : -1;
    }

    /**
     * Unlike loadImage, nothing is caught here. If buildPngBytes fails, the exception surfaces
     * from this call.
     */
    public static final Image loadPngImage(String path) {
        byte[] bytes;
        return Image.createImage(bytes = buildPngBytes(path), 0, bytes.length);
    }

    // Rebuilds a complete PNG (signature, IHDR, optional PLTE/tRNS, IDAT, IEND) from the packed resource format
    private static byte[] buildPngBytes(String path) {
        // If anything fails before output.toByteArray, result stays null; the catch swallows the
        // error.
        byte[] result = null;
        try {
            int length = 0;
            int chunkCount = 0;
            InputStream input = "".getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);
            ByteArrayOutputStream output;
            (output = new ByteArrayOutputStream()).write(toBytes(-1991225785L, 4));
            output.write(toBytes(218765834L, 4));
            output.write(toBytes(13L, 4));
            output.write(toBytes(1229472850L, 4));
            // Width, height and the bit-depth byte are copied straight from the resource. The
            // following byte is the PNG color type, kept as mode.
            output.write(toBytes(stream.readInt(), 4));
            output.write(toBytes(stream.readInt(), 4));
            output.write(stream.readByte());
            byte mode = stream.readByte();
            chunkTable = new int[20][2];
            output.write(mode);
            // Compression, filter and interlace are all written as zero, followed by a zero CRC
            // placeholder for IHDR.
            output.write(toBytes(0L, 3));
            output.write(toBytes(0L, 4));
            // IHDR's length field starts right after the 8-byte signature.
            chunkTable[0][0] = 8;
            chunkTable[0][1] = 13;
            // Each chunk takes 12 bytes of overhead (length, type, CRC) plus its data, so the next
            // chunk begins at 8 + 13 + 12 = 33.
            int dataOffset = 8 + (chunkTable[0][1] + 12);
            chunkCount++;
            // Color type 3 is indexed color in the PNG standard, so a palette chunk comes next in
            // the resource.
            if (mode == 3) {
                int chunkLen = stream.readInt();
                output.write(toBytes(chunkLen, 4));
                output.write(toBytes(1347179589L, 4));
                byte[] chunkData = new byte[chunkLen];
                for (int j = 0; j < chunkData.length; j++) {
                    chunkData[j] = (byte) stream.read();
                }
                output.write(chunkData);
                output.write(toBytes(0L, 4));
                chunkTable[1][0] = dataOffset;
                chunkTable[1][1] = chunkLen;
                dataOffset += chunkTable[1][1] + 12;
                chunkCount++;
                // The int after the palette is either the tRNS type marker or, if absent, the
                // image data length itself.
                if ((length = stream.readInt()) == 1951551059) {
                    int paletteSize;
                    // One byte gives the entry count, with 0 standing for 256. The next byte names
                    // the single palette index to make fully transparent.
                    if ((paletteSize = stream.read()) == 0) {
                        paletteSize = 256;
                    }
                    output.write(toBytes(paletteSize, 4));
                    output.write(toBytes(1951551059L, 4));
                    int transparentIndex = stream.read();
                    for (int j = 0; j < paletteSize; j++) {
                        if (j == transparentIndex) {
                            output.write(0);
                        } else {
                            output.write(255);
                        }
                    }
                    output.write(toBytes(0L, 4));
                    chunkTable[2][0] = dataOffset;
                    chunkTable[2][1] = paletteSize;
                    dataOffset += chunkTable[2][1] + 12;
                    chunkCount++;
                    // Once the transparency chunk is written, the image data length still has to
                    // be read.
                    length = stream.readInt();
                } else {
                    chunkTable[2][0] = dataOffset;
                    chunkTable[2][1] = length;
                    chunkCount++;
                }
            } else if (mode == 6) {
                length = stream.readInt();
            }
            output.write(toBytes(length, 4));
            output.write(toBytes(1229209940L, 4));
            byte[] imageData = new byte[length];
            for (int j = 0; j < imageData.length; j++) {
                imageData[j] = (byte) stream.read();
            }
            output.write(imageData);
            output.write(toBytes(0L, 4));
            // chunkCount at this point is the next free slot, which depends on which optional
            // chunks were written.
            chunkTable[chunkCount][0] = dataOffset;
            chunkTable[chunkCount][1] = length;
            chunkCount++;
            // The end chunk has no data, so its CRC is a fixed value written directly and it is
            // not added to chunkTable.
            output.write(toBytes(0L, 4));
            output.write(toBytes(1229278788L, 4));
            output.write(toBytes(-1371381630L, 4));
            result = output.toByteArray();
            input.close();
            output.close();
            // Fill in the CRC of every chunk written with a zero placeholder
            for (int c = 0; c < chunkCount; c++) {
                int chunkOffset = chunkTable[c][0];
                int chunkSize = chunkTable[c][1];
                int start = chunkOffset;
                byte[] data = result;
                int end = chunkSize + 4;
                int crcStart = start + 4;
                // A PNG CRC covers the 4-byte type plus the data, starting at offset+4. It is
                // stored big-endian just after the data. crc32 returns the raw register, so it is
                // inverted here. Example: for IHDR at 8, bytes 12..28 are checksummed into 29..32.
                int crc = ~crc32(result, crcStart, end);
                data[start + 8 + chunkSize] = (byte) (crc >>> 24);
                data[start + 8 + chunkSize + 1] = (byte) (crc >> 16);
                data[start + 8 + chunkSize + 2] = (byte) (crc >> 8);
                data[start + 8 + chunkSize + 3] = (byte) crc;
            }
        } catch (Exception error) {
        }
        return result;
    }

    /**
     * Standard table-driven CRC-32 as PNG uses it. The register starts at all ones, and the caller
     * applies the final inversion.
     */
    private static final int crc32(byte[] bytes, int offset, int len) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1) {
                        c = -306674912 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        // Each byte is combined with the low 8 bits of the register to select a table entry, then
        // the register shifts right by 8.
        for (int k = offset; k < len + offset; k++) {
            crc = crcTable[(crc ^ bytes[k]) & 255] ^ (crc >>> 8);
        }
        return crc;
    }

    /**
     * The edges are inclusive, so rectangles that only touch count as intersecting. Example:
     * (0,0,10,10) and (10,0,5,5) returns true.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1) {
            return true;
        }
        return false;
    }

    // Replaces palette entries in the PLTE chunk and recomputes its CRC
    public static Image recolorImage(String path, int[] fromColors, int[] toColors) {
        // The rebuilt PNG is kept in pngData and edited in place. Its palette position is recorded
        // in paletteLocation for the loops below.
        byte[] bytes = Utils.pngData = buildPngBytes(path);
        int[] region = Utils.paletteLocation;
        byte[] data = bytes;
        int offset;
        // Walks the chunks from just past the signature, skipping length plus 12 bytes each time,
        // until the type bytes match PLTE.
        for (offset = 8; data[offset + 4] != 80 || data[offset + 5] != 76 || data[offset + 6] != 84 || data[offset + 7] != 69; offset += readBigEndianInt(data, offset) + 8 + 4) {
        }
        int chunkLength = readBigEndianInt(data, offset);
        // Each palette entry takes three bytes (R, G, B). region[1] is the position right after
        // the palette data, which is where its CRC sits.
        region[2] = chunkLength / 3;
        region[0] = offset + 8;
        region[1] = offset + 8 + chunkLength;
        // fromColors and toColors pair up by index, and both hold 0xRRGGBB values. toColors must
        // be at least as long as fromColors.
        for (int c = 0; c < fromColors.length; c++) {
            int[] paletteRegion;
            byte[] paletteBytes;
label0:
            {
                byte[] pngBytes2 = Utils.pngData;
                int[] region2 = Utils.paletteLocation;
                int from = fromColors[c];
                int to = toColors[c];
                int fromVal = from;
                paletteRegion = region2;
                paletteBytes = pngBytes2;
                byte rb = (byte) (fromVal >> 16);
                byte gb = (byte) (fromVal >> 8);
                byte bb = (byte) fromVal;
                int n = 0;
                // Only the first palette entry matching each source color is replaced; breaking
                // out of label0 moves on to the next pair.
                for (int p = paletteRegion[0]; n < paletteRegion[2]; p += 3) {
                    if (rb == paletteBytes[p] && gb == paletteBytes[p + 1] && bb == paletteBytes[p + 2]) {
                        paletteBytes[p] = (byte) (to >> 16);
                        paletteBytes[p + 1] = (byte) (to >> 8);
                        paletteBytes[p + 2] = (byte) to;
                        break label0;
                    }
                    n++;
                }
            }
        }
        byte[] pngBytes3 = Utils.pngData;
        int[] region3 = Utils.paletteLocation;
        byte[] target = pngBytes3;
        // The CRC covers the 4-byte chunk type before the palette data plus all 3*count data
        // bytes.
        int start = region3[0] - 4;
        int len = region3[2] * 3 + 4;
        int crcStart = start;
        byte[] crcBytes = pngBytes3;
        int crc = -1;
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = -306674912 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            table[n] = c;
        }
        for (int k = crcStart; k < len + crcStart; k++) {
            crc = table[(crc ^ crcBytes[k]) & 255] ^ (crc >>> 8);
        }
        // The final inversion matches what buildPngBytes applies to crc32's result. The new CRC is
        // written big-endian over the old one.
        int finalCrc = ~crc;
        target[region3[1]] = (byte) (finalCrc >>> 24);
        target[region3[1] + 1] = (byte) (finalCrc >> 16);
        target[region3[1] + 2] = (byte) (finalCrc >> 8);
        target[region3[1] + 3] = (byte) finalCrc;
        return Image.createImage(Utils.pngData, 0, Utils.pngData.length);
    }

    /**
     * Assembles four bytes, most significant first, into an int, as chunk length fields are
     * stored.
     */
    private static int readBigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 255) << 24) | ((bytes[offset + 1] & 255) << 16) | ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255);
    }

    public static void clearArray(int[] values) {
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = 0;
        }
    }

    /**
     * Adds character widths one by one. When the running total exceeds maxWidth, the line closes
     * including the character that overflowed, so a line can be up to one character wider than
     * maxWidth. The last character always closes the final line. An empty string gives an empty
     * array.
     */
    public static String[] wrapText(String s, int maxWidth, Font font) {
        int lineStart = 0;
        int lineWidth = 0;
        int length = s.length();
        Vector vector = new Vector();
        for (int k = 0; k < length; k++) {
            // Example: with widths of 5 and maxWidth 12, the third character brings the total to
            // 15, so "abc" becomes the first line and counting restarts from zero.
            if ((lineWidth += font.charWidth(s.charAt(k))) > maxWidth || k >= length - 1) {
                int end = k + 1;
                vector.addElement(s.substring(lineStart, end));
                lineStart = end;
                lineWidth = 0;
            }
        }
        String[] lines = new String[vector.size()];
        for (int k = 0; k < vector.size(); k++) {
            lines[k] = (String) vector.elementAt(k);
        }
        return lines;
    }

    public static void drawTextLine(Graphics graphics, String s, int x, int y, int width, int height, Font font) {
        graphics.setColor(16711680);
        graphics.setFont(font);
        // The clip is reset to a fixed 240x320 area. The width and height parameters are not read,
        // and the text is anchored by its bottom-left corner at (x, y).
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(s, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }
}
