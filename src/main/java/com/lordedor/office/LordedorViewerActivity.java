/*
 * Prepares the engine on create: it installs the bundled engine data when the check asks for it,
 * then starts the engine. Then it appends an engine view to the layout frame and opens the path
 * from the intent's data URI. If opening fails, it shows a toast and finishes before the activity
 * listener is created. Otherwise the listener class is loaded by a name from a string resource and
 * set up. Every later listener call checks for null because of that early return. Resume copies
 * the six display options from default preferences into the view. Destroy tears down the listener,
 * then the view, then the engine.
 */
package com.lordedor.office;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kr.co.lordedor.hancomviewer.viewer.R;

/**
 * Shows the document named by the intent's data URI. Installs the engine data when the bundled
 * timestamp is newer, and feeds its lifecycle, keys and focus to the activity listener named by
 * build_config_activity_listener.
 */
public class LordedorViewerActivity extends Activity {
	private static final String TAG = "LordedorViewerActivity";

	/** Preference keys of the option checkboxes, indexed by HWP_OPTION_SHOW_*. */
	private static final String[] OPTION_KEYS = {
			"lordedor_viewer_show_page_layout", "lordedor_viewer_show_paragraph_marks",
			"lordedor_viewer_show_control_marks", "lordedor_viewer_show_images",
			"lordedor_viewer_show_transparent_lines", "lordedor_viewer_show_memo" };

	private LordedorOfficeEngineView mView;
	/**
	 * Stays null when the document failed to open, because onCreate returns before assigning it.
	 */
	IHncActivityListener mActivityListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File dataDir = new File(getApplicationInfo().dataDir);
		// The check reads one stream of the timestamp resource, and the install gets a freshly
		// opened one.
		try (InputStream bundled = openRaw(R.raw.hancomviewer_timestamp)) {
			if (LordedorOfficeEngine.needAppDataUpdate(bundled, dataDir)) {
				try (InputStream timestamp = openRaw(R.raw.hancomviewer_timestamp)) {
					LordedorOfficeEngine.installAppData(openRaw(R.raw.hancomviewer_enginedata), timestamp, dataDir);
				}
			}
			// The engine starts whether or not data was installed. An IOException in the check,
			// the install or the start is only logged, and creation goes on to the open.
			LordedorOfficeEngine.start(dataDir);
		} catch (IOException e) {
			Log.e(TAG, "engine data", e);
		}
		// With readAgain false, the XML defaults are written only if they have not been applied
		// before, so values the user has set are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_hwp_viewer, false);

		setContentView(R.layout.lordedor_viewer);
		ViewGroup frame = findViewById(R.id.lordedor_viewer_frame);
		mView = new LordedorOfficeEngineView(this);
		frame.addView(mView);

		// The intent must carry a data URI; the engine view opens that URI's path.
		int result = mView.open(getIntent().getData().getPath(), "");
		if (result != LordedorOfficeEngine.E_NO_ERROR) {
			// E_FILE_NOT_FOUND gets its own message; every other error code gets the generic
			// cannot-open message.
			Toast.makeText(this, result == LordedorOfficeEngine.E_FILE_NOT_FOUND
					? R.string.lordedor_viewer_file_not_found : R.string.lordedor_viewer_cant_open_file,
					Toast.LENGTH_LONG).show();
			finish();
			// Returning here leaves mActivityListener null, which the null checks in the other
			// callbacks rely on.
			return;
		}

		try {
			// The named class needs a public no-argument constructor and must implement
			// IHncActivityListener. Otherwise creation fails with a RuntimeException or a
			// ClassCastException.
			mActivityListener = (IHncActivityListener) Class.forName(
					getString(R.string.build_config_activity_listener)).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// The listener receives the activity and the frame before its onCreate, the order the
		// interface expects.
		mActivityListener.setActivity(this);
		mActivityListener.setContentView(frame);
		mActivityListener.onCreate();
	}

	private InputStream openRaw(int id) {
		return getResources().openRawResource(id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		for (int option = 0; option < OPTION_KEYS.length; option++) {
			// A preference that is missing reads as false and sets option 0. The defaults written
			// in onCreate usually supply a value.
			mView.setOption(option, prefs.getBoolean(OPTION_KEYS[option], false) ? 1 : 0);
		}
		// Redraws so the options just set take effect, including after a return from the
		// preference screen.
		mView.invalidate();
		if (mActivityListener != null) mActivityListener.onResume();
	}

	@Override
	protected void onPause() {
		// The listener pauses before the activity does, the reverse of onResume.
		if (mActivityListener != null) mActivityListener.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mActivityListener != null) mActivityListener.onDestroy();
		// The view is closed and destroyed before the engine finishes, since the engine was
		// started before the view was made.
		mView.close();
		mView.destroy();
		LordedorOfficeEngine.finish();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The listener sees every key first; only keys it does not consume reach the normal
		// dispatch.
		if (mActivityListener != null && mActivityListener.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mActivityListener != null) mActivityListener.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The view takes the key first; with a null event, as the activity listener sends, it always
	 * does. Keys it leaves, such as BACK, get the activity's own handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_lordedor_office, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.lordedor_viewer_menu_preference) {
			// No result is read back; onResume applies any changed options when the user returns.
			startActivity(new Intent(this, HwpViewerPreferenceActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
