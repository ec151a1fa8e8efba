/*
 * Plots photos as pie-chart markers split into gravel, sand and mud when a photo's attributes give
 * all three percentages. It keeps the default marker otherwise, and adds a film symbol on photos
 * that have an image. The tab icon shows the marker together with an uncoloured pie, and is
 * rebuilt when the colour or symbol changes.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.symbols.CombinedSymbol;
import au.jalrara.app.ui.symbols.PieSymbol;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolIcon;

import java.awt.Color;

/**
 * A data loader for photos classified by mud, sand and gravel
 */
public class SedimentLoader extends PhotoLoader {

    // the composition attributes looked up among each photo's attributes
    public static final String[] COMPOSITION = new String[] {"%Gravel",
        "%Sand", "%Mud"};

    /**
     * Parallel to COMPOSITION: gravel is blue, sand yellow and mud red in the pie.
     */
    public static final Color[] COLOURS = new Color[] {Color.blue, Color.yellow,
        Color.red};

    @Override
    protected Symbol[] getSymbols(Photo[] photos) {
        Symbol[] symbols = new Symbol[photos.length];
        for (int i = 0; i < photos.length; i++) {
            // Each photo starts with the loader's symbol; the pie replaces it only if all
            // composition values parse.
            symbols[i] = symbol_;

            double[] percents = new double[COMPOSITION.length];
            int found = 0;

            // Attribute names and values are matched by index in the photo's two arrays; a value
            // that does not parse as a number is skipped and not counted.
            for (int j = 0; j < photos[i].attribute_.length; j++) {
                for (int k = 0; k < COMPOSITION.length; k++) {
                    if (COMPOSITION[k].equals(photos[i].attribute_[j])) {
                        try {
                            percents[k] = Double.valueOf(photos[i].value_[j]);
                            found++;
                        } catch (Exception ex) {}
                    }
                }
            }
            // For example, "%Gravel"=10, "%Sand"=60 and "%Mud"=30 give found 3 and a pie of those
            // shares; with only two of them the default symbol stays.
            if (found == COMPOSITION.length) {
                symbols[i] = new PieSymbol(percents, COLOURS);
            }
            if (photos[i].hasImage()) {
                // The film symbol is layered over whichever symbol was chosen above.
                symbols[i] = new CombinedSymbol(SampleSymbols.FILM, symbols[i]);
            }
        }
        return symbols;
    }

    protected void setTabIcon() {
        Symbol pie = new PieSymbol(COLOURS);
        Symbol[] symbols = new Symbol[] {symbol_, pie};
        // The tab icon shows the marker and a pie in the legend colours side by side.
        tabIcon_ = new SymbolIcon(symbols, colour_, 8, 2);
    }

    /**
     * Overridden so the tab icon keeps the pie instead of the single-symbol icon the base class
     * builds.
     */
    @Override
    public void setColour(Color colour) {
        if (colour != null) {
            colour_ = colour;
            setTabIcon();
        }
    }

    @Override
    public void setSymbol(Symbol symbol) {
        if (symbol != null) {
            symbol_ = symbol;
            setTabIcon();
        }
    }

}
