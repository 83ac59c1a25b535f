/*
 * A package-private Runnable whose run method returns immediately, doing nothing.
 */
package app.comm;

class PendingTask implements Runnable {

	@Override
	public void run() {
	}
}
