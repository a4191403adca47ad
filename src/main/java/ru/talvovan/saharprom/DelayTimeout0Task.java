/*
 * Runnable whose run method prints one fixed marker line to standard output.
 */
package ru.talvovan.saharprom;

class DelayTimeout0Task implements Runnable {

		final TestActivity activity;
	
		public DelayTimeout0Task(final TestActivity _activity) {
			activity = _activity;
		}

		public void run() {
			System.out.println("DELAY TIMEOUT 0");
		}
}
