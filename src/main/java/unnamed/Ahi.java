/*
 * The client's way out to the server: AhiVip sends its pack requests through here.
 */
package unnamed;

import java.io.IOException;

public final class Ahi {

    /**
     * Set by Channel once its connection is open; until then send throws and callers retry later.
     */
    static Channel channel;

    static void send(Packet p) throws IOException {
        channel.write(p);
    }
}
