package au.jalrara.marine.echo.erms;

import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  Class for selecting a DefinedLayer
 */

public class SelectDefinedLayer
    extends JComponent
	{
	/**
	 * This placeholder fills the list when no layers exist; haveDefinedLayers_ stops it from being
	 * passed out as a DefinedLayer.
	 */
	public static final String[] NO_DLAYERS = new String[] {
	    "No defined indices found"
	};
	
	protected JList dlayers_;
	
	protected boolean haveDefinedLayers_ = false;

    /**
     * Constructor
     *
     * @param conn, the Connection to the ESMS database to search for DefinedLayers
     */
	public SelectDefinedLayer(final Connection conn)
	    {
	    	this();
		setConnection(conn);
	    }

	public SelectDefinedLayer()
	    {
		haveDefinedLayers_ = false;
		dlayers_ = new JList(NO_DLAYERS);
		dlayers_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		dlayers_.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e)
			    {
				// Without this check, selecting the placeholder text would be cast to DefinedLayer
				// and fail.
				if (haveDefinedLayers_)
				    fireDefinedLayerSelected((DefinedLayer)dlayers_.getSelectedValue());
			    }
	    	});

		final JComponent scroll = new JScrollPane(dlayers_);

		setLayout(new BorderLayout());
		add (scroll, BorderLayout.CENTER);
	    }
	
    protected void fireDefinedLayerSelected(final DefinedLayer c)
    	{
    		// The listener list stores pairs of class then listener, which is why the loop steps
    		// by two and reads the listener at i+1.
    		final Object[] listeners = listenerList.getListenerList();
    		// Process the listeners last to first, notifying
    		// those that are interested in this event
    		for (int i = listeners.length-2; i>=0; i-=2) 
	    	    {
	    		if (listeners[i] == DefinedLayerListener.class) 
			    {
			    	((DefinedLayerListener)listeners[i+1]).dlayerSelected(c);
			    }
	    	    }
    	}

    /**
     * Add a Defined Layer listener
     *
     * @param listener, a DefinedLayerListener object
     */
    public void addDefinedLayerListener(final DefinedLayerListener listener)
    	{
    		listenerList.add(DefinedLayerListener.class, listener);
    	}

    /**
     * Remove a Defined Layer listener
     *
     * @param listener, a DefinedLayerListener object
     */
    public void removeDefinedLayerListener(final DefinedLayerListener listener)
    	{
    		listenerList.remove(DefinedLayerListener.class, listener);
    	}
	
    public void select(final DefinedLayer c)
    	{
    		selectDefinedLayer(c);
    	}
	
    /**
     * Select a Defined Layer
     *
     * @param c, the DefinedLayer to select
     */
    public void selectDefinedLayer(final DefinedLayer c)
	    {
	    	if (c == null)
	    	    {
	    		dlayers_.clearSelection();
	    		return;
	    	    }
	    	    
	    	// Selection here fires valueChanged, so listeners are notified as if the user had
	    	// chosen the layer.
	    	dlayers_.setSelectedValue(c, true);
	    }
	
    /**
     * Get selected Defined Layer
     *
     * @return selected DefinedLayer (null if none selected)
     */
	public DefinedLayer getDefinedLayer()
	    {
	    	if (haveDefinedLayers_)
	    	    return (DefinedLayer)dlayers_.getSelectedValue();

	    	return null;
	    }
	
    /**
     * Set mode whether single, multiple or group are acceptable - see JList
     *
     * @param mode
     */
	public void setSelectionMode(final int mode)
	    {
		dlayers_.setSelectionMode(mode);
	    }
   
    public void setEnabled(final boolean enable)
    	{
    		dlayers_.setEnabled(enable);
    	}
    
    	public void setConnection(final Connection conn)
		{
		    Object[] dlayers = DefinedLayer.getDefinedLayers(conn);

		    if (dlayers == null || dlayers.length == 0)
			{
			    haveDefinedLayers_ = false;
			    dlayers = NO_DLAYERS;
			}
		    else
			{
			    haveDefinedLayers_ = true;	
			}

		    dlayers_.setListData(dlayers);
		    // The visible row count follows the list size, so one row is shown when only the
		    // placeholder is present.
		    dlayers_.setVisibleRowCount(dlayers_.getModel().getSize());
		}
	}
