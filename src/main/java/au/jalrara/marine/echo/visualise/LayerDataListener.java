package au.jalrara.marine.echo.visualise;

import java.util.EventListener;

/**
 * Fired when ERMS layer data available for export is changed.
 * 
 */
public interface LayerDataListener extends EventListener { // PENDING: extend PlotDataListener

    /**
     * layer data has changed.
     */
    public void layersChanged();
}
