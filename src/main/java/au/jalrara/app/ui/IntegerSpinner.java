package au.jalrara.app.ui;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;

/**
 * A spinner for a whole number, stepping by 1, unbounded until limits are set.
 */
public class IntegerSpinner extends JSpinner
{
    /**
     * Creates a spinner whose value changes when typing is committed.
     *
     * @param value the initial value
     * @param columns the width of the text field, in characters
     * @param tooltip the tool tip
     */
    public IntegerSpinner(int value, int columns, String tooltip)
    {
        this(value, columns, tooltip, false);
    }

    /**
     * Creates a spinner.
     *
     * @param value the initial value
     * @param columns the width of the text field, in characters
     * @param tooltip the tool tip
     * @param immediate true to change the value (and notify listeners) with
     *        every valid keystroke rather than when typing is committed
     */
    public IntegerSpinner(int value, int columns, String tooltip, boolean immediate)
    {
        // The null bounds leave the value unbounded until setMinimumValue or setMaximumValue is
        // called. The Integer value and step keep the model's values Integers.
        super(new SpinnerNumberModel(Integer.valueOf(value), null, null, Integer.valueOf(1)));
        setToolTipText(tooltip);
        // The pattern "0" shows whole numbers with no decimals or grouping.
        NumberEditor editor = new NumberEditor(this, "0");
        JFormattedTextField field = editor.getTextField();
        field.setColumns(columns);
        field.setToolTipText(tooltip);
        // With this set, each keystroke that leaves valid text changes the value and fires a
        // change event. Without it, the value changes only on Enter or focus loss.
        if (immediate)
        {
            ((DefaultFormatter)field.getFormatter()).setCommitsOnValidEdit(true);
        }
        // The editor is configured fully before being installed.
        setEditor(editor);
    }

    /**
     * @return the value
     */
    public Integer getValue()
    {
        return Integer.valueOf(((Number)super.getValue()).intValue());
    }

    /**
     * Sets the value.
     *
     * @param v the new value
     */
    public void setValue(int v)
    {
        super.setValue(Integer.valueOf(v));
    }

    /**
     * Sets the smallest value allowed.
     *
     * @param v the minimum
     */
    public void setMinimumValue(int v)
    {
        ((SpinnerNumberModel)getModel()).setMinimum(Integer.valueOf(v));
    }

    /**
     * Sets the largest value allowed.
     *
     * @param v the maximum
     */
    public void setMaximumValue(int v)
    {
        ((SpinnerNumberModel)getModel()).setMaximum(Integer.valueOf(v));
    }
}
