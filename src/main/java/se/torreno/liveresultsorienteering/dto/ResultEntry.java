/*
 * Turns a raw CompetitionResult into a displayable competitor row and keeps it current as newer
 * results arrive. The constructor builds one ResultTime per split control, in the order of the
 * given SplitControl list, plus ResultTime objects for the stage result and the total result; a
 * non-zero status replaces the time with localized status text. update takes a later
 * CompetitionResult and applies any changes in place. It stamps updateTime only when place, start,
 * a split or a result changed. ResultTime.toString formats times stored in hundredths of a second
 * as minutes and seconds.
 */
package se.torreno.liveresultsorienteering.dto;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import se.torreno.liveresultsorienteering.R;

/**
 * Object to hold competitor information
 */
public class ResultEntry implements Serializable {
    private static final String TAG = "ResultEntry";

    /**
     * Holds one time together with its status and place. Because this is an inner, non-static
     * class, each instance is created through a ResultEntry. When status is 0, time is in
     * hundredths of a second; otherwise ResultEntry stores status text in time and leaves place
     * empty.
     */
    public class ResultTime implements Serializable {

        public ResultTime(String time, int status, String place, boolean updateResult) {
            this.time = time;
            this.status = status;
            this.place = place;
        }

        public String time;
        public int status;
        public String place;

        /**
         * Copies each field of the given ResultTime that differs and returns true if any did; a
         * null argument returns false. A null time or place in the argument keeps the current
         * value, so this never clears a field.
         */
        public boolean update(ResultTime time) {
            boolean doUpdate = false;

            if (time != null) {
                if (time.time != null && !time.time.equals(this.time)) {
                    this.time = time.time;
                    doUpdate = true;
                }

                if (time.place != null && !time.place.equals(this.place)) {
                    this.place = time.place;
                    doUpdate = true;
                }

                if (time.status != this.status) {
                    this.status = time.status;
                    doUpdate = true;
                }
            }
            return doUpdate;
        }

        /**
         * Example: time "365000" with place "3" gives "60:50(3)", because 365000 hundredths are 1
         * hour, 0 minutes and 50 seconds, and the hour is folded into the minutes.
         */
        public String toString(boolean shorten) {
            if (status == 0) {
                // convert result time from 1/100 seconds to minutes and seconds
                if (place.length() > 0)
                    return formatMinutesAndSeconds(this.time) + "(" + place + ")";
                else
                    return formatMinutesAndSeconds(this.time);
            } else {
                // For a non-zero status, time holds status text, which is shown only when shorten
                // is true.
                if (shorten)
                    return time;
                else
                    return "";
            }
        }
    }

    public String name;
    @SerializedName("class")
    public String cls;
    public String club;
    public String start;
    public ResultTime totalResult;
    public ResultTime result;
    public String totalDiff;
    public String diff;

    public String place;

    /**
     * Holds one ResultTime per split control, in the order of the SplitControl list passed to the
     * constructor or to update; comparators and setSplitPlacement index into it by that position.
     */
    public Vector<ResultTime> times = new Vector<ResultTime>();


    /**
     * Milliseconds since the epoch of the last update that changed something, or 0 if no update
     * has.
     */
    public long updateTime;

    /**
     * Each split's values come from res.splits under three keys: the control code, code_status and
     * code_place. A _status value that is missing or not a number makes Integer.parseInt throw
     * NumberFormatException, which is not caught here. A null res.splits leaves times empty.
     */
    public ResultEntry(Context ctx, CompetitionResult res, List<SplitControl> splits, boolean shortenInfo) {
        place = res.place;
        name = res.name;
        club = res.club;
        cls = res.cls;
        start = res.start;

        if (res.splits != null) {
            for (SplitControl split : splits) {
                Log.d(TAG, "split.code(1):" + split.code);
                String value = res.splits.get("" + split.code);
                int status = Integer.parseInt(res.splits.get(split.code + "_status"));
                String place = res.splits.get(split.code + "_place");
                Log.d(TAG, "split.value(1):" + value + " status:" + status);
                times.add(new ResultTime(value, status, place, shortenInfo));
            }
        }

        if (res.status == 0) {
            result = new ResultTime(res.result, res.status, res.place, shortenInfo);
            diff = res.timeplus;
        } else {
            // A non-zero status stores the localized status text as the time and leaves diff
            // unset; the total result below is handled the same way.
            result = new ResultTime(getErrorText(ctx, res.status), res.status, "", shortenInfo);
        }
        if (res.totalstatus == 0) {
            totalResult = new ResultTime(res.totalresult, res.totalstatus, res.totalplace, shortenInfo);
            totalDiff = res.totalplus;
        } else {
            totalResult = new ResultTime(getErrorText(ctx, res.totalstatus), res.totalstatus, "", shortenInfo);
        }

        updateTime = 0;
    }

    public void disableUpdates() {

    }

