/*
 * Orders result entries by name with String.compareTo, which compares UTF-16 code units and is
 * therefore case-sensitive; a descending direction negates the result. In ascending order, a
 * non-empty name sorts before an empty one.
 */
package se.torreno.liveresultsorienteering.comparator;

import java.util.Comparator;

import se.torreno.liveresultsorienteering.Sorting;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

public class ItemNameComparator implements Comparator<ResultEntry> {

    private static String TAG = "ItemNameComparator";
    Sorting.Direction direction = Sorting.Direction.ASCENDING;

    public ItemNameComparator(Sorting.Direction direction) {
        this.direction = direction;
    }

    @Override
    public int compare(ResultEntry lhs, ResultEntry rhs) {
        final int factor = direction == Sorting.Direction.ASCENDING ? 1 : -1;

        // Both names must be non-null, because length() is called on them directly.
        if (lhs.name.length() > 0 && rhs.name.length() > 0) {
            return lhs.name.compareTo(rhs.name) * factor;
        } else if (lhs.name.length() > 0) {
            // Two empty names compare equal.
            return -1 * factor;
        } else
            return (rhs.name.length() > 0 ? 1 : 0) * factor;
    }

}
