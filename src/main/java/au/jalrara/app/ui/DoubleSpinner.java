package au.jalrara.app.ui;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner for an unbounded decimal value, stepping by 1, shown with a
 * fixed number of decimals.
 */
public class DoubleSpinner extends JSpinner
{
    /**
     * Kept because setFraction builds a new editor, whose text field must be given the width
     * again.
     */
    private final int columns_;

    /**
     * Creates a spinner showing two decimals.
     *
     * @param value the initial value
     * @param columns the width of the text field, in characters
     * @param tooltip the tool tip
     */
    public DoubleSpinner(double value, int columns, String tooltip)
    {
        this(value, columns, tooltip, 2);
    }

    /**
     * Creates a spinner.
     *
     * @param value the initial value
     * @param columns the width of the text field, in characters
     * @param tooltip the tool tip
     * @param fractionDigits the number of decimals shown
     */
    public DoubleSpinner(double value, int columns, String tooltip, int fractionDigits)
    {
        // The null bounds leave the value unbounded. The Double value and step keep the model's
        // values Doubles.
        super(new SpinnerNumberModel(Double.valueOf(value), null, null, Double.valueOf(1.0)));
        // columns_ and the tool tip must be set before setFraction, which copies both into the new
        // editor's field.
        columns_ = columns;
        setToolTipText(tooltip);
        setFraction(fractionDigits);
    }

    /**
     * Sets the number of decimals shown.
     *
     * @param digits the number of decimals
     */
    public void setFraction(int digits)
    {
        // For 2 digits this builds "0.00". For 0 or fewer it builds "0", which shows whole numbers
        // only.
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0)
        {
            pattern.append('.');
            for (int i = 0; i < digits; i++)
            {
                pattern.append('0');
            }
        }
        // The new editor replaces the old one, so the width and tool tip must be applied again
        // each time.
        NumberEditor editor = new NumberEditor(this, pattern.toString());
        JFormattedTextField field = editor.getTextField();
        field.setColumns(columns_);
        field.setToolTipText(getToolTipText());
        setEditor(editor);
    }

    /**
     * @return the value
     */
    public Double getValue()
    {
        // Rebuilt from a Number, so the result is a Double even if the model holds another Number
        // type.
        return Double.valueOf(((Number)super.getValue()).doubleValue());
    }

    /**
     * Sets the value.
     *
     * @param v the new value
     */
    public void setValue(double v)
    {
        super.setValue(Double.valueOf(v));
    }

    /**
     * Sets the value from its text.
     *
     * @param text a decimal number
     * @throws NumberFormatException if the text is not a number
     */
    public void setText(String text)
    {
        // Surrounding spaces are ignored. Null text throws NullPointerException, not
        // NumberFormatException.
        setValue(Double.parseDouble(text.trim()));
    }
}
