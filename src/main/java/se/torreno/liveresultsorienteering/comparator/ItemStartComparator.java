/*
 * Orders result entries by start time, parsing the start string as an integer and negating the
 * order for a descending direction. An entry with a start sorts before one with an empty start,
 * and two empty starts compare equal.
 */
package se.torreno.liveresultsorienteering.comparator;

import java.util.Comparator;

import se.torreno.liveresultsorienteering.Sorting;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

public class ItemStartComparator implements Comparator<ResultEntry> {

    private static String TAG = "ItemStartComparator";
    Sorting.Direction direction = Sorting.Direction.ASCENDING;

    public ItemStartComparator(Sorting.Direction direction) {
        this.direction = direction;
    }

    @Override
    public int compare(ResultEntry entry1, ResultEntry entry2) {
        final int factor = direction == Sorting.Direction.ASCENDING ? 1 : -1;

        // Both start strings must be non-null, because length() is called on them directly.
        if (entry1.start.length() > 0 && entry2.start.length() > 0) {
            int one = -1;
            int two = -1;
            try {
                one = Integer.parseInt(entry1.start);
            } catch (Exception e) {
                // An unparsable start is larger than any number, and equal to another unparsable
                // one.
                one = Integer.MAX_VALUE;
            }
            try {
                two = Integer.parseInt(entry2.start);
            } catch (Exception e) {
                two = Integer.MAX_VALUE;
            }
            // Returns the raw difference; starts 3600 and 4200 give -600 ascending and 600
            // descending.
            return (one - two) * factor;

        } else if (entry1.start.length() > 0) {
            return -1 * factor;
        } else
            return (entry2.start.length() > 0 ? 1 : 0) * factor;
    }
}
