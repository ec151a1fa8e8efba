package au.jalrara.app.ui.symbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scenes save a symbol as its toString() and find it again by that name.
 */
public class SampleSymbolsTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Every symbol's name is distinct and gives back the same instance; DOT is "."; the text
     * placeholder in slot 0, unknown names and null give null or the default; an image symbol
     * is found again by its path.
     * @throws Exception on failure
     */
    @Test
    public void namesRoundTrip() throws Exception {
        Set<String> names = new HashSet<String>();
        // This starts at 1 because slot 0 holds the text placeholder, which has no fixed name.
        for (int i = 1; i < SampleSymbols.ALL_SYMBOLS.length; i++) {
            Symbol s = SampleSymbols.ALL_SYMBOLS[i];
            // add returns false on a repeat, so two symbols sharing a name fail here.
            assertEquals(true, names.add(s.toString()));
            assertSame(s, SampleSymbols.getSymbol(s.toString()));
        }
        for (Symbol s : SampleSymbols.SYMBOLS) {
            assertSame(s, SampleSymbols.getSymbol(s.toString(), null));
        }
        assertEquals(".", SampleSymbols.DOT.toString());

        // This writes into the shared static array. Later tests in the same run see this
        // TextSymbol in slot 0.
        SampleSymbols.ALL_SYMBOLS[0] = new TextSymbol("Station 1");
        // A text symbol is not found again by its text.
        assertNull(SampleSymbols.getSymbol("Station 1"));
        assertNull(SampleSymbols.getSymbol(null));
        // The two-argument form returns the given default for unknown names and for null.
        assertSame(SampleSymbols.X, SampleSymbols.getSymbol("no such symbol", SampleSymbols.X));
        assertSame(SampleSymbols.X, SampleSymbols.getSymbol(null, SampleSymbols.X));

        File png = tmp_.newFile("mark.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        Symbol image = ImageSymbol.getSymbol(png.getPath());
        // An image symbol saved by its toString is found again by the general lookup.
        assertSame(image, SampleSymbols.getSymbol(image.toString()));
        // A path to a missing image gives null.
        assertNull(ImageSymbol.getSymbol(new File(tmp_.getRoot(), "none.png").getPath()));
    }
}
