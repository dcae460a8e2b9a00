/*
 * Shows one competition's live results: an expandable list of its classes, a sortable results
 * table for the chosen class, a line of the latest passings and a list of related documents. Each
 * network call runs on a new background thread. That thread stores the Gson-parsed response in a
 * field and sends a message code to a main-looper handler, and only the handler's branches redraw
 * views. Timers started in onResume and cancelled in onPause repeat the class and result fetches.
 * Picking a class resets results, sorting and hashes before fetching. Sort buttons and row taps
 * only change state and then ask the handler for a redraw.
 */
package se.torreno.liveresultsorienteering;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.torreno.liveresultsorienteering.dto.AmliCompetitionData;
import se.torreno.liveresultsorienteering.dto.AmliCompetitionDocument;
import se.torreno.liveresultsorienteering.dto.CompetitionClassResponse;
import se.torreno.liveresultsorienteering.dto.CompetitionResultResponse;
import se.torreno.liveresultsorienteering.dto.LastPassingResponse;
import se.torreno.liveresultsorienteering.dto.Passing;
import se.torreno.liveresultsorienteering.dto.ResultEntry;
import se.torreno.liveresultsorienteering.dto.SplitControl;

/**
 * Handles the selection of which class to display
 */
public class SelectClassActivity extends AppCompatActivity {

	private static final String TAG = "SelectClassActivity";

	/**
	 * Read from the "mult" extra. When true, the class result request asks for totals and the
	 * table gets a total time column and a total diff column.
	 */
	boolean isMultiDays;

    /**
     * The server setting as read in onCreate; onResume compares it with the current setting to
     * notice a change made in settings.
     */
    private boolean isLocalServer;
	
	// Handler message names
	private static final int MSG_CLASSES = 0;
	/**
	 * Each code selects one branch of the handler built in onCreate; the values only need to
	 * differ from each other.
	 */
	private static final int MSG_CLASSRESULT = 1;
	private static final int MSG_LAST_PASSING = 2;
	private static final int MSG_CLASSES_ERROR = 3;
	private static final int MSG_LAST_PASSING_ERROR = 4;
	private static final int MSG_CLASSRESULT_ERROR = 5;
	private static final int MSG_DOCUMENTS = 6;

    /**
     * Hashes of the last accepted class result, class list and passings responses. Being static,
     * they outlive an activity instance and are shared by all instances. A hash is only sent while
     * a matching response is also held, so a leftover value alone adds nothing to a request.
     */
    private static String hashClassResultId = null;
    private static String hashClassId = null;
    private static String hashLastPassingId = null;

    /**
     * Written by requestViewDocuments on a background thread and read on the main thread once the
     * documents message arrives; null until then.
     */
    AmliCompetitionData amliCompetitionData;

    /**
     * Set when the user opens the class list so updateClassResult leaves it open; cleared on
     * resume and when a class is picked.
     */
    private boolean manualExpand;
	
	/**
	 * Name of the class whose results are shown, or null before any pick; it is also the group
	 * title of the class list.
	 */
	private String classSelected;
	private String compName;
	private Long competitionId;
	/**
	 * Created in onCreate on the main looper; worker threads and click listeners send it MSG_
	 * codes so every view change happens on the UI thread.
	 */
	Handler handler;

	/**
	 * Null while paused. onPause cancels and clears both timers and onResume makes new ones,
	 * because a cancelled Timer cannot be scheduled again.
	 */
	private Timer classTimer, resultTimer;
	
	/**
	 * Latest class list response. The order of its classes list is the child order of the class
	 * list, which onChildClick relies on when it indexes by child position.
	 */
	CompetitionClassResponse response;
	/**
	 * Rows of the selected class; emptied when another class is picked and refilled from results
	 * responses on the UI thread.
	 */
	ResultEntries resultEntries = new ResultEntries();
	/**
	 * Current sort column and direction, reset whenever a class is picked.
	 */
	Sorting sorting = new Sorting();
	LastPassingResponse responseLastPassing;
    /**
     * Club of the last long-pressed club cell; used for the context menu title and passed on to
     * the club result screen.
     */
    String selectedClub;

    /**
     * Rebuilt by createDocuments; child positions of the documents list index straight into it.
     */
    private ArrayList<Document> documents = new ArrayList<>();

    /**
     * When false, no competition data is requested and the documents list is hidden.
     */
    private boolean viewDocuments = true;

