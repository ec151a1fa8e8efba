package au.jalrara.marine.echo.er60;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Mains;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The Controller program finds the stand-in sounder on loopback, connects and starts it.
 */
public class ControllerTest {

    /**
     * Seeking finds the sounder, the Controller connects with the client ID it is given and sets
     * the operation mode, and its keep-alive reports match the sounder's.
     * @throws Exception on failure
     */
    @Test
    public void findsConnectsAndStartsTheSounder() throws Exception {
        SounderStandIn sounder = new SounderStandIn(0);
        Mains.Result r = Mains.run(null, null, 4, Controller.class.getName(), "-s", "0", "-i", "0.5",
            "-p", "" + sounder.getPort(), "-a", "127.0.0.1");
        assertTrue(r.out + r.err, r.out.contains(
            "<SetParameterResponse>OperationControl/OperationMode=1</SetParameterResponse>"));
        assertTrue(r.out, r.out.contains("<cid>12</cid>"));
        assertFalse(r.err, r.err.contains("WARNING"));
    }

    /**
     * A sounder whose reported host name does not resolve is still connected and started, at the
     * address its reply came from.
     * @throws Exception on failure
     */
    @Test
    public void connectsASounderWhoseNameDoesNotResolve() throws Exception {
        SounderStandIn sounder = new SounderStandIn(0) {
            @Override
            protected byte[] serverInfo() {
                byte[] data = super.serverInfo();
                byte[] name = "no-such-sounder.invalid".getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(name, 0, data, 272, name.length);
                return data;
            }
        };
        Mains.Result r = Mains.run(null, null, 4, Controller.class.getName(), "-s", "0", "-i", "0.5",
            "-p", "" + sounder.getPort(), "-a", "127.0.0.1");
        assertTrue(r.out + r.err, r.out.contains(
            "<SetParameterResponse>OperationControl/OperationMode=1</SetParameterResponse>"));
    }
}
