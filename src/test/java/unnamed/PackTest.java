/*
 * Checks AhiVip.parse on SKR3 packs built by TestKit and the cache eviction in AhiVip.evict, with
 * no connection involved. setUp clears the static cache and builds a table section and a 24 by 24
 * atlas that the tests reuse.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of parse and evict that the pack job rests on.
 */
public class PackTest {

    private byte[] table;
    private byte[] atlas;

    @Before
    public void setUp() throws IOException {
        TestKit.reset();
        table = TestKit.table();
        atlas = TestKit.png(24, 24, TestKit.RED, TestKit.GREEN);
    }

    @Test
    public void parseRejectsAWrongMagicAMissingTableOrAtlas() throws IOException {
        byte[] good = TestKit.skr(0, table, 1, atlas);
        assertNotNull(AhiVip.parse(good));
        // Index 3 is the final character of the "SKR3" magic.
        good[3] = '2';
        assertNull(AhiVip.parse(good));
        // Section 0 is the table and section 1 the atlas; each call drops one of them.
        assertNull(AhiVip.parse(TestKit.skr(1, atlas)));
        assertNull(AhiVip.parse(TestKit.skr(0, table)));
    }

    @Test(expected = EOFException.class)
    public void parseFailsOnALengthThatOverrunsTheData() throws IOException {
        byte[] pack = TestKit.skr(0, table, 1, atlas);
        // The atlas's directory length, after the 7 header bytes and the table's 5-byte entry.
        pack[7 + 5 + 4] += 1;
        AhiVip.parse(pack);
    }

    @Test
    public void parseStopsAnimationsAtAGapAndReadsLayerRows() throws IOException {
        byte[] strip = TestKit.png(8, 8, TestKit.RED, TestKit.RED);
        byte[] layers = TestKit.layerSection(new int[] {200, 1, 9, -2, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0, -32768});
        // Declare two rows where only one is there: the second stays all zero.
        layers[2] = 2;
        // Strips 10 and 11 count as animations, while 13 is not reached because 12 is missing.
        AhiVip vip = AhiVip.parse(TestKit.skr(0, table, 1, atlas, 10, strip, 11, strip, 13, strip, 6, layers));
        assertEquals(2, vip.anims.length);
        assertEquals(2, vip.layerDefs.length);
        int[] row = vip.layerDefs[0];
        assertEquals(200, row[0]);
        assertEquals(9, row[2]);
        assertEquals(-2, row[3]);
        assertEquals(300, row[4]);
        // The last parameter checks that the 16-bit values are read signed.
        assertEquals(-32768, row[14]);
        assertEquals(0, vip.layerDefs[1][0]);
        // A pack with no layer section yields an empty array, not null.
        assertEquals(0, AhiVip.parse(TestKit.skr(0, table, 1, atlas)).layerDefs.length);
    }

    private static int cached() {
        int n = 0;
        for (int i = 0; i < AhiVip.MAXSET; i++) {
            n += AhiVip.packs[i] != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void evictDropsTheOldestOnlyFromKeepPacksOnAndAfterTenSeconds() throws IOException {
        AhiVip vip = AhiVip.parse(TestKit.skr(0, table, 1, atlas));
        long now = System.currentTimeMillis();
        // Fills all KEEP slots, each used within the last 9 s.
        for (int i = 0; i < AhiVip.KEEP; i++) {
            AhiVip.packs[i] = vip;
            AhiVip.usedAt[i] = now - 9000 + i;
            AhiVip.askedAt[i] = now - 60000;
        }
        AhiVip.evict();
        assertEquals("all used within 10 s", AhiVip.KEEP, cached());

        // Slot 3 is now past 10 s, but with slot 5 empty the cache is below KEEP, so nothing is
        // dropped.
        AhiVip.usedAt[3] = now - 11000;
        AhiVip.packs[5] = null;
        AhiVip.evict();
        assertEquals("fewer than KEEP", AhiVip.KEEP - 1, cached());

        // With KEEP slots full again, the stale slot 3 is dropped, and its askedAt goes back to 0
        // so that it can be requested again.
        AhiVip.packs[5] = vip;
        AhiVip.evict();
        assertNull(AhiVip.packs[3]);
        assertEquals(0L, AhiVip.askedAt[3]);
        assertEquals(AhiVip.KEEP - 1, cached());
    }
}
