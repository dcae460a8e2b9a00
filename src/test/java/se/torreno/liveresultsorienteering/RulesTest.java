/*
 * Plain tests, run under Robolectric only to have an application Context, of the sorting
 * comparators, the Sorting state, the merging of repeated class and club responses, and
 * Utility.compareDate. Entries come from CompetitionResult objects made by result(), where one
 * value fills place, class, start, finish and total place at once, so every comparator is checked
 * on the same inputs. Splits are keyed by control code written as text, with _status and _place
 * companions, counting from 31, matching the SplitControl lists from controls(). Class responses
 * are merged through ResultEntries and club responses through ClubResultEntries.
 */
package se.torreno.liveresultsorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import se.torreno.liveresultsorienteering.comparator.ItemClassComparator;
import se.torreno.liveresultsorienteering.comparator.ItemFinishComparator;
import se.torreno.liveresultsorienteering.comparator.ItemNameComparator;
import se.torreno.liveresultsorienteering.comparator.ItemPlaceComparator;
import se.torreno.liveresultsorienteering.comparator.ItemSplitComparator;
import se.torreno.liveresultsorienteering.comparator.ItemStartComparator;
import se.torreno.liveresultsorienteering.comparator.ItemTotalComparator;
import se.torreno.liveresultsorienteering.dto.ClubResultResponse;
import se.torreno.liveresultsorienteering.dto.CompetitionResult;
import se.torreno.liveresultsorienteering.dto.CompetitionResultResponse;
import se.torreno.liveresultsorienteering.dto.ResultEntry;
import se.torreno.liveresultsorienteering.dto.SplitControl;

