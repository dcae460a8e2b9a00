/*
 * Orders result entries by class name with String.compareTo, and reverses that order when the
 * direction is not ascending. An entry with a non-empty class sorts before an entry with an empty
 * one, and that placement also flips with the direction.
 */
package se.torreno.liveresultsorienteering.comparator;

import java.util.Comparator;

import se.torreno.liveresultsorienteering.Sorting;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

public class ItemClassComparator implements Comparator<ResultEntry> {

    private static String TAG = "ItemClassComparator";
    Sorting.Direction direction = Sorting.Direction.ASCENDING;

    public ItemClassComparator(Sorting.Direction direction) {
        this.direction = direction;
    }

    @Override
    public int compare(ResultEntry lhs, ResultEntry rhs) {
        // Every return value is multiplied by this, so a descending sort simply negates the
        // ascending order.
        final int factor = direction == Sorting.Direction.ASCENDING ? 1 : -1;

        if (lhs.cls.length() > 0 && rhs.cls.length() > 0) {
            return lhs.cls.compareTo(rhs.cls) * factor;
        } else if (lhs.cls.length() > 0) {
            // Only lhs has a class, so it sorts first; two empty classes compare equal.
            return -1 * factor;
        } else
            return (rhs.cls.length() > 0 ? 1 : 0) * factor;
    }

}
