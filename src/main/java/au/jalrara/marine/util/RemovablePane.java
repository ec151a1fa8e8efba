/*
 * Holds one component behind a pink top and left border and lets the user tear it out by dragging
 * past its top or left edge. On that drag, the pane records its container and, inside a
 * JTabbedPane, its tab index, title and tooltip. It then moves itself into a new JFrame titled
 * from the tab and the old frame. Closing that window calls closed, which puts the pane back at
 * the saved position and selects it in every enclosing tabbed pane. A non-null parent_ is what
 * marks the pane as detached.
 */
package au.jalrara.marine.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.border.MatteBorder;

public class RemovablePane extends JComponent
{
    protected Container parent_;

    protected Object constraint_;

    protected int index_;

    protected String tooltip_;

    public RemovablePane()
    {
        addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseDragged(MouseEvent me)
            {
                dragged(me.getPoint());
            }
        });

        setLayout(new GridLayout(1, 0));
        setBorder(new MatteBorder(5, 5, 0, 0, Color.PINK));
        setToolTipText("Drag up/left to move into new window");
    }

    public RemovablePane(Component c)
    {
        this();
        add(c);
    }

    /**
     * Only replaces the saved container while the pane is detached; when parent_ is null the call
     * does nothing.
     */
    public void setParent(Container parent)
    {
        if (parent_ == null)
        {
            return;
        }

        parent_ = parent;
    }

    protected void dragged(Point p)
    {
        // Once detached, further drags inside the new window are ignored until closed clears
        // parent_.
        if (parent_ != null)
        {
            return;
        }

        // The point is relative to this pane, so a drag to (-3, 40) crossed the left edge and
        // detaches the pane, while (10, 40) stays inside and does nothing.
        if (p.x < 0 || p.y < 0)
        {
            parent_ = getParent();
            if (parent_ instanceof JTabbedPane)
            {
                JTabbedPane tabby = (JTabbedPane) parent_;
                // For a pane that is not a tab, index_ keeps its previous value and no title or
                // tooltip is recorded.
                index_ = tabby.indexOfComponent(this);
                if (index_ >= 0)
                {
                    constraint_ = tabby.getTitleAt(index_);
                    tooltip_ = tabby.getToolTipTextAt(index_);
                }
            }

            // walk up to the enclosing frame, if any
            Container parent = parent_;
            // Stops at the first JFrame ancestor, or ends with null when there is none, so
            // oldFrame can be null.
            for (; parent != null && !(parent instanceof JFrame); parent = parent
                    .getParent())
            {
            }

            JFrame oldFrame = (JFrame) parent;

            JFrame frame = new JFrame();

            // A tab titled "Chart" in a frame titled "Marine" gives "Chart - Marine"; with no tab
            // title, only the old frame's title is used.
            String title = "";
            if (constraint_ instanceof String)
            {
                title = constraint_ + " - ";
            }
            if (oldFrame != null)
            {
                title += oldFrame.getTitle();
                frame.setIconImage(oldFrame.getIconImage());
            }
            frame.setTitle(title);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent we)
                {
                    // The frame is disposed by its close operation, while this handler reattaches
                    // the pane to its old container.
                    closed();
                }
            });

            // Adding the pane to the new content pane removes it from its old container, as Swing
            // allows only one parent.
            frame.getContentPane().add(this);

            // The drag border is hidden while the pane is detached and is put back by closed.
            setBorder(null);

            frame.pack();

            revalidate();

            frame.setVisible(true);
        }
    }

    protected void closed()
    {
        if (parent_ == null)
        {
            return;
        }

        // Tries the saved index first, using the tab title as the constraint; if the container now
        // has fewer children or rejects the constraint, the pane is appended instead.
        try
        {
            parent_.add(this, constraint_, index_);
            if (parent_ instanceof JTabbedPane)
            {
                ((JTabbedPane) parent_).setToolTipTextAt(index_, tooltip_);
            }
        }
        catch (IndexOutOfBoundsException | IllegalArgumentException e)
        {
            parent_.add(this, constraint_);
        }
        // Clearing this lets the pane be dragged out again.
        parent_ = null;

        // Walks up the ancestors, and in each JTabbedPane selects the child that leads down to
        // this pane, so nested tabs all bring it into view.
        for (Container c = this, p = c.getParent(); p != null; c = p, p = c
                .getParent())
        {
            if (p instanceof JTabbedPane)
            {
                ((JTabbedPane) p).setSelectedComponent(c);
            }
        }

        revalidate();
        setBorder(new MatteBorder(5, 5, 0, 0, Color.pink));
    }
}
