package ru.talvovan.saharprom.utils;

import android.os.AsyncTask;

public class AsyncTaskWithValidate extends AsyncTask<Void, Void, Void> {

	/**
	 * Subclasses override this to say whether their activity may still be used; the base value is
	 * always true.
	 */
	public boolean isVisualActivityValid() {
		return true;
	}
	
	protected Void doInBackground(Void... params){
		//this method is redefined
		return null;
	};
}
