/*
 * Orders result entries by their place in the total result, which is not the total time, parsing
 * it as an integer and negating the order for a descending direction. Entries with an empty total
 * place follow those that have one, and a place that is not a number sorts after every numeric
 * place.
 */
package se.torreno.liveresultsorienteering.comparator;

import java.util.Comparator;

import se.torreno.liveresultsorienteering.Sorting;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

public class ItemTotalComparator implements Comparator<ResultEntry> {

    private static String TAG = "ItemTotalComparator";
    Sorting.Direction direction = Sorting.Direction.ASCENDING;

    public ItemTotalComparator(Sorting.Direction direction) {
        this.direction = direction;
    }

    @Override
    public int compare(ResultEntry entry1, ResultEntry entry2) {
        final int factor = direction == Sorting.Direction.ASCENDING ? 1 : -1;

        if (entry1.totalResult.place.length() > 0 && entry2.totalResult.place.length() > 0) {
            int one = -1;
            int two = -1;
            try {
                one = Integer.parseInt(entry1.totalResult.place);
            } catch (Exception e) {
                one = Integer.MAX_VALUE;
            }
            try {
                two = Integer.parseInt(entry2.totalResult.place);
            } catch (Exception e) {
                two = Integer.MAX_VALUE;
            }
            // Example: place 2 against place 5 gives -3, so place 2 comes first when ascending.
            return (one - two) * factor;

        } else if (entry1.totalResult.place.length() > 0) {
            return -1 * factor;
        } else
            return (entry2.totalResult.place.length() > 0 ? 1 : 0) * factor;
    }
}
