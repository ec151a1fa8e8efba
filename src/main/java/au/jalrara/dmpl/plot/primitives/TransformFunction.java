package au.jalrara.dmpl.plot.primitives;

/**
 * A transform applied to axis values before they are laid out linearly on screen.
 */
public interface TransformFunction
{
    /** Base 10 logarithm: equal ratios take equal space. */
    TransformFunction LOG10 = new TransformFunction()
    {
        public double transform(double value)
        {
            // Only positive values map to finite results: zero gives negative infinity, negatives
            // NaN.
            return Math.log10(value);
        }

        public double inverse(double value)
        {
            // Undoes log10 for finite values, e.g. 2 gives 100.
            return Math.pow(10, value);
        }
    };

    /**
     * Transform an axis value.
     *
     * @param value the value
     * @return the transformed value
     */
    double transform(double value);

    /**
     * Undo the transform.
     *
     * @param value a transformed value
     * @return the axis value
     */
    double inverse(double value);
}
