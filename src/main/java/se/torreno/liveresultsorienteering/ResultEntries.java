package se.torreno.liveresultsorienteering;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import se.torreno.liveresultsorienteering.comparator.ItemClassComparator;
import se.torreno.liveresultsorienteering.comparator.ItemFinishComparator;
import se.torreno.liveresultsorienteering.comparator.ItemNameComparator;
import se.torreno.liveresultsorienteering.comparator.ItemPlaceComparator;
import se.torreno.liveresultsorienteering.comparator.ItemSplitComparator;
import se.torreno.liveresultsorienteering.comparator.ItemStartComparator;
import se.torreno.liveresultsorienteering.comparator.ItemTotalComparator;
import se.torreno.liveresultsorienteering.dto.CompetitionResult;
import se.torreno.liveresultsorienteering.dto.CompetitionResultResponse;
import se.torreno.liveresultsorienteering.dto.ResultEntry;
import se.torreno.liveresultsorienteering.dto.SplitControl;

/**
 * Holds the result entries shown for one class and its split controls. They stay in arrival
 * order until sort is called.
 */
public class ResultEntries implements Serializable {
	private static String TAG = "ResultEntries";

	private Vector<ResultEntry> entries = new Vector<ResultEntry>();

	/** The split controls of the last response, in the order of each entry's times. */
	public Vector<SplitControl> splitcontrols = new Vector<SplitControl>();

	/**
	 * Keeps the response's split controls. The first non-empty fill adds every result; later
	 * calls merge by name and club and append results with no match. A null response or null
	 * results list changes nothing.
	 */
	public void update(Context context, CompetitionResultResponse cr) {
		if (cr != null && cr.results != null) {
			splitcontrols = new Vector<SplitControl>();
			if (cr.splitcontrols != null) {
				splitcontrols.addAll(cr.splitcontrols);
			}
			boolean merge = entries.size() > 0;
			for (CompetitionResult r : cr.results) {
				ResultEntry match = merge ? find(r) : null;
				if (match != null) {
					match.update(context, r, splitcontrols);
				} else {
					entries.add(new ResultEntry(context, r, splitcontrols, merge));
				}
			}
		}
	}

	/** The first entry with the same name and club, or null. */
	private ResultEntry find(CompetitionResult r) {
		for (ResultEntry e : entries) {
			if (e.name.equals(r.name) && e.club.equals(r.club)) {
				return e;
			}
		}
		return null;
	}

	public boolean hasElements() {
		return entries.size() > 0;
	}

	public Vector<ResultEntry> getEntries() {
		return entries;
	}

	public void removeAll() {
		entries.removeAllElements();
		splitcontrols = new Vector<SplitControl>();
	}

	/**
	 * Sorts in place. An IllegalArgumentException from a comparator is logged, not passed on.
	 */
	public void sort(Sorting sort) {
		Log.d(TAG, "sort type:" + sort.getType() + " direction:" + sort.direction);
		Comparator<ResultEntry> comparator;
		switch (sort.getType()) {
			case PLACE: comparator = new ItemPlaceComparator(sort.direction); break;
			case NAME: comparator = new ItemNameComparator(sort.direction); break;
			case CLASS: comparator = new ItemClassComparator(sort.direction); break;
			case START: comparator = new ItemStartComparator(sort.direction); break;
			case FINISH: comparator = new ItemFinishComparator(sort.direction); break;
			case SPLIT: comparator = new ItemSplitComparator(sort.direction, sort.split); break;
			case TOTAL: comparator = new ItemTotalComparator(sort.direction); break;
			default: return;
		}
		try {
			Collections.sort(entries, comparator);
		} catch (IllegalArgumentException iae) {
			Log.d(TAG, "Exception in sorting:" + iae.getMessage());
		}
	}

	/** Entries unchanged for more than a minute stop updating. */
	public void updateEntries() {
		long now = new Date().getTime();
		for (ResultEntry re : entries) {
			if (now - re.updateTime > 1000 * 60) {
				re.disableUpdates();
			}
		}
	}
}
