/*
 * Callback receiving each Layer as it is selected.
 */
package au.jalrara.marine.echo.erms;

import java.util.EventListener;

public interface LayerListener extends EventListener {
    public void layerSelected(Layer layer);
}
