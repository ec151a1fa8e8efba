package au.jalrara.marine.echo.er60;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Mains;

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
        // Keep-alive reports that disagree would show up as a WARNING on stderr.
        assertFalse(r.err, r.err.contains("WARNING"));
    }
}
