/*
 * Shows the server's investigations in a list fragment. A spinner chooses between all
 * investigations and the user's own. loadInvestigations runs a worker thread that calls
 * app.fetchExports with one of two GUIDs. The thread posts the result or an error to
 * messageHandler, tagged with a generation number. On the main thread, the handler copies the
 * result into the investigations list that backs the adapter, or shows an empty-view text instead.
 * isLoading allows one fetch at a time, and loadGeneration drops late replies from fetches that a
 * newer one has replaced. The filter choice is kept as a flag on the current server and saved
 * through ServerStore.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.siemens.siveillancevms.R;

import alarmfilter.ServerStore;


import logging.Logger;

import callbacks.RefreshListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

public class InvestigationsFragment 
	extends ScrollableListFragment
{
	private static final String TAG = InvestigationsFragment.class.getSimpleName();
	private MainApplication app = null;
	private MainApplication.ConnectionSession userInfo;
	
	/**
	 * The adapter is built on this exact list in onActivityCreated, so it must be changed in place and never
	 * reassigned.
	 */
	private List<app.model.ServerInfo> investigations = new ArrayList<>();
	private String allInvestigationsGuid = "00000000-0000-0000-0000-000000000000";
	/**
	 * fetchExports gets this GUID only when the session can view others' investigations and the
	 * current server has FLAG_MY_INVESTIGATIONS; otherwise it gets allInvestigationsGuid.
	 */
	private String myInvestigationsGuid = "A3B9C5FB-FAAD-42C8-AB73-B79D6FFFDBC1";
	
	private SSLContext sslContext = null;
	
	InvestigationAdapter adapter;
	
	SwipeRefreshLayout refreshLayout = null;
	/**
	 * Set only in loadInvestigations. It is cleared when the handler gets a finish or error
	 * message, when the filter changes while the loading layout is visible, and when the fragment
	 * becomes hidden.
	 */
	private boolean isLoading = false;
	/**
	 * Bumped once per started fetch and sent as arg1. For example, fetch 1 is cancelled by a
	 * filter change and fetch 2 starts, so loadGeneration is 2; a reply with arg1 1 is then
	 * ignored by the handler.
	 */
	private int loadGeneration = 0;
	private FilterSpinner filterSpinner = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.investigations_list_layout, container, false);
		setLoadingLayout((LoadingLayout) rootView.findViewById(R.id.loading));
		
		filterSpinner = ((FilterSpinner)rootView.findViewById(R.id.my_investigations_selector));
		final ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view, 
                getResources().getStringArray(R.array.my_investigations_selector));
        typeAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        
        // Position 1 is the default, and it stays when the spinner is hidden or no current server
        // exists.
        filterSpinner.setLastSelectedTypePosition(1);

        // Attaching the adapter to the spinner
        if ((userInfo != null) && !userInfo.canViewOthersInvestigations()) {
        	filterSpinner.setVisibility(View.GONE);
        }
        else {
        	if(ConnectionManager.getCurrentServer() != null) {
        		// Position 1 matches the flag the filter listener sets when position 1 is chosen,
        		// so the saved choice comes back for this server.
        		filterSpinner.setLastSelectedTypePosition(ConnectionManager.getCurrentServer().
                    hasFlag(ServerInfo.FLAG_MY_INVESTIGATIONS) ? 1 : 0);
        		filterSpinner.configure(filterSelectedListener, typeAdapter);
        	}
        }
        
        // The request cancelled by cancelRequest is matched through this callback object, so a
        // filter change or hiding the fragment stops that request.
        loadingCallback = new RefreshListener()
        {
			@Override
			public void onRefresh() {
        		showEmptyMessage(false);
			}
        };
		
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.investigationsRefreshLayout);
        if(refreshLayout != null)
        {
        	refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
        	{
				@Override
				public void onRefresh() 
				{
					Logger.debug(TAG, "Refresh investigations...");
					// If a fetch is already running, this call does nothing. The refresh spinner
					// is stopped at once either way, and results arrive later through
					// messageHandler.
					loadInvestigations();
					refreshLayout.setRefreshing(false);	
					clearEmptyView();
				}
        	});
        }
				
		return rootView;
	}
	
	private AdapterView.OnItemSelectedListener filterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
        	
        	// Cancel search if still running
            if(!getUserVisibleHint())
            	return;

            // A visible loading layout means a request is in flight. Clearing isLoading after
            // cancelling lets the delayed reload below start a new fetch.
            if(getLoadingLayout() != null && getLoadingLayout().isVisible()) {
            	enableViews();
                MainApplication.serverClient.cancelRequest(loadingCallback);
                isLoading = false;
            }

            // Allow spinner animation to complete before updating
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	ServerInfo currentServer = ConnectionManager.getCurrentServer();
                	disableViews();
                    if(currentServer != null)
                	{
                        // Position 1 stands for the user's own investigations and position 0 for
                        // all of them.
                        currentServer.setFlag(ServerInfo.FLAG_MY_INVESTIGATIONS, position == 1);

                        // Filter setting still must be stored in order to keep the selected filter until the end of session
                        ServerStore serverStore = new ServerStore(app);
                        serverStore.update(currentServer);
                        serverStore.save();
                	}
                	
                	// Skips the reload if another load started during the 400 ms delay or if getUserVisibleHint()
                	// no longer holds.
                	if (!isLoading && getUserVisibleHint())
                	{
                		investigations.clear();
                		adapter.notifyDataSetChanged();
                		loadInvestigations();
                	}
                }
            }, 400);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

	
	/**
	 * Starts one background fetch at a time. It does nothing while isLoading is set, without a
	 * connection, or without a session. isLoading is cleared by the handler, by a filter change or
	 * by setUserVisibleHint(false).
	 */
	public void loadInvestigations()
	{
		if(this.isLoading)
			return;
		
		if (ConnectionManager.isAnyConnected() && userInfo != null)
		{
			this.isLoading = true;
			// The local copy keeps this fetch's generation for all of its messages, even if
			// loadGeneration moves on meanwhile.
			final int generation = ++loadGeneration;
			// The list is emptied on the main thread before the worker starts. The worker never
			// touches the shared list.
			investigations.clear();
			adapter.notifyDataSetChanged();
			disableViews();
			clearEmptyView();
			new Thread("Thread for pulling investigations") {
				@Override
				public void run() {
					try {
		        		List list;
		        		Logger.debug(TAG, "Fetching investigations...");
		        		
		        		if(userInfo.canViewOthersInvestigations() && ConnectionManager.getCurrentServer().hasFlag(ServerInfo.FLAG_MY_INVESTIGATIONS))
		        			list = app.fetchExports(myInvestigationsGuid, false);
		        		else
		        			list = app.fetchExports(allInvestigationsGuid, false);
		        		
		        		// A null result is reported the same way as an exception: the error text
		        		// is shown and isLoading is cleared.
		        		if (list == null)
		        		{
		        			messageHandler.obtainMessage(MESSAGE_LOAD_ERROR, generation, 0).sendToTarget();
		        			return;
		        		}
		        		Logger.info(TAG, "Investigations Loaded... " + list.size());
		        		
		        		// Results go into a new list, so the adapter's list is only changed by the
		        		// handler on the main thread.
		        		List<app.model.ServerInfo> loaded = new ArrayList<>();
		        		for (int index = 0; index < list.size(); index++)
		        			loaded.add((app.model.ServerInfo) list.get(index));
		        		
	                    messageHandler.obtainMessage(MESSAGE_LOAD_FINISHED, generation, 0, loaded).sendToTarget();
					} catch (Exception e) {
						messageHandler.obtainMessage(MESSAGE_LOAD_ERROR, generation, 0).sendToTarget();
					}finally{
	                    // Runs after every path of the worker, including the null return and the
	                    // catch.
	                    enableViews();
					}
				}
			}.start();
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		((MainSpinnerActivity)this.getActivity()).pauseCommunication();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when the fragment is the one shown, so hidden pages do not fetch on resume.
		if (getUserVisibleHint())
			loadInvestigations();
		
		((MainSpinnerActivity)this.getActivity()).resumeCommunication();
	}
	
	/**
	 * true shows the no-investigations text. false shows the error text when any connection
	 * exists, or the no-connection text otherwise.
	 */
	private void showEmptyMessage(boolean noInvestigations)
	{
		// Calls that come in after getView() returns null are dropped.
		if(getView() == null)
			return;
		
		TextView tv = ((TextView)getView().findViewById(android.R.id.empty));
		StringBuilder sb = new StringBuilder();
		if(noInvestigations) {
			sb.append(getString(R.string.error_no_investigations));
			sb.append("\n");
			sb.append(getString(R.string.swipe_to_refresh));
		}
		else if(ConnectionManager.isAnyConnected()) {
			sb.append(getString(R.string.error_text_investigations));
			sb.append("\n");
			sb.append(getString(R.string.swipe_to_refresh));
		}
		else
			sb.append(getString(R.string.error_text_NoConnection));
		tv.setText(sb);
        
		getView().setBackgroundResource(R.drawable.tiled_background);
	}
	
	private void clearEmptyView()
	{
		if(getView() == null)
			return;
		
		TextView tv = ((TextView)getView().findViewById(android.R.id.empty));
		tv.setText("");
	}
	
	/**
	 * Being shown starts a load. Being hidden cancels a running request but does not bump
	 * loadGeneration, so a reply from that fetch that still arrives is applied unless a newer load
	 * has started.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			loadInvestigations();
		}
		else
		{
			if (isLoading)
			{
				MainApplication.serverClient.cancelRequest(loadingCallback);
			    isLoading = false;
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A row whose uuid is null does not open details; tapping it starts a reload instead.
		if (investigations.get(position).getUuid() != null){
			// With a drawer layout, the details fragment replaces the content pane and gets the
			// item under "investigation". Without one, a separate activity gets it under
			// "investigationItem".
			if(((MainSpinnerActivity)getActivity()).hasDrawerLayout()){
				((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).closeDrawers();
				Bundle bundle = new Bundle();
				bundle.putSerializable("investigation", investigations.get(position));	                		
				Fragment detailsFragment = new InvestigationDetailsFragment();
				detailsFragment.setArguments(bundle);
				getFragmentManager().beginTransaction().
				replace(R.id.mainDrawerActivityContent, detailsFragment).commit();
				}
			else{
				startActivity(new Intent().putExtra("investigationItem", investigations.get(position)).setAction(Intent.ACTION_VIEW).
						setClass(getActivity(), InvestigationDetailsActivity.class));	
			}
		}else{
			loadInvestigations();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Lets the spinner redraw for the new configuration, which is delivered to this fragment
		// without recreating it.
		filterSpinner.refresh();
	}
	
    /**
     * Binds each ServerInfo row to a name, a state and a modified time, and reuses convertView
     * when one is given.
     */
    public class InvestigationAdapter
    	extends ArrayAdapter<app.model.ServerInfo>
    {
    	private Context context;
        public InvestigationAdapter(Context context, int textViewResourceId, List<app.model.ServerInfo> items)
        {
            super(context, textViewResourceId, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
        	app.model.ServerInfo curInfo = getItem(position);
            if (view == null) 
            {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.investigation_list_row, null);
            }
            
            if (curInfo != null) 
            {
            	TextView investigationName = (TextView) view.findViewById(R.id.investigationName);
                if (investigationName != null)
                	investigationName.setText(curInfo.getName());
                
                TextView investigationState = (TextView) view.findViewById(R.id.investigationState);
                if (investigationState != null)
                {
                	// InProgress is shown highlighted
                	investigationState.setTextColor(curInfo.getState().equalsIgnoreCase("InProgress") ? getResources().getColor(R.color.tint_color) : getResources().getColor(R.color.descrcolor));
                	
                	// The raw state text is looked up as a string resource name in this package.
                	// When no such resource exists, the id is 0 and the state text is left
                	// unchanged.
                	int resourceId = getResources().getIdentifier(curInfo.getState(), "string", context.getPackageName());
                	
                	if (resourceId != 0)
                		investigationState.setText(getString(resourceId));
                }
            	
                TextView investigationDate = (TextView) view.findViewById(R.id.investigationModifiedAt);
                if (investigationDate != null)
                {
                	DateFormat formatter;
                	// A short date and a medium time, formatted in the device's default time zone.
                	// The formatter is built again for every row.
                	formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                	formatter.setTimeZone(TimeZone.getDefault());
                	investigationDate.setText(formatter.format(curInfo.getUpdateTime()));
                }
            }
            return view;
        }

    }
    
    private Handler messageHandler = new Handler()
    {
            @Override
            public void handleMessage(Message msg) {

                // A finish or error message is handled only if its arg1 equals the current
                // loadGeneration. MESSAGE_LOAD_STARTED skips that check.
                if (msg.what != MESSAGE_LOAD_STARTED && msg.arg1 != loadGeneration)
                    return;
                switch (msg.what)
                {
                    case MESSAGE_LOAD_FINISHED:
                        // The list is replaced in place, because the adapter was built on this
                        // same list object.
                        investigations.clear();
                        investigations.addAll((List<app.model.ServerInfo>) msg.obj);
                        adapter.notifyDataSetChanged();
                        if(refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        isLoading = false;
                        // An empty result shows the no-investigations text, which includes the
                        // swipe-to-refresh hint.
                        if(investigations.size()==0){
	                        showEmptyMessage(true);
                        }
                        break;
                    case MESSAGE_LOAD_ERROR:
                        showEmptyMessage(false);
                        if(refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        isLoading = false;
                        break;
                    case MESSAGE_LOAD_STARTED:
                        showEmptyMessage(false);
                        break;
                }
            }

    };
       
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
    	// The divider goes with the filter spinner, which onCreateView hides on the same
    	// permission check.
    	if ((userInfo != null) && !userInfo.canViewOthersInvestigations()){
    		((View)getView().findViewById(R.id.divider)).setVisibility(View.GONE);
    	}
        // Built on the investigations field itself, so results copied in by the handler show up
        // once notifyDataSetChanged runs.
        adapter = new InvestigationAdapter(getActivity(), R.id.title, this.investigations);
        setListAdapter(adapter);
        registerForContextMenu(getListView());
        addScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            /**
             * If the list is empty or its first element is completely visible, enable pull to refresh. Otherwise disable it.
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = true;
                // With no children, pull to refresh stays enabled. For example, if item 0 is first
                // but its top is at -12 after a small scroll, refresh is disabled.
                if(view != null && view.getChildCount() > 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = firstVisibleItem == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                refreshLayout.setEnabled(enable);
            }
        });
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Runs before onCreateView, so the session is already there for the spinner visibility
		// check.
		app = (MainApplication)getActivity().getApplication(); 
		if (app != null)
		{
			userInfo = app.getConnectionSession();
			if ((userInfo != null) && userInfo.isSecureConnection())
			{
				try{
					// Passing nulls to init uses the platform's default key and trust managers. A
					// failure is only logged.
					sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, null, null);
				}catch (Exception ex){
					Logger.error(TAG,  "Exception while initializing Trusted SSLContext...",ex);
				}
			}
		}
	}
	
	/**
	 * Values for msg.what. The worker thread puts the load generation in arg1.
	 */
	private static final int MESSAGE_LOAD_STARTED = 0;
	private static final int MESSAGE_LOAD_FINISHED = 2000;
	private static final int MESSAGE_LOAD_ERROR = 2002;

}
