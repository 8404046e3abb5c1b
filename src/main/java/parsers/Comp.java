package parsers;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Orders records by time parsed as "HH:mm:ss dd.MM.yy". The two-digit year is resolved by
 * SimpleDateFormat.
 */
public class Comp implements Comparator<ArchiveRecord>
{
    @Override
    public int compare(ArchiveRecord ar1, ArchiveRecord ar2)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yy", Locale.getDefault());
        Date d1, d2;
        try {
            d1 = sdf.parse(ar1.getTime());
            d2 = sdf.parse(ar2.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            // A time that cannot be parsed, such as the "..." default, sorts before every parsable
            // one, and two such times compare equal.
            return Boolean.compare(sdf.parse(ar1.getTime(), new ParsePosition(0)) != null,
                    sdf.parse(ar2.getTime(), new ParsePosition(0)) != null);
        }
        return d1.compareTo(d2);
    }
}
