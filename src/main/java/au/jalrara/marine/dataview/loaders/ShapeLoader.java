/*
 * Provides a panel for picking a shape file and loading it onto the map as a layer.
 * getUserSelection puts the chosen path into Properties keyed by the file name. loadDataSet turns
 * those back into a reader, trying the ESRI format before SFF, and wraps the reader in a
 * ShapeDataLayer. Approving a file in the chooser starts a load at once, and reloading a file name
 * swaps the old layer out of the region.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.dmpl.geom.readers.ESRIShapeReader;
import au.jalrara.dmpl.geom.readers.SFFReader;
import au.jalrara.dmpl.geom.readers.ShapeDataLayer;
import au.jalrara.dmpl.geom.readers.ShapeManager;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.NotifyingMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class ShapeLoader extends AbstractDataLoader
{
    protected JTextField fileName_;

    public ShapeLoader()
    {
        super();

        tabName_ = "Shapes";
        tabTooltip_ = "shape (eg ESRI) files";

        TrackMapTableModel table = new TrackMapTableModel("Layer", false, false, false);
        datasetTable_ = initDatasetTable(table);
        datasetTable_.setToolTipText("Select Layer to view");
        fileName_ = new JTextField("");
        fileName_.setToolTipText("Name of file containing shape");
        Dimension fndim = fileName_.getPreferredSize();
        // An unbounded maximum width lets the field stretch across the box layout while keeping
        // its natural height.
        fndim.width = Integer.MAX_VALUE;
        fileName_.setMaximumSize(fndim);
        JButton browseButton = new JButton("Browse");
        browseButton.setToolTipText("Select shape file");
        browseButton.setMnemonic('B');
        browseButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    browsePressed();
                }
            });
        JComponent filePane = new Box(BoxLayout.Y_AXIS);
        filePane.setBorder(new TitledBorder("File name"));
        filePane.add(fileName_);
        filePane.add(browseButton);
        browseButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        loadButton_ = initLoadButton();
        removeDatasetButton_ = initRemoveDatasetButton();
        removeAllButton_ = initRemoveAllButton();
        cancelButton_ = initCancelButton();

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(filePane);
        this.add(new JPanel(new BorderLayout()));
        this.add(new JScrollPane(datasetTable_));
        this.add(new CenteredBox(loadButton_));
        this.add(new CenteredBox(removeDatasetButton_));
        this.add(new CenteredBox(removeAllButton_));

        // A preferred width of 200 stops the field from sizing itself to its empty text.
        Dimension p = fileName_.getPreferredSize();
        p.setSize(200, p.getHeight());
        fileName_.setPreferredSize(p);

    }

    protected void browsePressed()
    {
        String dir = fileName_.getText();
        // The chooser opens in the folder of the typed path. A blank field uses the mountpoint
        // system property, and a path that is not a folder uses its parent.
        if ("".equals(dir))
            // no name, try mountpoint
            dir = System.getProperty("mountpoint");
        else
        {
            File d = new File(dir);
            if (!d.isDirectory())
                dir = d.getParent();
        }
        JFileChooser fc = new JFileChooser(dir);
        fc.setDialogTitle("Select shape file");
        fc.addChoosableFileFilter(new FileFilter()
            {
                public String getDescription()
                {
                    return "SFF shape file *.sff";
                }

                public boolean accept(File f)
                {
                    // Folders are always accepted so the user can navigate, and the extension test
                    // ignores case.
                    if (f.isDirectory() || f.getName().toLowerCase().endsWith(".sff"))
                        return true;
                    else
                        return false;
                }
            });
        fc.addChoosableFileFilter(new FileFilter()
            {
                public String getDescription()
                {
                    return "ESRI shape file *.shp";
                }

                public boolean accept(File f)
                {
                    if (f.isDirectory() || f.getName().toLowerCase().endsWith(".shp"))
                        return true;
                    else
                        return false;
                }
            });
        fc.setApproveButtonText("Load");
        fc.setApproveButtonToolTipText("Load shapes from selected file");
        int returnVal = fc.showOpenDialog(this);
        // Approving fills the field and loads straight away.
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            fileName_.setText(fc.getSelectedFile().getPath());
            loadPressed();
        }
    }

    protected Properties getUserSelection()
    {
        File file = new File(fileName_.getText());
        // A path that is not an existing file opens the chooser, and then the field is read again
        // whatever the user chose.
        if (!file.isFile())
        {
            browsePressed();
            file = new File(fileName_.getText());
        }

        Properties retval = new Properties();

        // The dataset key is the bare file name, so files with the same name in different folders
        // share one entry.
        String dataset = file.getName();
        String prefix = ident_ + "." + dataset + ".";
        retval.setProperty(ident_ + ".datasets", dataset);
        retval.setProperty(prefix + "path", file.getAbsolutePath());

        return retval;
    }

    protected DataLayer loadDataSet(Properties selection, String sdataset) throws InterruptedException
    {
        String prefix = ident_ + "." + sdataset + ".";

        String path = getPath(selection, prefix + "path");
        ShapeManager sd = null;
        try
        {
            // ESRI is tried first. If neither reader accepts the path, or a reader throws, sd
            // stays null and the method returns null without registering anything.
            if (ESRIShapeReader.isValid(path))
                sd = new ESRIShapeReader(path);
            else if (SFFReader.isValid(path))
                sd = new SFFReader(path);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (sd == null)
            return null;

        addDataSet(sdataset);

        ShapeDataLayer layer = new ShapeDataLayer(sd);

        synchronized (trackMap_)
        {
            // The map returns the previous layer under this name, and that layer is taken off the
            // region so a reload replaces it instead of stacking.
            DataLayer old = (DataLayer) ((NotifyingMap) trackMap_).put(sdataset, layer);
            if (old != null)
                region_.removeDataLayer(old);
        }

        return layer;

    }
}
