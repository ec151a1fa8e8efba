/*
 * Builds a small binary EK template of two top menus, one submenu and two commands. It then checks
 * EKTemplate's full listing and its listing of commands chosen by number.
 */
package au.jalrara.marine.echo.data.echo;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Mains;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EKTemplateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A template string: an int count, then one byte per character, as writeBytes keeps only each
     * char's low byte.
     */
    private static void string(DataOutputStream out, String s) throws Exception {
        out.writeInt(s.length());
        out.writeBytes(s);
    }

    /** Prints the menus and commands, or the commands named by number. */
    @Test
    public void printsTemplateAndChosenCommands() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte('/');
        out.writeByte('=');
        out.writeShort(2);
        out.writeInt(0);
        string(out, "Operation");
        out.writeInt(1);
        string(out, "Transceiver");
        out.writeShort(1);
        out.writeInt(0);
        string(out, "Menu");
        out.writeShort(2);
        // Top menu 0 and submenu -1, for none, give /Operation; the second command's 1 and 0 give
        // /Transceiver/Menu, as the expected paths show.
        out.writeShort(0);
        out.writeShort(-1);
        out.writeInt(0);
        string(out, "Ping Mode");
        out.writeInt(EKCommand.FT_ENUM);
        out.writeShort(2);
        string(out, "Normal");
        string(out, "Off");
        out.writeInt(0);
        out.writeShort(1);
        out.writeShort(0);
        out.writeInt(1);
        string(out, "Power");
        out.writeInt(EKCommand.FT_INTEGER);
        out.writeInt(0);
        File file = tmp.newFile("template");
        Files.write(file.toPath(), bytes.toByteArray());

        Mains.Result r = Mains.run(null, null, 30, EKTemplate.class.getName(), file.getPath());
        // Carriage returns are dropped so the comparison holds with either line ending.
        assertEquals(String.join("\n", "pmenu[0]=Operation", "pmenu[1]=Transceiver",
            "smenu[0]=Menu", "commd[0]=/Operation/Ping Mode   [Enum]", "            enum[0]:Normal",
            "            enum[1]:Off", "commd[1]=/Transceiver/Menu/Power   [Integer]", ""),
            r.out.replace("\r", ""));

        // Numbers after the file pick commands, listed in the order given.
        r = Mains.run(null, null, 30, EKTemplate.class.getName(), file.getPath(), "1", "0");
        assertEquals("1: /Transceiver/Menu/Power\n0: /Operation/Ping Mode\n", r.out);
    }
}
