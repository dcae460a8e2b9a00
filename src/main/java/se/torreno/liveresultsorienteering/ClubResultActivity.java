/*
 * Shows one club's runners in a competition as a sortable table and keeps it current. onCreate
 * reads the competition id, club and competition name from the intent and starts a first load.
 * onResume schedules repeated loads on a Timer, and onPause cancels it. Each load runs on a new
 * thread that queries the results API, parses the JSON reply with Gson, and hands the entry update
 * and then a redraw message to a main-thread Handler. updateClubResult rebuilds the whole table
 * from resultEntries in the order set by the shared Sorting object, which the header buttons
 * change; times arrive in hundredths of a second and are formatted here.
 */
package se.torreno.liveresultsorienteering;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import se.torreno.liveresultsorienteering.dto.ClubResultResponse;
import se.torreno.liveresultsorienteering.dto.ResultEntry;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

public class ClubResultActivity extends AppCompatActivity {
    private static final String TAG = "ClubResultActivity";
    /**
     * Message codes for the handler: MSG_CLUBRESULT redraws the table and MSG_CLUBRESULT_ERROR
     * shows the loading error dialog.
     */
    private static final int MSG_CLUBRESULT = 0;
    private static final int MSG_CLUBRESULT_ERROR = 1;
    /**
     * Hash of the last reply marked ok, sent back as last_hash on the next request. It is static,
     * so it outlives a single activity and is shared by every instance of it.
     */
    private static String hashClubResultId = null;

