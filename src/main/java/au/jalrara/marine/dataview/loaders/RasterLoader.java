package au.jalrara.marine.dataview.loaders;

import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.plot.layers.RasterDataLayer;
import au.jalrara.dmpl.plot.layers.RasterImage;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.DataLayerInterface;
import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.proj.ScaleProjection;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

/**
 * Loading and display of georeferenced raster images (PNG, JPEG, GIF, TIFF) read through JAI and
 * drawn through the projection of the map. Each data set has a name of its own and names its image
 * in the <code>.file</code> property; the image's sides come from the <code>.north</code>,
 * <code>.south</code>, <code>.east</code> and <code>.west</code> properties or, when these are not
 * given, from a <code>.region</code> file beside the image. A folder or an <code>images.csv</code>
 * index given as the file name loads every image it lists.
 */
public class RasterLoader extends ImageLoader
{
    /**
     * The logger is static so the static nested FileImage can log without a loader instance.
     */
    private static final Logger logger__ = Logger.getLogger(RasterLoader.class.getName());

    /** The first raster loader made, which other loaders ask to show images. */
    public static RasterLoader defaultRasterLoader;

    /** Standard constructor. */
    public RasterLoader()
    {
        super();
        tabTooltip_ = "georeferenced images";
        fileName_.setToolTipText("Image file, or a folder or images.csv index of images");
        // Only the first loader made becomes the default; later ones leave it in place.
        if (defaultRasterLoader == null)
        {
            defaultRasterLoader = this;
        }
    }

    /**
     * The selection from the panel: the named image with the sides entered, or every image listed
     * by a folder or an index file (which are then also offered in the list of images).
     *
     * @return the selection properties
     */
    protected Properties getUserSelection()
    {
        Properties retval = new Properties();
        File file = new File(fileName_.getText());
        ImageRecord[] records = null;
        // A folder, or a name ending in .csv in any case, switches to loading every image listed.
        // Any other name is treated as one image.
        if (file.isDirectory() || file.getName().toLowerCase().endsWith(".csv"))
        {
            try
            {
                records = ImageRecord.getImages(file);
            }
            catch (InterruptedException ie)
            {
                // A cancelled scan leaves an empty list rather than null. The name is then not
                // tried as a single image, and the selection holds no data sets.
                records = new ImageRecord[0];
            }
            records_.setListData(records);
        }
        // records is null only when the name was neither a folder nor an index.
        if (records == null)
        {
            String dataset = file.getName();
            String prefix = ident_ + "." + dataset + ".";
            retval.setProperty(ident_ + ".datasets", dataset);
            retval.setProperty(prefix + "file", file.getPath());
            // The sides of a single image come from the panel fields.
            getBoundsSelection(retval, prefix);
            return retval;
        }
        String datasets = null;
        for (int i = 0; i < records.length; i++)
        {
            String dataset = records[i].toString();
            String prefix = ident_ + "." + dataset + ".";
            // The data set names are joined with commas into the .datasets list.
            datasets = datasets == null ? dataset : datasets + "," + dataset;
            retval.setProperty(prefix + "file", records[i].getPath());
            // Each listed image carries its own sides, so it needs no region file.
            retval.setProperty(prefix + "north", "" + records[i].getNorth());
            retval.setProperty(prefix + "south", "" + records[i].getSouth());
            retval.setProperty(prefix + "east", "" + records[i].getEast());
            retval.setProperty(prefix + "west", "" + records[i].getWest());
        }
        // An empty index sets no .datasets property at all.
        if (datasets != null)
        {
            retval.setProperty(ident_ + ".datasets", datasets);
        }
        return retval;
    }

