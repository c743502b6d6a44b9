/*
 * Draws a unit's body from a downloadable sprite pack, with animated overlay layers and an
 * optional coloured particle aura, and falls back to the unit's own painter when no pack is ready.
 * Shared static arrays cache up to 1000 packs by head id. get returns a cached pack or sends a
 * request, onMsg parses the reply with parse and stores it, and evict drops the least recently
 * used pack. paint draws the back aura, then paint0 builds the body from the atlas table through
 * part, face and layers, then draws the front aura. Animation timing comes from tick, a 70 ms
 * counter offset per unit by a seed so identical units do not move in step.
 */
package unnamed;

import coreLG.TerrainMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AhiVip {

    /**
     * Indexed by item kind. part and layers anchor the body box around cx and footY with these
     * sizes, and layers measures offsets by how far a kind exceeds 24 by 24.
     */
    static final int[] BODY_WIDTHS = {24, 24, 24, 30, 24, 24, 29, 32, 24, 24, 32, 40, 32, 32};
    static final int[] BODY_HEIGHTS = {24, 24, 24, 32, 24, 24, 24, 32, 24, 24, 32, 32, 28, 28};

    /**
     * Quarter-wave lookup used by sine: indexes 0 to 64 span a quarter turn of 64 angle units, and
     * values are scaled so 1024 stands for 1.0.
     */
    static final int[] SINE = {
        0,25,50,75,100,125,150,175,200,224,249,273,297,321,345,369,392,415,438,460,
        483,505,526,548,569,590,610,630,650,669,688,706,724,742,759,775,792,807,822,837,
        851,865,878,891,903,915,926,936,946,955,964,972,980,987,993,999,1004,1009,1013,
        1016,1019,1021,1023,1024,1024};
    /**
     * Phase sequence for part 4 in part: 0 draws the normal row and 1 and 2 draw alternate rows,
     * so the cycle runs normal, first, second, first.
     */
    static final int[] PHASES = {0, 1, 2, 1};
    /**
     * Length in milliseconds of one tick returned by tick; every animation speed in this class
     * counts in these ticks.
     */
    static final int TICK_MS = 70;

    // ---------------------------------------------------------------------
    // Сеть: запрос/кэш SKR3-пакета по headId (0..999)
    // ---------------------------------------------------------------------
    static final int MAXSET = 1000, KEEP = 6;
    /**
     * Cache slot per head id; null means the pack is not loaded yet or was evicted.
     */
    static final AhiVip[] packs = new AhiVip[MAXSET];
    /**
     * Time of the last request per head id, with 0 meaning none was sent; get uses it to throttle
     * repeats.
     */
    static final long[] askedAt = new long[MAXSET];
    /**
     * Last time each cached pack was returned or stored, read by evict to find the oldest.
     */
    static final long[] usedAt = new long[MAXSET];
    /**
     * Set when the server answered with no data or with a pack that parse rejected, which
     * stretches the retry interval in get.
     */
    static final boolean[] none = new boolean[MAXSET];

    /**
     * Atlas lookup of six shorts per entry (source x, source y, width, height, x offset, y
     * offset), read by part.
     */
    short[] table;
    Image atlas;
    int atlWidth;
    int atlHeight;
    /**
     * One row of 15 ints per overlay layer: type, animation index and flags, then 12 type-specific
     * parameters read by layers and hat.
     */
    int[][] layerDefs;

    /**
     * Animation strips taken from sections 10 and up. Their pixel sizes are cached so drawPart can
     * bounds-check without asking the image.
     */
    Image[] anims;
    int[] animWidth;
    int[] animHeight;

    /**
     * Only parse creates instances.
     */
    private AhiVip() { }

    /**
     * Returns the cached pack for headId and refreshes its use time, or returns null. On a miss it
     * sends a type -67 request carrying the id, at most once per 15 s, or once per 120 s after the
     * server reported nothing. An askedAt of 0 forces an immediate request. Example: with none
     * clear and a request at 1000 ms, a call at 10000 ms sends nothing and one at 16001 ms sends
     * again. Send failures are swallowed, so the next try waits the full interval.
     */
    static AhiVip get(int headId) {
        if (headId < 0 || headId >= MAXSET) {
            return null;
        }
        long now = System.currentTimeMillis();
        AhiVip p = packs[headId];
        if (p != null) {
            usedAt[headId] = now;
            return p;
        }
        long retry = none[headId] ? 120000L : 15000L;
        if (askedAt[headId] == 0L || now - askedAt[headId] > retry) {
            askedAt[headId] = now;
            try {
                Packet out = new Packet((byte) -67);
                out.writer().writeShort(headId);
                Ahi.send(out);
            } catch (Throwable t) { }
        }
        return null;
    }

    /**
     * Handles server replies. Type -74 updates the local aura fields through readAura. Type -67
     * carries a short head id and an int length, followed by the pack bytes. Any other packet is
     * ignored, and any exception abandons the reply without changing state.
     */
    public static void onMsg(Channel c, Packet p) {
        if (p != null && p.type == -74) {
            readAura(p.reader());
            return;
        }
        if (p == null || p.type != -67) {
            return;
        }
        try {
            DataInputStream dis = p.reader();
            int headId = dis.readShort();
            int len = dis.readInt();
            if (headId < 0 || headId >= MAXSET) {
                return;
            }
            // A length of zero or less means the server has no pack, so later requests slow to the
            // 120 s interval.
            if (len <= 0) {
                none[headId] = true;
                return;
            }
            // A truncated reply is dropped without setting none, so get asks again after the
            // normal 15 s.
            if (len > dis.available()) {
                return;
            }
            byte[] data = new byte[len];
            dis.readFully(data);
            AhiVip vip = parse(data);
            if (vip == null) {
                none[headId] = true;
                return;
            }
            none[headId] = false;
            // Eviction runs before storing, so it counts only packs already cached and never
            // removes the one being added.
            evict();
            packs[headId] = vip;
            usedAt[headId] = System.currentTimeMillis();
        } catch (Throwable t) { }
    }

    /**
     * Finds the least recently used cached pack. It removes that pack only when at least KEEP
     * packs are cached and the pack has gone unused for more than 10 s, so the cache can grow past
     * KEEP. Clearing askedAt lets get request the evicted pack again at once.
     */
    static void evict() {
        int n = 0, oi = -1;
        long oa = Long.MAX_VALUE;
        for (int i = 0; i < MAXSET; i++) {
            if (packs[i] != null) {
                n++;
                if (usedAt[i] < oa) {
                    oa = usedAt[i];
                    oi = i;
                }
            }
        }
        if (n < KEEP || oi < 0) {
            return;
        }
        if (System.currentTimeMillis() - oa <= 10000L) {
            return;
        }
        packs[oi] = null;
        askedAt[oi] = 0L;
    }

    // ---------------------------------------------------------------------
    // Парсинг SKR3-пакета в AhiVip (атлас, анимации, таблица, layers)
    // ---------------------------------------------------------------------
    static AhiVip parse(byte[] data) throws IOException {
        // Expects the magic SKR3, two more header bytes that are skipped, a section count, a
        // directory of (type byte, int length) pairs, then the payloads in directory order.
        // Returns null on a wrong magic, or when the table (section 0) or the atlas image (section
        // 1) is missing. A length that overruns the data throws EOFException, and image decoding
        // errors reach the caller.
        if (data.length < 8 || data[0] != 'S' || data[1] != 'K'
                || data[2] != 'R' || data[3] != '3') {
            return null;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        dis.skipBytes(6);

        int n = dis.readUnsignedByte();
        int[] types = new int[n];
        int[] lens = new int[n];
        for (int i = 0; i < n; i++) {
            types[i] = dis.readUnsignedByte();
            lens[i] = dis.readInt();
        }

        AhiVip vip = new AhiVip();
        byte[][] sections = new byte[32][];
        for (int i = 0; i < n; i++) {
            // Payloads are read in directory order, so each length must fit in the bytes that
            // remain; a negative or oversized length aborts the whole pack.
            if (lens[i] < 0 || lens[i] > dis.available()) {
                throw new EOFException();
            }
            byte[] payload = new byte[lens[i]];
            dis.readFully(payload);
            int t = types[i];
            if (t == 0) {
                DataInputStream tableIn = new DataInputStream(new ByteArrayInputStream(payload));
                int tn = tableIn.readUnsignedShort();
                vip.table = new short[tn];
                for (int j = 0; j < tn; j++) {
                    vip.table[j] = tableIn.readShort();
                }
            } else if (t == 6) {
                // Layer section: 'F', a format byte of 3, a count, then 27 bytes per layer. Three
                // unsigned bytes and 12 big-endian signed shorts fill the 15 ints of a row. Rows
                // whose bytes would run past the payload stay all zero, and layers skips their
                // type 0.
                if (payload.length >= 3 && payload[0] == 'F' && payload[1] == 3) {
                    int cnt = payload[2] & 0xFF;
                    vip.layerDefs = new int[cnt][15];
                    for (int j = 0; j < cnt; j++) {
                        int o = 3 + j * 27;
                        if (o + 27 > payload.length) {
                            break;
                        }
                        vip.layerDefs[j][0] = payload[o] & 0xFF;
                        vip.layerDefs[j][1] = payload[o + 1] & 0xFF;
                        vip.layerDefs[j][2] = payload[o + 2] & 0xFF;
                        for (int k = 0; k < 12; k++) {
                            // The short cast makes these parameters signed, so offsets such as
                            // footOff can be negative; bytes 0xFF 0xFE give -2.
                            vip.layerDefs[j][3 + k] = (short) (((payload[o + 3 + k * 2] & 0xFF) << 8) | (payload[o + 4 + k * 2] & 0xFF));
                        }
                    }
                }
            } else {
                // Only types 1 and 10 to 31 are kept, and a later section of the same type
                // replaces an earlier one; every other type is read and discarded.
                if ((t == 1 || t >= 10) && t < 32 && payload.length > 0) {
                    sections[t] = payload;
                }
            }
        }

        if (vip.table == null || sections[1] == null) {
            return null;
        }

        // Animations must be numbered without gaps from 10: with sections 10, 11 and 13 present,
        // an is 2 and section 13 is never decoded.
        int an = 0;
        while (10 + an < 32 && sections[10 + an] != null) {
            an++;
        }
        vip.atlas = Image.createImage(sections[1], 0, sections[1].length);
        vip.atlWidth = vip.atlas.getWidth();
        vip.atlHeight = vip.atlas.getHeight();
        vip.anims = new Image[an];
        vip.animWidth = new int[an];
        vip.animHeight = new int[an];
        for (int i = 0; i < an; i++) {
            vip.anims[i] = Image.createImage(sections[10 + i], 0, sections[10 + i].length);
            vip.animWidth[i] = vip.anims[i].getWidth();
            vip.animHeight[i] = vip.anims[i].getHeight();
        }
        // An empty array lets layers loop without a null check on packs that had no layer section.
        if (vip.layerDefs == null) {
            vip.layerDefs = new int[0][];
        }
        return vip;
    }

    // ---------------------------------------------------------------------
    // Кастом айтемы Ahi: (kind, variant, headId) + аура (коды от 16384)
    // ---------------------------------------------------------------------
    static final Hashtable AURA = new Hashtable();
    /**
     * Aura level for the local hero and pet, set by readAura and returned by auraOf.
     */
    static int myAura;
    static int myHave;
    static int myNeed = 1;
    static int myLvl = 12;

    /**
     * Seven palettes, one per aura level 1 to 7, each holding a dark, mid and light colour as
     * 0xRRGGBB; drawing them in that order leaves lighter pixels on top.
     */
    static final int[][] AURA_COLORS = {
        {0xC0208C, 0xFF4FD8, 0xFFD0F4},
        {0xB0100A, 0xFF3A1C, 0xFFC090},
        {0x1050C0, 0x48A8FF, 0xE0F6FF},
        {0x0A8050, 0x22E898, 0xD0FFEC},
        {0xB07000, 0xFFC428, 0xFFF4C0},
        {0xC04000, 0xFF8018, 0xFFE0A0},
        {0x7080B0, 0xC8D4FF, 0xFFFFFF}
    };

    /**
     * Wraps Unit.ahiItem so item codes of 16384 and above also carry an aura level. code = c -
     * 16384, the level is code / 2000 + 1 and the item id is code % 2000 - 1. Example: c = 19485
     * gives code 3101, level 2 and id 1100. Because c is a short, the level tops out at 9, but
     * aura draws only levels 1 to 7. Codes below 16384 pass straight through.
     */
    public static Item equipAt(byte kind, byte variant, short c) {
        if (c >= 16384) {
            int code = c - 16384;
            int lvl = (code / 2000) + 1;
            Item it = Unit.ahiItem(kind, variant, (short) ((code % 2000) - 1));
            if (it != null) {
                // Clearing the whole table once it passes 400 entries bounds its growth; a unit
                // whose item was dropped shows no aura until equipAt sees that item again.
                if (AURA.size() > 400) {
                    AURA.clear();
                }
                AURA.put(it, new Integer(lvl));
            }
            return it;
        }
        return Unit.ahiItem(kind, variant, c);
    }

    /**
     * Reads four signed bytes in order into the local aura state. If the stream ends early, the
     * fields already read keep their new values and the rest keep their old ones.
     */
    static void readAura(DataInputStream d) {
        try {
            myAura = d.readByte();
            myHave = d.readByte();
            myNeed = d.readByte();
            myLvl = d.readByte();
        } catch (Throwable t) { }
    }

    /**
     * An aura level registered by equipAt for the item in gear slot 4 takes priority. Otherwise
     * the local player's hero and pet use myAura, and any other unit, or any exception, gets 0.
     */
    static int auraOf(Unit u) {
        try {
            Item[] eq = u.gear;
            if (eq != null && eq.length > 4 && eq[4] != null) {
                Object v = AURA.get(eq[4]);
                if (v != null) {
                    return ((Integer) v).intValue();
                }
            }
            PlayerInfo my = TerrainMidlet.myInfo;
            if (my != null && (my.hero == u || my.pet == u)) {
                return myAura;
            }
        } catch (Throwable t) { }
        return 0;
    }

    // ---------------------------------------------------------------------
    // Ауры: 7 палитр, многоцветные искры сзади и спереди персонажа
    // ---------------------------------------------------------------------
    static void aura(Graphics g, int lvl, int cx, int footY, boolean front, int seed) {
        // Levels outside 1 to 7 draw nothing. paint calls this once with front false before the
        // body and once with front true after it. Sparks whose angle has a negative sine go in the
        // back pass and the rest in the front pass, so the spirals seem to wrap around the
        // character.
        if (lvl <= 0 || lvl > AURA_COLORS.length) {
            return;
        }
        int[] pal = AURA_COLORS[lvl - 1];
        // Adding seed * 3 shifts the animation per unit so neighbouring characters do not pulse in
        // unison.
        int t = tick() + seed * 3;
        int rise = 30;

        // The back pass also draws a flat ring of 12 dashes at the feet, 13 px each way and 3 px
        // tall, turning 2 angle units per tick.
        if (!front) {
            g.setColor(pal[0]);
            for (int i = 0; i < 12; i++) {
                int a = (i * 256) / 12 + t * 2;
                int px = cx + (sine(a + 64) * 13) / 1024;
                int py = footY - 1 + (sine(a) * 3) / 1024;
                g.fillRect(px - 1, py, 2, 1);
            }
        }

        // Two spiral rings half a turn (128 units) apart, each holding 22 sparks spread evenly
        // from the foot (density 0) to 30 px up (density 1024).
        for (int ring = 0; ring < 2; ring++) {
            int off = ring * 128;
            for (int p = 0; p < 22; p++) {
                int density = (p * 1024) / 21;
                int a = t * 5 + (density * 320) / 1024 + off;
                int s = sine(a);
                if ((s >= 0) == front) {
                    // The spiral narrows as it rises, from 14 px at the foot to 9 px at the top.
                    int spread = 14 - (5 * density) / 1024;
                    int px = cx + (sine(a + 64) * spread) / 1024;
                    int py = footY - (density * rise) / 1024 + (s * 3) / 1024;

                    // life follows the first half of a sine wave over height: 0 at the foot,
                    // highest at mid-height and 0 again at the top. Example: p = 10 gives density
                    // 487, angle 60 and life 1016, so size is 1, plus one twinkle pixel when tw
                    // exceeds 300.
                    int life = sine((density * 128) / 1024);
                    int tw = sine((t * 9 - (density * 380) / 1024) + off);
                    int size = (life * 2) / 1024 + (tw > 300 ? 1 : 0);
                    // Sparks at the very foot and top have size 0 unless twinkling, and are
                    // skipped.
                    if (size <= 0) {
                        continue;
                    }

                    // Sparks in the front half get an outline one pixel wider.
                    int border = (s >= 0) ? 1 : 0;
                    g.setColor(pal[0]);
                    g.fillRect(px - 1 - border, py - 1, 3 + border, 3);

                    g.setColor(pal[1]);
                    g.fillRect(px - 1, py - (size > 1 ? 1 : 0), 2 + border, size > 1 ? 2 : 1);
                    if (size > 1) {
                        g.setColor(pal[2]);
                        g.fillRect(px, py, 1, 1);
                    }
                }
            }
        }

        // Four rising motes in front, each climbing 38 px over a 40-tick loop. Each is 2 px tall
        // until p reaches 20 and 1 px after that, and it switches to the dark colour once p
        // reaches 28.
        if (front) {
            for (int i = 0; i < 4; i++) {
                int p = (t + i * 23 + seed) % 40;
                int px = cx - 11 + ((i * 7 + seed) % 22);
                int py = footY - 2 - (p * (rise + 8)) / 40;
                g.setColor(p < 28 ? pal[1] : pal[0]);
                g.fillRect(px, py, 1, p < 20 ? 2 : 1);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Главный драв-диспетчер: аура сзади → SKR3-сборка → аура спереди
    // ---------------------------------------------------------------------
    public static void paint(Unit u, Graphics g, int dir, int frame, int cx, int footY) {
        // seed is 0 to 255, taken from the unit's identity hash, and paint0 derives the same
        // value, so a unit's aura and body offsets stay consistent. Aura errors are swallowed so
        // the body is always painted.
        int lvl = auraOf(u);
        int seed = (System.identityHashCode(u) >>> 3) & 0xFF;
        if (lvl > 0) {
            try {
                aura(g, lvl, cx, footY, false, seed);
            } catch (Throwable t) { }
        }
        paint0(u, g, dir, frame, cx, footY);
        if (lvl > 0) {
            try {
                aura(g, lvl, cx, footY, true, seed);
            } catch (Throwable t) { }
        }
    }

    /**
     * Uses a pack only when gear slot 4 holds an item with id 1000 to 1999 and kind 0 to 9; the
     * head id is id - 1000. While the pack is missing, which also makes get send a request, or
     * after any error, the unit's own ahiPaint draws instead.
     */
    static void paint0(Unit u, Graphics g, int dir, int frame, int cx, int footY) {
        AhiVip vip = null;
        byte kind = -1;
        try {
            Item[] eq = u.gear;
            if (eq != null && eq.length > 4 && eq[4] != null) {
                short id = eq[4].id;
                if (id >= 1000 && id < 2000) {
                    kind = eq[4].kind;
                    if (kind >= 0 && kind <= 9) {
                        vip = get(id - 1000);
                    }
                }
            }
        } catch (Throwable t) {
            vip = null;
        }
        if (vip == null) {
            u.ahiPaint(g, dir, frame, cx, footY);
            return;
        }
        int tick = tick();
        int seed = (System.identityHashCode(u) >>> 3) & 0xFF;
        try {
            // The draw order sets the depth: back layers, parts 0 and 4, the face strip, parts 1
            // to 3, then front layers. An exception midway leaves the frame partly drawn.
            layers(g, vip, kind, cx, footY, tick, dir, false, seed, 0);
            part(g, vip, kind, 0, frame, tick, seed, cx, footY, dir);
            part(g, vip, kind, 4, frame, tick, seed, cx, footY, dir);
            face(g, kind, dir, frame, cx, footY);
            part(g, vip, kind, 1, frame, tick, seed, cx, footY, dir);
            part(g, vip, kind, 2, frame, tick, seed, cx, footY, dir);
            part(g, vip, kind, 3, frame, tick, seed, cx, footY, dir);
            layers(g, vip, kind, cx, footY, tick, dir, true, seed, 0);
        } catch (Throwable t) { }
    }

    /**
     * Draws one row of a strip that stacks 10 frames vertically. dir is passed as the drawRegion
     * transform, and the anchor HCENTER | BOTTOM places the frame at cx, footY. A missing image,
     * or a frame past the strip, draws nothing.
     */
    static void face(Graphics g, int kind, int dir, int frame, int cx, int footY) {
        if (Assets.faceImages == null || kind < 0 || kind >= Assets.faceImages.length
                || Assets.faceImages[kind] == null || frame < 0) {
            return;
        }
        Image sprite = Assets.faceImages[kind];
        int width = sprite.getWidth();
        int height = sprite.getHeight() / 10;
        if (height <= 0 || (frame + 1) * height > sprite.getHeight()) {
            return;
        }
        g.drawRegion(sprite, 0, frame * height, width, height, dir, cx, footY,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Masking to 30 bits keeps the value non-negative.
     */
    static int tick() {
        return (int) ((System.currentTimeMillis() / TICK_MS) & 0x3FFFFFFF);
    }

    /**
     * A full turn is 256 units, and the result runs from -1024 to 1024 by mirroring the quarter
     * table in each quadrant. Examples: sine(64) = 1024, sine(96) = SINE[32] = 792, sine(200) =
     * -SINE[56] = -1004, and sine(-1) acts as 255 because of the mask.
     */
    static int sine(int angle) {
        int value = angle & 255;
        if (value < 64) {
            return SINE[value];
        }
        if (value < 128) {
            return SINE[128 - value];
        }
        if (value < 192) {
            return -SINE[value - 128];
        }
        return -SINE[256 - value];
    }

    /**
     * Shows each of frameCount frames for speed ticks, then returns -1 for pause slots so callers
     * skip drawing. Example: 4 frames, pause 2, speed 3 and tick + seed = 14 give 14 / 3 = 4, and
     * 4 % 6 = 4 is past the last frame, so the result is -1. A speed of zero or less counts as 1.
     */
    static int frameIndex(int tick, int seed, int frameCount, int speed, int pause) {
        int cycle = Math.max(1, frameCount + Math.max(0, pause));
        int value = ((tick + seed) / Math.max(1, speed)) % cycle;
        return value < frameCount ? value : -1;
    }

    // ---------------------------------------------------------------------
    // Универсальные вспомогательные примитивы рисования
    // ---------------------------------------------------------------------
    static void drawPart(Graphics g, Image atlas, int atlasWidth, int atlasHeight,
            int srcX, int srcY, int width, int height, int x, int y, boolean flipH) {
        // Draws a region only if it lies wholly inside the image, so a bad table entry is skipped
        // instead of throwing.
        if (atlas == null || width <= 0 || height <= 0 || srcX < 0 || srcY < 0
                || srcX + width > atlasWidth || srcY + height > atlasHeight) {
            return;
        }
        g.drawRegion(atlas, srcX, srcY, width, height,
                flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawAnim(Graphics g, AhiVip vip, int animId, int srcX, int srcY,
            int width, int height, int x, int y, boolean flipH) {
        // Negative or out-of-range animation indexes draw nothing.
        if (animId < 0 || animId >= vip.anims.length) {
            return;
        }
        drawPart(g, vip.anims[animId], vip.animWidth[animId], vip.animHeight[animId],
                srcX, srcY, width, height, x, y, flipH);
    }

    /**
     * The phase advances every 3 ticks (210 ms), and seed & 7 shifts the starting point per unit.
     */
    static int phaseOf(int tick, int seed) {
        return PHASES[((tick / 3) + (seed & 7)) & 3];
    }

    // ---------------------------------------------------------------------
    // SKR3-сборка: атлас по частям тела (0..4), часть 4 — с анимацией фаз
    // ---------------------------------------------------------------------
    static void part(Graphics g, AhiVip vip, int kind, int part, int frame,
            int tick, int seed, int cx, int footY, int dir) {
        // Only frames 0 to 5 and kinds 0 to 9 are drawn. Each kind owns 252 table shorts: 7 rows
        // of 6 frames of 6 shorts, where rows 0 to 4 hold the parts and rows 5 and 6 hold phases 1
        // and 2 of part 4.
        if (vip.table == null || vip.atlas == null || frame < 0 || frame >= 6 || kind < 0 || kind > 9) {
            return;
        }
        int base = kind * 252;
        int ph = (part == 4) ? phaseOf(tick, seed) : 0;
        // Example: kind 2, part 4, phase 2, frame 3 gives base 504 and idx = 504 + (6 * 6 + 3) * 6
        // = 738. If table[740], the width, is not positive, idx falls back to 504 + (4 * 6 + 3) *
        // 6 = 666.
        int idx = (part == 4 && ph > 0) ? (base + ((4 + ph) * 6 + frame) * 6) : (base + (part * 6 + frame) * 6);
        if (part == 4 && ph > 0 && (idx + 2 >= vip.table.length || vip.table[idx + 2] <= 0)) {
            idx = base + (part * 6 + frame) * 6;
        }
        if (idx + 5 >= vip.table.length) {
            return;
        }
        short sx = vip.table[idx];
        short sy = vip.table[idx + 1];
        short ww = vip.table[idx + 2];
        short hh = vip.table[idx + 3];
        short ox = vip.table[idx + 4];
        short oy = vip.table[idx + 5];
        // For dir 2 the part is mirrored, so its x offset is measured from the right edge of the
        // body box instead of the left.
        if (dir == 2) {
            drawPart(g, vip.atlas, vip.atlWidth, vip.atlHeight, sx, sy, ww, hh,
                    cx + BODY_WIDTHS[kind] / 2 - ox - ww, footY - BODY_HEIGHTS[kind] + oy, true);
        } else {
            drawPart(g, vip.atlas, vip.atlWidth, vip.atlHeight, sx, sy, ww, hh,
                    cx - BODY_WIDTHS[kind] / 2 + ox, footY - BODY_HEIGHTS[kind] + oy, false);
        }
    }

    // ---------------------------------------------------------------------
    // Layers: 6 типов эффектов из layerDefs — сборщик оверлеев
    // ---------------------------------------------------------------------
    static void layers(Graphics g, AhiVip vip, int kind, int cx, int footY,
            int tick, int dir, boolean front, int seed, int variant) {
        // paint0 passes variant 0. A non-zero variant draws only layers with flag 4 and switches
        // type 4 to its alternate strip row.
        if (vip.layerDefs == null || vip.anims == null) {
            return;
        }
        if (kind < 0 || kind > 13) {
            return;
        }
        int bodyW = BODY_WIDTHS[kind];
        int bodyH = BODY_HEIGHTS[kind];

        // Extra size over a 24 by 24 body, used to push layers outward on larger kinds; kind 11
        // (40 by 32) gives 8 and 8.
        int dxUpg = (bodyW - 24) / 2;
        int dyUpg = bodyH - 24;

        // flip is +1 when facing dir 2 and -1 otherwise; it picks the side for type 4 attachments.
        int flip = (dir == 2) ? 1 : -1;

        for (int j = 0; j < vip.layerDefs.length; j++) {
            int[] d = vip.layerDefs[j];
            if (d == null) {
                continue;
            }
            int type = d[0];
            int flags = d[2];
            int animId = d[1];
            if (type < 1 || type > 6) {
                continue;
            }
            if (variant != 0 && (flags & 4) == 0) {
                continue;
            }
            if (animId >= vip.anims.length) {
                continue;
            }
            // Flag 8 splits a layer across both passes and lets its type decide which pieces go
            // where. Without it, flag 1 puts the layer in the back pass and flag 2 in the front
            // pass.
            boolean split = (flags & 8) != 0;
            if (!split) {
                if (front) {
                    if ((flags & 2) == 0) {
                        continue;
                    }
                } else if ((flags & 1) == 0) {
                    continue;
                }
            }

            int animH = vip.animHeight[animId];

            // Type 1 is a looping strip centred on cx, with its bottom footOff px below footY.
            // Kinds wider than 30 px use the second row (fw2 by fh2, starting at y = fh) when the
            // strip is tall enough to hold it.
            if (type == 1) {
                int fw = d[3], fh = d[4];
                int totalFrames = d[5];
                int delay = d[6];
                int footOff = d[7];
                int fw2 = d[8];
                int fh2 = d[9];
                int footOff2 = d[10];
                int pad = d[11];
                int srcY = 0;
                if (bodyW > 30 && fw2 > 0 && fh2 > 0 && animH >= fh + fh2) {
                    srcY = fh;
                    fw = fw2;
                    fh = fh2;
                    footOff = footOff2;
                }
                int fi = frameIndex(tick, seed, totalFrames, delay, pad);
                if (fi < 0) {
                    continue;
                }
                drawAnim(g, vip, animId, fi * fw, srcY, fw, fh, cx - fw / 2, footY + footOff - fh, false);

            } else if (type == 2) {
                int fw = d[3], fh = d[4];
                int totalFrames = d[5];
                int delay = d[6];
                int footOff = d[7];
                int fw2 = d[8];
                int fh2 = d[9];
                int pad = d[10];
                int srcY = 0;
                if (bodyW > 30 && fw2 > 0 && fh2 > 0 && animH >= fh + fh2) {
                    srcY = fh;
                    fw = fw2;
                    fh = fh2;
                }
                int fi = frameIndex(tick, seed, totalFrames, delay, pad);
                if (fi < 0) {
                    continue;
                }
                int half = fh / 2;
                int drawY = footY + footOff - half;
                if (split) {
                    if (!front) {
                        drawAnim(g, vip, animId, fi * fw, srcY, fw, half, cx - fw / 2, drawY, false);
                    } else {
                        drawAnim(g, vip, animId, fi * fw, srcY + half, fw, fh - half, cx - fw / 2, drawY + half, false);
                    }
                } else {
                    drawAnim(g, vip, animId, fi * fw, srcY, fw, fh, cx - fw / 2, drawY, false);
                }

            } else if (type == 3) {
                hat(g, vip, animId, d, j, bodyW, bodyH, dxUpg, dyUpg, cx, footY, tick, seed, front, split);

            } else if (type == 4) {
                int fw = d[3], fh = d[4];
                int totalFrames = d[5];
                int delay = d[6];
                int spreadX = d[7];
                int lift = d[8];
                int wobble = d[9];
                int cycle = d[10];
                int fw2 = d[11];
                int fh2 = d[12];
                int placement = d[13];
                int orbitSpeed = d[14];

                int frame = ((tick + seed) / (delay > 0 ? delay : 1)) % (totalFrames > 0 ? totalFrames : 1);
                int wobbleOff = (sine((((tick + seed) % (cycle > 0 ? cycle : 1)) * 256) / (cycle > 0 ? cycle : 1)) * wobble) >> 10;

                int srcY = 0;
                if (variant != 0 && fw2 > 0 && fh2 > 0 && animH >= fh + fh2) {
                    srcY = fh;
                    fw = fw2;
                    fh = fh2;
                    spreadX = spreadX / 2 + 2;
                    lift = lift * 2 / 3;
                }

                int ox;
                int oy;
                boolean fl;
                if (placement == 2) {
                    int a = ((tick * orbitSpeed) / 16 + seed) & 255;
                    int s = sine(a);
                    // Orbit positions with a positive sine are drawn in the front pass and the
                    // others in the back pass; the sprite mirrors on the far half of the orbit.
                    if ((s > 0) != front) {
                        continue;
                    }
                    ox = (sine(a + 64) * (spreadX + dxUpg)) >> 10;
                    oy = -lift - dyUpg + ((s * 3) >> 10);
                    fl = s <= 0;
                } else {
                    // Placement 0 sits on the side opposite flip, and other values sit on the flip
                    // side. With flag 8, placement 1 draws in the front pass and other values in
                    // the back pass.
                    ox = (placement == 0 ? -flip : flip) * (spreadX + dxUpg);
                    oy = -lift - (variant != 0 ? 0 : dyUpg);
                    fl = flip > 0;
                    boolean okPhase = split ? (front == (placement == 1)) : (front ? (flags & 2) != 0 : (flags & 1) != 0);
                    if (!okPhase) {
                        continue;
                    }
                }
                drawAnim(g, vip, animId, frame * fw, srcY, fw, fh, cx + ox - fw / 2, footY + oy - fh / 2 + wobbleOff, fl);

            } else if (type == 5) {
                // Type 5 spaces up to 8 copies (fc clamped to 1 to 8) evenly around an ellipse of
                // radius + dxUpg, lifted lift + dyUpg above the foot and bobbing by hop. Each
                // copy starts 3 frames after the previous one.
                int pw = d[3], ph = d[4];
                int steps = d[5];
                int fc = d[6];
                int radius = d[7];
                int hop = d[8];
                int lift = d[9];
                int stride = d[10];
                int delayDiv = d[11];
                int halfPhase = d[12];

                int spread = radius + dxUpg;
                int apex = lift + dyUpg;

                int n = fc < 1 ? 1 : (fc > 8 ? 8 : fc);
                for (int i = 0; i < n; i++) {
                    int a = ((tick * stride) / 16 + (i * 256) / n + seed) & 255;
                    int s = sine(a);
                    if ((s > 0) != front) {
                        continue;
                    }
                    int hx = cx + ((sine(a + 64) * spread) >> 10);
                    int hy = footY - apex + ((s * hop) >> 10);
                    int fi = ((tick / (delayDiv > 0 ? delayDiv : 1) + i * 3) % (steps < 1 ? 1 : steps)) * pw;
                    drawAnim(g, vip, animId, fi, 0, pw, ph, hx - pw / 2, hy - ph / 2, halfPhase == 1 && s <= 0);
                }

            } else {
                // Type 6 is a strip hovering footOff px above the top of the body, bobbing by
                // amplitude px over cycle ticks.
                int fw = d[3], fh = d[4];
                int totalFrames = d[5];
                int delay = d[6];
                int footOff = d[7];
                int amplitude = d[8];
                int cycle = d[9];
                int pad = d[10];

                int fi = frameIndex(tick, seed, totalFrames, delay, pad);
                if (fi < 0) {
                    continue;
                }
                int bob = (sine((((tick + seed) % (cycle > 0 ? cycle : 1)) * 256) / (cycle > 0 ? cycle : 1)) * amplitude) >> 10;
                drawAnim(g, vip, animId, fi * fw, 0, fw, fh, cx - fw / 2, footY - bodyH - footOff - fh + bob, false);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Hat — частицы: 10 режимов движения (modeId) и их параметры
    // ---------------------------------------------------------------------
    static void hat(Graphics g, AhiVip vip, int animId, int[] d, int layerIndex,
            int bodyW, int bodyH, int dxUpg, int dyUpg, int cx, int footY,
            int tick, int seed, boolean front, boolean split) {
        // Draws count particles, clamped to 0 to 24. Each particle has a pseudo-random salt built
        // from j, seed and layerIndex, which fixes its start position, lifetime and phase. A
        // particle lives period ticks while alive climbs from 0 to 255, and modeId picks the path.
        // Example: j = 1, seed = 10 and layer 0 give salt 8229 and period minCycle + 18, so 26
        // ticks when minCycle is 8.
        int fw = d[3], fh = d[4];
        int frames = Math.max(1, d[5]);
        int count = Math.max(0, Math.min(24, d[6]));
        int modeId = d[7];
        int spreadX = d[8];
        int lift = d[9];
        int minCycle = Math.max(8, d[10]);
        int speed = d[11];
        int delayDiv = d[12];

        // reachX and reachY are the horizontal and vertical reach, enlarged for larger kinds and
        // kept at least 1 so the modulo and division below never use zero.
        int reachX = Math.max(1, spreadX + dxUpg);
        int reachY = Math.max(1, lift + dyUpg);

        for (int j = 0; j < count; j++) {
            int salt = j * 7919 + seed * 31 + layerIndex * 1237;
            int period = minCycle + salt % 23;
            int age = (tick + salt) % period;
            int alive = (age * 256) / period;

            int px = cx + (salt >> 3) % (2 * reachX + 1) - reachX;
            boolean nearHalf = (j & 1) == 1;

            int fx;
            int fy;
            boolean cycleFrame = false;
            // Mode 0 falls from reachY above the foot to 2 px below it while swaying; mode 1 rises
            // from near the foot.
            if (modeId == 0) {
                fx = px + ((sine(alive * 2 + j * 40) * 3) >> 10);
                fy = footY - reachY + alive * (reachY + 2) / 256;
                cycleFrame = true;
            } else if (modeId == 1) {
                fx = px + ((sine(alive * 2 + j * 40) * 3) >> 10);
                fy = footY - 2 - alive * reachY / 256;
                cycleFrame = true;
            } else if (modeId == 2) {
                // Mode 2 stays at a fixed point, and only its frame changes over its life.
                fx = px;
                fy = footY - 2 - (salt >> 5) % (reachY + 1);
            } else if (modeId == 3) {
                // Mode 3 bursts outward from mid-body while drifting up 6 px. The radius eases out
                // as reachX * (1 - (1 - alive)^2), and aa stays within 16 to 112, so bursts aim
                // upward.
                int aa = 16 + ((salt >> 4) % 97);
                int r = (reachX * (256 - (((256 - alive) * (256 - alive)) >> 8))) >> 8;
                fx = cx + ((sine(aa + 64) * r) >> 10);
                fy = footY - (bodyH / 2) - ((sine(aa) * r) >> 10) - ((alive * 6) >> 8);
            } else if (modeId == 4) {
                // Mode 4 spirals up around the body, and nearHalf, taken from the sine, puts the
                // near half of the circle in front.
                int a = (salt + alive * 2) & 255;
                fx = cx + ((sine(a + 64) * reachX) >> 10);
                fy = footY - (alive * reachY / 256) + ((sine(a) * 2) >> 10);
                nearHalf = sine(a) > 0;
                cycleFrame = true;
            } else if (modeId == 5) {
                // Mode 5 orbits at speed with particles spaced evenly, each at its own height,
                // from reachY down to about a third below it.
                int a = (tick * Math.max(1, speed) / 16 + (j * 256) / Math.max(1, count) + seed) & 255;
                int height = reachY - (salt >> 6) % (reachY / 3 + 1);
                fx = cx + ((sine(a + 64) * reachX) >> 10);
                fy = footY - height + ((sine(a) * 3) >> 10);
                nearHalf = sine(a) > 0;
                cycleFrame = true;
            } else if (modeId == 6) {
                // Mode 6 streams horizontally across the body, and particles switch direction in
                // pairs of j.
                int sd = ((j & 2) != 0) ? 1 : -1;
                fx = cx - sd * (reachX + 8) + sd * ((alive * (2 * reachX + 16)) / 256);
                fy = footY - 2 - ((salt >> 5) % (reachY + 1)) + ((sine(alive * 4) * 2) >> 10);
                cycleFrame = true;
            } else if (modeId == 7) {
                // Mode 7 converges on mid-body: the radius shrinks from reachX + 2 to 2, and the
                // ellipse is flattened to two thirds vertically.
                int a = (salt >> 4) & 255;
                int r = ((reachX * (256 - alive)) / 256) + 2;
                fx = cx + ((sine(a + 64) * r) >> 10);
                fy = footY - (bodyH / 2) + (((sine(a) * r) >> 10) * 2 / 3);
            } else if (modeId == 8) {
                // Mode 8 rises 6 px from the foot over its life.
                fx = px;
                fy = footY - ((alive * 6) >> 8) - ((salt >> 7) % 3);
            } else {
                // Mode 9 and any other id make a parabolic hop from bodyH / 3 above the foot,
                // drifting out to a random x. It peaks reachY higher at half life, since 4 * reachY
                // * 128 * 128 >> 16 = reachY.
                fx = cx + ((((salt >> 3) % (2 * reachX + 1) - reachX) * alive) / 256);
                fy = footY - (bodyH / 3) - ((4 * reachY * alive * (256 - alive)) >> 16);
            }

            // при разделении на переднюю/заднюю часть рисуем только свою половину
            if (split && nearHalf != front) {
                continue;
            }
            // Modes that set cycleFrame loop the strip, advancing one frame every delayDiv ticks.
            // The others play the strip once over each particle's life, since age * frames /
            // period runs from 0 to frames - 1.
            drawAnim(g, vip, animId, (cycleFrame ? ((tick + salt) / Math.max(1, delayDiv) % frames) : (age * frames / period)) * fw, 0, fw, fh, fx - fw / 2, fy - fh / 2, false);
        }
    }
}