    // Update result of competitor
    public void update(Context ctx, CompetitionResult rs, List<SplitControl> splits) {
        boolean doUpdate = false;


        if (!place.equals(rs.place)) {
            place = rs.place;
            doUpdate = true;
        }

        if (!start.equals(rs.start)) {
            start = rs.start;
            doUpdate = true;
        }

        if (rs.splits != null) {
            // Each split control adds three keys to rs.splits, so size / 3 is the number of
            // controls; e.g. 12 keys means 4 controls. When that matches the count already held,
            // the existing ResultTime objects are updated in place; otherwise the list is rebuilt.
            if (rs.splits.size() / 3 == times.size()) {

                for (Map.Entry<String, String> me : rs.splits.entrySet()) {
                    Log.d(TAG, "rs.split entry key:" + me.getKey() + " entry value:" + me.getValue());
                }

                for (SplitControl control : splits) {
                    Log.d(TAG, "split code:" + control.code);
                }

                int i = 0;
                for (SplitControl split : splits) {
                    Log.d(TAG, "split.code(3):" + split.code);
                    String value = rs.splits.get("" + split.code);
                    int status = Integer.parseInt(rs.splits.get(split.code + "_status"));
                    String place = rs.splits.get(split.code + "_place");
                    Log.d(TAG, "split.value(3):" + value + " status:" + status);
                    ResultTime newResTime = new ResultTime(value, status, place, true);
                    // Relies on splits having the same order as the list times was built from.
                    ResultTime oldRestime = times.get(i);
                    if (oldRestime.update(newResTime)) {
                        doUpdate = true;
                    }
                    i++;
                }
            } else {
                // Rebuilding the list always counts as an update, even when the new values equal
                // the old ones.
                times.removeAllElements();
                for (SplitControl split : splits) {
                    Log.d(TAG, "split.code(2):" + split.code);
                    String value = rs.splits.get("" + split.code);
                    int status = Integer.parseInt(rs.splits.get(split.code + "_status"));
                    String place = rs.splits.get(split.code + "_place");
                    Log.d(TAG, "split.value(2):" + value + " status:" + status);
                    times.add(new ResultTime(value, status, place, true));
                }
                doUpdate = true;
            }
        } else {
            if (times.size() > 0) {
                times.removeAllElements();
                doUpdate = true;
            }
        }
        ResultTime time = null;
        ResultTime tTime = null;

        if (rs.status == 0) {
            time = new ResultTime(rs.result, rs.status, rs.place, true);
            // A changed diff is stored but does not set doUpdate, so on its own it leaves
            // updateTime unchanged; totalDiff below behaves the same way.
            if (!rs.timeplus.equals(this.diff)) {
                this.diff = rs.timeplus;
            }
        } else {
            time = new ResultTime(getErrorText(ctx, rs.status), rs.status, "", true);
        }

        if (this.result.update(time)) {
            doUpdate = true;
        }

        if (rs.totalstatus == 0) {
            tTime = new ResultTime(rs.totalresult, rs.totalstatus, rs.totalplace, true);
            // totalDiff is replaced whenever a total diff comes, also when none was held before.
            if (rs.totalplus != null) {
                if (!rs.totalplus.equals(this.totalDiff)) {
                    this.totalDiff = rs.totalplus;
                }
            }
        } else {
            tTime = new ResultTime(getErrorText(ctx, rs.totalstatus), rs.totalstatus, "", true);
        }

        if (this.totalResult.update(tTime)) {
            doUpdate = true;
        }

        if (doUpdate) {
            updateTime = (new Date()).getTime();
        }

    }

    /**
     * Returns an empty string for a null or non-numeric time, since Long.parseLong throws
     * NumberFormatException for both.
     */
    private String formatMinutesAndSeconds(String time) {
        try {
            return formatMinutesAndSeconds(Long.parseLong(time));
        } catch (NumberFormatException nfex) {
            return "";
        }
    }

    private String formatMinutesAndSeconds(long time) {
        return getHourInMinutes(time) + ":" + getSeconds(time);
    }

    /**
     * Folds whole hours into the minutes, so 1 hour 5 minutes gives 65 instead of wrapping at 60.
     */
    private String getHourInMinutes(long time) {
        return "" + (getHoursAsInt(time) * 60 + getMinutesAsInt(time));
    }

    private int getHoursAsInt(long time) {
        return (int) (time / (60 * 60 * 100)); // Time is in 1/100 sec
    }

    private int getMinutesAsInt(long time) {
        return (int) ((time - getHoursAsInt(time) * 60 * 60 * 100) / (60 * 100)); // Time is in
        // 1/100 sec
    }

    /**
     * Drops the hundredths and pads the seconds to two digits; e.g. 6705 hundredths is 1 minute
     * plus 7 seconds and returns "07".
     */
    private String getSeconds(long time) {
        long seconds = (time - (getHoursAsInt(time) * 60 * 60 * 100 + getMinutesAsInt(time) * 60 * 100)) / 100;
        if (seconds == 0L) {
            return "00";
        } else if (seconds < 10L) {
            return "0" + seconds;
        }
        return "" + seconds;
    }

    /**
     * Maps status codes 1 to 5, 11 and 12 to localized texts; any other code gives an empty
     * string.
     */
    private String getErrorText(Context ctx, int errorcode) {
        switch (errorcode) {
            case 1:
                return ctx.getString(R.string.status_didnotstart);
            case 2:
                return ctx.getString(R.string.status_didnotfinish);
            case 3:
                return ctx.getString(R.string.status_missingpunsh);
            case 4:
                return ctx.getString(R.string.status_disqualified);
            case 5:
                return ctx.getString(R.string.status_overtime);
            case 11:
                return ctx.getString(R.string.status_walkover);
            case 12:
                return ctx.getString(R.string.status_movedup);
            default:
        }
        return "";
    }

    // Explicitly set the place, but only for status=OK
    public void setSplitPlacement(int index, int placement) {
        // index must be a valid position in times, or Vector.get throws
        // ArrayIndexOutOfBoundsException.
        ResultTime st = times.get(index);


        if (st.status == 0) {
            st.place = "" + placement;
        }
    }
}
