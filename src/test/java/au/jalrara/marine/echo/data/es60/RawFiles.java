/*
 * Builds little-endian EK60 and EK80 raw files for tests, each a sequence of datagrams that
 * datagram writes from bodies laid out byte for byte by con0, raw0 and xml with the helpers le and
 * text. ek60, twoChannels, ek80 and track each open the given file, write a fixed series of CON0,
 * XML0, NME0, RAW0, RAW3 or TAG0 datagrams stamped from T0, close it and return the same File.
 * Each body buffer is sized exactly, since the whole backing array becomes the body.
 */
package au.jalrara.marine.echo.data.es60;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes small little-endian EK60 and EK80 raw files for the tests, datagram by datagram.
 */
public final class RawFiles {

    /** 2020-03-15 12:35:19 UTC, the time of the first datagram. */
    public static final long T0 = 1584275719000L;

    /**
     * A GGA sentence whose time field 123519 matches T0; it carries its checksum, ends in CR LF,
     * and ek60, twoChannels and ek80 write it at T0.
     */
    public static final String GGA = "$GPGGA,123519.00,4250.5000,S,14715.2500,E,1,08,0.9,10.0,M,0.0,M,,*7B\r\n";
    /**
     * The RMC is one second later (123520), and ek60 writes it at T0 + 1000.
     */
    public static final String RMC = "$GPRMC,123520.00,A,4250.5100,S,14715.2600,E,10.5,90.0,150320,,,A*49\r\n";

    private RawFiles() {
    }

    /** Writes one datagram: length, type, NT time, body, length. */
    public static void datagram(DataOutputStream out, String type, long millis, byte[] body) throws IOException {
        // The length counts the 4 type bytes and 8 time bytes plus the body, not the two length
        // fields themselves; the 16-byte TAG0 body gives 28.
        int len = 12 + body.length;
        // NT time counts 100 ns ticks from 1601: adding the 1601 to 1970 offset in milliseconds
        // moves the Unix epoch back, and multiplying by 10000 turns milliseconds into ticks; it is
        // written low 32-bit word first.
        long nt = (millis + 11644473600000L) * 10000L;
        // DataOutputStream writes big-endian, so each int is byte-reversed to land little-endian;
        // the same length is repeated after the body.
        out.writeInt(Integer.reverseBytes(len));
        // writeBytes keeps only the low byte of each char, so type must be four ASCII characters
        // to keep the layout.
        out.writeBytes(type);
        out.writeInt(Integer.reverseBytes((int) nt));
        out.writeInt(Integer.reverseBytes((int) (nt >>> 32)));
        out.write(body);
        out.writeInt(Integer.reverseBytes(len));
    }

    /**
     * Callers size the buffer exactly, because array() returns all of it whatever was written, and
     * writing past the end throws BufferOverflowException.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes s as a fixed-width field padded with zero bytes to len; a string longer than len
     * makes the padding size negative and throws.
     */
    private static void text(ByteBuffer b, String s, int len) {
        byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
        b.put(t).put(new byte[len - t.length]);
    }

