/*
 * Callback for an asynchronous job's outcome: success with result, failure, or cancellation.
 */
package alarmfilter;

public interface ResultCallback<T> {
	public void onSuccess(T result);
	public void onFailure();
	public void onCancel();
}
