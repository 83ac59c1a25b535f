/*
 * Fetches usernames matching a query off the UI thread and passes the list to the activity that
 * started the task. The activity is held only weakly, so a discarded activity is not kept alive.
 * When it is gone, the fetch and the delivery are both skipped.
 */
package app.comm;

import android.os.AsyncTask;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.AssignToActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class AssignToLoadTask extends AsyncTask<String, Void, List<String>>{
	
	WeakReference<AssignToActivity> activityRef;
	
	public AssignToLoadTask(AssignToActivity activity){
		activityRef = new WeakReference<AssignToActivity>(activity);
	}
	
	@Override
	protected List<String> doInBackground(String... params) {
		// Stays null when the activity is gone or the query is null, and onUsernamesLoaded then
		// receives that null.
		List<String> result = null;
		if(activityRef.get() != null) {
			MainApplication application = (MainApplication)activityRef.get().getApplication();
			String query = params[0];
			if(query != null)
				result = application.fetchUsernames(query);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(List<String> result){
		super.onPostExecute(result);
		if(activityRef.get() != null)
			activityRef.get().onUsernamesLoaded(result);
	}
	
	@Override
	protected void onCancelled(){
		super.onCancelled();
	}
}
