/*
 * Runs a three-step task on a new plain thread. onPreExecute and onPostExecute are posted to the
 * activity's UI thread through BaseActivity.safeRunOnUiThread, and doInBackground runs on the
 * worker thread. Subclasses override the hooks, and without an activity only doInBackground runs.
 * onPreExecute is posted but not awaited, so doInBackground may start before it.
 */
package ru.talvovan.saharprom.utils;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.network.RVS;

public class AsyncTaskEx {

	protected Void doInBackground(Void... params){
		//this method is redefined
		return null;
	};
	
	protected void onPostExecute(Void result){
		//this method is redefined
	};
	
	protected void onPreExecute() {
		//this method is redefined
	}
	
	
	public BaseActivity activity;
	public void executeTaskEx() {
		new Thread(getInnerRunnable()).start();
	}
	
	public Runnable getInnerRunnable() {
		return new Runnable(){

			@Override
			public void run() {
				//onPre
				if (activity != null) {
					BaseActivity.safeRunOnUiThread(activity, new Runnable() {
						@Override
						public void run() {
							RVS.logForDevelopment("MARKSTEST", "executeTaskEx before onPreExecute");
							onPreExecute();
							RVS.logForDevelopment("MARKSTEST", "executeTaskEx after onPreExecute");
						}
					});
				}
				//do
				RVS.logForDevelopment("MARKSTEST", "executeTaskEx before doInBackground");
				// Its return value is discarded.
				doInBackground();
				RVS.logForDevelopment("MARKSTEST", "executeTaskEx after doInBackground");
				//onPost
				if (activity != null) {
					BaseActivity.safeRunOnUiThread(activity, new Runnable() {
						@Override
						public void run() {
							RVS.logForDevelopment("MARKSTEST", "executeTaskEx before onPostExecute");
							// Always receives null, whatever doInBackground returned.
							onPostExecute(null);
							RVS.logForDevelopment("MARKSTEST", "executeTaskEx after onPostExecute");
						}
					});
				}
			}
			
		};
		
	}
}
