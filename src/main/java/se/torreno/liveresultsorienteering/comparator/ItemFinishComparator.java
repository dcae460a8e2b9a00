/*
 * Orders result entries by finish time, parsing each result's time string as an integer and
 * negating the order for a descending direction. In ascending order, entries with an empty time
 * follow those that have a time, and unparsable times sort after every numeric one.
 */
package se.torreno.liveresultsorienteering.comparator;

import java.util.Comparator;

import se.torreno.liveresultsorienteering.Sorting;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

public class ItemFinishComparator implements Comparator<ResultEntry> {

    private static String TAG = "ItemFinishComparator";
    Sorting.Direction direction = Sorting.Direction.ASCENDING;

    public ItemFinishComparator(Sorting.Direction direction) {
        this.direction = direction;
    }

    @Override
    public int compare(ResultEntry entry1, ResultEntry entry2) {
        final int factor = direction == Sorting.Direction.ASCENDING ? 1 : -1;

        // Both entries need a non-null result with a non-null time, because length() is called on
        // them directly.
        if (entry1.result.time.length() > 0 && entry2.result.time.length() > 0) {
            int one = -1;
            int two = -1;
            try {
                one = Integer.parseInt(entry1.result.time);
            } catch (Exception e) {
                // An unparsable time is treated as larger than any number, and equal to another
                // unparsable one.
                one = Integer.MAX_VALUE;
            }
            try {
                two = Integer.parseInt(entry2.result.time);
            } catch (Exception e) {
                two = Integer.MAX_VALUE;
            }
            // Returns the raw difference, not just its sign; e.g. times 5000 and 4200 give 800
            // ascending and -800 descending.
            return (one - two) * factor;

        } else if (entry1.result.time.length() > 0) {
            // Only entry1 has a time; two empty times compare equal.
            return -1 * factor;
        } else
            return (entry2.result.time.length() > 0 ? 1 : 0) * factor;
    }
}
