/*
 * Orders Identifiable objects for sorted collections: the same reference is equal, null sorts
 * before any object, and otherwise the ID difference decides, so lower IDs come first.
 */
package au.jalrara.marine.echo.util;

import java.text.Collator;
import java.util.Comparator;

public class IdentifiableCollator
    implements Comparator<Identifiable>
{
    Collator c_ = Collator.getInstance();

    @Override
    public int compare(Identifiable o1, Identifiable o2)
    {
        if (o1 == o2) return(0);
        if (o1 == null) return(-1);
        if (o2 == null) return(1);
        if ((o1 instanceof Identifiable) && (o2 instanceof Identifiable))
        {
            // Example: IDs 3 and 7 give -4, which places 3 before 7.
            return(o1.getID() - o2.getID());
        }
        String s1 = o1.toString(), s2 = o2.toString();
        if (o1 instanceof Identifiable) s1 = s1 + " " + o1.getID();
        if (o2 instanceof Identifiable) s2 = s2 + " " + o2.getID();
        return(c_.compare(s1, s2));
    }
}
