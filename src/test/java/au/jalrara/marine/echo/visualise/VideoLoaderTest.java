/*
 * Writes a ten-frame uncompressed AVI into the temporary folder and names that folder in
 * clip_prefix. The video database gets one operation, three scores and one clip row. The test then
 * drives VideoLoader's main: choosing the operation and the clip and pressing Load puts the scores
 * on the map and opens a clip window. A click on the middle score must seek the clip to that
 * score's counter. Last, a clip is stored into a Properties scene and rebuilt from it. The finally
 * block disposes both windows and clears clip_prefix.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.video.VideoClip;
import au.jalrara.marine.echo.video.VideoOperation;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** Writes an uncompressed 24-bit AVI of 16 x 12 frames at 1 frame a second. */
    private static void writeAvi(File file, int frames) throws IOException
    {
        // A frame is 16 x 12 pixels at 3 bytes, so 576 bytes; movi counts the "movi" tag plus an
        // 8-byte chunk header and the pixels for each frame, so 4 + 10 * 584 = 5844 for ten
        // frames.
        int w = 16, h = 12, size = w * h * 3, movi = 4 + frames * (8 + size);
        // The capacity adds the RIFF header (8), "AVI " (4), the hdrl LIST header (8) and its 192
        // bytes, the movi LIST header (8) and content, and the idx1 header (8) with 16 bytes per
        // index entry; RIFF fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(8 + 4 + 8 + 192 + 8 + movi + 8 + 16 * frames).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size leaves out its own 8-byte header; the 56-byte main header gives 1000000
        // microseconds per frame (one frame a second), flag 0x10 for an index present, the frame
        // count, one stream and the frame size.
        b.put(ascii("RIFF")).putInt(b.capacity() - 8).put(ascii("AVI LIST")).putInt(192).put(ascii("hdrlavih")).putInt(56)
            .putInt(1000000).putInt(size).putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(size)
            .putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
        // The stream list's 116 bytes are "strl" (4), the strh chunk (8 + 56) and the strf chunk
        // (8 + 40); strh declares a "vids" stream with handler "DIB " at a rate of 1 over a scale
        // of 1, with quality -1 and a frame rectangle from 0,0 to w,h.
        b.put(ascii("LIST")).putInt(116).put(ascii("strlstrh")).putInt(56).put(ascii("vidsDIB ")).putInt(0).putInt(0)
            .putInt(0).putInt(1).putInt(1).putInt(0).putInt(frames).putInt(size).putInt(-1).putInt(0).putInt(0)
            .putShort((short) w).putShort((short) h);
        // The 40-byte bitmap header gives one plane, 24 bits a pixel, compression 0 for
        // uncompressed data and the image size, with the remaining fields zero.
        b.put(ascii("strf")).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
            .putInt(0).putInt(size).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put(ascii("LIST")).putInt(movi).put(ascii("movi"));
        for (int i = 0; i < frames; i++)
        {
            // "00db" tags uncompressed frame data of stream 0.
            b.put(ascii("00db")).putInt(size);
            for (int p = 0; p < size; p++)
            {
                // Every byte of frame i is i * 25, so the frames differ in shade; frame 9 uses
                // 225, which still fits in a byte.
                b.put((byte) (i * 25));
            }
        }
        b.put(ascii("idx1")).putInt(16 * frames);
        for (int i = 0; i < frames; i++)
        {
            // Each index entry marks a keyframe (0x10) and gives the chunk's offset counted from
            // the "movi" tag, so the first frame sits at 4 and each later one 584 bytes further
            // on.
            b.put(ascii("00db")).putInt(0x10).putInt(4 + i * (8 + size)).putInt(size);
        }
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(b.array());
        }
    }

    private static byte[] ascii(String s)
    {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * In VideoLoader's main, an operation's scores go on the map and its clip, found under
     * clip_prefix, opens in a window; a click on a score seeks the clip to that score's tape
     * counter. The clip stored in a scene is restored from it.
     */
    @Test
    public void mainPlaysClipFromClickedScore() throws Exception
    {
        writeAvi(tmp_.newFile("dive7.avi"), 10);
        // The loader looks for the clip file named in video_clips under this folder, where
        // dive7.avi was written.
        System.setProperty("clip_prefix", tmp_.getRoot().getPath());
        Connection conn = Db.connect("video");
        Db.clear(conn, "operations", "video_scores", "video_clips");
        Db.exec(conn, "insert into operations values (?, ?)", 7, "T1");
        for (int i = 0; i < 3; i++)
        {
            // The three scores have counters 00:01:00, 00:01:03 and 00:01:06, times 10:00 to 10:02
            // and camera latitudes -42, -43 and -44.
            Db.exec(conn, "insert into video_scores (operation_id, camera, counter, `UTC_time`, substratum, geomorphology,"
                + " fauna, abundance, camera_lat, camera_lon, camera_depth) values (7, 1, ?, ?, 2, 3, 4, 1, ?, 147.5, 80)",
                "00:01:0" + 3 * i, "2024-03-01 10:0" + i + ":00", -42.0 - i);
        }
        // The clip covers counters 00:01:00 to 00:01:10, ten seconds, matching the ten frames at
        // one a second.
        Db.exec(conn, "insert into video_clips values (?, ?, ?, ?, ?)", 7, 1, "dive7.avi", "00:01:00", "00:01:10");

        VideoLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("VideoOperations", 20);
        // clipFrame stays null if the clip window never appears, hence the check in finally.
        Window clipFrame = null;
        try
        {
            ProjectionPlotRegion region = Views.region(frame.getContentPane());
            Gui.pick(frame, "7 - T1");
            // The clip's list entry shows its file name and counter range.
            Gui.pick(frame, "dive7.avi (00:01:00-00:01:10)");
            Gui.press(frame, "Load");
            GeogPointDataLayer scores = Views.layers(region, GeogPointDataLayer.class, 1).get(0);
            assertEquals(3, scores.getNumberSets());
            clipFrame = Gui.window("Operation 7 camera 1 00:01:00", 30);

            // The click lands on the second score, whose counter 00:01:03 is 3 s after the clip's
            // start at 00:01:00, which gives the status text awaited next.
            Views.click(region, new LatLong(147.5, -43.0));
            Gui.await("3.0 s  counter 00:01:03", 10);

            VideoOperation op = VideoOperation.getVideoOperation(conn, 7);
            Properties scene = new Properties();
            // The clip is written under the key prefix "c.", the same prefix used to rebuild it on
            // the next line.
            VideoClip.getClips(conn, op)[0].store(scene, "c.");
            VideoClip restored = new VideoClip(scene, "c.", op);
            assertEquals("Operation 7 camera 1 00:01:00", restored.toFullString());
            // The restored clip must point at the AVI that exists on disk, not only carry the same
            // label.
            assertTrue(restored.getFile().isFile());
        }
        finally
        {
            if (clipFrame != null)
            {
                clipFrame.dispose();
            }
            frame.dispose();
            System.clearProperty("clip_prefix");
        }
    }
}