    /**
     * Load a named image into a raster layer.
     *
     * @param selection the selection properties
     * @param dataset the data set name
     * @return the layer, or null if the image or its sides can't be found
     * @throws InterruptedException if loading was cancelled
     */
    protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException
    {
        String prefix = ident_ + "." + dataset + ".";
        // Without a map region there is nothing to add layers to, so no file is touched.
        if (region_ == null)
        {
            return null;
        }
        // Scenes saved by the image loader name the file by the data set itself.
        String path = getPath(selection, prefix + "file");
        File file = new File(path == null ? dataset : path);
        // A missing path is retried through ImageFile only when the mountpoint system property is
        // set.
        if (!file.isFile() && System.getProperty("mountpoint") != null)
        {
            file = new ImageFile(file.getPath()).file_;
        }
        if (!file.isFile())
        {
            log_.warning("RasterLoader: no image file " + file.getPath());
            return null;
        }

        // Sides given in the properties take precedence over a region file.
        GeoBounds bounds = getBounds(selection, prefix);
        if (bounds == null)
        {
            bounds = readRegion(file);
        }
        if (bounds == null)
        {
            log_.warning("RasterLoader: no sides given for " + file.getPath());
            return null;
        }

        FileImage image = new FileImage(file, bounds);
        ScaleProjection projection = image.getProjection();
        // When the image has no projection, nothing is recorded and no data set is added.
        if (projection == null)
        {
            return null;
        }
        addDataSet(dataset);
        RasterDataLayer layer = new RasterDataLayer(dataset, image, projection);
        synchronized (trackMap_)
        {
            // put returns any layer already loaded under this name. Taking that layer off the
            // region makes reloading a name replace the image rather than stack a second copy.
            DataLayer old = trackMap_.put(dataset, layer);
            if (old != null)
            {
                region_.removeDataLayer(old);
            }
        }
        return layer;
    }

    /**
     * Read the sides of an image from the region file beside it (the image's name with the
     * extension <code>.region</code>, holding lines such as <code>north -42.5</code>).
     *
     * @param image the image file
     * @return the sides, or null if there is no usable region file
     */
    protected GeoBounds readRegion(File image)
    {
        String name = image.getName();
        int dot = name.lastIndexOf('.');
        // The extension after the last dot is replaced, so chart.tif looks for chart.region. A
        // name whose only dot comes first, such as .tif, is kept whole and looks for .tif.region.
        File region = new File(image.getParentFile(),
            (dot > 0 ? name.substring(0, dot) : name) + ".region");
        if (!region.isFile())
        {
            return null;
        }
        try
        {
            ImageRecord record = ImageRecord.readRegion(region);
            // GeoBounds takes west, east, south and north in that order.
            return new GeoBounds(record.getWest(), record.getEast(), record.getSouth(),
                record.getNorth());
        }
        catch (IOException | RuntimeException e)
        {
            log_.log(Level.WARNING, "RasterLoader: unusable region file " + region, e);
            return null;
        }
    }

    /**
     * Update the list of loaded images, topmost first.
     */
    public void imagesChanged()
    {
        Object[] selected = images_.getSelectedValues();
        Vector<Object> images = new Vector<Object>();
        // The keys are copied once, so the lookup below does not iterate the live key set.
        Object[] keys = trackMap_.keySet().toArray();
        DataLayerIterator it = region_.getDataLayerIterator();
        while (it.hasNext())
        {
            DataLayerInterface dl = it.nextDataLayer();
            for (int i = 0; i < keys.length; i++)
            {
                // The comparison is by identity, so region layers not loaded by this loader are
                // skipped.
                if (trackMap_.get(keys[i]) == dl)
                {
                    // Inserting at the front reverses the iteration order, so the last layer the
                    // region returns is listed first.
                    images.add(0, keys[i]);
                    break;
                }
            }
        }
        images_.setListData(images);
        for (int i = 0; i < selected.length; i++)
        {
            // Passing false means reselecting does not scroll the list.
            images_.setSelectedValue(selected[i], false);
        }
    }

    /**
     * A georeferenced image read from a file through JAI when first drawn.
     */
    protected static class FileImage extends RasterImage
    {
        /**
         * Create the image.
         *
         * @param file the image file
         * @param bounds the geographic sides of the image
         */
        public FileImage(File file, GeoBounds bounds)
        {
            file_ = file;
            bounds_ = bounds;
        }

        /**
         * Read the image file.
         *
         * @return the image, or null if it can't be read
         */
        public PlanarImage createImage()
        {
            try
            {
                // This runs when the image is first drawn, not when the layer is loaded, so a bad
                // file shows up only then.
                return JAI.create("fileload", file_.getPath());
            }
            catch (RuntimeException re)
            {
                logger__.log(Level.WARNING, "RasterLoader: unable to read " + file_, re);
                return null;
            }
            catch (OutOfMemoryError oome)
            {
                // Running out of memory is turned into a missing image, so one oversized raster
                // does not stop the map. gc asks the VM to reclaim what the failed read allocated.
                System.gc();
                logger__.log(Level.WARNING, "RasterLoader: out of memory reading " + file_, oome);
                return null;
            }
        }
    }
}
