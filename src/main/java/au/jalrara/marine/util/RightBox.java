/*
 * Box, laid out along the line axis unless told otherwise, that puts glue before one component so
 * it is pushed to the far end, for example to the right on a left-to-right line.
 */
package au.jalrara.marine.util;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class RightBox extends Box
{
    public RightBox(Component comp)
    {
        this(comp, BoxLayout.LINE_AXIS);
    }

    public RightBox(Component comp, int axis)
    {
        super(axis);
        add(Box.createGlue());
        add(comp);
    }
}