/** The rules the screens rest on: ordering, merging of updates, and the day of a competition. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final Sorting.Direction ASC = Sorting.Direction.ASCENDING;
    private static final Sorting.Direction DESC = Sorting.Direction.DESCENDING;

    /**
     * The code matches a split key that result() writes; the name is built from the code.
     */
    private static SplitControl control(int code) {
        SplitControl control = new SplitControl();
        control.code = code;
        control.name = "Control " + code;
        return control;
    }

    /** An OK runner whose place, start, finish, total place and split times are given. */
    private static CompetitionResult result(String name, String club, String value, String... splits) {
        CompetitionResult r = new CompetitionResult();
        r.name = name;
        r.club = club;
        // The same value also goes into the class, which the class comparator test reads through
        // cls.
        r.cls = value;
        r.place = value;
        r.start = value;
        r.result = value;
        r.timeplus = "";
        r.totalplace = value;
        r.splits = new HashMap<>();
        for (int i = 0; i < splits.length; i++) {
            // Split i goes under code 31+i with status "0" and an empty place; three splits fill
            // keys 31, 32 and 33.
            r.splits.put("" + (31 + i), splits[i]);
            r.splits.put((31 + i) + "_status", "0");
            r.splits.put((31 + i) + "_place", "");
        }
        return r;
    }

    /**
     * Codes run from 31 up to 31+count-1, the same ones result() uses, so controls(2) gives 31 and
     * 32.
     */
    private static List<SplitControl> controls(int count) {
        List<SplitControl> controls = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            controls.add(control(31 + i));
        }
        return controls;
    }

    /**
     * Builds one entry per value, sorts them with comparator and returns the key of each entry in
     * sorted order.
     */
    private static List<String> sorted(Comparator<ResultEntry> comparator, Function<ResultEntry, String> key, String... values) {
        List<ResultEntry> entries = new ArrayList<>();
        for (String v : values) {
            // the split at index 1 holds the value, the one at index 0 the reverse order
            entries.add(new ResultEntry(RuntimeEnvironment.getApplication(), result(v, "", v, "" + (9 - entries.size()), v), controls(2), false));
        }
        // With values x, 10, "", 2 the split at index 0 gets 9, 8, 7, 6, which would order them 2,
        // "", 10, x; only reading index 1 gives the expected order.
        Collections.sort(entries, comparator);
        List<String> keys = new ArrayList<>();
        entries.forEach(e -> keys.add(key.apply(e)));
        return keys;
    }

    @Test
    public void numericColumnsSortByValueWithEmptyAndNonNumericLast() {
        // Numbers sort by value, so 2 comes before 10 unlike text order, then the non-numeric x,
        // then the empty value; descending is the exact reverse, so empty comes first.
        List<String> ascending = Arrays.asList("2", "10", "x", "");
        List<String> descending = Arrays.asList("", "x", "10", "2");
        String[] values = {"x", "10", "", "2"};
        assertEquals(ascending, sorted(new ItemPlaceComparator(ASC), e -> e.place, values));
        assertEquals(descending, sorted(new ItemPlaceComparator(DESC), e -> e.place, values));
        assertEquals(ascending, sorted(new ItemStartComparator(ASC), e -> e.start, values));
        assertEquals(descending, sorted(new ItemStartComparator(DESC), e -> e.start, values));
        // The finish value lands in result.time and the total place in totalResult.place.
        assertEquals(ascending, sorted(new ItemFinishComparator(ASC), e -> e.result.time, values));
        assertEquals(descending, sorted(new ItemFinishComparator(DESC), e -> e.result.time, values));
        assertEquals(ascending, sorted(new ItemTotalComparator(ASC), e -> e.totalResult.place, values));
        assertEquals(descending, sorted(new ItemTotalComparator(DESC), e -> e.totalResult.place, values));
        // Index 1 is the second control, code 32, which holds the value.
        assertEquals(ascending, sorted(new ItemSplitComparator(ASC, 1), e -> e.times.get(1).time, values));
        assertEquals(descending, sorted(new ItemSplitComparator(DESC, 1), e -> e.times.get(1).time, values));
    }

    @Test
    public void textColumnsSortByTextWithEmptyLast() {
        // Empty sorts last ascending and first descending, as in the numeric columns.
        String[] values = {"b", "", "A"};
        assertEquals(Arrays.asList("A", "b", ""), sorted(new ItemNameComparator(ASC), e -> e.name, values));
        assertEquals(Arrays.asList("", "b", "A"), sorted(new ItemNameComparator(DESC), e -> e.name, values));
        assertEquals(Arrays.asList("A", "b", ""), sorted(new ItemClassComparator(ASC), e -> e.cls, values));
        assertEquals(Arrays.asList("", "b", "A"), sorted(new ItemClassComparator(DESC), e -> e.cls, values));
    }

    /**
     * Here the value fills both splits too, so every column holds the same value.
     */
    private static ResultEntry entry(String value) {
        return new ResultEntry(RuntimeEnvironment.getApplication(), result(value, "", value, value, value), controls(2), false);
    }

    @Test
    public void twoEmptyNonNumericOrMissingValuesCompareEqual() {
        List<Comparator<ResultEntry>> numeric = Arrays.asList(new ItemPlaceComparator(ASC), new ItemStartComparator(DESC),
                new ItemFinishComparator(ASC), new ItemTotalComparator(DESC), new ItemSplitComparator(ASC, 1));
        for (Comparator<ResultEntry> comparator : numeric) {
            assertEquals(0, comparator.compare(entry(""), entry("")));
            // x and y are both non-numeric, so numeric comparators treat them as equal rather than
            // ordering them as text.
            assertEquals(0, comparator.compare(entry("x"), entry("y")));
        }
        assertEquals(0, new ItemNameComparator(ASC).compare(entry(""), entry("")));
        assertEquals(0, new ItemClassComparator(DESC).compare(entry(""), entry("")));
        ResultEntry one = entry("1");
        ResultEntry two = entry("2");
        // A null split time is a further missing case, and two of them compare equal too.
        one.times.get(1).time = null;
        two.times.get(1).time = null;
        assertEquals(0, new ItemSplitComparator(DESC, 1).compare(one, two));
    }

    @Test
    public void sortingSwitchesTypeAndDirection() {
        Sorting sorting = new Sorting();
        assertEquals(Sorting.SortingType.PLACE, sorting.getType());
        assertEquals(ASC, sorting.direction);
        // The switch made before setType survives it, since setType changes only the column and
        // the split.
        sorting.switchSortDirection();
        sorting.setType(Sorting.SortingType.SPLIT, 2);
        assertEquals(DESC, sorting.direction);
        assertEquals(2, sorting.split);
        sorting.switchSortDirection();
        assertEquals(ASC, sorting.direction);
        sorting.switchSortDirection();
        // reset also undoes a switched direction.
        sorting.reset();
        assertEquals(Sorting.SortingType.PLACE, sorting.getType());
        assertEquals(ASC, sorting.direction);
    }

    private static CompetitionResultResponse classResults(int controls, CompetitionResult... results) {
        CompetitionResultResponse response = new CompetitionResultResponse();
        // Every class response here uses codes from 31 upward for its controls.
        response.splitcontrols = controls(controls);
        response.results = Arrays.asList(results);
        return response;
    }

    @Test
    public void classResultsMergeByNameAndClub() {
        ResultEntries entries = new ResultEntries();
        // The first update has nothing to merge with, so both runners are added in order.
        entries.update(RuntimeEnvironment.getApplication(), classResults(2,
                result("Anna", "OK", "100", "10", "20"), result("Bo", "OK", "200", "11", "21")));
        // Anna's finish goes from 100 to 90, Bo of OK is unchanged, and Bo of IF has the same name
        // but another club, so he is appended as a third entry.
        entries.update(RuntimeEnvironment.getApplication(), classResults(2,
                result("Anna", "OK", "90", "10", "20"), result("Bo", "OK", "200", "11", "21"), result("Bo", "IF", "300", "12", "22")));
        List<ResultEntry> list = entries.getEntries();
        assertEquals(3, list.size());
        assertEquals("90", list.get(0).result.time);
        // Only the changed entry gets an updateTime; unchanged Bo keeps 0, which updateEntries
        // compares against the clock.
        assertNotEquals(0, list.get(0).updateTime);
        assertEquals(0, list.get(1).updateTime);
        assertEquals("IF", list.get(2).club);

        // a total diff that comes after the runner was listed without one
        CompetitionResult finished = result("Bo", "IF", "300", "12", "22");
        finished.totalplus = "500";
        // This response holds only Bo of IF; the others stay in the list, since update never
        // removes entries.
        entries.update(RuntimeEnvironment.getApplication(), classResults(2, finished));
        // list is the live vector from getEntries, so it shows the merge without being fetched
        // again.
        assertEquals("500", list.get(2).totalDiff);

        // a control added: the times are built anew
        entries.update(RuntimeEnvironment.getApplication(), classResults(3, result("Bo", "OK", "200", "11", "21", "31")));
        // splitcontrols is replaced by the response's three controls; Bo of OK's splits become 31
        // to 11, 32 to 21 and 33 to 31, so the third time reads 31.
        assertEquals(3, entries.splitcontrols.size());
        assertEquals("31", list.get(1).times.get(2).time);
        assertNotEquals(0, list.get(1).updateTime);
    }

    @Test
    public void clubResultsMergeByNameAndClub() {
        ClubResultEntries entries = new ClubResultEntries();
        ClubResultResponse response = new ClubResultResponse();
        response.results = Arrays.asList(result("Anna", "OK", "100"), result("Bo", "OK", "200"));
        // Club responses carry no split controls, so each result's splits are set to null.
        response.results.forEach(r -> r.splits = null);
        entries.update(RuntimeEnvironment.getApplication(), response);
        // The same response object is reused with new results: Bo's finish goes from 200 to 150,
        // and Anna of IF is new.
        response.results = Arrays.asList(result("Anna", "OK", "100"), result("Bo", "OK", "150"), result("Anna", "IF", "300"));
        response.results.forEach(r -> r.splits = null);
        entries.update(RuntimeEnvironment.getApplication(), response);
        List<ResultEntry> list = entries.getEntries();
        assertEquals(3, list.size());
        // Anna of OK is unchanged, so her updateTime stays 0.
        assertEquals(0, list.get(0).updateTime);
        assertEquals("150", list.get(1).result.time);
        assertNotEquals(0, list.get(1).updateTime);
        assertEquals("IF", list.get(2).club);
    }

    @Test
    public void aCompetitionDayIsComingTodayOrPast() throws Exception {
        // 23:59 shows the time of day is dropped and only the formatted day counts; against
        // 2025-12-19 the text comparison is decided at the year, 6 after 5, giving a positive
        // result although the day of month is later.
        java.util.Date lateEvening = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-18 23:59");
        assertEquals(0, Utility.compareDate(lateEvening, "2026-12-18"));
        assertTrue(Utility.compareDate(lateEvening, "2026-12-19") < 0);
        assertTrue(Utility.compareDate(lateEvening, "2025-12-19") > 0);
    }
}
