package parsers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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
        Calendar.getInstance();
        Date d1, d2;
        try {
            d1 = sdf.parse(ar1.getTime());
            d2 = sdf.parse(ar2.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            // If either time cannot be parsed, including the "..." default, the result is always
            // 1. That breaks comparator symmetry, so sort results involving such records are not
            // well defined.
            return 1;
        }
        return d1.compareTo(d2);
    }
}
