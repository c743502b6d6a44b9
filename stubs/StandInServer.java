/*
 * A plain stand-in for the game's server, not the real one: just enough of it for the client to
 * run on this machine. On loopback, for each client it sends the gear of the hero and the pet and
 * the local aura state from its settings file, then answers each sprite pack request (-67, short
 * head id) with the file <head id>.skr from its pack folder, or with length 0 when there is none.
 * Every message is a type byte, an int payload length and the payload.
 *
 * Run from the project's root: java stubs/StandInServer.java [settings file]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        Path settings = Paths.get(args.length > 0 ? args[0] : "stubs/server.properties");
        Properties cfg = new Properties();
        try (InputStream in = new FileInputStream(settings.toFile())) {
            cfg.load(in);
        }
        Path packs = settings.resolveSibling(cfg.getProperty("packs"));
        ServerSocket server = new ServerSocket(Integer.parseInt(cfg.getProperty("port")), 50,
                InetAddress.getLoopbackAddress());
        System.out.println("stand-in server listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client, cfg, packs)).start();
        }
    }

    static void serve(Socket client, Properties cfg, Path packs) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            send(out, -70, gear(0, cfg.getProperty("hero")));
            send(out, -70, gear(1, cfg.getProperty("pet")));
            ByteArrayOutputStream aura = new ByteArrayOutputStream();
            for (String v : cfg.getProperty("aura").split(",")) {
                aura.write(Integer.parseInt(v.trim()));
            }
            send(out, -74, aura.toByteArray());
            while (true) {
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type != -67) {
                    System.out.println("ignored message of type " + type);
                    continue;
                }
                int head = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                Path file = packs.resolve(head + ".skr");
                byte[] pack = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
                System.out.println("pack request for head " + head + ": "
                        + (pack.length > 0 ? pack.length + " bytes from " + file : "no such pack"));
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(reply);
                r.writeShort(head);
                r.writeInt(pack.length);
                r.write(pack);
                send(out, -67, reply.toByteArray());
            }
        } catch (IOException e) {
            System.out.println("client gone: " + e);
        }
    }

    /**
     * The gear message: unit (0 hero, 1 pet), count, then kind, variant and code per slot, taken
     * from "kind:variant:code" entries separated by commas.
     */
    static byte[] gear(int unit, String slots) throws IOException {
        String[] items = slots.split(",");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(unit);
        d.writeByte(items.length);
        for (String item : items) {
            String[] f = item.trim().split(":");
            d.writeByte(Integer.parseInt(f[0]));
            d.writeByte(Integer.parseInt(f[1]));
            d.writeShort(Integer.parseInt(f[2]));
        }
        return b.toByteArray();
    }

    static void send(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }
}
