package au.jalrara.marine.util;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * A Box which has glue on the right to force all elements to the left.
 *
 **/
public class LeftBox
extends Box
{
    /**
     * Create a left-glued Box with a line axis and the component added.
     *
     * @param comp The component to add.
     */
    public LeftBox(Component comp)
    {
        this(comp, BoxLayout.LINE_AXIS);
    }

    /**
     * Create a left-glued Box with a given axis and the given component added.
     *
     * @param comp The component to add.
     * @param axis The axis.
     */
    public LeftBox(Component comp, int axis)
    {
        super(axis);
        add(comp);
        // Glue after the component takes up spare space, pushing the component to the start of the
        // axis.
        add(Box.createGlue());
    }
}
