/*
 * Placeholder screen that, when it is created, registers with a worker fragment and asks it for
 * its web socket client. When a web socket message other than "42" arrives, it starts
 * ApplicationLoader, marked as coming from the viewer, with the intent's "dl_url" as the app id.
 * The three task callbacks are empty.
 */
package com.jalvora.id_638564403804898758;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalvora.id_638564403804898758.application.util.Response;
import com.jalvora.id_638564403804898758.application.util.WorkerFragmentApplication;

public class EmptyAppActivity extends AppCompatActivity implements
		WorkerFragmentApplication.TaskCallback,
		WorkerFragmentApplication.WebSocketCallBacks {

	private WorkerFragmentApplication mWorkerFragment;
	private String activityClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_app_message);

		if (mWorkerFragment == null) {
			mWorkerFragment = getWorkerFragment();
		}

		// Kind of activity that opened this screen
		activityClass = getIntent().getStringExtra("class");
		connectWebSocket();

	}


	/**
	 * Looking up by tag reuses a fragment already in the manager; callbacks are set every time so
	 * they point at this activity.
	 */
	private WorkerFragmentApplication getWorkerFragment() {
		FragmentManager fm = getFragmentManager();
		// Try to find the worker fragment
		WorkerFragmentApplication workerFragment = (WorkerFragmentApplication) fm.findFragmentByTag("worker_fragment");
		// If no fragment, create it
		if (workerFragment == null) {
			workerFragment = WorkerFragmentApplication.getInstance();
			workerFragment.onAttach((Context) this);
			// commit is asynchronous, so the fragment may not be added yet when it is returned.
			fm.beginTransaction().add(workerFragment, "worker_fragment").commit();
		}
		workerFragment.setWorkerCallbacks(this);
		workerFragment.setWebSocketCallBack(this);
		return workerFragment;
	}

	private void connectWebSocket() {
		// Called for its effect on the worker; the returned client is not kept.
		mWorkerFragment.getWebSocketClient();
	}

	/**
	 * The three task callbacks do nothing; they exist only to satisfy the interface.
	 */
	@Override
	public void onPostExecute(Response[] responses, int kindOfDownload) {

	}

	@Override
	public void onSimpleStringPostExecute(String[] receivedString, String fragmentTag) {

	}

	@Override
	public void onSimplePostRequestPostExecute(Response response, String fragmentTag) {

	}

	@Override
	public void onWebSocketMessageReceived(String message) {
		// Messages equal to "42" are ignored; any other message launches the loader.
		if (!message.equals("42")) {
			Class<?> activity = null;
			// Every branch currently selects ApplicationLoader.
			if (activityClass.equals("grid")) {
				activity = ApplicationLoader.class;
			} else if (activityClass.equals("sliding")) {
				activity = ApplicationLoader.class;
			} else {
				activity = ApplicationLoader.class;
			}
			Intent i = new Intent(this, activity);
			// Tells the loader it was started from the viewer flow, and which app to open again.
			i.putExtra("from_viewer", true);
			i.putExtra("app_id", getIntent().getStringExtra("dl_url"));
			startActivity(i);
		}
	}
}
