package au.jalrara.marine.echo.erms;

import java.util.EventListener;

/**
 * An interface to be implemented by objects listening for layer selection
 * events.
 *
 */
public interface DefinedLayerListener extends EventListener {

    /**
     * Called with the layer that was chosen.
     */
    public void dlayerSelected(DefinedLayer dl);
}
