/*
 * The game's connection to its server. Each message on the wire, in both directions, is a type
 * byte, an int payload length and the payload. The reading thread hands every message to
 * AhiVip.onMsg except the gear message, which fills a unit of the local player.
 */
package unnamed;

import coreLG.TerrainMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class Channel implements Runnable {

    static final byte GEAR = -70;

    private final String url;
    private DataOutputStream out;

    public Channel(String url) {
        this.url = url;
    }

    synchronized void write(Packet p) throws IOException {
        byte[] b = p.payload();
        out.writeByte(p.type);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    /**
     * Opens the connection off the UI thread, then reads until it closes.
     */
    public void run() {
        try {
            StreamConnection c = (StreamConnection) Connector.open(url);
            DataInputStream in = c.openDataInputStream();
            out = c.openDataOutputStream();
            Ahi.channel = this;
            while (true) {
                byte type = in.readByte();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                Packet p = new Packet(type, b);
                if (type == GEAR) {
                    gear(p.reader());
                } else {
                    AhiVip.onMsg(this, p);
                }
            }
        } catch (IOException e) { }
    }

    /**
     * A byte unit (0 hero, 1 pet), a byte count, then count times (byte kind, byte variant, short
     * code), each slot decoded by equipAt so that aura codes register their level.
     */
    static void gear(DataInputStream d) throws IOException {
        PlayerInfo my = TerrainMidlet.myInfo;
        Unit u = d.readByte() == 0 ? my.hero : my.pet;
        Item[] items = new Item[d.readByte()];
        for (int i = 0; i < items.length; i++) {
            items[i] = AhiVip.equipAt(d.readByte(), d.readByte(), d.readShort());
        }
        u.gear = items;
    }
}