    /**
     * Current sort column and direction. The table reads it when drawn and the header buttons
     * change it, both on the main thread.
     */
    Sorting sorting = new Sorting();
    /**
     * Non-null only while the activity is resumed with automatic update enabled.
     */
    private Timer timer;
    private String compName = null;
    private String selectedClub = null;
    private Long competitionId = null;
    /**
     * Entries shown in the table. They are changed only on the main thread, through the update
     * Runnable in getClubResult, but the worker thread also reads hasElements to decide whether to
     * send last_hash.
     */
    private ClubResultEntries resultEntries = new ClubResultEntries();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_club);
        Log.d(TAG, "onCreate()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 when the key is missing, so competitionId then becomes 0 rather
        // than null.
        competitionId = extras.getLong("compid");
        selectedClub = extras.getString("club");
        compName = extras.getString("compname");

        // Title and club label are set only when the extras carry them; otherwise the layout's own
        // text stays.
        if (compName != null) {
            setTitle(compName);
        }
        if (selectedClub != null) {
            TextView clubText = findViewById(R.id.textViewClub);
            clubText.setText(selectedClub);
        }

        // Loads at once only on a fresh start. After recreation resultEntries starts empty and is
        // filled by the next timer refresh, if automatic update is on.
        if (savedInstanceState == null) {
            Log.d(TAG, "onCreate load club result");
            getClubResult(competitionId, selectedClub);
        }

        // The ad banner is requested on every creation, separately from the results load.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling stops further refreshes while the screen is hidden. A request whose thread
        // has already started still finishes and posts to the handler.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume start timer");

        // The refresh time is in seconds. With 30, the first reload comes 30000 ms after resume
        // and then every 30000 ms, and no load happens at resume itself.
        boolean isAutoUpdateOn = Utility.isAutomaticUpdateEnabled(this);
        if (isAutoUpdateOn) {
            long refreshRate = Utility.getRefreshTime(this);

            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    // Runs on the Timer's own thread. getClubResult starts a further worker
                    // thread, so this returns at once.
                    refreshItems();
                }
            };
            timer.schedule(timerTask, refreshRate * 1000, refreshRate * 1000);
        }
    }

    private void refreshItems() {
        Log.d(TAG, "refreshItems");
        getClubResult(competitionId, selectedClub);
    }

    /**
     * Bound to the main looper, so drawing and the error dialog run on the UI thread whichever
     * thread sends the message. Runnables and messages queued here run in the order they were
     * queued.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_CLUBRESULT:
                    updateClubResult();
                    break;
                case MSG_CLUBRESULT_ERROR: {
                    ErrorDialog.showErrorDialog(ClubResultActivity.this, getString(R.string.loading_club_result_error));
                    break;
                }
            }
        }
    };

    /**
     * Rebuilds the table from scratch: it removes every row, adds one header row with sort
     * buttons, then adds one row per entry in sorted order. With no entries it returns early, so
     * an empty first load leaves the table as it was.
     */
    private void updateClubResult(){
        if(resultEntries!=null && resultEntries.hasElements()) {
            // Entries are updated and then sorted with the current Sorting before any row is
            // built, so the row order matches the header icons drawn below.
            resultEntries.updateEntries();
            resultEntries.sort(sorting);
            Log.d(TAG, "resultEntries.size:" + resultEntries.getEntries().size());
            TableLayout tableLayout = findViewById(R.id.maintable);
            tableLayout.removeAllViews();
            TableRow tableRowButtons = new TableRow(ClubResultActivity.this);
            tableRowButtons.setBackgroundColor(Color.WHITE);

            final LinearLayout placeTextButtonLayout = new LinearLayout(ClubResultActivity.this);
            placeTextButtonLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            placeTextButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            final TextView placeText = new TextView(ClubResultActivity.this);
            placeText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            placeText.setText("#");
            placeText.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
            placeTextButtonLayout.addView(placeText);
            final ImageButton btnPlace = new ImageButton(ClubResultActivity.this);
            btnPlace.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            btnPlace.setBackgroundDrawable(null);
            // The sorted column shows the ascending or descending icon and every other column the
            // neutral one. The same pattern repeats for name, class, start and finish.
            if(sorting.getType() == Sorting.SortingType.PLACE){
                if(sorting.direction == Sorting.Direction.ASCENDING){
                    btnPlace.setImageResource(R.drawable.sort_asc);
                }else{
                    btnPlace.setImageResource(R.drawable.sort_des);
                }
            }else{
                btnPlace.setImageResource(R.drawable.sort);
            }
            // A click on the active column flips its direction; a click on another column switches
            // the sort type. Either way only a redraw message is sent, which re-sorts the entries
            // already held without a new request.
            btnPlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "sorting type:" + sorting.getType());
                    if(sorting.getType() == Sorting.SortingType.PLACE){
                        Log.d(TAG, "sorting direction (before):" + sorting.direction);
                        sorting.switchSortDirection();
                        Log.d(TAG, "sorting direction (after):" + sorting.direction);
                    }else{
                        sorting.setType(Sorting.SortingType.PLACE);
                    }
                    final Message msg = handler.obtainMessage(MSG_CLUBRESULT);
                    handler.sendMessage(msg);
                }
            });
            placeTextButtonLayout.addView(btnPlace);
            tableRowButtons.addView(placeTextButtonLayout);
            // These are the params set a few lines above, so changing the margins after addView
            // still applies; the left margin of 5 matches the data cells.
            TableRow.LayoutParams layoutParamsPlace = (TableRow.LayoutParams)placeTextButtonLayout.getLayoutParams();
            layoutParamsPlace.setMargins(5, 0, 0, 0);


            final LinearLayout nameTextButtonLayout = new LinearLayout(ClubResultActivity.this);
            nameTextButtonLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
            nameTextButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            final TextView nameText = new TextView(ClubResultActivity.this);
            nameText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            nameText.setText(getString(R.string.header_name));
            nameText.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
            nameTextButtonLayout.addView(nameText);
            final ImageButton btnName = new ImageButton(ClubResultActivity.this);
            btnName.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            btnName.setBackgroundDrawable(null);
            if(sorting.getType() == Sorting.SortingType.NAME){
                if(sorting.direction == Sorting.Direction.ASCENDING){
                    btnName.setImageResource(R.drawable.sort_asc);
                }else{
                    btnName.setImageResource(R.drawable.sort_des);
                }
            }else{
                btnName.setImageResource(R.drawable.sort);
            }
            btnName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "sorting type:" + sorting.getType());
                    if(sorting.getType() == Sorting.SortingType.NAME){
                        Log.d(TAG, "sorting direction (before):" + sorting.direction);
                        sorting.switchSortDirection();
                        Log.d(TAG, "sorting direction (after):" + sorting.direction);
                    }else{
                        sorting.setType(Sorting.SortingType.NAME);
                    }
                    final Message msg = handler.obtainMessage(MSG_CLUBRESULT);
                    handler.sendMessage(msg);
                }
            });
            nameTextButtonLayout.addView(btnName);
            tableRowButtons.addView(nameTextButtonLayout);
            TableRow.LayoutParams layoutParamsName = (TableRow.LayoutParams)nameTextButtonLayout.getLayoutParams();
            layoutParamsName.setMargins(5, 0, 0, 0);

            // The club column has a plain title and no sort button.
            final TextView clubText = new TextView(ClubResultActivity.this);
            clubText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            clubText.setText(getString(R.string.header_club));
            clubText.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
            tableRowButtons.addView(clubText);
            TableRow.LayoutParams layoutParamsClub = (TableRow.LayoutParams)clubText.getLayoutParams();
            layoutParamsClub.setMargins(5, 0, 0, 0);


            final LinearLayout classTextButtonLayout = new LinearLayout(ClubResultActivity.this);
            classTextButtonLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
            classTextButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            final TextView classText = new TextView(ClubResultActivity.this);
            classText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            classText.setText(getString(R.string.header_class));
            classText.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
            classTextButtonLayout.addView(classText);
            final ImageButton btnClass = new ImageButton(ClubResultActivity.this);
            btnClass.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            btnClass.setBackgroundDrawable(null);
            if(sorting.getType() == Sorting.SortingType.CLASS){
                if(sorting.direction == Sorting.Direction.ASCENDING){
                    btnClass.setImageResource(R.drawable.sort_asc);
                }else{
                    btnClass.setImageResource(R.drawable.sort_des);
                }
            }else{
                btnClass.setImageResource(R.drawable.sort);
            }
            btnClass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "sorting class type:" + sorting.getType());
                    if(sorting.getType() == Sorting.SortingType.CLASS){
                        Log.d(TAG, "sorting direction (before):" + sorting.direction);
                        sorting.switchSortDirection();
                        Log.d(TAG, "sorting direction (after):" + sorting.direction);
                    }else{
                        sorting.setType(Sorting.SortingType.CLASS);
                    }
                    final Message msg = handler.obtainMessage(MSG_CLUBRESULT);
                    handler.sendMessage(msg);
                }
            });
            classTextButtonLayout.addView(btnClass);
            tableRowButtons.addView(classTextButtonLayout);
            TableRow.LayoutParams layoutParamsClass = (TableRow.LayoutParams)classTextButtonLayout.getLayoutParams();
            layoutParamsClass.setMargins(5, 0, 0, 0);

            final LinearLayout startTextButtonLayout = new LinearLayout(ClubResultActivity.this);
            startTextButtonLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
            startTextButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            final TextView startText = new TextView(ClubResultActivity.this);
            startText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            startText.setText(getString(R.string.header_start));
            startText.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
            startTextButtonLayout.addView(startText);
            final ImageButton btnStart = new ImageButton(ClubResultActivity.this);
            btnStart.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            btnStart.setBackgroundDrawable(null);
            if(sorting.getType() == Sorting.SortingType.START){
                if(sorting.direction == Sorting.Direction.ASCENDING){
                    btnStart.setImageResource(R.drawable.sort_asc);
                }else{
                    btnStart.setImageResource(R.drawable.sort_des);
                }
            }else{
                btnStart.setImageResource(R.drawable.sort);
            }
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "sorting start type:" + sorting.getType());
                    if(sorting.getType() == Sorting.SortingType.START){
                        Log.d(TAG, "sorting direction (before):" + sorting.direction);
                        sorting.switchSortDirection();
                        Log.d(TAG, "sorting direction (after):" + sorting.direction);
                    }else{
                        sorting.setType(Sorting.SortingType.START);
                    }
                    final Message msg = handler.obtainMessage(MSG_CLUBRESULT);
                    handler.sendMessage(msg);
                }
            });
            startTextButtonLayout.addView(btnStart);
            tableRowButtons.addView(startTextButtonLayout);
            TableRow.LayoutParams layoutParamsStart = (TableRow.LayoutParams)startTextButtonLayout.getLayoutParams();
            layoutParamsStart.setMargins(5, 0, 0, 0);

            final LinearLayout finishTextButtonLayout = new LinearLayout(ClubResultActivity.this);
            finishTextButtonLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
            finishTextButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            final TextView finishText = new TextView(ClubResultActivity.this);
            finishText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            finishText.setText(getString(R.string.header_finish));
            finishText.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
            finishTextButtonLayout.addView(finishText);
            final ImageButton btnFinish = new ImageButton(ClubResultActivity.this);
            btnFinish.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            btnFinish.setBackgroundDrawable(null);
            if(sorting.getType() == Sorting.SortingType.FINISH){
                if(sorting.direction == Sorting.Direction.ASCENDING){
                    btnFinish.setImageResource(R.drawable.sort_asc);
                }else{
                    btnFinish.setImageResource(R.drawable.sort_des);
                }
            }else{
                btnFinish.setImageResource(R.drawable.sort);
            }
            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "sorting finish type:" + sorting.getType());
                    if(sorting.getType() == Sorting.SortingType.FINISH){
                        Log.d(TAG, "sorting direction (before):" + sorting.direction);
                        sorting.switchSortDirection();
                        Log.d(TAG, "sorting direction (after):" + sorting.direction);
                    }else{
                        sorting.setType(Sorting.SortingType.FINISH);
                    }
                    final Message msg = handler.obtainMessage(MSG_CLUBRESULT);
                    handler.sendMessage(msg);
                }
            });
            finishTextButtonLayout.addView(btnFinish);
            tableRowButtons.addView(finishTextButtonLayout);
            TableRow.LayoutParams layoutParamsFinish = (TableRow.LayoutParams)finishTextButtonLayout.getLayoutParams();
            layoutParamsFinish.setMargins(5, 0, 0, 0);

            // Empty header cell over the time-difference column. Its right margin of 10 matches
            // the diff cells so the last column lines up.
            final TextView resultText = new TextView(ClubResultActivity.this);
            resultText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            resultText.setText("");
            resultText.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
            tableRowButtons.addView(resultText);
            TableRow.LayoutParams layoutParamsResult = (TableRow.LayoutParams)resultText.getLayoutParams();
            layoutParamsResult.setMargins(5, 0, 10, 0);

            tableLayout.addView(tableRowButtons);

            // Taken once, so every row is compared with the same moment.
            long timeNow = new Date().getTime();
            for (int i = 0; i < resultEntries.getEntries().size(); i++) {
                ResultEntry resultEntry = resultEntries.getEntries().get(i);
                final TableRow tableRow = new TableRow(ClubResultActivity.this);
                // Entry 0, which is table child 1 after the header, is light gray, entry 1 is
                // white, and so on. clearOldSelection restores the same pattern by child index.
                if (i % 2 == 0)
                    tableRow.setBackgroundColor(Color.LTGRAY);
                else
                    tableRow.setBackgroundColor(Color.WHITE);

                // An entry whose updateTime is less than 60000 ms before now is drawn red over its
                // stripe; for example, an entry updated 45 s ago gives 45000 < 60000.
                long timeDiff = timeNow  - resultEntry.updateTime;

                if(timeDiff < 60*1000){
                    tableRow.setBackgroundColor(Color.RED);
                }

                TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(tableRowLayoutParams);
                // Selecting a row first restores every row's stripe and then marks the clicked row
                // yellow, so at most one row is highlighted.
                tableRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedRow) {
                        clearOldSelection();
                        clickedRow.setBackgroundColor(Color.YELLOW);
                    }
                });

                TextView placeTextView = new TextView(ClubResultActivity.this);
                placeTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                // Place, name, club and class are shown exactly as they come in the entry.
                placeTextView.setText(resultEntry.place);
                placeTextView.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
                tableRow.addView(placeTextView);
                TableRow.LayoutParams placeLayoutParams = (TableRow.LayoutParams)placeTextView.getLayoutParams();
                placeLayoutParams.setMargins(5, 0, 0, 0);

                TextView nameTextView = new TextView(ClubResultActivity.this);
                nameTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                nameTextView.setText(resultEntry.name);
                nameTextView.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
                tableRow.addView(nameTextView);
                TableRow.LayoutParams nameLayoutParams = (TableRow.LayoutParams)nameTextView.getLayoutParams();
                nameLayoutParams.setMargins(5, 0, 0, 0);

                TextView clubTextView = new TextView(ClubResultActivity.this);
                clubTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                clubTextView.setText(resultEntry.club);
                clubTextView.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
                tableRow.addView(clubTextView);
                TableRow.LayoutParams clubLayoutParams = (TableRow.LayoutParams)clubTextView.getLayoutParams();
                clubLayoutParams.setMargins(5, 0, 0, 0);

                TextView classTextView = new TextView(ClubResultActivity.this);
                classTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                classTextView.setText(resultEntry.cls);
                classTextView.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
                tableRow.addView(classTextView);
                TableRow.LayoutParams classLayoutParams = (TableRow.LayoutParams)classTextView.getLayoutParams();
                classLayoutParams.setMargins(5, 0, 0, 0);

                TextView startTextView = new TextView(ClubResultActivity.this);
                startTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                startTextView.setGravity(Gravity.RIGHT);
                // Start is shown as hh:mm:ss with the hundredths dropped.
                String time = formatTime(resultEntry.start);
                startTextView.setText(time);
                startTextView.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
                tableRow.addView(startTextView);
                TableRow.LayoutParams startLayoutParams = (TableRow.LayoutParams)startTextView.getLayoutParams();
                startLayoutParams.setMargins(5, 0, 0, 0);

                TextView finishTextView = new TextView(ClubResultActivity.this);
                finishTextView.setGravity(Gravity.RIGHT);
                finishTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                // The finish text comes from the result object's own toString(true), not from the
                // formatters in this class.
                time = resultEntry.result.toString(true);
                finishTextView.setText(time);
                finishTextView.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
                tableRow.addView(finishTextView);
                TableRow.LayoutParams finishLayoutParams = (TableRow.LayoutParams)finishTextView.getLayoutParams();
                finishLayoutParams.setMargins(5, 0, 0, 0);


                TextView diffTextView = new TextView(ClubResultActivity.this);
                diffTextView.setGravity(Gravity.RIGHT);
                diffTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                // The diff is shown as total minutes and seconds with a leading plus; 9050
                // hundredths gives 1:30, so the cell shows +1:30. A diff that is empty, null or
                // not a number formats to an empty string, and the cell stays blank with no plus.
                time = formatMinutesAndSeconds(resultEntry.diff);
                if(time!=null && time.length()>0) {
                    diffTextView.setText("+" + time);
                }else{
                    diffTextView.setText(time);
                }
                diffTextView.setTextSize(COMPLEX_UNIT_SP, Utility.getTextSize(this));
                tableRow.addView(diffTextView);
                TableRow.LayoutParams diffLayoutParams = (TableRow.LayoutParams)diffTextView.getLayoutParams();
                diffLayoutParams.setMargins(5, 0, 10, 0);

                tableLayout.addView(tableRow);
            }
        }

    }

    /**
     * Starts at child 1 to skip the header row. Even child indices become white and odd ones light
     * gray, matching the stripes from updateClubResult. Rows drawn red for a recent update also
     * lose that colour until the next redraw.
     */
    private void clearOldSelection()
    {
        TableLayout tableLayout = findViewById(R.id.maintable);
        for(int i=1;i<tableLayout.getChildCount();i++)
        {
            TableRow row=(TableRow)tableLayout.getChildAt(i);
            if(i%2==0)
                row.setBackgroundColor(Color.WHITE);
            else
                row.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * Formats hundredths of a second as hh:mm:ss, each part padded to two digits and hundredths
     * dropped: 3723450 gives 10 h, 20 min and 34 s, so 10:20:34.
     */
    private String formatTime(long time){
        return getHours(time) + ":" + getMinutes(time) + ":" + getSeconds(time);
    }

    /**
     * Parse failures, including a null string, which Long.parseLong rejects with
     * NumberFormatException, give an empty string instead of an exception.
     */
    private String formatTime(String strTime){
        String res = "";
        try {
            long time = Long.parseLong(strTime);
            res = formatTime(time);
        }catch(NumberFormatException e){}
        return res;
    }

    /**
     * Falls back the same way as formatTime(String): any text that is not a whole number gives an
     * empty string.
     */
    private String formatMinutesAndSeconds(String strTime){
        String res = "";
        try {
            long time = Long.parseLong(strTime);
            res = formatMinutesAndSeconds(time);
        }catch(NumberFormatException e){}
        return res;
    }

    /**
     * Whole hours are folded into the minutes and the minutes are not padded, so 3723450 gives
     * 620:34 and 9050 gives 1:30.
     */
    private String formatMinutesAndSeconds(long time){
        return getHourInMinutes(time) + ":"  + getSeconds(time);
    }

    /**
     * Pads to two digits. Hour counts of 100 or more print with all their digits.
     */
    private String getHours(long time){
        int hours = getHoursAsInt(time);

        if(hours == 0){
            return "00";
        }
        if(hours<10){
            return "0" + hours;
        }else{
            return "" + hours;
        }
    }

    private int getHoursAsInt(long time){
        // An hour is 60*60*100 = 360000 hundredths, and integer division drops the remainder.
        return (int)(time / (60*60*100));
    }

    private String getHourInMinutes(long time){
        return "" + (getHoursAsInt(time) * 60 + getMinutesAsInt(time));
    }

    private int getMinutesAsInt(long time){
        // Subtracts the whole hours, at 360000 hundredths each, and divides the rest by 6000, the
        // hundredths in a minute, giving 0 to 59 for non-negative input.
        return (int)((time - getHoursAsInt(time) * 360000) / 6000);
    }

    private String getMinutes(long time){
        int minutes = getMinutesAsInt(time);

        if(minutes == 0){
            return "00";
        }
        if(minutes<10){
            return "0" + minutes;
        }else{
            return "" + minutes;
        }
    }

    private String getSeconds(long time){
        // Removes whole hours and minutes, which leaves at most 5999 hundredths for non-negative
        // input. Dividing by 100 then drops the hundredths; for example, 3450 left over gives 34.
        int tmpTime = (int)(getHoursAsInt(time) * 360000 + getMinutesAsInt(time) * 6000);
        long seconds = (time - tmpTime) / 100;

        if(seconds == 0){
            return "00";
        }
        if(seconds<10){
            return "0" + seconds;
        }else{
            return "" + seconds;
        }
    }

    /**
     * Starts one new thread per call, so overlapping calls from onCreate, the timer or repeated
     * resumes can run at the same time.
     */
    private void getClubResult(final Long compId, final String clubName) {
        Log.d(TAG, "getClubResult entering");
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The domain is read from Utility on each request. unformattedTimes=true asks for
                // raw numeric times, which the formatters here read as hundredths of a second.
                String urlPart = "https://" + Utility.getURLDomain(getApplicationContext()) + "/api.php";
                Uri builtUri = Uri.parse(urlPart).buildUpon()
                        .appendQueryParameter("comp", String.valueOf(competitionId))
                        .appendQueryParameter("method", "getclubresults")
                        .appendQueryParameter("unformattedTimes", "true")
                        .appendQueryParameter("club", selectedClub)
                        .build();

                String url = builtUri.toString();
                // The last hash is appended after the URI is built, so it is not encoded. It is a
                // static field, shared by every instance of this activity, so it is sent only while
                // entries are held: a new or recreated screen gets the full reply.
                if(hashClubResultId != null && resultEntries.hasElements()){
                    url += "&last_hash=" + hashClubResultId;
                }
                try {
                    // Any exception from the request or from parsing ends in the error dialog
                    // instead of a redraw. This includes a reply with no status, whose
                    // equalsIgnoreCase call throws.
                    String result = RestClient.request(url);
                    Log.d(TAG, "getClubResult result:" + result);
                    Gson gson = new Gson();
                    ClubResultResponse resp = gson.fromJson(result, ClubResultResponse.class);

                    Log.d(TAG, "getClubResult obj;" + resp);
                    // The entries are updated on the main thread, which also draws them.
                    final Runnable update = new Runnable() {
                        public void run() {
                            resultEntries.update(getApplicationContext(), resp);
                        }
                    };
                    // Only an ok reply plays the tone, stores the new hash and applies its data.
                    // Other replies are applied only when nothing is held yet, so a later reply
                    // that is not ok keeps the current entries.
                    if (resp != null && resp.status.equalsIgnoreCase("ok")) {
                        playTone();
                        hashClubResultId = resp.hash;
                        handler.post(update);
                    }else{
                        // If obj is not returned (ie page has not been updated), we still want to represent the page, since it is the very first data reading
                        if(resultEntries == null || !resultEntries.hasElements()) {
                            playTone();
                            handler.post(update);
                        }
                    }
                    // This runs on the worker thread. The table is only touched on the main
                    // thread, through the handler, after the update above.
                    final Message msg = handler.obtainMessage(MSG_CLUBRESULT);
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    // Every failure in this thread ends here and shows the loading error dialog on
                    // the main thread.
                    final Message msg = handler.obtainMessage(MSG_CLUBRESULT_ERROR);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Plays the ding only when sound is enabled in the setting read through Utility, creating a
     * new player for each call.
     */
    private void playTone() {
        boolean beep = Utility.isSoundEnabled(this);
        if(beep) {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.ding);
            mp.start();
            // Each tone's player is released once it has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen; any other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
