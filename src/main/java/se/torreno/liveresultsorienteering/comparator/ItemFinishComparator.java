package se.torreno.liveresultsorienteering.comparator;

import java.util.Comparator;

import se.torreno.liveresultsorienteering.Sorting;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

/**
 * Orders entries by finish time parsed as an integer; empty or unparsable times sort after valid
 * ones in ascending order.
 */
public class ItemFinishComparator implements Comparator<ResultEntry> {

    private static String TAG = "ItemFinishComparator";
    Sorting.Direction direction = Sorting.Direction.ASCENDING;

    public ItemFinishComparator(Sorting.Direction direction) {
        this.direction = direction;
    }

    @Override
    public int compare(ResultEntry entry1, ResultEntry entry2) {
        final int factor = direction == Sorting.Direction.ASCENDING ? 1 : -1;

        if (entry1.result.time.length() > 0 && entry2.result.time.length() > 0) {
            int one = -1;
            int two = -1;
            try {
                one = Integer.parseInt(entry1.result.time);
            } catch (Exception e) {
                // An unparsable lhs time is treated as larger than anything, even when rhs is also
                // unparsable.
                return 1 * factor;
            }
            try {
                two = Integer.parseInt(entry2.result.time);
            } catch (Exception e) {
                return -1 * factor;
            }
            // The raw difference is returned, so a time of 5000 against 3000 gives 2000; only its
            // sign matters to the sort.
            return (one - two) * factor;

        } else if (entry1.result.time.length() > 0) {
            // Only entry1 has a time; two empty times also end up returning 1 rather than 0.
            return -1 * factor;
        } else
            return 1 * factor;
    }
}
