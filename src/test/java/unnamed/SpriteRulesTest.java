package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sprite classes and the player's role file: boxes as TileCollider reads them, and the
 * statics createEntity uses. The role file is read here through the test's class loader with the
 * same readers, in the same order, as RoleAnimation (Utils.openResource only finds resources under
 * MicroEmulator's class loader).
 */
public class SpriteRulesTest {
    private RoleAnimation saved0;
    private RoleAnimation saved1;

    @Before
    public void loadRole() {
        saved0 = SpriteData.roleCache[0];
        saved1 = SpriteData.roleCache[1];
        InputStream in = SpriteRulesTest.class.getResourceAsStream("/data/role/role_0.mid");
        assertNotNull("role_0.mid on the class path", in);
        RoleAnimation role = new RoleAnimation(0);
        role.dimensions = Utils.readShortArray3(in);
        role.frames = Utils.readShortCube(in);
        role.modules = Utils.readShortMatrix(in);
        role.frameBoxes = Utils.readShortMatrix(in);
        role.offsets = Utils.readShortMatrix(in);
        role.anchors = Utils.readShortMatrix(in);
        role.hitBoxes = Utils.readShortMatrix(in);
        SpriteData.roleCache[0] = role;
    }

    @After
    public void restore() {
        SpriteData.roleCache[0] = saved0;
        SpriteData.roleCache[1] = saved1;
    }

    private static PlayerState player(int x, int y) {
        PlayerState p = new PlayerState();
        SpriteData.initState(p, (byte) 0);
        SpriteData.setPosition(p, x, y);
        p.frameIndex[0] = 0;
        return p;
    }

    @Test
    public void roleFileHasEveryTable() {
        RoleAnimation r = SpriteData.roleCache[0];
        assertTrue(r.dimensions.length >= 47);
        for (int a = 0; a < r.dimensions.length; a++) {
            assertTrue(r.dimensions[a].length >= 1);
            assertTrue(r.dimensions[a][0].length >= 4);
            int frame = r.dimensions[a][0][1];
            assertTrue(frame < r.frames.length);
            assertEquals(4, r.frames[frame][0].length);
            assertTrue(r.frames[frame][0][0] < r.modules.length);
        }
        assertEquals(5, r.modules[0].length);
        assertEquals(5, r.frameBoxes[0].length);
        assertNotNull(r.offsets);
        assertNotNull(r.anchors);
        assertNotNull(r.hitBoxes);
    }

    /** A body box 20 wide and 50 high, centred on x, standing on y. */
    private static void plainBody() {
        SpriteData.roleCache[0].frameBoxes = new short[][] {{0, -10, 0, 20, 50}};
    }

    @Test
    public void bodyBoxIsReal() {
        plainBody();
        int[] b = new int[4];
        TileCollider.loadActorBox(player(100, 200), b);
        assertEquals(90, b[0]);
        assertEquals(200, b[1]);
        assertEquals(20, b[2]);
        assertEquals(50, b[3]);
    }

    @Test
    public void contactOfTwoSprites() {
        plainBody();
        TileCollider c = new TileCollider();
        PlayerState a = player(100, 200);
        // levelIndex 0 adds 0 + 500 to the result
        assertEquals(1500, c.checkActorContact(a, player(105, 200), 0, 0, false));
        assertEquals(3000, c.checkActorContact(a, player(300, 200), 0, 0, false));
        // b's top edge one pixel below a's bottom edge: touching along direction 2
        assertEquals(2500, c.checkActorContact(a, player(100, 150), 0, 0, false));
        assertEquals(3000, c.checkActorContact(a, player(100, 149), 0, 0, false));
    }

    @Test
    public void facingLeftMirrorsTheBox() {
        RoleAnimation r = new RoleAnimation(1);
        r.frameBoxes = new short[][] {{0, 5, 0, 10, 30}};
        SpriteData.roleCache[1] = r;
        Actor2 e = new Actor2();
        e.levelIndex = 1;
        SpriteData.setPosition(e, 50, 80);
        int[] b = new int[4];
        TileCollider.loadActorBox(e, b);
        assertEquals(55, b[0]);
        e.facing = 2;
        TileCollider.loadActorBox(e, b);
        assertEquals(35, b[0]);
        assertEquals(80, b[1]);
        assertEquals(10, b[2]);
        assertEquals(30, b[3]);
    }

    @Test
    public void factoryStatics() {
        PlayerState p = new PlayerState();
        SpriteData.initState(p, (byte) 0);
        SpriteData.setPosition(p, 12, 34);
        assertEquals(12, p.x);
        assertEquals(34, p.y);
        assertEquals(0, p.state);
        // createEntity sizes the player's ten frame buffers from template row 1, column 6
        assertTrue(SpriteData.templates[0].length >= 2);
        assertTrue(SpriteData.templates[0][1].length > 6);
        for (int i = 0; i < SpriteData.roleCache.length; i++) {
            assertNotNull(SpriteData.templates[i]);
        }
        int[] box = new int[4];
        SpriteData.setBox(box, -2000, 2000, 4000, 4000);
        assertEquals(-2000, box[0]);
        assertEquals(4000, box[3]);
        Actor2 e = new Actor2();
        e.startMotion(new short[][][] {{{1}, {2, 3}}}, 0, 1, 0);
        assertTrue(e.jumping);
        assertEquals(0, e.y3);
        assertEquals(1, e.scene);
        assertEquals(0, e.jumpFrame);
    }
}
