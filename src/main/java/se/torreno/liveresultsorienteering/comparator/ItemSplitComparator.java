/*
 * Orders result entries by their time at one split control, chosen by the index split into each
 * entry's times vector. Numeric times compare by their difference, unparsable times sort after all
 * numbers, and an entry with a time sorts before one whose time is empty or missing; the direction
 * negates all of these. Entries whose times vector is null go after entries that have one,
 * whatever the direction.
 */
package se.torreno.liveresultsorienteering.comparator;

import java.util.Comparator;

import se.torreno.liveresultsorienteering.Sorting;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

public class ItemSplitComparator implements Comparator<ResultEntry> {

    private static String TAG = "ItemSplitComparator";
    Sorting.Direction direction = Sorting.Direction.ASCENDING;
    /**
     * A position in ResultEntry.times, which follows the order of the SplitControl list the
     * entries were built from; it is not the control code.
     */
    int split;

    public ItemSplitComparator(Sorting.Direction direction, int split) {
        this.direction = direction;
        this.split = split;
    }

    @Override
    public int compare(ResultEntry entry1, ResultEntry entry2) {
        final int factor = direction == Sorting.Direction.ASCENDING ? 1 : -1;


        if (entry1.times != null && entry2.times != null) {
            // split must be a valid index into both times vectors, or Vector.get throws
            // ArrayIndexOutOfBoundsException.
            if (entry1.times.get(split) != null && entry1.times.get(split).time != null &&
                    entry2.times.get(split) != null && entry2.times.get(split).time != null) {
                if (entry1.times.get(split).time.length() > 0 && entry2.times.get(split).time.length() > 0) {
                    int one = -1;
                    int two = -1;
                    try {
                        one = Integer.parseInt(entry1.times.get(split).time);
                    } catch (Exception e) {
                        one = Integer.MAX_VALUE;
                    }
                    try {
                        two = Integer.parseInt(entry2.times.get(split).time);
                    } catch (Exception e) {
                        two = Integer.MAX_VALUE;
                    }
                    // Example: 6150 against 5900 gives 250 ascending and -250 descending.
                    return (one - two) * factor;
                } else if (entry1.times.get(split).time.length() > 0) {
                    return -1 * factor;
                } else
                    return (entry2.times.get(split).time.length() > 0 ? 1 : 0) * factor;
            } else if (entry1.times.get(split) != null && entry1.times.get(split).time != null) {
                if (entry2.times.get(split) != null && entry2.times.get(split).time != null) {
                    // Never reached: both having a time is handled above. An empty entry1 time
                    // with a missing entry2 time goes to -1.
                    return 0;
                }
                return -1 * factor;
            } else
                // Two missing times compare equal.
                return (entry2.times.get(split) != null && entry2.times.get(split).time != null ? 1 : 0) * factor;
        }

        // These results are not multiplied by factor, so the direction does not change where null
        // times vectors go; two null vectors compare equal.
        if (entry1.times == null && entry2.times != null) {
            return 1;
        } else if (entry1.times != null && entry2.times == null) {
            return -1;
        } else {
            return 0;
        }
    }

}
