/*
 * AsyncTask adding an isVisualActivityValid hook that returns true by default.
 */
package ru.talvovan.saharprom.utils;

import android.os.AsyncTask;

public class AsyncTaskWithValidate<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public boolean isVisualActivityValid() {
		return true;
	}
	
	protected Result doInBackground(Params... params){
		//this method is redefined
		return null;
	};
}
