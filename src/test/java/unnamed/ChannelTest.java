/*
 * Runs the real Channel against a loopback ServerSocket that plays the game server. connect starts
 * Channel on its own thread, accepts its socket and waits until Channel has published itself as
 * Ahi.channel, so that AhiVip's requests have somewhere to go. send writes the same frame that
 * Channel reads (type byte, int length, payload), and request and reply check and build the -67
 * pack exchange. Each test then waits for the reading thread to change AhiVip's static state or
 * the local player, which connect replaces before every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import coreLG.TerrainMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The real Channel, connected to a socket that the test serves in the game server's place.
 */
public class ChannelTest {

    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private DataOutputStream out;

    @Before
    public void connect() throws Exception {
        TestKit.reset();
        TerrainMidlet.myInfo = new PlayerInfo();
        TerrainMidlet.myInfo.hero = new Unit();
        TerrainMidlet.myInfo.pet = new Unit();
        // Port 0 lets the system pick a free port, and the 5 s timeouts make accept and reads fail
        // instead of hanging when Channel never connects or never sends.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        new Thread(new Channel("socket://127.0.0.1:" + server.getLocalPort())).start();
        peer = server.accept();
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        out = new DataOutputStream(peer.getOutputStream());
        // Channel sets Ahi.channel only after its streams are open on its own thread, and a get
        // issued before that could not send its request.
        TestKit.await(() -> Ahi.channel != null);
    }

    @After
    public void close() throws IOException {
        // Closing the peer ends Channel's read loop with an IOException, which run swallows.
        peer.close();
        server.close();
    }

    private void send(int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /**
     * Reads one -67 request and returns its head id.
     */
    private int request() throws IOException {
        assertEquals(-67, in.readByte());
        // The request payload is just the short head id, so its length is 2.
        assertEquals(2, in.readInt());
        return in.readShort();
    }

    /**
     * A -67 reply: head id, the pack length that it claims, then the bytes that it holds.
     */
    private void reply(int head, int claimed, byte[] pack) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(head);
        d.writeInt(claimed);
        d.write(pack);
        send(-67, b.toByteArray());
    }

    @Test
    public void getRequestsAPackAndTheReplyCachesIt() throws Exception {
        assertNull(AhiVip.get(5));
        assertEquals(5, request());
        byte[] pack = TestKit.skr(0, TestKit.table(), 1, TestKit.png(24, 24, 0, 0));
        reply(5, pack.length, pack);
        TestKit.await(() -> AhiVip.get(5) != null);

        assertNull(AhiVip.get(6));
        assertEquals(6, request());
        // Head 7's reply claims 100 bytes but holds 10. It goes first, so once head 6's empty
        // answer is seen, the reading thread has already handled it.
        reply(7, 100, new byte[10]);
        reply(6, 0, new byte[0]);
        TestKit.await(() -> AhiVip.none[6]);
        assertFalse("a truncated reply is no answer", AhiVip.none[7]);

        // 16 s later the empty head waits for its 120 s, the truncated one asks again.
        long now = System.currentTimeMillis();
        // Backdating askedAt stands for 16 s passing. The next request read must be head 7; had
        // head 6 been asked again, its request would arrive first.
        AhiVip.askedAt[6] = now - 16000;
        AhiVip.askedAt[7] = now - 16000;
        AhiVip.get(6);
        AhiVip.get(7);
        assertEquals(7, request());
    }

    @Test
    public void theAuraStateArrivesAndGoesToTheLocalUnits() throws Exception {
        // The assertions below fix the byte order: aura 3, have 2, need 5, level 9.
        send(-74, new byte[] {3, 2, 5, 9});
        TestKit.await(() -> AhiVip.myLvl == 9);
        assertEquals(2, AhiVip.myHave);
        assertEquals(5, AhiVip.myNeed);
        assertEquals(3, AhiVip.auraOf(TerrainMidlet.myInfo.pet));
        // A unit outside the local player has aura 0.
        assertEquals(0, AhiVip.auraOf(new Unit()));
    }

    @Test
    public void gearFillsTheUnitAndAuraCodesRegisterTheirLevel() throws Exception {
        // The pet's five slots: empty, item 3, empty, empty, and 19485 = 16384 + 3101, which is
        // aura level 2 on item 1100 of kind 2.
        short[] codes = {-1, 3, -1, -1, 19485};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeByte(codes.length);
        for (int i = 0; i < codes.length; i++) {
            d.writeByte(i == 4 ? 2 : 0);
            d.writeByte(0);
            d.writeShort(codes[i]);
        }
        send(Channel.GEAR, b.toByteArray());
        // gear assigns the array only after every slot is decoded, so a non-null gear means the
        // whole message was read.
        TestKit.await(() -> TerrainMidlet.myInfo.pet.gear != null);
        Item[] gear = TerrainMidlet.myInfo.pet.gear;
        assertNull(gear[0]);
        assertEquals(3, gear[1].id);
        assertEquals(1100, gear[4].id);
        assertEquals(2, gear[4].kind);
        assertEquals(2, AhiVip.auraOf(TerrainMidlet.myInfo.pet));
        // The unit byte 1 selected the pet, so the hero stays untouched.
        assertNull(TerrainMidlet.myInfo.hero.gear);
    }
}
