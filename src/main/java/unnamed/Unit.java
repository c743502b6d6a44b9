/*
 * A unit on the game screen. Its gear comes from the server's gear message, slot 4 being the head
 * item that selects a sprite pack; ahiPaint is its own look while that pack is missing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Unit {

    public Item[] gear;

    /**
     * Decodes an item code. A negative id means an empty slot, so there is no Item. The variant
     * only picks a look that this client does not draw.
     */
    static Item ahiItem(byte kind, byte variant, short id) {
        if (id < 0) {
            return null;
        }
        Item it = new Item();
        it.kind = kind;
        it.id = id;
        return it;
    }

    /**
     * Fills the body box of the head item's kind (kind 0 without one, or for a kind that has no
     * box) in one colour, bottom centred on cx and footY, then draws the face row on it.
     */
    void ahiPaint(Graphics g, int dir, int frame, int cx, int footY) {
        int kind = (gear != null && gear.length > 4 && gear[4] != null) ? gear[4].kind : 0;
        if (kind < 0 || kind >= AhiVip.BODY_WIDTHS.length) {
            kind = 0;
        }
        int w = AhiVip.BODY_WIDTHS[kind];
        int h = AhiVip.BODY_HEIGHTS[kind];
        g.setColor(0x8090A0);
        g.fillRect(cx - w / 2, footY - h, w, h);
        AhiVip.face(g, kind, dir, frame, cx, footY);
    }
}
