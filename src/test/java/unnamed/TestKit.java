/*
 * Shared test setup: MicroEmulator's J2SE device, so that Image and Graphics work headless, a
 * clean AhiVip state, and builders for the PNG and SKR3 bytes that the tests feed in.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import coreLG.TerrainMidlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

final class TestKit {

    static final int RED = 0xFF0000;
    static final int GREEN = 0x00FF00;

    /**
     * Installs the J2SE device once and clears what AhiVip and the client keep between runs.
     */
    static void reset() throws IOException {
        if (DeviceFactory.getDevice() == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return null;
                }

                public InputMethod getDeviceInputMethod() {
                    return null;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return TestKit.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, TestKit.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        Arrays.fill(AhiVip.packs, null);
        Arrays.fill(AhiVip.askedAt, 0L);
        Arrays.fill(AhiVip.usedAt, 0L);
        Arrays.fill(AhiVip.none, false);
        AhiVip.AURA.clear();
        AhiVip.myAura = 0;
        Ahi.channel = null;
        TerrainMidlet.myInfo = null;
    }

    /**
     * A PNG whose left half is one colour and right half another.
     */
    static byte[] png(int w, int h, int left, int right) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, x < w / 2 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A table section of 252 shorts, kind 0's share, with the given entries of seven values:
     * the table index, then source x, source y, width, height, x offset and y offset.
     */
    static byte[] table(int[]... entries) throws IOException {
        short[] t = new short[252];
        for (int[] e : entries) {
            for (int i = 1; i < 7; i++) {
                t[e[0] + i - 1] = (short) e[i];
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(t.length);
        for (short s : t) {
            d.writeShort(s);
        }
        return b.toByteArray();
    }

    /**
     * A layer section with one row per array: type, animation, flags and 12 parameters.
     */
    static byte[] layerSection(int[]... rows) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('F');
        b.write(3);
        b.write(rows.length);
        for (int[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                if (i >= 3) {
                    b.write(r[i] >> 8);
                }
                b.write(r[i]);
            }
        }
        return b.toByteArray();
    }

    /**
     * An SKR3 pack from (section type, payload) pairs, in directory order.
     */
    static byte[] skr(Object... sections) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("SKR3");
        d.writeShort(0);
        d.writeByte(sections.length / 2);
        for (int i = 0; i < sections.length; i += 2) {
            d.writeByte((Integer) sections[i]);
            d.writeInt(((byte[]) sections[i + 1]).length);
        }
        for (int i = 1; i < sections.length; i += 2) {
            d.write((byte[]) sections[i]);
        }
        return b.toByteArray();
    }

    /**
     * A 24 by 24 atlas, red on the left and green on the right, whose whole area is part 0 of
     * kind 0 in every frame, plus any further sections.
     */
    static AhiVip bodyPack(Object... more) throws IOException {
        int[][] parts = new int[6][];
        for (int f = 0; f < 6; f++) {
            parts[f] = new int[] {f * 6, 0, 0, 24, 24, 0, 0};
        }
        Object[] sections = new Object[4 + more.length];
        sections[0] = 0;
        sections[1] = table(parts);
        sections[2] = 1;
        sections[3] = png(24, 24, RED, GREEN);
        System.arraycopy(more, 0, sections, 4, more.length);
        return AhiVip.parse(skr(sections));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
