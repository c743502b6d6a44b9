package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestKit.GREEN;
import static unnamed.TestKit.RED;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PaintTest {

    private static final int WHITE = 0xFFFFFF;

    private Image screen;
    private Graphics g;

    @Before
    public void setUp() throws IOException {
        TestKit.reset();
        screen = Image.createImage(150, 60);
        g = screen.getGraphics();
        clear();
    }

    private void clear() {
        g.setColor(WHITE);
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
    }

    private int rgb(int x, int y) {
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /**
     * Pixels of the colour in the rectangle from x0, y0 (inclusive) to x1, y1 (exclusive).
     */
    private int count(int x0, int y0, int x1, int y1, int colour) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                n += rgb(x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void paintDrawsThePackMirroredWithItsAuraOrTheUnitsOwnLook() throws IOException {
        AhiVip.packs[7] = TestKit.bodyPack();
        Unit hero = new Unit();
        hero.gear = new Item[5];
        // 21392 - 16384 = 5008: aura level 3 and item id 1007, whose head pack is 7.
        hero.gear[4] = AhiVip.equipAt((byte) 0, (byte) 0, (short) 21392);
        Unit plain = new Unit();

        AhiVip.paint(hero, g, 0, 0, 25, 40);
        AhiVip.paint(hero, g, 2, 0, 75, 40);
        AhiVip.paint(plain, g, 0, 0, 125, 40);

        // Body boxes are 24 by 24 above footY 40: the atlas is red on the left, mirrored for dir 2.
        assertTrue(count(13, 16, 25, 40, RED) > 0);
        assertEquals(0, count(13, 16, 25, 40, GREEN));
        assertTrue(count(25, 16, 37, 40, GREEN) > 0);
        assertTrue(count(63, 16, 75, 40, GREEN) > 0);
        assertEquals(0, count(63, 16, 75, 40, RED));
        assertTrue(count(75, 16, 87, 40, RED) > 0);

        int aura = 0;
        for (int c = 0; c < 3; c++) {
            int colour = AhiVip.AURA_COLORS[2][c];
            aura += count(0, 0, 13, 60, colour) + count(37, 0, 63, 60, colour);
        }
        assertTrue("aura palette around the body", aura > 0);

        // Without a pack the unit's own look fills its box in one colour, with no aura.
        int own = rgb(125, 28);
        assertTrue(own != WHITE);
        assertEquals(24 * 24, count(113, 16, 137, 40, own));
        assertEquals(24 * 24, count(100, 0, 150, 60, own));
    }

    /**
     * Red pixels of a layer's 8 by 8 strip frame drawn over footY 40 at cx 50: top half, bottom half.
     */
    private int[] layer(int type, int flags, boolean front, int variant) throws IOException {
        // Type 1's strip ends at footY + footOff, and type 2's middle sits there.
        AhiVip vip = TestKit.bodyPack(10, TestKit.png(8, 8, RED, RED), 6, TestKit.layerSection(
                new int[] {type, 0, flags, 8, 8, 1, 1, type == 2 ? -4 : 0, 0, 0, 0, 0, 0, 0, 0}));
        clear();
        AhiVip.layers(g, vip, 0, 50, 40, 0, 0, front, 0, variant);
        return new int[] {count(46, 32, 54, 36, RED), count(46, 36, 54, 40, RED)};
    }

    @Test
    public void layersDrawInThePassesTheirFlagsName() throws IOException {
        int[] whole = {32, 32};
        int[] nothing = {0, 0};
        assertArrayEquals(whole, layer(1, 1, false, 0));
        assertArrayEquals(nothing, layer(1, 1, true, 0));
        assertArrayEquals(nothing, layer(1, 2, false, 0));
        assertArrayEquals(whole, layer(1, 2, true, 0));
        // Flag 8 splits a type 2 strip: its top half behind the body, its bottom half in front.
        assertArrayEquals(new int[] {32, 0}, layer(2, 8, false, 0));
        assertArrayEquals(new int[] {0, 32}, layer(2, 8, true, 0));
        // A variant pass draws only layers with flag 4.
        assertArrayEquals(nothing, layer(1, 1, false, 1));
        assertArrayEquals(whole, layer(1, 5, false, 1));
    }

    @Test
    public void framesPauseAfterTheLastFrame() {
        // 4 frames of 3 ticks, then 2 pause slots: a cycle of 18 ticks.
        assertEquals(3, AhiVip.frameIndex(9, 0, 4, 3, 2));
        assertEquals(-1, AhiVip.frameIndex(14, 0, 4, 3, 2));
        assertEquals(0, AhiVip.frameIndex(16, 2, 4, 3, 2));
        assertEquals(-1, AhiVip.frameIndex(5, 0, 4, 0, 2));
    }

    @Test
    public void partFourFallsBackToItsNormalRowWhenAPhaseRowIsEmpty() throws IOException {
        // Part 4 frame 0 is the red half, its phase 1 row the green half, its phase 2 row empty.
        AhiVip vip = AhiVip.parse(TestKit.skr(0, TestKit.table(new int[] {144, 0, 0, 12, 24, 0, 0},
                new int[] {180, 12, 0, 12, 24, 0, 0}), 1, TestKit.png(24, 24, RED, GREEN)));
        int[] phaseTicks = {0, 3, 6};
        int[] colours = {RED, GREEN, RED};
        for (int i = 0; i < 3; i++) {
            clear();
            AhiVip.part(g, vip, 0, 4, 0, phaseTicks[i], 0, 50, 40, 0);
            assertEquals(12 * 24, count(38, 16, 50, 40, colours[i]));
        }
    }
}
