/*
 * The game screen: the local hero and pet side by side on a ground line, drawn through AhiVip
 * every tick, with the local aura state in a line of text.
 */
package unnamed;

import coreLG.TerrainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * The walking frame, 0 to 5, one step per tick.
     */
    private int frame;

    public GameScreen() {
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            frame = (frame + 1) % 6;
            repaint();
            try {
                Thread.sleep(AhiVip.TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int ground = getHeight() * 2 / 3;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, getHeight());
        g.setColor(0x606060);
        g.drawLine(0, ground, w, ground);
        PlayerInfo my = TerrainMidlet.myInfo;
        // dir 0 faces one way and dir 2 is the mirrored transform that part, face and layers use.
        AhiVip.paint(my.hero, g, 0, frame, w / 3, ground);
        AhiVip.paint(my.pet, g, 2, frame, w * 2 / 3, ground);
        g.setColor(0);
        g.drawString("aura " + AhiVip.myAura + "  " + AhiVip.myHave + "/" + AhiVip.myNeed
                + "  lvl " + AhiVip.myLvl, 2, 2, Graphics.TOP | Graphics.LEFT);
    }
}
