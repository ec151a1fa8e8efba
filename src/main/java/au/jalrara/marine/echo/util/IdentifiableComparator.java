package au.jalrara.marine.echo.util;

import java.text.Collator;
import java.util.Comparator;

/**
 * An alternative to adding a compareTo() method to objects. Any number of these objects may be instantiated, so you
 * can order comparisons in different ways.
 */
public class IdentifiableComparator
    implements Comparator<Identifiable>
{
    Collator c_ = Collator.getInstance();

    @Override
    public int compare(Identifiable o1, Identifiable o2)
    {
        // The same reference, including two nulls, compares as equal.
        if (o1 == o2) return(0);
        if (o1 == null) return(-1);
        if (o2 == null) return(1);
        if ((o1 instanceof Identifiable) && (o2 instanceof Identifiable))
        {
            // Subtracting IDs overflows when they differ by more than Integer.MAX_VALUE, giving
            // the wrong sign.
            return(o1.getID() - o2.getID());
        }
        // Never reached with non-null Identifiable arguments; the instanceof test above is always
        // true for them.
        String s1 = o1.toString(), s2 = o2.toString();
        if (o1 instanceof Identifiable) s1 = s1 + " " + o1.getID();
        if (o2 instanceof Identifiable) s2 = s2 + " " + o2.getID();
        return(c_.compare(s1, s2));
    }

}
