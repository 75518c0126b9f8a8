/*
 * Checks how TileCollider turns a role's frame boxes into actor boxes, contact results and slope
 * scans, using stub RoleAnimation objects put into the shared static SpriteData.roleCache slots 0
 * and 1, which are saved before and put back after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The sprite classes: boxes as TileCollider reads them from a role's frame boxes.
 */
public class SpriteRulesTest {
    private RoleAnimation saved0;
    private RoleAnimation saved1;

    @Before
    public void save() {
        saved0 = SpriteData.roleCache[0];
        saved1 = SpriteData.roleCache[1];
    }

    @After
    public void restore() {
        SpriteData.roleCache[0] = saved0;
        SpriteData.roleCache[1] = saved1;
    }

    /**
     * Every player built here uses role 0 and frame 0, so its box comes from the stub in
     * roleCache[0]; call plainBody first.
     */
    private static PlayerState player(int x, int y) {
        PlayerState p = new PlayerState();
        SpriteData.initState(p, (byte) 0);
        SpriteData.setPosition(p, x, y);
        p.frameIndex[0] = 0;
        return p;
    }

    /** A body box 20 wide and 50 high, centred on x, standing on y. */
    private static void plainBody() {
        RoleAnimation r = new RoleAnimation(0);
        r.frameBoxes = new short[][] {{0, -10, 0, 20, 50}};
        SpriteData.roleCache[0] = r;
    }

    @Test
    public void bodyBoxIsReal() {
        plainBody();
        int[] b = new int[4];
        // The row's second value is an x offset from the actor's x and the last two are width and
        // height: 100 + (-10) gives the left edge 90, and y stays 200.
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
        // roleId 0 adds 0 + 500 to the result
        assertEquals(1500, c.checkActorContact(a, player(105, 200), 0, 0, false));
        // At x 300 the boxes are far apart and the result is 3000, against 1500 for the overlap at
        // x 105.
        assertEquals(3000, c.checkActorContact(a, player(300, 200), 0, 0, false));
        // b's top edge one pixel below a's bottom edge: touching along direction 2
        assertEquals(2500, c.checkActorContact(a, player(100, 150), 0, 0, false));
        // Moving b up one more pixel ends the touch, so the result is 3000 again.
        assertEquals(3000, c.checkActorContact(a, player(100, 149), 0, 0, false));
    }

    @Test
    public void facingLeftMirrorsTheBox() {
        RoleAnimation r = new RoleAnimation(1);
        r.frameBoxes = new short[][] {{0, 5, 0, 10, 30}};
        SpriteData.roleCache[1] = r;
        Actor2 e = new Actor2();
        e.roleId = 1;
        SpriteData.setPosition(e, 50, 80);
        int[] b = new int[4];
        TileCollider.loadActorBox(e, b);
        assertEquals(55, b[0]);
        e.facing = 2;
        // Facing 2 mirrors the offset about x: the box starts at 50 - 5 - 10 = 35 instead of 50 +
        // 5 = 55, keeping its size and y.
        TileCollider.loadActorBox(e, b);
        assertEquals(35, b[0]);
        assertEquals(80, b[1]);
        assertEquals(10, b[2]);
        assertEquals(30, b[3]);
    }

    @Test
    public void aQueryScanLeavesTheActorOnASlope() {
        TileCollider c = new TileCollider();
        c.mapWidth = 100;
        c.mapHeight = 100;
        short[][] level = new short[5][5];
        for (int i = 0; i < 5; i++) {
            java.util.Arrays.fill(level[i], (short) -1);
        }
        level[1][1] = 8; // a rising slope (type 1)
        Actor a = new Actor();
        a.y = 40;
        // Every tile is -1 but the slope at [1][1]; both scans return 1001, but only with the last
        // argument true does the scan move a.y, here from 40 to 50.
        assertEquals(1001, c.scanPath(a, 10, 40, 20, 20, level, 2, false));
        assertEquals(40, a.y);
        assertEquals(1001, c.scanPath(a, 10, 40, 20, 20, level, 2, true));
        assertEquals(50, a.y);
    }
}
