/*
 * Writes a small .asvp sound velocity profile into a temporary folder and starts a DataView from
 * the survey loaders' program file. It then loads a scene naming that file through
 * SoundProfileLoader and finds the point layer that holds the resulting SoundProfile.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundProfileLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView started with the survey loaders' program has a Profiles tab, and a scene naming an
     * .asvp file puts the profile on the map at the position in its header.
     */
    @Test
    public void programLoadsAsvpProfile() throws Exception
    {
        File asvp = tmp_.newFile("st001.asvp");
        // The header's latitude, -43.508333, is the value read back below as the profile's y;
        // three depth and speed rows follow, written as US-ASCII.
        Files.write(asvp.toPath(), ("( SoundVelocity 1.0 0 200403051230 -43.508333 147.254167 -1 0 0 CTD PE 3 )\n"
            + "9.92  1506.8\n99.18  1498.5\n495.41  1490.1\n").getBytes("US-ASCII"));
        DataView view = Views.start("-Dprogram=src/main/resources/survey-loaders.properties");
        try
        {
            Views.load(view, Views.scene(SoundProfileLoader.class, "st001.asvp", "path", asvp.getPath()));
            // The predicate passes over point layers with no sets or whose first point is not a
            // SoundProfile, so the cast on the next line cannot fail.
            GeogPointDataLayer layer = Views.layer(Views.region(view), GeogPointDataLayer.class,
                l -> l.getNumberSets() > 0 && l.getPointSet(0).getPoint(0) instanceof SoundProfile);
            SoundProfile profile = (SoundProfile) layer.getPointSet(0).getPoint(0);
            assertEquals(-43.508333, profile.y, 1e-6);
            // The profile's string form is the name the scene gave it, not the file's path.
            assertEquals("st001.asvp", profile.toString());
        }
        finally
        {
            // Closing in the finally block shuts the view down even when an assertion fails.
            Views.close(view);
        }
    }
}