    /**
     * Hash of the highlighted runner's name and club, or -1 when no row is selected. Matching by
     * hash keeps the highlight on the same runner through every table rebuild and resort.
     */
    private int selectionHash = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_class);
		
		// Dispatches codes from worker threads and listeners. A class list refresh passes true so
		// the list may expand, while documents are refreshed with false.
		handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
        		super.handleMessage(msg);
				switch(msg.what) {
	    			case MSG_CLASSES: updateClassView(true); break;
	    			case MSG_CLASSRESULT:  updateClassResult(); break;
	    			case MSG_LAST_PASSING: updateLastPassing(); break;
	    			case MSG_CLASSES_ERROR: ErrorDialog.showErrorDialog(SelectClassActivity.this, SelectClassActivity.this.getString(R.string.loading_classes_error)); break;
	    			case MSG_LAST_PASSING_ERROR: ErrorDialog.showErrorDialog(SelectClassActivity.this, SelectClassActivity.this.getString(R.string.loading_last_passing_error)); break;
	    			case MSG_CLASSRESULT_ERROR: ErrorDialog.showErrorDialog(SelectClassActivity.this, SelectClassActivity.this.getString(R.string.loading_class_result_error)); break;
	    			case MSG_DOCUMENTS: updateDocumentsView(false); break;
    			}
            }
		};
				
		Log.d(TAG, "onCreate()");

        // Snapshot compared in onResume to detect a server change.
        isLocalServer = Utility.isUseLocalServer(this);

		// The starting intent supplies compid, compname and mult; a missing compid reads as 0 and
		// a missing compname keeps the default title.
		Bundle extras = getIntent().getExtras();
		competitionId = extras.getLong("compid");
		compName = extras.getString("compname");
		isMultiDays = extras.getBoolean("mult");
		
		if(compName != null) {
			this.setTitle(compName);
		}

		// Documents are fetched on every creation, including after a restore, since
		// amliCompetitionData is not saved.
		if(viewDocuments) {
		    requestViewDocuments(competitionId);
        }

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		ExpandableListView elv = findViewById(R.id.expandableListView1);

        elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                Log.d(TAG, "onGroupExpand() groupPosition:"+groupPosition);
                // Lets updateClassResult leave the group open instead of collapsing it on each
                // refresh.
                SelectClassActivity.this.manualExpand = true;
            }
        });

        elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                Log.d(TAG, "onGroupCollapse() groupPosition:"+groupPosition);
            }
        });

	    elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPos, int childPos, long id) {
                manualExpand = false;
                // childPos indexes response.classes directly, which works because updateClassView
                // adds the children in the same order.
                classSelected = response.classes.get(childPos).className;
				
				// Clear the existing table and notify the user we are loading data
				resultEntries.removeAll();
				// Clearing both hashes makes the next class and result requests omit last_hash, so
				// the new class is fetched in full.
				sorting.reset();
				hashClassResultId = null;
				hashClassId = null;
				// With expandFirst false the class list collapses, making room for the loading
				// message.
				updateClassView(false);
				
				// A single placeholder row replaces the old table until updateClassResult draws
				// the new results.
				TableLayout tableLayout = findViewById(R.id.maintable);
				
				tableLayout.removeAllViews();
				
				TableRow row= new TableRow(getApplicationContext());
				row.setBackgroundColor(Color.WHITE);
	            
	            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
	            
	            LinearLayout ll = new LinearLayout(getApplicationContext());
				ll.setLayoutParams(rowParams);
				ll.setOrientation(LinearLayout.HORIZONTAL);
	            
				TextView tv = new TextView(getApplicationContext());
				tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				tv.setText(getText(R.string.loading_results));
				ll.addView(tv);
	            
				row.addView(ll);
				
				tableLayout.addView(row);
				
				getClassResults();
				
				// Returning false leaves the click unconsumed.
				return false;
			}	    	
	    });

        ExpandableListView elvDocuments = findViewById(R.id.expandableListViewDocuments);

        elvDocuments.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child position matches the documents list because updateDocumentsView adds
                // names in the same order as createDocuments fills it.
                Document d = documents.get(childPosition);
                d.viewDocument();
                return false;
            }
        });

        TextView tv = findViewById(R.id.textView1);
        // Placeholder until the first passings response is drawn.
        tv.setText(getString(R.string.no_passing));

		// Start loading the data, but only if no data was restored
		if(savedInstanceState == null) {
            Log.d(TAG, "onCreate load classes and last passings");

            // The static hash may hold a value from an earlier instance; clearing it keeps it out
            // of this instance's first requests.
            hashLastPassingId = null;

            getLastPassings(competitionId);
            getClasses(competitionId);
        }

        // Loads the banner ad placed in the layout.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// Stops the automatic refresh (when the screen is not in a working state)
		if(resultTimer != null) {
			resultTimer.cancel();
			// A cancelled Timer cannot be reused, so the field is cleared and onResume builds a
			// fresh one.
			resultTimer = null;
		}
		if(classTimer != null) {
			classTimer.cancel();
			classTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume start timer");

        // On a change the main screen is opened and the new setting remembered; this activity
        // stays on the back stack.
        if(isLocalServer != Utility.isUseLocalServer(this)) {
            isLocalServer = Utility.isUseLocalServer(this);

            // Server setting changed, open the main activity
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }

        // After each resume the class list may collapse again when results redraw.
        manualExpand = false;
		
		// Start timer for automatically reloading the result
        if(Utility.isAutomaticUpdateEnabled(this)) {
        	// Refresh time from settings, in seconds; for example 30 gives a first result refresh
        	// after 30000 ms and then one every 30000 ms.
        	int interval = Utility.getRefreshTime(this);
		
			// Start the timer with one minute interval (to refresh class list)!
			classTimer = new Timer();
			// Timer tasks run on the timer's own thread; they only start worker threads and touch
			// no views.
			classTimer.schedule(new TimerTask() {
        		public void run() {
        			refreshClassItems();
        		}
        	}, 1 * 60 * 1000, 1 * 60 * 1000);
			
			// Start the timer with specified interval (to refresh the result)!
			resultTimer = new Timer();
        	resultTimer.schedule(new TimerTask() {
        		public void run() {
        			refreshResultItems();
        		}
        	}, interval * 1000, interval * 1000);
        }
        
        // redraw class result
        Message msg = handler.obtainMessage(MSG_CLASSRESULT);
        // Redraws from held data, so red highlights of recent rows age out and settings such as
        // text size take effect.
        handler.sendMessage(msg);
	}
		
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");

	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	    outState.putLong("compId", competitionId);
	    outState.putString("compName", compName);
	    // The hashes are saved as well, so a restarted process can go on sending last_hash with
	    // its requests.
	    outState.putString("hashClassId", hashClassId);
	    outState.putString("hashClassResultId", hashClassResultId);
	    outState.putString("hashLastPassingId", hashLastPassingId);
	    outState.putString("classSelected", classSelected);
	    // The three responses are stored as Serializable objects, so their classes must be
	    // serializable.
	    outState.putSerializable("response", response);
	    outState.putSerializable("resultEntries", resultEntries);
        outState.putSerializable("responseLastPassing", responseLastPassing);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");

	    // Restore UI state from the savedInstanceState.
	    // This bundle has also been passed to onCreate.
	    competitionId = savedInstanceState.getLong("compId");
	    compName = savedInstanceState.getString("compName");
	    hashClassId = savedInstanceState.getString("hashClassId");
	    hashClassResultId = savedInstanceState.getString("hashClassResultId");
	    hashLastPassingId = savedInstanceState.getString("hashLastPassingId");
	    classSelected = savedInstanceState.getString("classSelected");
	    // The casts rely on the same keys and types written in onSaveInstanceState.
	    response = (CompetitionClassResponse)savedInstanceState.getSerializable("response");
	    resultEntries = (ResultEntries)savedInstanceState.getSerializable("resultEntries");
        responseLastPassing = (LastPassingResponse)savedInstanceState.getSerializable("responseLastPassing");

        // A held class list is redrawn, expanding only when no results are held; otherwise the
        // list is fetched again.
        if(response != null) {
            Log.d(TAG, "onRestoreInstanceState - add classes");
            updateClassView(resultEntries == null || !resultEntries.hasElements());
        } else {
            Log.d(TAG, "onRestoreInstanceState - load classes");
            getClasses(competitionId);
        }

        // Passings are redrawn from the saved response or fetched again when none was saved.
        if(responseLastPassing != null) {
            Log.d(TAG, "onRestoreInstanceState - add last passing");
            updateLastPassing();
        } else {
            Log.d(TAG, "onRestoreInstanceState - load last passing");
            getLastPassings(competitionId);
        }

        // Saved results are drawn. If a class was chosen but no results had arrived before saving,
        // they are fetched again.
        if(resultEntries != null && resultEntries.hasElements()) {
            Log.d(TAG, "onRestoreInstanceState - add class result");
            updateClassResult();
        } else if(classSelected != null) {
            Log.d(TAG, "onRestoreInstanceState - load class result");
            getClassResults();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow closes this screen, refresh fetches data at once, and settings opens the
		// settings screen.
		int id = item.getItemId();
		switch(id) {
			case android.R.id.home:
				finish();
				return true;

			// Fetches passings and, when a class is chosen, its results; the class list waits for
			// its own timer.
			case R.id.action_refresh: refreshResultItems(); return true;

			case R.id.action_settings:
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
				return true;

			case R.id.action_info:
				// Opens an information web page in the browser.
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.orienteering-results.example"));
				startActivity(intent2);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateClassView(boolean expandFirst) {
		// Builds a one-group list whose title is the prompt or the chosen class and whose children
		// are the class names.
		ArrayList<String> classes = new ArrayList<String>();
		HashMap<String, List<String>> classMap = new HashMap<String, List<String>>();
		
		if(classSelected == null) {
			classes.add(getString(R.string.select_class));
		} else {
			classes.add(classSelected);
		}
		
		List<String> items = new ArrayList<String>();
		
		if(response != null) {
			// Names are added only for an "OK" status with a class list; otherwise the group has
			// no children.
			if(response.status.equals("OK")) {
				if(response.classes != null) {
					for(int i = 0; i < response.classes.size(); i++) {
						items.add(response.classes.get(i).className);
					}
				}
			}
		}

		classMap.put(classes.get(0), items);
		
		ExpandableListAdapter adapter = new ExpandableListAdapter(getApplicationContext(), classes, classMap);
		ExpandableListView elv = findViewById(R.id.expandableListView1);
		// Read before the new adapter, which starts with its group collapsed.
		boolean expanded = elv.getExpandableListAdapter() != null && elv.isGroupExpanded(0);
		elv.setAdapter(adapter);

        // Expands only when expandFirst is set and either no results are shown or the group was
        // open before. For example, a class list refresh while results are shown and the list is
        // closed keeps it collapsed.
        if(expandFirst && (!resultEntries.hasElements() || expanded)) {
            elv.expandGroup(0);
        } else {
            elv.collapseGroup(0);
        }
	}

    private void updateDocumentsView(boolean expandFirst) {
        if(viewDocuments) {
            // Rebuilds documents from amliCompetitionData; while that is null the earlier list
            // stays as it is.
            createDocuments();

            // With no documents the list is hidden instead of showing an empty group.
            if (documents != null && documents.size() > 0) {
                ArrayList<String> document = new ArrayList<String>();
                HashMap<String, List<String>> documentMap = new HashMap<String, List<String>>();

                document.add(getString(R.string.documents));

                List<String> items = new ArrayList<String>();

                for (Document item : documents) {
                    items.add(item.getDocumentName());
                }

                documentMap.put(document.get(0), items);

                ExpandableListAdapter adapter = new ExpandableListAdapter(getApplicationContext(), document, documentMap);
                ExpandableListView elv = findViewById(R.id.expandableListViewDocuments);
                elv.setAdapter(adapter);

                // The handler passes false, so the group opens only when the newly set adapter
                // reports it expanded.
                if(expandFirst || elv.isGroupExpanded(0)) {
                    elv.expandGroup(0);
                } else {
                    elv.collapseGroup(0);
                }
            } else {
                ExpandableListView elv = findViewById(R.id.expandableListViewDocuments);
                elv.setVisibility(View.GONE);
            }

        } else {
            ExpandableListView elv = findViewById(R.id.expandableListViewDocuments);
            elv.setVisibility(View.GONE);
        }
    }

    private void createDocuments() {

        if(amliCompetitionData != null) {
            documents = new ArrayList<>();

            // Documents are added in a fixed order: event page link, web page, route directions,
            // then each listed document. This order is also the order of the list's children.
            if(amliCompetitionData.eventorId != null && !amliCompetitionData.eventorId.isEmpty()) {
                WebDocument doc = new WebDocument(this, "Eventor", "http://eventor.orientering.se/Events/Show/" + amliCompetitionData.eventorId);
                documents.add(doc);
            }

            if(amliCompetitionData.webUrl != null) {
                // The web page entry is added whenever a URL is present, even an empty one.
                WebDocument doc = new WebDocument(this, getString(R.string.webpage), amliCompetitionData.webUrl);
                documents.add(doc);
            }

            if(amliCompetitionData.latitude != null && amliCompetitionData.longitude != null) {
                // Latitude and longitude arrive as strings. Unless both are numeric, no route
                // document is added.
                try {
                    double lat = Double.parseDouble(amliCompetitionData.latitude);
                    double lon = Double.parseDouble(amliCompetitionData.longitude);
                    RouteDirectionDocument doc = new RouteDirectionDocument(this, lat, lon);
                    documents.add(doc);
                } catch (NumberFormatException e) {
                }
            }

            if(amliCompetitionData.documents != null) {
                for(AmliCompetitionDocument amliDoc : amliCompetitionData.documents) {
                    // Each listed document becomes a web link titled with its own name.
                    WebDocument doc = new WebDocument(this, amliDoc.name, amliDoc.url);
                    documents.add(doc);
                }
            }
        }
    }

	private void updateClassResult() {
		
		// Nothing is drawn until entries exist; the table keeps its placeholder or earlier
		// content.
		if(resultEntries != null) {
			if(resultEntries.hasElements()) {
				// Entries are refreshed and sorted before every draw, so a sort change only needs
				// a redraw message.
				resultEntries.updateEntries();
				resultEntries.sort(sorting);
		        
		        ExpandableListView elv = findViewById(R.id.expandableListView1);
                Log.d(TAG, "elv:" + elv);
                if(elv != null) {
                    Log.d(TAG, "childs:" + elv.getChildCount());
                    Log.d(TAG, "resultEntries.size:" + resultEntries.getEntries().size());

                    // Collapses the class list to give the table room, unless the user opened it
                    // since the last class pick or resume.
                    if(!manualExpand) {
                        elv.collapseGroup(0);
                    }
		        
		        TableLayout tableLayout = findViewById(R.id.maintable);
				
				// The whole table is rebuilt on every call. The header columns built below line up
				// with the cells each row adds, so both must change together.
				tableLayout.removeAllViews();
				
				// Header
				TableRow headerRow= new TableRow(this);
				headerRow.setBackgroundColor(Color.WHITE);
				
				LinearLayout llPlace = new LinearLayout(this);
				llPlace.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				llPlace.setOrientation(LinearLayout.HORIZONTAL);

				TextView tvPlace = new TextView(this);
				tvPlace.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				tvPlace.setText("#");
                tvPlace.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
				
				llPlace.addView(tvPlace);
				
				ImageButton btnSortPlace = new ImageButton(this);
				btnSortPlace.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				// Removing the button background leaves only the sort icon visible.
				btnSortPlace.setBackgroundDrawable(null);

				// Only the active sort column shows an ascending or descending icon; every other
				// column shows the neutral one.
				if(sorting.getType() == Sorting.SortingType.PLACE) {
					if(sorting.direction == Sorting.Direction.ASCENDING) {
						btnSortPlace.setImageResource(R.drawable.sort_asc);
					} else {
						btnSortPlace.setImageResource(R.drawable.sort_des);
					}
				} else {
					btnSortPlace.setImageResource(R.drawable.sort);
				}
				
				// A tap on the active column flips the direction; a tap on another column makes it
				// the sort type. Either way, the table is redrawn through the handler.
				btnSortPlace.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Log.d(TAG, "sorting type:" + sorting.getType());
						if(sorting.getType() == Sorting.SortingType.PLACE) {
							Log.d(TAG, "sorting direction (before):" + sorting.direction);
							sorting.switchSortDirection();
							Log.d(TAG, "sorting direction (after):" + sorting.direction);
						} else {
							sorting.setType(Sorting.SortingType.PLACE);
						}
						
						Message msg = handler.obtainMessage(MSG_CLASSRESULT);
						handler.sendMessage(msg);
					}
				});
				
				llPlace.addView(btnSortPlace);
				
				// Margins are set after adding, through the TableRow.LayoutParams given above;
				// that class extends MarginLayoutParams, so the cast holds.
				headerRow.addView(llPlace);				
				((MarginLayoutParams)llPlace.getLayoutParams()).setMargins(5, 0, 0, 0);
				
				TextView tvName = new TextView(this);
	            tvName.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
	            tvName.setText(getString(R.string.header_name));
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
				headerRow.addView(tvName);
				((MarginLayoutParams)tvName.getLayoutParams()).setMargins(5, 0, 0, 0);
				
				TextView tvClub = new TextView(this);
	            tvClub.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
	            tvClub.setText(getString(R.string.header_club));
                tvClub.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
				headerRow.addView(tvClub);
				((MarginLayoutParams)tvClub.getLayoutParams()).setMargins(5, 0, 0, 0);
				
				LinearLayout llStart = new LinearLayout(this);
				llStart.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
				llStart.setOrientation(LinearLayout.HORIZONTAL);

				TextView tvStart = new TextView(this);
	            tvStart.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
	            tvStart.setText(getString(R.string.header_start));
                tvStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
				llStart.addView(tvStart);
				
				ImageButton btnSortStart = new ImageButton(this);
				btnSortStart.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				btnSortStart.setBackgroundDrawable(null);

				if(sorting.getType() == Sorting.SortingType.START) {
					if(sorting.direction == Sorting.Direction.ASCENDING) {
						btnSortStart.setImageResource(R.drawable.sort_asc);
					} else {
						btnSortStart.setImageResource(R.drawable.sort_des);
					}
				} else {
					btnSortStart.setImageResource(R.drawable.sort);
				}
				
				btnSortStart.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Log.d(TAG, "sorting start type:" + sorting.getType());
						if(sorting.getType() == Sorting.SortingType.START) {
							Log.d(TAG, "sorting direction (before):" + sorting.direction);
							sorting.switchSortDirection();
							Log.d(TAG, "sorting direction (after):" + sorting.direction);
						} else {
							sorting.setType(Sorting.SortingType.START);
						}
						
						Message msg = handler.obtainMessage(MSG_CLASSRESULT);
						handler.sendMessage(msg);
					}
				});

				llStart.addView(btnSortStart);
				
				headerRow.addView(llStart);
				((MarginLayoutParams)llStart.getLayoutParams()).setMargins(5, 0, 0, 0);
				
				// One header cell per split control, in the order of splitcontrols; each row adds
				// one cell per entry in its times list.
				for(int i = 0; i < resultEntries.splitcontrols.size(); i++) {
					SplitControl spc = resultEntries.splitcontrols.get(i);
					LinearLayout llSplit = new LinearLayout(this);
					llSplit.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
					llSplit.setOrientation(LinearLayout.HORIZONTAL);
	
					TextView tvSplit = new TextView(this);
		            tvSplit.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		            tvSplit.setText(spc.name);
                    tvSplit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
					llSplit.addView(tvSplit);
					
					ImageButton btnSortSplit = new ImageButton(this);
					btnSortSplit.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
					btnSortSplit.setBackgroundDrawable(null);

					if(sorting.getType() == Sorting.SortingType.SPLIT && sorting.split == i) {
						if(sorting.direction == Sorting.Direction.ASCENDING) {
							btnSortSplit.setImageResource(R.drawable.sort_asc);
						} else {
							btnSortSplit.setImageResource(R.drawable.sort_des);
						}
					} else {
						btnSortSplit.setImageResource(R.drawable.sort);
					}
					
					// The listener keeps the column index, so a tap sorts by that split.
					btnSortSplit.setOnClickListener(new SplitSortClickListener(i));
					
					llSplit.addView(btnSortSplit);
					
					headerRow.addView(llSplit);				
					((MarginLayoutParams)llSplit.getLayoutParams()).setMargins(5, 0, 0, 0);
				}
				
				LinearLayout llFinish = new LinearLayout(this);
				llFinish.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
				llFinish.setOrientation(LinearLayout.HORIZONTAL);

				TextView tvFinish = new TextView(this);
	            tvFinish.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
	            tvFinish.setText(getString(R.string.header_finish));
                tvFinish.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
				llFinish.addView(tvFinish);
				
				ImageButton btnSortFinish = new ImageButton(this);
				btnSortFinish.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				btnSortFinish.setBackgroundDrawable(null);

				if(sorting.getType() == Sorting.SortingType.FINISH) {
					if(sorting.direction == Sorting.Direction.ASCENDING) {
						btnSortFinish.setImageResource(R.drawable.sort_asc);
					} else {
						btnSortFinish.setImageResource(R.drawable.sort_des);
					}
				} else {
					btnSortFinish.setImageResource(R.drawable.sort);
				}
				
				btnSortFinish.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						Log.d(TAG, "sorting finish type:" + sorting.getType());
						if(sorting.getType() == Sorting.SortingType.FINISH) {
							Log.d(TAG, "sorting direction (before):" + sorting.direction);
							sorting.switchSortDirection();
							Log.d(TAG, "sorting direction (after):" + sorting.direction);
						} else {
							sorting.setType(Sorting.SortingType.FINISH);
						}
						
						Message msg = handler.obtainMessage(MSG_CLASSRESULT);
						handler.sendMessage(msg);
					}
				});

				llFinish.addView(btnSortFinish);
				
				headerRow.addView(llFinish);
				((MarginLayoutParams)llFinish.getLayoutParams()).setMargins(5, 0, 0, 0);

                // Empty header cell standing over each row's diff column; its right margin matches
                // the diff cell's.
                TextView tvPoint = new TextView(this);
                tvPoint.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                tvPoint.setText("");
                tvPoint.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
				headerRow.addView(tvPoint);
				((MarginLayoutParams)tvPoint.getLayoutParams()).setMargins(5, 0, 10, 0);

				// Multi-day competitions get a sortable total column; the total diff cell in each
				// row has no header of its own.
				if(isMultiDays) {
                    LinearLayout llTotalTime = new LinearLayout(this);
                    llTotalTime.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                    llTotalTime.setOrientation(LinearLayout.HORIZONTAL);

                    TextView tvTotalTime = new TextView(this);
                    tvTotalTime.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    tvTotalTime.setText(getString(R.string.header_totalTime));
                    tvTotalTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                    llTotalTime.addView(tvTotalTime);

                    ImageButton btnSortTotalTime = new ImageButton(this);
                    btnSortTotalTime.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    btnSortTotalTime.setBackgroundDrawable(null);

                    if(sorting.getType() == Sorting.SortingType.TOTAL) {
                        if(sorting.direction == Sorting.Direction.ASCENDING) {
                            btnSortTotalTime.setImageResource(R.drawable.sort_asc);
                        } else {
                            btnSortTotalTime.setImageResource(R.drawable.sort_des);
                        }
                    } else {
                        btnSortTotalTime.setImageResource(R.drawable.sort);
                    }

                    btnSortTotalTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "sorting total time type:" + sorting.getType());
                            if (sorting.getType() == Sorting.SortingType.TOTAL) {
                                Log.d(TAG, "sorting direction (before):" + sorting.direction);
                                sorting.switchSortDirection();
                                Log.d(TAG, "sorting direction (after):" + sorting.direction);
                            } else {
                                sorting.setType(Sorting.SortingType.TOTAL);
                            }

                            Message msg = handler.obtainMessage(MSG_CLASSRESULT);
                            handler.sendMessage(msg);
                        }
                    });

                    llTotalTime.addView(btnSortTotalTime);

                    headerRow.addView(llTotalTime);
                    ((MarginLayoutParams) llTotalTime.getLayoutParams()).setMargins(5, 0, 0, 0);
                }

				// The header is child 0 of the table, so data rows start at child 1.
				tableLayout.addView(headerRow);
								
				// Result rows, recently updated entries are highlighted
                long time = (new Date()).getTime();

                // Rows follow the order left by the sort above.
                for(int i = 0; i < resultEntries.getEntries().size(); i++) {
                    final ResultEntry re = resultEntries.getEntries().get(i);
                    TableRow row= new TableRow(this);

                    // Stripes by entry index, gray for even entries. clearOldSelection repeats
                    // this with table child indexes, which are one higher because of the header.
                    row.setBackgroundColor(i % 2 == 0 ? Color.LTGRAY : Color.WHITE);

                    // updateTime is compared with the clock in milliseconds. An entry updated
                    // 45000 ms ago gets a red row and one updated 61000 ms ago does not; a later
                    // redraw ends the highlight.
                    if(time - re.updateTime < 60000) {
                        row.setBackgroundColor(Color.RED);
                    }

                    TableLayout.LayoutParams tableRowParams=
                            new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    row.setLayoutParams(tableRowParams);

                    // On a tap, every row goes back to its stripe colour first. The tapped runner
                    // then becomes selected, or is deselected if already selected, and only a new
                    // selection paints the row yellow.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearOldSelection();
                            int hash = calculateHash(re.name, re.club);
                            // Tapping the selected runner again stores -1, which clears the
                            // selection.
                            if(selectionHash == -1 || hash != selectionHash) {
                                hash = storeSelection(hash);
                            } else {
                                hash = storeSelection(-1);
                            }
                            if(selectionHash != -1) {
                                v.setBackgroundColor(Color.YELLOW);
                            }
                        }
                    });

                    // Yellow for the selected runner overrides both the stripe and the red
                    // highlight.
                    if(selectionHash != -1) {
                        int hash = calculateHash(re.name, re.club);
                        if(hash == selectionHash) {
                            row.setBackgroundColor(Color.YELLOW);
                        }
                    }

                    TextView placeTextView = new TextView(this);
                    placeTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    placeTextView.setText(re.place);
                    placeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                    row.addView(placeTextView);
                    ((MarginLayoutParams)placeTextView.getLayoutParams()).setMargins(5, 0, 0, 0);

                    TextView nameTextView = new TextView(this);
                    nameTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    nameTextView.setText(re.name);
                    nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                    row.addView(nameTextView);
                    ((MarginLayoutParams)nameTextView.getLayoutParams()).setMargins(5, 0, 0, 0);

                    TextView clubTextView = new TextView(this);
                    clubTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    clubTextView.setText(re.club);
                    clubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                    row.addView(clubTextView);
                    // A long press on the club cell opens the club menu for that club.
                    clubTextView.setOnLongClickListener(new ClubClickListener(re.club));
                    ((MarginLayoutParams)clubTextView.getLayoutParams()).setMargins(5, 0, 0, 0);

                    TextView startTextView = new TextView(this);
                    startTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    startTextView.setGravity(Gravity.RIGHT);
                    // Start time is shown as hh:mm:ss from a value in hundredths of a second.
                    startTextView.setText(formatTime(re.start));
                    startTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                    row.addView(startTextView);
                    ((MarginLayoutParams)startTextView.getLayoutParams()).setMargins(5, 0, 0, 0);

                    for(int j = 0; j < re.times.size(); j++) {
                        ResultEntry.ResultTime timeResult = re.times.get(j);

                        // Split cells use toString(false), while finish and total use
                        // toString(true).
                        String textResult = timeResult.toString(false);

                        TextView splitTextView = new TextView(this);
                        splitTextView.setGravity(Gravity.RIGHT);
                        splitTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                        splitTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                        splitTextView.setText(textResult);
                        row.addView(splitTextView);
                        ((MarginLayoutParams)splitTextView.getLayoutParams()).setMargins(5, 0, 0, 0);
                    }

                    TextView finishTextView = new TextView(this);
                    finishTextView.setGravity(Gravity.RIGHT);
                    finishTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                    finishTextView.setText(re.result.toString(true));
                    finishTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                    row.addView(finishTextView);
                    ((MarginLayoutParams)finishTextView.getLayoutParams()).setMargins(5, 0, 0, 0);
			        
					TextView diffTextView = new TextView(this);
					diffTextView.setGravity(Gravity.RIGHT);
		            diffTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

					// Diff is shown as minutes:seconds with a plus sign; for example 7550
					// hundredths gives 1:15 and then +1:15. An empty result is shown without the
					// sign.
					String res = formatMinutesAndSeconds(re.diff);
					if(res != null && res.length() > 0) {
						res = "+" + res;
						diffTextView.setText(res);
					} else {
						diffTextView.setText(res);
					}
                    diffTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
					row.addView(diffTextView);
					((MarginLayoutParams)diffTextView.getLayoutParams()).setMargins(5, 0, 10, 0);

					if(isMultiDays) {
                        TextView totalTextView = new TextView(this);
                        totalTextView.setGravity(Gravity.RIGHT);
                        totalTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                        totalTextView.setText(re.totalResult.toString(true));
                        totalTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                        row.addView(totalTextView);
                        ((MarginLayoutParams) totalTextView.getLayoutParams()).setMargins(5, 0, 0, 0);

                        TextView totalDiffTextView = new TextView(this);
                        totalDiffTextView.setGravity(Gravity.RIGHT);
                        totalDiffTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

                        // Total diff is built like the diff above, from totalDiff.
                        res = formatMinutesAndSeconds(re.totalDiff);
                        if (res != null && res.length() > 0) {
                            res = "+" + res;
                            totalDiffTextView.setText(res);
                        } else {
                            totalDiffTextView.setText(res);
                        }
                        totalDiffTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utility.getTextSize(this));
                        row.addView(totalDiffTextView);
                        ((MarginLayoutParams) totalDiffTextView.getLayoutParams()).setMargins(5, 0, 10, 0);
                    }

					tableLayout.addView(row);
                }
                }
			}
		}
	}

    /**
     * Stores and returns the new selection; -1 stands for none.
     */
    private int storeSelection(int newSelectionHash) {
        selectionHash = newSelectionHash;
        return selectionHash;
    }

    /**
     * Hashes the concatenation of name and club; a null name or club becomes the text "null"
     * rather than an exception.
     */
    private int calculateHash(String name, String club) {
        return (name + club).hashCode();
    }

	/**
	 * Maps a numeric run status to its localized text; 0 and any code not listed give an empty
	 * string.
	 */
	private String getErrorText(int status) {
		
		String statusText = "";
		
		switch(status) {
		case 1: statusText = getString(R.string.status_didnotstart); break;				
		case 2: statusText = getString(R.string.status_didnotfinish); break;				
		case 3: statusText = getString(R.string.status_missingpunsh); break;				
		case 4: statusText = getString(R.string.status_disqualified); break;				
		case 5: statusText = getString(R.string.status_overtime); break;
		case 11: statusText = getString(R.string.status_walkover); break;
		case 12: statusText = getString(R.string.status_movedup); break;
		}
		
		return statusText;
	}

    /**
     * Restores the stripe colour of every data row, starting at child 1 to skip the header. Child
     * i holds entry i-1, so odd children turn gray just as even entries do in updateClassResult.
     */
    private void clearOldSelection() {
        TableLayout tableLayout = findViewById(R.id.maintable);
        for(int i = 1; i < tableLayout.getChildCount(); i++) {
            TableRow row= (TableRow)tableLayout.getChildAt(i);
            int color = i % 2 == 0 ? Color.WHITE : Color.LTGRAY;
            row.setBackgroundColor(color);
        }
    }

    /**
     * Builds one line of text from all passings in response order: pass time, runner (class), time
     * (control), each followed by a space.
     */
    private void updateLastPassing() {
		TextView tv = findViewById(R.id.textView1);
		String resultText = "";
		
		if(responseLastPassing != null) {
			// For a non-ok status or a null passings list, the text is left unchanged.
			if(responseLastPassing.status.equalsIgnoreCase("ok")) {
				if(responseLastPassing.passings != null) {
					if(responseLastPassing.passings.size() > 0) {
						for(int i = 0; i < responseLastPassing.passings.size(); i++) {
							Passing passing = responseLastPassing.passings.get(i);
							resultText += passing.passtime;
							resultText += " ";
							resultText += passing.runnerName + "(" + passing.className + ")";
							resultText += " ";
							
							resultText += passing.time;
							
							resultText += "(";
							// Control code "1000" is shown as the finish text instead of a control
							// name.
							resultText += passing.control.equals("1000") ? getString(R.string.finish) : passing.controlName;
							resultText += ")";
							resultText += " ";
						}
					} else {
						// An empty list shows the no-passing text.
						resultText += getString(R.string.no_passing);
					}

					tv.setText(resultText);
				}
			}
		}
	}

	/**
	 * Plays only when sound is enabled in settings; a new player is created for each call.
	 */
	private void playTone() {

	    if(Utility.isSoundEnabled(this)) {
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
	
    /**
     * Called from the result timer's thread and from the refresh menu item; it only starts worker
     * threads and touches no views.
     */
    private void refreshResultItems() {		
		Log.d(TAG, "refreshResultItems");
		getLastPassings(competitionId);
		if(classSelected != null) {
			getClassResults();
		}
	}
    
    /**
     * Runs on the class timer's thread and starts a class list fetch.
     */
    private void refreshClassItems() {
		Log.d(TAG, "refreshClassItems");
		getClasses(competitionId);
	}
	
	/**
	 * Formats hundredths of a second as hh:mm:ss. For example, 845012 holds 2 hours (720000), 20
	 * minutes (120000) and 50 seconds from the remaining 5012, giving 02:20:50; leftover
	 * hundredths are dropped.
	 */
	private String formatTime(long totalTime) {
		String hour = getHours(totalTime);
		String minute = getMinutes(totalTime);
		String seconds = getSeconds(totalTime);
		return hour + ":" + minute + ":" + seconds;
	}
	
	/**
	 * Gives minutes:seconds with hours folded into minutes; 845012 gives 140:50, and minutes are
	 * not zero-padded.
	 */
	private String formatMinutesAndSeconds(long totalTime) {
		String hour = getHourInMinutes(totalTime);
		String seconds = getSeconds(totalTime);
		return hour + ":" + seconds;
	}
	
	/**
	 * Parses the string as a long of hundredths; a non-numeric or null string gives an empty
	 * string.
	 */
	private String formatTime(String timeStr) {
		try {
			long time = Long.parseLong(timeStr);
			return formatTime(time);
		} catch(NumberFormatException numberException) {
		}
		
		return "";
	}

	/**
	 * Same parsing as the formatTime overload, with an empty string for input that does not parse.
	 */
	private String formatMinutesAndSeconds(String timeStr) {
		try {
			long time = Long.parseLong(timeStr);
			return formatMinutesAndSeconds(time);
		} catch(NumberFormatException numberException) {
		}
		
		return "";
	}
	
	/**
	 * Pads hours to two digits; ten or more hours are shown as they are.
	 */
	private String getHours(long time) {
		int hours = getHoursAsInt(time);
		String result;				

		if(hours == 0) {
			result = "00";
		} else if(hours < 10) {
			result = "0" + hours;
		} else {
			result = "" + hours;
		}

		return result;
	}

	/**
	 * One hour is 100*60*60 = 360000 hundredths; integer division drops the rest.
	 */
	private int getHoursAsInt(long time) {
		return (int) (time / (100 * 60 * 60));
	}

	/** Format time as hours in number of minutes (i.e. 2h20min is interpreted as 140min) */
	private String getHourInMinutes(long time) {
		// For 845012, 2 hours become 120 minutes, plus 20 minutes, giving 140.
		int hours = getHoursAsInt(time) * 60;
		int minutes = getMinutesAsInt(time);
		return "" + (hours + minutes);
	}
	
	/**
	 * Removes whole hours (6000*60 = 360000 hundredths), then divides by 6000 hundredths per
	 * minute.
	 */
	private int getMinutesAsInt(long time) {
		return (int) ((time - (getHoursAsInt(time) * 6000 * 60)) / (60 * 100));
	}

	/**
	 * Pads the minutes within the hour, 0 to 59, to two digits.
	 */
	private String getMinutes(long time) {
		int minutes = getMinutesAsInt(time);
		String result;				

		if(minutes == 0) {
			result = "00";
		} else if(minutes < 10) {
			result = "0" + minutes;
		} else {
			result = "" + minutes;
		}

		return result;
	}

	private String getSeconds(long time) {
		// Removes whole hours and minutes, then divides by 100; for 845012 this leaves 5012 and
		// gives 50.
		long seconds = (time - (getHoursAsInt(time) * 6000 * 60) - (getMinutesAsInt(time) * 6000)) / 100;
		String result;

		if(seconds == 0) {
			result = "00";
		} else if(seconds < 10) {
			result = "0" + seconds;
		} else {
			result = "" + seconds;
		}

		return result;
	}

    private void getLastPassings(final long competitionId) {
		
		Log.d(TAG, "getLastPassings entering");
		
		Thread thread = new Thread() {
		    @Override
		    public void run() {
		        super.run();

		        // Each call starts its own thread, so overlapping calls can run at once and the
		        // last to finish sets the fields.
		        String url = "https://" + Utility.getURLDomain(getApplicationContext()) + "/api.php?method=getlastpassings&comp=" + competitionId;

				String language = getResources().getConfiguration().locale.getLanguage();

                Log.d(TAG, "Locale:" + language);
				// Any language code containing "en" asks for English text.
				if(language.contains("en")) {
					url += "&lang=en";
				}

		        // last_hash is sent only when both a hash and an earlier response are held.
		        if(hashLastPassingId != null) {
		        	if(responseLastPassing != null) {
		        		url += "&last_hash="+hashLastPassingId;
		        	}
		        }
		        
		        try {
		            String result = RestClient.request(url);
					Log.d(TAG, "getLastPassings result:" + result);

                    LastPassingResponse obj = new Gson().fromJson(result, LastPassingResponse.class);
					Log.d(TAG, "getLastPassings object:" + obj);
					
					boolean updateList = false;
					
					// An ok response replaces the held one, updates the hash and plays the tone.
					// Any other response is stored only when nothing is held yet, so a non-ok
					// answer never replaces shown passings.
					if(obj != null && obj.status.equalsIgnoreCase("ok")) {
				        playTone();
				        hashLastPassingId = obj.hash;
				        responseLastPassing = obj;
				        updateList = true;
					} else if(responseLastPassing == null) {
				        playTone();
				        responseLastPassing = obj;
				        updateList = true;
					}
					
			        if(updateList) {
				        Message msg = handler.obtainMessage(MSG_LAST_PASSING);
				        handler.sendMessage(msg);
			        }
		        } catch (Exception e) {
		        	// Network or parse failures, including a missing status, end here and show an
		        	// error dialog through the handler.
		        	Message msg = handler.obtainMessage(MSG_LAST_PASSING_ERROR);
			        handler.sendMessage(msg);
		    	}
		    }
		};
		
		thread.start();
	}

    private void getClassResults() {
		
		Log.d(TAG, "getClassResults entering");
		// An "ok" response is applied on the UI thread, and only while this class is still selected.
		final String requestedClass = classSelected;
		
		Thread thread = new Thread() {
		    @Override
		    public void run() {
		        super.run();
		        
		        try {
					// The class name goes into the query URL-encoded as UTF-8.
					String encodedClass = URLEncoder.encode(requestedClass, "UTF-8");
			        // Times are requested unformatted and turned into clock text by the formatting
			        // methods here.
			        String url = "https://" + Utility.getURLDomain(getApplicationContext()) + "/api.php?comp="+competitionId+"&method=getclassresults&unformattedTimes=true&class="+encodedClass;

			        if(isMultiDays) {
			            url += "&includetotal=true";
                    }
			        
			        if(hashClassResultId != null) {
			        	if(resultEntries != null && resultEntries.hasElements()) {
			        		url += "&last_hash="+hashClassResultId;
			        	}
			        }
			        
			        try {
			            String result = RestClient.request(url);
	
			            Log.d(TAG, "getClassResults result:"+result);

						CompetitionResultResponse obj = new Gson().fromJson(result, CompetitionResultResponse.class);
	
	    				Log.d(TAG, "getClassResults obj;"+obj);
	    				
	    				if(obj != null) {
	    					if(obj.status.equalsIgnoreCase("ok")) {
	    				        playTone();
	    				        // The update runs on the UI thread. The redraw message sent below
	    				        // is queued behind it on the same looper, so the table is drawn
	    				        // from the updated entries.
	    				        handler.post(new Runnable() {
	    				            public void run() {
	    				                // Drops the response if another class was picked while it
	    				                // was loading.
	    				                if(requestedClass.equals(classSelected)) {
	    				                    hashClassResultId = obj.hash;
	    				                    resultEntries.update(getApplicationContext(), obj);
	    				                }
	    				            }
	    				        });
	    					}
	    				}
	    				
						// A redraw is requested after any parsed response, ok or not.
						Message msg = handler.obtainMessage(MSG_CLASSRESULT);
						handler.sendMessage(msg);
			        } catch (Exception e) {
			        	// Request or parse failures show the class result error dialog.
			        	Message msg = handler.obtainMessage(MSG_CLASSRESULT_ERROR);
				        handler.sendMessage(msg);
			        }
		        } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
		        } catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
		    }
		};
		
		thread.start();
	}

    /**
     * Follows the pattern of getLastPassings without the tone: an ok response replaces the held
     * list, other answers only fill an empty slot, and MSG_CLASSES redraws with the list allowed
     * to expand.
     */
    private void getClasses(final long competitionId) {
		
		Log.d(TAG, "getClasses entering");
		
		Thread thread = new Thread() {
		    @Override
		    public void run() {
		        super.run();

		        String url = "https://" + Utility.getURLDomain(getApplicationContext()) + "/api.php?method=getclasses&comp="+competitionId;
		        
		        // last_hash is sent only while a class list is also held.
		        if(hashClassId != null) {
		        	if(response != null) {
		        		url += "&last_hash="+hashClassId;
		        	}
		        }
		        
		        try {
		            String result = RestClient.request(url);
					Log.d(TAG, "getClasses result:" + result);

                    CompetitionClassResponse obj = new Gson().fromJson(result, CompetitionClassResponse.class);
					Log.d(TAG, "getClasses object:" + obj);
					
					boolean updateList = false;
					
					if(obj != null && obj.status.equalsIgnoreCase("ok")) {
				        hashClassId = obj.hash;
				        SelectClassActivity.this.response = obj;
				        updateList = true;
					} else if(SelectClassActivity.this.response == null) {
				        SelectClassActivity.this.response = obj;
				        updateList = true;
					}
					
			        if(updateList) {
				        Message msg = handler.obtainMessage(MSG_CLASSES);
				        handler.sendMessage(msg);
			        }
		        } catch (Exception e) {
		        	Message msg = handler.obtainMessage(MSG_CLASSES_ERROR);
			        handler.sendMessage(msg);
		    	}
		    }
		};
		
		thread.start();
	}

    /**
     * Fetches competition details off the UI thread and always sends MSG_DOCUMENTS afterwards,
     * even for a null result, so the documents list gets shown or hidden.
     */
    private void requestViewDocuments(final long competitionId) {

        Log.d(TAG, "requestViewDocuments entering");

        Thread thread = new Thread() {
            @Override
            public void run() {
                amliCompetitionData = ServerCommunication.getCompetitionData(competitionId);

                Message msg = handler.obtainMessage(MSG_DOCUMENTS);
                handler.sendMessage(msg);
            }
        };

        thread.start();
    }

    /**
     * Sort button for one split column. A tap on the active split flips the direction, otherwise
     * it makes this split the sort column, then asks for a redraw.
     */
    class SplitSortClickListener implements View.OnClickListener {

    	/**
    	 * Index into splitcontrols, fixed when the header is built.
    	 */
    	private int split;
    	
    	public SplitSortClickListener(int split) {
    		this.split = split;
    	}
    	
		public void onClick(View v) {
			Log.d(TAG, "sorting split type:" + sorting.getType() + " split:"+split);
			if(sorting.getType() == Sorting.SortingType.SPLIT && sorting.split == split) {
				Log.d(TAG, "sorting direction (before):" + sorting.direction);
				sorting.switchSortDirection();
				Log.d(TAG, "sorting direction (after):" + sorting.direction);
			} else {
				sorting.setType(Sorting.SortingType.SPLIT, split);
			}
			
			Message msg = handler.obtainMessage(MSG_CLASSRESULT);
			handler.sendMessage(msg);
		}
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflates the club menu and titles its item with selectedClub, which ClubClickListener
        // sets just before the menu opens.
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.club_result, menu);

        MenuItem item = menu.findItem(R.id.m_view_club_result);
        item.setTitle(getString(R.string.view_club_result) + " " + selectedClub);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.m_view_club_result:
                // Opens the club results, passing the competition id and name under the same keys
                // this activity reads from its own intent.
                Intent intent = new Intent(getApplicationContext(), ClubResultActivity.class);
                Bundle b = new Bundle();
                b.putLong("compid", competitionId);
                b.putString("club", selectedClub);
                b.putString("compname", compName);
                intent.putExtras(b);
                startActivity(intent);

                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Long-press handler bound to the club of one result row.
     */
    class ClubClickListener implements View.OnLongClickListener {

        private String club;

        public ClubClickListener(String club) {
            this.club = club;
        }

        @Override
        public boolean onLongClick(View v) {
            Log.d(TAG, "Club selected:"+club);
            selectedClub = club;

            // Registering, opening and unregistering in one go shows the menu for this long press
            // only, with the club that was just pressed.
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);

            // Returning true consumes the long press.
            return true;
        }
    }
}
