package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.test.Gui;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DataView, started with a program file naming the EK500 and Echo loaders, shows the echogram of
 * an .ek5 file and of an Echo raw file chosen in their tabs.
 */
public class EK5EchogramLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An EK500 Q1 echogram telegram of 50 pelagic samples over 0-50 m. */
    private static byte[] q1() {
        ByteBuffer b = ByteBuffer.allocate(32 + 100);
        b.put(1, (byte) 0x80).putFloat(4, 50).putFloat(8, 0).putFloat(12, 50).putShort(18, (short) 50);
        for (int i = 0; i < 50; i++) {
            b.putShort(32 + 2 * i, (short) (-4000 - 10 * i));
        }
        return b.array();
    }

    /** An Echo packet: header, context (device, time, channel) and a record of a type. */
    private static void packet(DataOutputStream out, int channel, int seconds, int type, byte[] record)
        throws Exception {
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(3);
        out.writeShort(2);
        out.writeShort(4);
        out.writeBytes("ek60");
        out.writeShort(10);
        out.writeInt(10000);
        out.writeInt(seconds * 1000);
        out.writeShort(6);
        out.writeShort(channel);
        out.writeShort(11);
        out.writeInt(4 + record.length);
        out.writeInt(type);
        out.write(record);
    }

    @Test
    public void showsEK500AndEchoEchograms() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Echograms.telegram(out, "GL", "10000000", "\u0000\u0080,4200.000,S,14700.000,E".getBytes(StandardCharsets.ISO_8859_1));
        Echograms.telegram(out, "Q1", "10000100", q1());
        Echograms.telegram(out, "Q1", "10000200", q1());
        Echograms.telegram(out, "GL", "10000300", "\u0000\u0080,4201.000,S,14701.000,E".getBytes(StandardCharsets.ISO_8859_1));
        File ek5 = tmp.newFile("a.ek5");
        Files.write(ek5.toPath(), bytes.toByteArray());

        bytes.reset();
        ByteBuffer nav = ByteBuffer.allocate(20);
        packet(out, 0, 0, 1500, nav.putDouble(4, Math.toRadians(-42)).putDouble(12, Math.toRadians(147)).array());
        ByteBuffer echogram = ByteBuffer.allocate(54 + 2 * 20);
        echogram.putDouble(12, 40).putShort(28, (short) 20);
        for (int i = 0; i < 20; i++) {
            echogram.putShort(54 + 2 * i, (short) -5000);
        }
        packet(out, 1, 1, 1001, echogram.array());
        packet(out, 1, 2, 1001, echogram.array());
        packet(out, 0, 3, 1500, nav.putDouble(4, Math.toRadians(-43)).array());
        File raw = tmp.newFile("b.raw");
        Files.write(raw.toPath(), bytes.toByteArray());

        File program = tmp.newFile("echograms.properties");
        Files.write(program.toPath(), ("loaders=ek5,echo\nek5.class=" + EK5EchogramLoader.class.getName()
            + "\necho.class=" + EchoEchogramLoader.class.getName() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        DataView view = Views.start("-Dprogram=" + program.getPath());
        try {
            EK5EchogramLoader ek5Loader = Gui.all(view, EK5EchogramLoader.class).get(0);
            Gui.waitFor("the echogram laid out", 30, () -> ek5Loader.echogram_.getDataWidth() > 2);
            Gui.press(ek5Loader, "Browse");
            Gui.choose(null, null, ek5);
            Gui.waitFor("two EK500 pings", 30, () -> Echograms.pings(ek5Loader.echogram_).length == 2);
            Ping ping = Echograms.pings(ek5Loader.echogram_)[0];
            assertEquals(-42 - 1 / 60.0 / 3, ping.getLatitude(), 1e-9);
            assertEquals(-4000 * 10 * Math.log10(2) / 256, ping.getSv(0.1), 1e-9);

            EchoEchogramLoader echoLoader = Gui.all(view, EchoEchogramLoader.class).get(0);
            Gui.onEdt(() -> tabs(echoLoader).setSelectedComponent(echoLoader));
            Gui.waitFor("the echogram laid out", 30, () -> echoLoader.echogram_.getDataWidth() > 2);
            Gui.press(echoLoader, "Browse");
            Gui.choose(null, null, raw);
            Gui.waitFor("two Echo pings", 30, () -> Echograms.pings(echoLoader.echogram_).length == 2);
            ping = Echograms.pings(echoLoader.echogram_)[1];
            assertEquals(-42 - 2 / 3.0, ping.getLatitude(), 1e-9);
            assertEquals(-5000 * 10 * Math.log10(2) / 256, ping.getSv(20), 1e-9);
        } finally {
            Views.close(view);
        }
    }

    private static JTabbedPane tabs(Component c) {
        return c instanceof JTabbedPane ? (JTabbedPane) c : tabs(c.getParent());
    }
}
