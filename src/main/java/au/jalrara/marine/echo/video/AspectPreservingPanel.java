/*
 * Keeps the top component of a divider-less split pane at its preferred aspect ratio. It does this
 * by moving the divider whenever the pane is validated, resized or given new bounds, and the
 * bottom component takes the space that is left.
 */
package au.jalrara.marine.echo.video;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JSplitPane;

/**
 * A JSplitPane without a visible divider. This preserves the aspect ratio of the top component, and adjusts the
 * bottom component accordingly.
 */
public class AspectPreservingPanel
    extends JSplitPane
{
    protected int last_;

    public AspectPreservingPanel(int orientation, Component top, Component bottom)
    {
        super(orientation, top, bottom);
        // A zero divider size hides the divider, so the split looks like one panel.
        this.setDividerSize(0);
    }

    protected void preserveAspect(int width, int height)
    {
        Dimension pref;
        Component top = getTopComponent();
        if (top == null)
        {
            pref = new Dimension(0, 0);
        }
        else
        {
            pref = getTopComponent().getPreferredSize();
        }
        // The ratio is height over width of the top's preferred size. With no top component it is
        // 0/0, which is NaN, and casting that to int puts the divider at 0.
        double aspect = (double)pref.height / pref.width;
        int loc;
        // Example: a preferred size of 640x480 gives 0.75. A vertical split 800 wide then puts the
        // divider at 600, and a horizontal split 300 high puts it at 400.
        if (this.getOrientation() == JSplitPane.VERTICAL_SPLIT)
            loc = (int)(width * aspect);
        else loc = (int)(height / aspect);
        // The divider moves only when it differs, because validate() calls back in here and would
        // otherwise revalidate again on every pass.
        if (this.getDividerLocation() != loc)
        {
            this.setDividerLocation(loc);
            Component bottom = getBottomComponent();
            if (bottom != null) bottom.invalidate();
            this.revalidate();
        }
    }

    @Override
    public void validate()
    {
        Dimension d = this.getSize();
        preserveAspect(d.width, d.height);
        super.validate();
    }

    @Override
    public void setSize(int width, int height)
    {
        // The divider is worked out from the incoming size before the superclass applies it.
        preserveAspect(width, height);
        super.setSize(width, height);
    }

    @Override
    public void setSize(Dimension d)
    {
        preserveAspect(d.width, d.height);
        super.setSize(d);
    }

    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        preserveAspect(width, height);
        super.setBounds(x, y, width, height);
    }

    @Override
    public void setBounds(Rectangle r)
    {
        preserveAspect(r.width, r.height);
        super.setBounds(r);
    }

}
