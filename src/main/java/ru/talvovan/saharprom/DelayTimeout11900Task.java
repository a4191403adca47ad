/*
 * Runnable whose run method prints one fixed marker line to standard output, nothing else.
 */
package ru.talvovan.saharprom;

class DelayTimeout11900Task implements Runnable {

		final TestActivity activity;
	
		public DelayTimeout11900Task(final TestActivity _activity) {
			activity = _activity;
		}

		public void run() {
			System.out.println("DELAY TIMEOUT 11900");
		}
}
