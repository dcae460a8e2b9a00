package se.torreno.liveresultsorienteering;

/**
 * The column a result table is sorted on and the direction. A new one sorts by place, ascending.
 */
public class Sorting {

	public enum SortingType { PLACE, NAME, CLASS, START, FINISH, SPLIT, TOTAL }

	public enum Direction { ASCENDING, DESCENDING }

	private SortingType type = SortingType.PLACE;
	public Direction direction = Direction.ASCENDING;
	/** Index of the split control sorted on when the type is SPLIT. */
	public int split = 0;

	public SortingType getType() {
		return type;
	}

	/** Sorts on another column; the direction stays. */
	public void setType(SortingType type) {
		this.type = type;
	}

	/** Sorts on another column, the split control with index split when type is SPLIT. */
	public void setType(SortingType type, int split) {
		this.type = type;
		this.split = split;
	}

	public void switchSortDirection() {
		direction = direction == Direction.ASCENDING ? Direction.DESCENDING : Direction.ASCENDING;
	}

	/** Back to place, ascending. */
	public void reset() {
		type = SortingType.PLACE;
		direction = Direction.ASCENDING;
		split = 0;
	}
}
