package app.comm;

import app.model.CameraModels;
import app.model.RelatedCamera;
import alarmfilter.ServerAddress;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import core.ExportObserver;
import common.ExportResult;
import logging.Logger;
import callbacks.ErrorCallback;
import callbacks.ResultCallback;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for racing multiple connection threads against each other to see who
 * gets into a SUCCESS RESULT first. Usually there are multiple addresses available for a server,
 * and the threads will connect to them in parallel.
 * 
 */
public class ConnectionRacer {

	/**
	 * Log lines from the racer and from its threads share this one tag.
	 */
	private static final String TAG = RaceThread.class.getCanonicalName();

	private MainApplication app;
	private ServerInfo server;
	private Collection<RaceThread> threads; //All threads active in this race

	private int threadCount; //Holds the number of threads in this race
	/**
	 * Counts listener calls, including those with a null result, and is read when deciding whether
	 * to fall back.
	 */
	private AtomicInteger finishedCount = new AtomicInteger(); //Holds the number of finished threads in this race

	/**
	 * Holds the last kept non-OK result. A later kept result overwrites an earlier one.
	 */
	private RaceResult pending; //Fallback non-success result
	private RaceResult selected; //Selected result

	private boolean connected = false;

	/**
	 * Creates a new racer
	 * 
	 * @param app main application instance
	 * @param server target server instance
	 */
	public ConnectionRacer(MainApplication app, ServerInfo server) {
		this.app = app;
		this.server = server;
	}

	/**
	 * Runs on the race threads through the listener. The first OK result that passes the server id
	 * check becomes selected. After that, every later result is released unused.
	 */
	private void handleResult(RaceResult result) {

		//Check if this is a success result
		if (result.isOk() && selected == null) {

			//Update server id if needed
			String serverId = (String) result.getResponse().getProperties().get("ServerId");
			// An empty or missing id in the response is accepted. A known id that differs,
			// ignoring case, drops this OK result without storing it.
			if (serverId != null && !serverId.equals("")) {
				if (server.getServerId() == null || server.getServerId().equals(""))
					server.setServerId(serverId);
				else if (!server.getServerId().equalsIgnoreCase(serverId)) {
					release(result);
					return;
				}
			}

			//Update address list if needed
			if (result.getResponse().getRelatedCameras().size() > 0 && server.isUpdateAllowed()) { //Use first related camera item
				RelatedCamera item = result.getResponse().getRelatedCameras().get(0);
				final int count = item.getChildren().size();
				ArrayList<String> urls = new ArrayList<String>(count);
				for (int i = 0; i < count; i++) { //Get all the connection strings
					String url = item.getChildren().get(i).getProperty("ConnectionString");
					if (url != null && !url.equals(""))
						urls.add(url);
				}
				ArrayList<ServerAddress> addresses = ServerInfo.parseAddresses(urls);
				// Connection strings that do not parse are dropped. An empty parse leaves the
				// current addresses as they were.
				if (addresses.size() > 0) //Set only if there is at least one valid address
					server.setAddresses(addresses);
			}

			//Store result
			selected = result;
			if (pending != null)
				release(pending);

		} else {

			//Classify the error: some are kept as a fallback result, the others are discarded
			switch (result.getResponse().getStatusCode()) {

				// These status codes are kept as the fallback result.
				case 1010:
				case 1011:
				case 1012:
				case 1013:
				case 1014:
					keep(result);
					break;

				case 9998:
					keep(result);
					break;

				//Something else
				default:

					//Cancel the client
					result.getClient().cancel();

					//Release resources
					result.getSession().close();
					break;
			}

			//Once all threads have finished without a selection, fall back to the kept result
			if (selected == null) {
				// Only reached while handling a non-null result. The count already includes the
				// reporting thread. A thread that ends without reporting keeps the count below
				// threadCount, so no fallback is chosen.
				if (finishedCount.get() == threadCount && pending != null)
					selected = pending;
			}
		}
	}

	private void release(RaceResult result) {
		result.getClient().cancel();
		result.getSession().close();
	}

	private void keep(RaceResult result) {
		if (pending != null)
			release(pending);
		pending = result;
	}

	/**
	 * Indicates if this racer is still running
	 * 
	 * @return Returns TRUE, if the racer is running; otherwise returns FALSE
	 */
	public boolean isRunning() {
		// Returns false before startRace runs or when the address list was empty. Otherwise it
		// returns true while any thread is still alive.
		if (threads == null)
			return false;
		else {
			boolean bRunning = false;
			for (RaceThread item : threads) {
				if (item.isAlive()) {
					bRunning = true;
					break;
				}
			}
			return bRunning;
		}
	}

	/**
	 * Gets the result of this racer
	 * 
	 * @return Returns a RaceResult object containing the result, if this racer completed; otherwise returns null
	 */
	public RaceResult getSelected() {
		return selected;
	}

