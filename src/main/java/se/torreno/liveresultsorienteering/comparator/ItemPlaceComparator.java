package se.torreno.liveresultsorienteering.comparator;

import java.util.Comparator;

import se.torreno.liveresultsorienteering.Sorting;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

/**
 * Orders entries by place parsed as an integer; empty or non-numeric places, such as those of
 * runners without a valid result, sort last in ascending order.
 */
public class ItemPlaceComparator implements Comparator<ResultEntry> {

    private static String TAG = "ItemPlaceComparator";
    Sorting.Direction direction = Sorting.Direction.ASCENDING;

    public ItemPlaceComparator(Sorting.Direction direction) {
        this.direction = direction;
    }

    @Override
    public int compare(ResultEntry entry1, ResultEntry entry2) {
        final int factor = direction == Sorting.Direction.ASCENDING ? 1 : -1;

        if (entry1.place.length() > 0 && entry2.place.length() > 0) {
            int one = -1;
            int two = -1;
            try {
                one = Integer.parseInt(entry1.place);
            } catch (Exception e) {
                // A non-numeric place is larger than any number, and equal to another non-numeric
                // one.
                one = Integer.MAX_VALUE;
            }
            try {
                two = Integer.parseInt(entry2.place);
            } catch (Exception e) {
                two = Integer.MAX_VALUE;
            }
            // Only the sign of the difference is returned
            return Integer.signum((one - two) * factor);

        } else if (entry1.place.length() > 0) {
            // Only entry1 has a place; with both empty the method returns 0 below.
            return -1 * factor;
        }

        return (entry2.place.length() > 0 ? 1 : 0) * factor;
    }
}
