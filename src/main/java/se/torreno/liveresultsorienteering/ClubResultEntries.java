/*
 * Keeps one list of result entries for a club's competitors and merges each new response into it.
 * The first response with results fills the empty list, creating entries with false as the last
 * constructor argument. Later responses match each result to an entry by name and club: matches
 * are updated in place, and unknown competitors are appended with true. sort reorders the same
 * list in place, and updateEntries turns off updates on entries that have not been touched for
 * over a minute. getEntries hands out this live list, so callers see every change.
 */
package se.torreno.liveresultsorienteering;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import se.torreno.liveresultsorienteering.comparator.ItemClassComparator;
import se.torreno.liveresultsorienteering.comparator.ItemFinishComparator;
import se.torreno.liveresultsorienteering.comparator.ItemNameComparator;
import se.torreno.liveresultsorienteering.comparator.ItemPlaceComparator;
import se.torreno.liveresultsorienteering.comparator.ItemStartComparator;
import se.torreno.liveresultsorienteering.dto.ClubResultResponse;
import se.torreno.liveresultsorienteering.dto.CompetitionResult;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

public class ClubResultEntries implements Serializable {
    private static String TAG = "ClubResultEntries";

    /**
     * The single list that update, sort and updateEntries all change, and that getEntries returns
     * without copying.
     */
    private Vector<ResultEntry> entries = new Vector<ResultEntry>();

    public ClubResultEntries() {
    }

    /**
     * A null response or null results list leaves the entries unchanged.
     */
    public void update(Context context, ClubResultResponse cr) {
        if (cr != null && cr.results != null) {
			// An empty list counts as the first load, so results are added without searching for
			// matches. A first response with no results leaves the list empty, so the next
			// response is treated as a first load again.
			if(entries.size() > 0) {
				for (CompetitionResult r : cr.results) {
					update(context, r);
				}
			} else {
				for (CompetitionResult r : cr.results) {
					entries.add( new ResultEntry(context, r, null, false ) );
				}
			}
        }
    }

    public boolean hasElements() {
        return entries.size() > 0;
    }

    public Vector<ResultEntry> getEntries() {
        return entries;
    }

    /**
     * Sorts in place using the comparator for the sort type, passing it the direction. A type with
     * no case here leaves the order as it is.
     */
    public void sort(Sorting sort) {
        Log.d(TAG, "sort type:" + sort.getType() + " direction:" + sort.direction);
        try {
            switch (sort.getType()) {
                case PLACE: {
                    ItemPlaceComparator itemcomp = new ItemPlaceComparator(sort.direction);
                    Collections.sort(entries, itemcomp);
                }
                break;
                case NAME: {
                    ItemNameComparator itemcomp = new ItemNameComparator(sort.direction);
                    Collections.sort(entries, itemcomp);
                }
                break;
				case CLASS: {
					ItemClassComparator itemcomp = new ItemClassComparator(sort.direction);
					Collections.sort(entries, itemcomp);
				}
				break;
				case START: {
					ItemStartComparator itemcomp = new ItemStartComparator(sort.direction);
					Collections.sort(entries, itemcomp);
				}
				break;
                case FINISH: {
                    ItemFinishComparator itemcomp = new ItemFinishComparator(sort.direction);
                    Collections.sort(entries, itemcomp);
                }
                break;
                default: {
                }
                break;
            }
        } catch (IllegalArgumentException iae) {
            Log.d(TAG, "Exception in sorting:" + iae.getMessage());
        }
    }

    /**
     * Searches linearly for the first entry with an equal name and an equal club, updates it and
     * stops. A result that matches no entry on both fields is appended as a new entry created with
     * true.
     */
    private void update(Context context, CompetitionResult c) {

        for (ResultEntry e : entries) {
            if (e.name.equals(c.name) && e.club.equals(c.club)) {
                update(context, e, c);
                return;
            }
        }
        entries.add(new ResultEntry(context, c, null, true));
    }

    private void update(Context context, ResultEntry e, CompetitionResult c) {
        e.update(context, c, null);
    }

    /**
     * now and updateTime are both in milliseconds, and 1000 * 60 is 60000 ms. An entry updated
     * 61000 ms ago is disabled, and one updated 30000 ms ago is kept. Stale entries get
     * disableUpdates again on every call.
     */
    public void updateEntries() {
        long now = new Date().getTime();
        for (ResultEntry re : entries) {
            if (now - re.updateTime > 1000 * 60) {
                re.disableUpdates();
            }
        }
    }

}