	/**
	 * Gets the server id this racer is running for
	 * 
	 * @return The server id this racer is running for
	 */
	public String getServerId() {
		return server.getServerId();
	}

	/**
	 * Starts this racer
	 * 
	 * @return Returns an ExportResult NOT NULL instance indicating the error, if the start has failed
	 */
	public ExportResult startRace() {

		//Get the base URL of each address
		Collection<String> addresses = server.getConnectionUrls();
		// Set before any thread starts, so the callbacks compare against the full count.
		threadCount = addresses.size();

		//Validate
		if (threadCount == 0)
			return new ExportResult(2);

		//Spawn one thread per address; the result becomes available through getSelected()
		threads = new ArrayList<ConnectionRacer.RaceThread>();
		for (String address : addresses) {
			RaceThread thread = new RaceThread(app, server, address, new RaceListener() {
				@Override
				public void onResult(RaceResult result) {
					// Incremented before handleResult, so the last thread's own result counts
					// toward the fallback check.
					finishedCount.incrementAndGet();
					if (result != null && getSelected() == null)
						handleResult(result);
					else if (result != null)
						release(result);
					else if (getSelected() == null && finishedCount.get() == threadCount && pending != null)
						selected = pending;
				}
			});
			thread.start();
			threads.add(thread);
		}
		return null;
	}

	/**
	 * Describes the result of one thread that tries to connect to one of the URLs
	 */
	public class RaceResult {

		private ServerConnection session;
		private ExportObserver client;
		private CameraModels response;
		private String address;

		public RaceResult(String address, CameraModels response, ExportObserver client, ServerConnection session) {
			this.address = address;
			this.response = response;
			this.client = client;
			this.session = session;
		}

		/**
		 * Gets the client used in the race
		 * 
		 * @return The ExportObserver instance associated to this result
		 */
		public ExportObserver getClient() {
			return client;
		}

		/**
		 * Gets the server connection used in the race
		 * 
		 * @return The ServerConnection instance associated to this result
		 */
		public ServerConnection getSession() {
			return session;
		}

		/**
		 * Response obtained from the server
		 * 
		 * @return The CameraModels instance associated to this result
		 */
		public CameraModels getResponse() {
			return response;
		}

		/**
		 * The address this thread is connecting to
		 * 
		 * @return The address associated to this result
		 */
		public String getAddress() {
			return address;
		}

		/**
		 * Indicates if response is successful
		 * 
		 * @return Returns TRUE, if the response is successful; otherwise returns FALSE.
		 */
		public boolean isOk() {
			// The response is never null here, because notifyResult builds a result only for a
			// non-null response. The status must equal "OK", ignoring case.
			return response.getStatus().compareToIgnoreCase("OK") == 0;
		}
	}

	/**
	 * Handles the actual connection to one address of the server
	 */
	private class RaceThread extends Thread {

		private MainApplication app;
		private ServerInfo server;
		private String address;
		private RaceListener listener;

		public RaceThread(MainApplication app, ServerInfo server, String address, RaceListener listener) {
			super("RaceConnectionThread[" + address + "]");
			this.address = address;
			this.app = app;
			this.server = server;
			this.listener = listener;
		}

		/**
		 * A null response reaches the listener as null. The shared connected flag is set by the
		 * first OK response from any thread.
		 */
		private void notifyResult(CameraModels response, ExportObserver client, ServerConnection session) {
			RaceResult result = null;
			if (response != null) {
				result = new RaceResult(address, response, client, session);
				if (!connected && result.isOk())
					connected = true;
				listener.onResult(result);
			} else
				listener.onResult(null);
		}

		@Override
		public void run() {

			Logger.info(TAG, "Connecting to " + address);
			try {

				//Initialize communication alias and URL
				String commAlias = "/" + app.getCommunicationAlias() + "/Communication";
				// A malformed address throws MalformedURLException, which is an IOException. The
				// thread then logs it and ends without notifying, so the racer never counts it as
				// finished.
				URL communicationURL = new URL(address);

				//Create the client and the server connection
				final ExportObserver client = new ExportObserver(app, communicationURL, app.getCommunicationAlias(), app.createNotificationCallback(), true);
				client.setBackground(true);
				final ServerConnection connection = new ServerConnection(app, new URL(address), server, commAlias, client.cipher);

				//Connect and wait for callback
				client.connect(new ResultCallback() {
					@Override
					public void onResult(CameraModels result) {
						notifyResult(result, client, connection);
					}
				}, new ErrorCallback() {
					@Override
					public void onError(CameraModels result) {
						notifyResult(result, client, connection);
					}
				});

			} catch (IOException e) {
				Logger.info(TAG, "IOException in RaceConnection for thread " + this);
			}
		}
	}

	/**
	 * Handles results of racing connection threads
	 */
	private interface RaceListener {

		/**
		 * Handles the result of one race thread
		 * 
		 * @param result result for the specific thread or NULL if no response was received
		 */
		public void onResult(RaceResult result);
	}
}