    /** A CON0 body with one 38 kHz split-beam transducer per channel id. */
    public static byte[] con0(String... ids) {
        // 516 header bytes (three 128-byte texts, a 30-byte version, 98 spare bytes and the 4-byte
        // count) plus 320 per transducer; two ids give 1156.
        ByteBuffer b = le(516 + 320 * ids.length);
        text(b, "SURVEY1", 128);
        text(b, "TRANSECT1", 128);
        text(b, "ER60", 128);
        text(b, "2.2.0", 30);
        b.put(new byte[98]).putInt(ids.length);
        for (String id : ids) {
            text(b, id, 128);
            // After its 128-byte id each transducer has an int and fifteen floats, then three
            // five-entry float tables, the first two followed by 8 zero bytes and the last by 52,
            // which is 320 bytes in all.
            b.putInt(1).putFloat(38000).putFloat(25.5f).putFloat(-20.6f).putFloat(7).putFloat(7);
            b.putFloat(21.9f).putFloat(21.9f).putFloat(0).putFloat(0);
            b.putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1);
            for (float f : new float[] {0.000256f, 0.000512f, 0.001024f, 0.002048f, 0.004096f}) b.putFloat(f);
            b.put(new byte[8]);
            for (float f : new float[] {24, 25, 25.5f, 26, 26.5f}) b.putFloat(f);
            b.put(new byte[8]);
            for (float f : new float[] {-0.7f, -0.6f, -0.65f, -0.5f, -0.4f}) b.putFloat(f);
            b.put(new byte[52]);
        }
        return b.array();
    }

    /** A RAW0 body of 100 samples: power -5000-10i, and angles when mode is 3. */
    public static byte[] raw0(int channel, int mode, float power) {
        int count = 100;
        // Mode bit 1 adds 2 power bytes per sample and bit 2 adds 2 angle bytes per sample; mode 1
        // gives 72 + 200 = 272 bytes and mode 3 gives 472.
        ByteBuffer b = le(72 + 2 * count * (mode & 1) + (mode & 2) * count);
        b.putShort((short) channel).putShort((short) mode).putFloat(0).putFloat(38000).putFloat(power);
        b.putFloat(0.001024f).putFloat(2425).putFloat(0.000256f).putFloat(1500).putFloat(0.0098f);
        b.putFloat(0.1f).putFloat(1.5f).putFloat(-0.5f).putFloat(10).putShort((short) 0).putShort((short) 0);
        b.putFloat(0).putFloat(0).putInt(0).putInt(count);
        // The mode bit in each loop condition skips that block; power runs from -5000 down to
        // -5990 at sample 99.
        for (int i = 0; i < count && (mode & 1) != 0; i++) b.putShort((short) (-5000 - 10 * i));
        // Each angle pair is one byte from 5 down to -4, repeating every 10 samples, and one from
        // -10 up to 9, repeating every 20.
        for (int i = 0; i < count && (mode & 2) != 0; i++) b.put((byte) (5 - i % 10)).put((byte) (i % 20 - 10));
        return b.array();
    }

    /** The EK60 file of the spec: CON0, GGA, RAW0 (power and angles), RMC, RAW0 (power), TAG0. */
    public static File ek60(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // One channel, with pings at T0 + 500 (power and angles) and T0 + 1500 (power only),
            // each after an NMEA fix.
            datagram(out, "CON0", T0, con0("GPT  38 kHz 009072033fa2 1-1 ES38B"));
            datagram(out, "NME0", T0, GGA.getBytes(StandardCharsets.ISO_8859_1));
            datagram(out, "RAW0", T0 + 500, raw0(1, 3, 1000));
            datagram(out, "NME0", T0 + 1000, RMC.getBytes(StandardCharsets.ISO_8859_1));
            datagram(out, "RAW0", T0 + 1500, raw0(1, 1, 1000));
            // The text ends in a NUL byte, making a 16-byte body.
            datagram(out, "TAG0", T0 + 2000, "test annotation\0".getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    /** A file of two channels, A and B: CON0, GGA, then a ping of each at 0.5, 2 and 3.5 s. */
    public static File twoChannels(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            datagram(out, "CON0", T0, con0("A", "B"));
            datagram(out, "NME0", T0, GGA.getBytes(StandardCharsets.ISO_8859_1));
            // t takes 500, 2000 and 3500, giving three pings per channel; both pings at a time
            // share its timestamp, channel 1 power only at 1000 and channel 2 with angles at 2000.
            for (int t = 500; t < 4000; t += 1500) {
                datagram(out, "RAW0", T0 + t, raw0(1, 1, 1000));
                datagram(out, "RAW0", T0 + t, raw0(2, 3, 2000));
            }
        }
        return file;
    }

    /**
     * Encodes in UTF-8 to match the encoding the prefixed declaration names.
     */
    private static byte[] xml(String s) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8);
    }

    /** An EK80 file: configuration, environment, parameter, a GGA and one power-only RAW3 ping. */
    public static File ek80(File file) throws IOException {
        String id = "WBT 1-1 ES38-7";
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // All three XML0 datagrams are stamped T0; the configuration and the parameter name
            // the same channel id that the RAW3 body carries.
            datagram(out, "XML0", T0, xml("<Configuration><Header ApplicationName=\"EK80\"/>"
                + "<Transceivers><Transceiver TransceiverName=\"WBT 1\" Impedance=\"5400\"><Channels>"
                + "<Channel ChannelID=\"" + id + "\" MaxTxPowerTransceiver=\"2000\">"
                + "<Transducer TransducerName=\"ES38-7\" Frequency=\"38000\" BeamType=\"1\""
                + " EquivalentBeamAngle=\"-20.6\" PulseDuration=\"0.000512;0.001024;0.002048\""
                + " Gain=\"25.0;25.5;26.0\" SaCorrection=\"-0.6;-0.65;-0.7\" BeamWidthAlongship=\"7.0\""
                + " Impedance=\"75\"/></Channel></Channels></Transceiver></Transceivers>"
                + "<Transducers><Transducer TransducerName=\"ES38-7\"/></Transducers></Configuration>"));
            datagram(out, "XML0", T0, xml("<Environment Depth=\"10\" Acidity=\"8\" Salinity=\"35\""
                + " SoundSpeed=\"1500\" Temperature=\"10\"/>"));
            datagram(out, "XML0", T0, xml("<Parameter><Channel ChannelID=\"" + id + "\" ChannelMode=\"0\""
                + " PulseForm=\"0\" Frequency=\"38000\" PulseDuration=\"0.001024\" SampleInterval=\"0.000256\""
                + " TransmitPower=\"1000\" Slope=\"0.1\"/></Parameter>"));
            datagram(out, "NME0", T0, GGA.getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // 140 header bytes (the 128-byte channel id, two shorts and two ints, the second int
            // being the sample count 100) plus 2 bytes per power sample.
            ByteBuffer b = le(140 + 2 * 100);
            text(b, id, 128);
            b.putShort((short) 1).putShort((short) 0).putInt(0).putInt(100);
            for (int i = 0; i < 100; i++) b.putShort((short) (-5000 - 10 * i));
            body.write(b.array());
            datagram(out, "RAW3", T0 + 500, body.toByteArray());
        }
        return file;
    }

    /** An EK60 file of six GPS fixes 10 s apart from T0 + 1 s, each an RMC, GGA and VTG group, due east. */
    public static File track(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            datagram(out, "CON0", T0, con0("A"));
            for (int i = 0; i < 6; i++) {
                // Fix times run from T0 + 1 s to T0 + 51 s.
                long t = T0 + 1000 + 10000 * i;
                // Seconds start at 20 and step by 10, carrying into the minute: i = 0 gives
                // 123520.00, i = 4 gives 123600.00 and i = 5 gives 123610.00.
                String hms = String.format("12%02d%02d.00", 35 + (20 + 10 * i) / 60, (20 + 10 * i) % 60);
                // Longitude minutes grow by 0.0060 per fix, from 14715.2500 to 14715.2800, while
                // latitude stays fixed, so the track runs due east.
                String lon = String.format("14715.%04d", 2500 + 60 * i);
                for (String s : new String[] {"GPRMC," + hms + ",A,4250.5000,S," + lon + ",E,10.5,90.0,150320,,,A",
                    "GPGGA," + hms + ",4250.5000,S," + lon + ",E,1,08,0.9,10.0,M,0.0,M,,", "GPVTG,90.0,T,,M,10.5,N,19.4,K,A"}) {
                    // The NMEA checksum is the XOR of every character between $ and *, printed as
                    // two upper-case hex digits; all three sentences of a fix share its time.
                    int sum = 0;
                    for (char c : s.toCharArray()) sum ^= c;
                    datagram(out, "NME0", t, String.format("$%s*%02X\r\n", s, sum).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        return file;
    }
}
