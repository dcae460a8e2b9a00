/*
 * Main screen that lists competitions in an expandable list with three groups (coming, today,
 * past) and opens class selection for a tapped competition. getCompetions fetches the list on a
 * background thread, stores it in response and posts a message to a handler on the main looper,
 * which builds the groups and the adapter on the UI thread. A loading popup shown from onResume
 * stays up for at least SPLASHTIME seconds from when it appeared; the handler either dismisses it
 * at once or sets a timer message for the remaining time. response is saved as JSON in private
 * preferences in onSaveInstanceState and read back in onRestoreInstanceState, so a recreated
 * activity shows the saved list without fetching again. A change of the local-server setting found
 * in onResume clears the list and fetches it again.
 */
package se.torreno.liveresultsorienteering;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.torreno.liveresultsorienteering.dto.Competition;
import se.torreno.liveresultsorienteering.dto.CompetitionResponse;

public class MainActivity extends AppCompatActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Message codes for the handler. SPLASHTIME is in seconds and is multiplied by 1000 wherever
	 * it is compared with millisecond times.
	 */
	private static final int MSG_COMPETIONS = 0;
	private static final int MSG_CLOSE_SPLASH = 1;
	private static final int MSG_COMPETIONS_ERROR = 2;
	private static final int SPLASHTIME = 5;

	/**
	 * Millisecond time at which the popup was shown; it stays 0 until showPopup actually shows
	 * one.
	 */
	private long startSplash;

	/**
	 * The preferences file is named after the activity's local class name and holds the saved
	 * response under the key "comp".
	 */
	private SharedPreferences mPrefs;
    /**
     * Last setting value seen, so onResume can detect a change made on the settings screen.
     */
    private boolean isLocalServer = false;
	/**
	 * Written by the fetch thread and read on the main thread by the handler, showPopup and
	 * onSaveInstanceState.
	 */
	private CompetitionResponse response;
	/**
	 * Set to null after any dismiss or failed show, so a null value means there is no popup to
	 * close.
	 */
	private PopupWindow pw;
	/** True from the start of a load until it fails; the popup is shown only meanwhile. */
	private boolean loading;
	/**
	 * One-shot timer that posts MSG_CLOSE_SPLASH when the remaining popup time has passed.
	 */
	private Timer timer;
	ExpandableListView expListView;
	CompetitionExpandableListAdapter listAdapter;
	HashMap<String, List<Competition>> listDataChild;
	List<String> listDataHeader;

	private AdView mAdView;

	/**
	 * Bound to the main looper, so messages sent from the fetch thread and the timer thread run
	 * their UI work on the main thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case MSG_COMPETIONS:
					// If response is null by the time the message runs, the popup is closed and
					// the error dialog is shown instead of a list.
					if(response != null) {
						expListView = findViewById(R.id.lvExp);
						prepareListData(response.competitions);
						listAdapter = new CompetitionExpandableListAdapter(getApplicationContext(), listDataHeader, listDataChild);
						expListView.setAdapter(listAdapter);
						// Group 1 is "today" because prepareListData always adds the headers in
						// the order coming, today, past.
						expListView.expandGroup(1);
						long now = new Date().getTime();
						// Example: if the popup appeared 2000 ms before the list arrived, 2000 is
						// below 5000, so a timer is set for 5000 - 2000 = 3000 ms; if it arrived
						// after 6000 ms, the popup is dismissed now. When no popup was shown,
						// startSplash is 0, so this branch runs and finds pw null.
						if(( now - startSplash) > (SPLASHTIME*1000)){
							if(pw != null && pw.isShowing()) {
								// dismiss can throw IllegalArgumentException if the window is no
								// longer attached; the exception is ignored and the finally block
								// clears pw either way.
								try {
									pw.dismiss();
								} catch (IllegalArgumentException iae) {
								} finally {
									pw = null;
								}
							}
						} else {
							// The timer runs on its own thread, so it only posts a message and
							// leaves the dismiss to the handler on the main thread.
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									Message msg = handler.obtainMessage(MSG_CLOSE_SPLASH);
									handler.sendMessage(msg);
								}
							}, (SPLASHTIME*1000) - ( now - startSplash ));
						}

					} else {
						if(pw != null && pw.isShowing()) {
							try {
								pw.dismiss();
							} catch (IllegalArgumentException iae) {
							} finally {
								pw = null;
							}
						}
						ErrorDialog.showErrorDialog(MainActivity.this, getString(R.string.loading_competitions_error));
					}
					break;
				case MSG_CLOSE_SPLASH:
					// The timer has run its one task; cancelling it ends its thread.
					timer.cancel();
					if(pw != null && pw.isShowing()) {
						try {
							pw.dismiss();
						} catch (IllegalArgumentException iae) {
						} finally {
							pw = null;
						}
					}
					break;
				case MSG_COMPETIONS_ERROR:
					// Clearing loading keeps a later showPopup from showing the popup for a load
					// that has already failed.
					loading = false;
					if(pw != null && pw.isShowing()) {
						try {
							pw.dismiss();
						} catch (IllegalArgumentException iae) {
						} finally {
							pw = null;
						}
					}
					ErrorDialog.showErrorDialog( MainActivity.this, getString(R.string.loading_competitions_error) );
					break;
			}
		}
	};

	/**
	 * Splits competitions by comparing today with each date string through Utility.compareDate: 0
	 * puts a competition in today, a negative value in coming, and a positive value in past. Each
	 * list keeps the input order.
	 */
	private void prepareListData(List<Competition> competitions) {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<Competition>>();

		listDataHeader.add( getText( R.string.coming ).toString() );
		listDataHeader.add( getText( R.string.today ).toString() );
		listDataHeader.add( getText( R.string.past ).toString() );

		List<Competition> coming = new ArrayList<Competition>();
		List<Competition> today = new ArrayList<Competition>();
		List<Competition> past = new ArrayList<Competition>();

		for( Competition c : competitions ) {
			int comp = Utility.compareDate( new Date(), c.date );
			if( comp == 0 ) {
				today.add(c);
			} else if( comp < 0 ) {
				coming.add(c);
			} else {
				past.add(c);
			}
		}

		// The map is keyed by header text, which is exactly what the adapter and the click handler
		// use to look up children.
		listDataChild.put(listDataHeader.get(0), coming);
		listDataChild.put(listDataHeader.get(1), today);
		listDataChild.put(listDataHeader.get(2), past);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		mPrefs = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);

        // Stored so that onResume can compare against it and refetch only when the setting
        // changes.
        isLocalServer = Utility.isUseLocalServer( MainActivity.this );

        expListView = findViewById(R.id.lvExp);
        // Maps the tapped group and child back through the same header map, then starts
        // SelectClassActivity with compid, compname (organizer plus name) and mult, which is true
        // when multidaystage is above 0.
        expListView.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
             @Override
             public boolean onChildClick(ExpandableListView parent, View v,
                                         int groupPosition, int childPosition,
                                         long id) {

                 Log.d(TAG, "onItemClick groupPosition:" + groupPosition + " childPosition:" + childPosition);
                 Competition child = listDataChild.get(listDataHeader.get(groupPosition)).get( childPosition );

                 Intent i = new Intent( getApplicationContext(), SelectClassActivity.class);
                 Bundle bundle = new Bundle();
                 bundle.putLong( "compid", child.id);
                 bundle.putString( "compname", child.organizer + " " + child.name );
                 bundle.putBoolean("mult", child.multidaystage > 0);

                 i.putExtras(bundle);
                 startActivity(i);

                 return true;
             }
         });


        // Fetches only on a fresh start; on recreation, onRestoreInstanceState restores or fetches
        // instead.
        if(response == null && savedInstanceState == null) {
			getCompetions();
		}

        AdRequest adRequest = new AdRequest.Builder().build();

		mAdView = findViewById(R.id.adView);
		mAdView.loadAd(adRequest);

        Log.d(TAG, "unique id:" + Utility.getUniqueId( this ));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a change, response is cleared before fetching so that showPopup will show the loading
        // popup again.
        if( isLocalServer != Utility.isUseLocalServer( MainActivity.this ) ) {
            isLocalServer = Utility.isUseLocalServer(MainActivity.this);
            response = null;
            getCompetions();
        }

        // Created on the main thread with no looper argument, so it uses the main looper;
        // showPopup runs 500 ms after resume and does nothing unless a load is running with no
        // response yet.
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPopup();
                                }
                            }, 500 );
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save current Comp object in Shared Preferences
		SharedPreferences.Editor ed = mPrefs.edit();
		// A null response is written as JSON null, which reads back as null and leads to a fresh
		// fetch on restore. commit writes the preferences synchronously.
		ed.putString("comp", new Gson().toJson(response));
		ed.commit();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Gson gson = new Gson();
		// A missing key gives null, and Gson returns null for null input, so this path also ends
		// in getCompetions.
		String jsonMyObject = mPrefs.getString("comp", null);
		// Restore the competitions saved under the key "comp", if any
		response = gson.fromJson(jsonMyObject, CompetitionResponse.class);
		if( response != null ) {
			// Posting the message rather than building the list here sends restored and fetched
			// data through the same handler path.
			Message msg = handler.obtainMessage(MSG_COMPETIONS);
			handler.sendMessage(msg);
		} else {
			getCompetions();
		}
	}

	/**
	 * Shows the loading popup only while a load runs and no response exists. Any failure leaves pw
	 * null, so the dismiss code skips it; startSplash is set only when it is shown.
	 */
	public void showPopup() {
		if (response == null && loading) {
			try {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View v = findViewById(R.id.RelativeLayout1);
				if (v != null) {
					View popupView = inflater.inflate(
							R.layout.popup_layout, null, false);
					pw = new PopupWindow(popupView,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, true);
					TextView tv = popupView
							.findViewById(R.id.textViewPBText);
					if (Utility.isUseLocalServer(MainActivity.this)) {
						tv.setText(getString(R.string.loading_competitions_local));
					} else {
						tv.setText(getString(R.string.loading_competitions));
					}
					TextView tc = popupView
							.findViewById(R.id.textView1);
					tc.setText( getString(R.string.version_info) );

					ProgressBar p = popupView.findViewById(R.id.progressBar1);
					p.setIndeterminate(true);
					// The popup is centered over the anchor layout and was created focusable
					// through the last constructor argument.
					pw.showAtLocation(v, Gravity.CENTER, 0, 0);
					startSplash = new Date().getTime();
				} else {
					pw = null;
				}
			} catch (Exception e) {
				pw = null;
			}
		}
	}

	/**
	 * Sets loading and clears the adapter on the main thread before the worker starts, so the old
	 * list disappears while the fetch runs. A null parse result and any exception from the request
	 * or the parse both post MSG_COMPETIONS_ERROR.
	 */
	private void getCompetions() {
		loading = true;
		expListView = findViewById(R.id.lvExp);
		expListView.setAdapter( (android.widget.ExpandableListAdapter)null );

		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// The host comes from Utility.getURLDomain, and the query asks the API for the
					// competitions method.
					String result = RestClient.request("https://" + Utility.getURLDomain( getApplicationContext() ) + "/api.php?method=getcompetitions&pretty");
					Log.d(TAG, "getCompetions result:" + result);

					GsonBuilder gsonBuilder = new GsonBuilder();
					Gson gson = gsonBuilder.create();
					gsonBuilder.disableHtmlEscaping();
					// Gson returns null for an empty body, which is reported below as an error.
					response = gson.fromJson(result, CompetitionResponse.class);

					if(response != null) {
						Message msg = handler.obtainMessage(MSG_COMPETIONS);
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage(MSG_COMPETIONS_ERROR);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = handler.obtainMessage(MSG_COMPETIONS_ERROR);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh fetches again without clearing response, and showPopup runs only from onResume,
		// so no loading popup appears for it.
		switch (item.getItemId()) {
			case R.id.action_settings: {
				Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(settingsIntent);
			}
			return true;
			case R.id.action_info: {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example"));
				startActivity(intent);
			}
			return true;
			case R.id.action_refresh: {
				getCompetions();
			}
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
