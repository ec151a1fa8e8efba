package au.jalrara.marine.echo.data.echo;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.echo.visualise.SurveyLoaderTest;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Mains;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The navigation of a survey, read from the ESMS data file that the database names, at one fix
     * a minute without the wild fix (as SurveyLoaderTest details).
     */
    @Test
    public void printsSurveyNavigationAtTimeGap() throws Exception {
        // Sets up the survey fixture in the cache folder before the run.
        SurveyLoaderTest.survey(tmp.newFolder("cache"));

        Mains.Result r = Db.run(tmp.getRoot(), null, 60, DataFile.class.getName(), "C1", "S1");

        // The fixes are a minute apart and latitude rises 0.0003 degrees each time. stderr is the
        // failure message.
        assertEquals(r.err, "2024-03-05 14:00:00 -42.000000 147.500000\n"
            + "2024-03-05 14:01:00 -41.999700 147.500000\n"
            + "2024-03-05 14:02:00 -41.999400 147.500000\n"
            + "2024-03-05 14:03:00 -41.999100 147.500000\n", r.out);
        assertEquals(0, r.code);
    }
}
