/*
 * Holds the process-wide state of a video-surveillance client and fronts its one live server
 * connection. validateServer races a server's candidate addresses, adopts the winning client and
 * session, and creates a ConnectionSession. login or the second-step PIN then fills that session's
 * user properties, which answer nearly every supports* check. Most fetch and request methods pass
 * the static serverClient a callback that writes into a one-slot array and then return that slot,
 * so each result is whatever the callback stored before the request call returned. Video channels
 * live in videoChannels with per-channel frame queues, and settings persist in one private
 * SharedPreferences file read by onCreate and loadPreferences.
 */
package com.velvoza.mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.velvoza.mobile.ux.AlarmsFragment;
import com.velvoza.mobile.ux.BannerScrollView;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.RecentHistoryDialog;
import com.velvoza.mobile.ux.utils.AppLifecycleObserver;
import com.siemens.siveillancevms.R;

import addressbook.AddressBookQuery;
import addressbook.AddressBookResult;

import app.analytics.AnalyticsTracker;
import app.bookmarks.BookmarkFilterItem;

import banner.Banner;

import callbacks.ErrorCallback;
import callbacks.FrameListener;
import callbacks.NotificationCallback;
import callbacks.ResultCallback;

import core.ExportObserver;
import common.ExportResult;
import logging.Logger;
import core.Recording;
import core.SequenceRecord;

import alarmfilter.AlarmFilter;
import alarmfilter.EventFilter;
import alarmfilter.FilterItemList;
import alarmfilter.ItemPage;
import data.LogoDownloadTask;
import alarmfilter.ServerStore;
import alarmfilter.UrlLauncher;

import app.ui.ViewUtils;

import alarms.AlarmFilterItem;

import app.manager.BiometricFlowListener;
import helpers.Holder;
import app.manager.LocaleMapper;

import app.model.CameraModels;
import app.model.CameraModels.CameraGroup;
import app.model.CameraModels.CameraItem;
import app.model.RelatedCamera;
import app.model.VideoFrame;
import app.model.VideoStream;

import push.PushMessage;
import push.PushSender;

import app.comm.Command;
import app.comm.ConnectionRacer;
import app.comm.ServerConnection;

import smartmap.MapData;
import mobile.map.MapDataProvider;

import mobile.map.TileSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;

/**
 * Application subclass, so one instance exists per process and is created before any activity.
 * onCreate fills the static appContext, applies the saved language and sets up push, analytics and
 * lifecycle state; every preference read or written here goes to the same private preferences
 * file.
 */
public class MainApplication extends Application {
    /**
     * Set in onCreate from the oem_enabled boolean resource. validateServer skips the address-book
     * retry while it is true. It is static so code without an application instance can read it.
     */
    public static boolean oemEnabled;

    /**
     * Filled once in onCreate. getStringLocaleEN and isPictureInPictureAllowed read it directly,
     * so they only work after onCreate has run.
     */
    private static Context appContext;

    /**
     * Orders items by type string first and by display name second, so all items of one type stay
     * together. Names compare by locale rules rather than by character code: with a Collator
     * 'apple' sorts before 'Banana', while String.compareTo would put 'Banana' first because 'B'
     * has a lower code than 'a'.
     */
    private static class CameraNameComparator implements Comparator<CameraItem> {
        /**
         * The Collator takes Locale.getDefault() when it is created, which is when the application
         * object is built, so a later applyLocale does not change this ordering.
         */
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(CameraItem o1, CameraItem o2) {
            // Types compare with the case-sensitive String.compareTo, so for example 'Camera'
            // precedes 'View' and a lowercase type would sort after every capitalized one.
            if (!o1.getType().equals(o2.getType()))
                return o1.getType().compareTo(o2.getType());
            return this.collator.compare(o1.getName(), o2.getName());
        }
    }

    /**
     * Case-insensitive name order used only for the root view folder's children in buildViewMap;
     * unlike CameraNameComparator it ignores the type.
     */
    private static int compareByName(RelatedCamera item1, RelatedCamera item2) {
        return item1.getName().compareToIgnoreCase(item2.getName());
    }

    /**
     * Depth-first search returning the first element whose type equals type, testing each element
     * before descending into its children. Returns null when nothing in the tree matches. type
     * must not be null, since equals is called on it.
     */
    public RelatedCamera findItemByType(List<RelatedCamera> elements, String type) {
        RelatedCamera search = null;
        for (RelatedCamera element : elements) {
            if(type.equals(element.getType())) {
                return element;
            }
            // getChildren() is dereferenced here, so every element must return a list, possibly
            // empty; leaves are skipped without recursion.
            if (element.getChildren().size() <= 0) {
                continue;
            }
            search = findItemByType(element.getChildren(), type);
            // Stops at the first hit found in a subtree. A miss leaves search null and the loop
            // moves on to the next sibling, so null is returned only when no branch matched.
            if (search != null) break;
        }
        return search;
    }

    /**
     * Same depth-first walk as findItemByType but matched on name. It returns a new list of the
     * matched node's children, so callers may change that list without changing the tree. Example:
     * toAccessEvent asks for the node named RelatedCameras and gets its camera children.
     */
    public ArrayList<RelatedCamera> findChildrenByName(List<RelatedCamera> elements, String name) {
        ArrayList<RelatedCamera> search = null;
        for (RelatedCamera element : elements) {
            if(name.equals(element.getName())) {
                // A matched node with no children yields an empty list, which callers can tell
                // apart from null, meaning no node had that name.
                return new ArrayList<>(element.getChildren());
            }
            if (element.getChildren().size() <= 0) {
                continue;
            }
            search = findChildrenByName(element.getChildren(), name);
            if (search != null) break;
        }
        return search;
    }

    private static final String logTag = MainApplication.class.getSimpleName();

    public static boolean pushRegistered = false;

    public static boolean debugMode = false;

    public static boolean offlineMode = false;

    public static boolean authenticationPending = false;

    public static boolean logoutPending = false;

    public static boolean skipStartupAuthentication = false;

    public static boolean automaticConnectionHidden = false;

    /**
     * Name-matching twin of findItemByType: the first node named name, searched depth-first, or
     * null. Unlike findChildrenByName it returns the node itself, children included; toAccessEvent
     * uses it for the AccessControlCredentialHolders node.
     */
    public RelatedCamera findCredentialHolders(List<RelatedCamera> elements, String name) {
        RelatedCamera search = null;
        for (RelatedCamera element : elements) {
            if (name.equals(element.getName())) {
                return element;
            }
            if (element.getChildren().size() <= 0) {
                continue;
            }
            search = findCredentialHolders(element.getChildren(), name);
            if (search != null) {
                break;
            }
        }
        return search;
    }

    /**
     * Always TRUE, so isPushFeatureEnabled depends only on the oem_enabled resource.
     */
    private static final Boolean featureEnabled = Boolean.TRUE;

    /**
     * The client that carries every request to the connected server. It is static so
     * setPendingRequest can reach it without an instance. validateServer replaces it with the race
     * winner's client and disconnect clears it; most methods test it for null first and then
     * return null, false or a default value.
     */
    public static ExportObserver serverClient = null;

    /**
     * Per-login cache of what the server told this client: the user properties behind every
     * supports* query, the grouped view and camera tree, and per-camera properties, audio devices
     * and PTZ flags. validateServer creates it, handleLoginSuccess and refreshUserProperties
     * create it when missing, and disconnect drops it. Being an inner class, its view getters call
     * the outer ensureViewsLoaded to fetch the tree on demand.
     */
    public class ConnectionSession {
        public ConnectionSession(ServerInfo serverInfo) {
            server = serverInfo;
        }

        private TileSource configuration;

        private UserInfo userInfo;

        private MapData mapData;

        /**
         * Settings of the server this session belongs to. getServerName, getHost, getPort and
         * isSecureConnection fall back to null, an empty string, -1 and false while it is null.
         */
        private ServerInfo server = null;

        /**
         * Built lazily by buildCameraList; null means not built yet. Once set it stays as first
         * built, because buildCameraList returns early when it exists, even if setViews brings a
         * new tree.
         */
        private ArrayList<CameraItem> allCameras = null;

        /**
         * Private then public view groups, sorted together; built once by buildViewList.
         */
        private ArrayList<CameraItem> views = null;

        /**
         * Sorted snapshot of the values in viewsById, taken on the first getViewCameras call;
         * folders registered later are not added to it.
         */
        private ArrayList<CameraItem> viewCameras = null;

        /**
         * Camera id to its property map, filled while the view tree is built. The first non-empty
         * map stored for a camera is kept, because buildViewTree checks hasCameraProperties before
         * caching.
         */
        private Map<String, Map<String, String>> cameraProperties = new HashMap<String, Map<String, String>>();

        /**
         * Name/value pairs from the login reply, read by isYesProperty and isDefaultYesProperty.
         * Null until a login or refreshUserProperties stores them, which makes every isYesProperty
         * query false.
         */
        private HashMap<String, String> userProperties = null;

        /**
         * Group key (ALLCAMERAS_ID, PRIVATE_VIEWS_ID or PUBLIC_VIEWS_ID) to the views filed under
         * it, each holding its cameras. Null until a view reply has been stored through setViews.
         */
        private HashMap<String,ArrayList<CameraGroup>> viewsByGroup = null;

        /**
         * Every folder turned into a group by registerViewFolder, keyed by its id string; getView
         * and getViewCameras read it.
         */
        private HashMap<String,CameraGroup> viewsById = new HashMap<String,CameraGroup>();

        /**
         * Camera id to the Microphone child found under it in the view tree; a later one for the
         * same camera replaces the earlier one.
         */
        private HashMap<String,RelatedCamera> microphonesByCamera = new HashMap<String,RelatedCamera>();

        /**
         * Camera id to the Speaker child found under it; filled by addSpeaker the same way
         * microphones are.
         */
        private HashMap<String,RelatedCamera> speakersByCamera = new HashMap<String,RelatedCamera>();

        /**
         * Ids of cameras whose PTZ property equals 'Yes' ignoring case, collected while the view
         * tree is built.
         */
        private HashSet<String> ptzCameraIds = new HashSet<String>();

        /**
         * Set by setServerDescription and returned by getDescriptionText; getServerDescription
         * reads the user property instead of this field.
         */
        private String description = "";

        private int versionCode = 0;

        private BookmarkFilterItem brandingInfo;

        /** Name of the user's own folder, the first child of the private views folder. */
        private String userFolder = null;

        /**
         * Stores the map only when both the id and the map are non-empty, so an empty map never
         * marks a camera as cached and a fuller map met later in the tree can still be stored.
         */
        private void cacheCameraProperties(String cameraID, Map<String, String> properties) {
            if( cameraID != null && !cameraID.isEmpty()){
                if( properties != null && ! properties.isEmpty()) {
                    cameraProperties.put(cameraID, properties);
                }
            }
        }

        /**
         * Fills allCameras once from viewsByGroup. If an ALLCAMERAS_ID group exists, the item list
         * of its first group is taken and sorted; otherwise cameras are gathered from every group,
         * keeping the first item seen per id. Synchronized so two threads cannot build it at once;
         * allCameras stays null while viewsByGroup is null.
         */
        private synchronized void buildCameraList() {
            if (this.allCameras != null) return;

            if (this.viewsByGroup != null) {
                this.allCameras = new ArrayList<>();
                if(viewsByGroup.containsKey("ALLCAMERAS_ID")) {
                    this.allCameras = viewsByGroup.get("ALLCAMERAS_ID").get(0).getItems();
                } else {
                    // Deduplicates by camera id, so a camera shown in several views appears once.
                    // Which copy is kept depends on HashMap key order, which is not defined.
                    HashSet<String> cameraIds = new HashSet<>();
                    for (String key : viewsByGroup.keySet()) {
                        for (CameraGroup tempGroup : viewsByGroup.get(key)) {
                            for (CameraItem item : tempGroup.getItems()) {
                                if (!cameraIds.contains(item.getId())) {
                                    cameraIds.add(item.getId());
                                    this.allCameras.add(item);
                                }
                            }
                        }
                    }
                }
                // Sorted by type and then by collated name through the shared cameraComparator.
                Collections.sort(this.allCameras, cameraComparator);
            }
        }

        /**
         * True only when the property is present and exactly 'Yes', case-sensitive. Missing
         * properties, or no properties at all, give false. Example: SupportsAlarms=yes gives
         * false.
         */
        private boolean isYesProperty(String property) {
            boolean match = false;
            if (userProperties != null) {
                String value = userProperties.get(property);
                if (value != null) {
                    match = value.equals("Yes");
                }
            }
            return match;
        }

        /**
         * Private groups are added before public ones, but the whole list is then sorted by type
         * and name, so the result does not keep private and public views apart. Built once and
         * left null while viewsByGroup is null.
         */
        private synchronized void buildViewList() {
            if (this.views != null) return;

            if (this.viewsByGroup != null) {
                this.views = new ArrayList<>();
                ArrayList<CameraGroup> privateList = this.viewsByGroup.get("PRIVATE_VIEWS_ID");
                if (privateList != null) this.views.addAll(privateList);

                ArrayList<CameraGroup> publicList = this.viewsByGroup.get("PUBLIC_VIEWS_ID");
                if (publicList != null) this.views.addAll(publicList);

                Collections.sort(this.views, cameraComparator);
            }
        }

        /**
         * Like isYesProperty, except that a missing property counts as yes; only a present value
         * other than 'Yes' gives false. Example: without an AllCamerasView key hasAllCamerasView
         * is true, with AllCamerasView=No it is false.
         */
        private boolean isDefaultYesProperty(String property) {
            boolean match = true;
            if (userProperties != null) {
                String value = userProperties.get(property);
                if (value != null) {
                    match = value.equals("Yes");
                }
            }
            return match;
        }

        public String getServerName() {
            return server != null ? server.getServerUrl() : null;
        }

        /**
         * Read from the ServerDescription user property, not from the field set by
         * setServerDescription; an empty string when it is missing.
         */
        public String getServerDescription() {
            String name = null;
            if (userProperties != null) {
                name = userProperties.get("ServerDescription");
            }
            if (name == null) {
                name = "";
            }
            return name;
        }

        public String getHost() {
            return server != null ? server.getHost() : "";
        }

        public int getPort() {
            return server != null ? server.getPort() : -1;
        }

        public HashMap<String,RelatedCamera> getSpeakersByCamera() {
            return speakersByCamera;
        }

        public MapData getMapData() { return mapData; }

        /**
         * Starts a view load when the session has no tree yet and then builds the sorted list; it
         * still returns null when no tree had been stored by the time buildViewList ran.
         */
        public ArrayList<CameraItem> getViews() {
            if (connectionSession.getViewsByGroup() == null) {
                ensureViewsLoaded();
            }
            if (views == null) {
                buildViewList();
            }
            return views;
        }

        public boolean supportsAccessControl() {
            return isYesProperty("SupportsAccessControl");
        }

        public boolean supportsAlarms() {
            return isYesProperty("SupportsAlarms");
        }

        public boolean hasAllCamerasView() {
            return isDefaultYesProperty("AllCamerasView");
        }

        public boolean allViewsAndCamerasEnabled() {
            return isYesProperty("AllViewsAndCamerasEnabled");
        }

        public boolean supportsOutgoingAudio() {
            return isYesProperty("SupportsOutgoingAudio");
        }

        public boolean supportsVideoPushAudio() {
            return isYesProperty("VideoPushAudio");
        }

        public boolean supportsBookmarkCameraIds() { return isYesProperty("SupportsBookmarkExtendedSearchCameraIds"); }

        public boolean hasCameraProperties( String cameraID) {
            return this.cameraProperties.containsKey(cameraID);
        }

        public boolean supportsDirectStreaming() { return isYesProperty("DirectStreamingLive"); }

        public boolean supportsExports() {
            return isYesProperty("Exports");
        }

        public boolean supportsFootages() {
            return isYesProperty("Footages");
        }

        public boolean supportsInvestigations() {
            return isYesProperty("Investigations");
        }

        /**
         * A server that keeps its exports in investigations: there the export's first property
         * key names its package type, while newer servers send PackageType and PackageSize.
         */
        public boolean isLegacyServer() {
            return supportsInvestigations();
        }

        public boolean supportsOutputsAndEvents() {
            return isYesProperty("OutputsAndEvents");
        }

        public boolean supportsIncomingAudio() {
            return isYesProperty("SupportsIncomingAudio");
        }

        public boolean supportsPttAudio() {
            return isYesProperty("SupportsOutgoingPTTAudio");
        }

        public boolean supportsNoScaledImages() {
            return isYesProperty("SupportNoScaledImages");
        }

        public boolean supportsBookmarks() {
            return isYesProperty("SupportsBookmarks");
        }

        public boolean supportsResamplingFactor() {
            return isYesProperty("SupportsExtendedResamplingFactor");
        }

        public boolean supportsShare() {
            return isYesProperty("SupportsShare");
        }

        public boolean supportsCommaSeparatedIds() {
            return isYesProperty("SupportsCommaSeparatedItemIds");
        }

        public boolean supportsVideoPush() {
            return isYesProperty("VideoPush");
        }

        public boolean supportsVideoPushLocation() {
            return isYesProperty("VideoPushLocation");
        }

        public void addView(CameraGroup view) {
            viewsById.put(view.getId(), view);
        }

        public boolean canViewOthersInvestigations() {
            return isDefaultYesProperty("ViewOthersInvestigations");
        }

        /**
         * cameraId must not be null, since isEmpty is called on it; an empty id or a null
         * microphone is ignored and nothing is stored.
         */
        public void addMicrophone(String cameraId, RelatedCamera microphone) {
            if (!cameraId.isEmpty() && microphone != null) {
                if (microphone.getId() != null)
                    Logger.debug(logTag, "Found microphone with ID: " + microphone.getId() + " for camera " +
                            cameraId);
                microphonesByCamera.put(cameraId, microphone);
            }
        }

        /**
         * True only when NativeStreamingAvailable is 'Yes' and both TranscodedStreamingAvailable
         * and NativeStreamingSuggested are present with a value other than 'Yes'. A missing
         * transcoded flag therefore counts as available. When this is true,
         * requestVideoStreamChannel answers with ErrorCode 2000 without contacting the server.
         */
        public boolean requiresNativeStreaming() {
            return isYesProperty("NativeStreamingAvailable") && !isDefaultYesProperty("TranscodedStreamingAvailable") && !isDefaultYesProperty("NativeStreamingSuggested");
        }

        public void addPtzCamera(String cameraId) {
            ptzCameraIds.add(cameraId);
        }

        public boolean isSecureConnection() {
            return server != null ? server.isSecure() : false;
        }

        /**
         * cameraId must not be null; an empty id or a null speaker is ignored.
         */
        public void addSpeaker(String cameraId, RelatedCamera speaker) {
            if(!cameraId.isEmpty() && speaker != null) {
                if (speaker.getId() != null)
                    Logger.debug(logTag, "Found microphone with ID: " + speaker.getId() + " for camera " + cameraId);
                speakersByCamera.put(cameraId, speaker);
            }
        }

        /**
         * Prefers the Username user property and falls back to the server's stored username when
         * that is null or empty. The email may stay null, and the user id always comes from the
         * server settings. Call it after setUserProperties, as handleLoginSuccess does, or only
         * the fallbacks are used.
         */
        public void setUserInfo(ServerInfo server) {
            String username = null;
            if (userProperties != null) {
                username = userProperties.get("Username");
            }
            String email = null;
            if (userProperties != null) {
                email = userProperties.get("Email");
            }
            if (TextUtils.isEmpty(username)) {
                username = server.getUsername();
            }
            userInfo = new UserInfo(username, email, server.getUserId());
        }

        /**
         * Appends a server-relative path to the server URL, encoding spaces only; every other
         * character is kept as sent. Example: server URL U and path '/logo small.png' give U
         * followed by '/logo%20small.png'.
         */
        public String getDownloadLink(String slink) {
            String link = getServerName() + slink.replace(" ", "%20");
            Logger.debug("ConnectionSession", "Download link: " + link);
            return link;
        }

        /**
         * Stores the grouped tree and builds the camera list at once; the view list and
         * viewCameras are still built lazily on their first request.
         */
        public void setViews(HashMap<String,ArrayList<CameraGroup>> viewsByGroup) {
            this.viewsByGroup = viewsByGroup;
            buildCameraList();
        }

        public boolean supportsCoBranding() {
            return isYesProperty("CoBranding");
        }

        public void setConfiguration(TileSource configuration) {
            this.configuration = configuration;
        }

        public HashMap<String, ArrayList<CameraGroup>> getViewsByGroup() { return viewsByGroup; }

        public void setServerDescription(String serverDescription) {
            description = serverDescription;
        }

        public TileSource getConfiguration() { return configuration; }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        /**
         * Same on-demand pattern as getViews: starts a load when no tree exists, then builds and
         * returns the camera list, which is null if no tree had arrived.
         */
        public ArrayList<CameraItem> getAllCameras() {
            if (connectionSession.getViewsByGroup() == null) {
                ensureViewsLoaded();
            }
            if (allCameras == null) {
                buildCameraList();
            }
            return allCameras;
        }

        public void setUserProperties(HashMap<String, String> properties) {
            userProperties = properties;
        }

        public Map<String, Map<String, String>> getCameraProperties() { return this.cameraProperties; }

        public void setMapData(MapData mapData) {
            this.mapData = mapData;
        }

        public String getDescriptionText() {
            return description;
        }

        public boolean supportsPlaybackInfoHeader() {
            return isYesProperty("SupportsPlaybackInfoHeader");
        }

        public int getVersionCode() { return versionCode; }

        /** The bookmark filter chosen during this session. */
        public BookmarkFilterItem getBrandingInfo() { return brandingInfo; }

        public void setBrandingInfo(BookmarkFilterItem brandingInfo) { this.brandingInfo = brandingInfo; }

        /**
         * OEM builds never offer the smart map, whatever the server's SupportsSmartMap property
         * says.
         */
        public boolean supportsSmartMap() {
            return !isOemBuild() && isYesProperty("SupportsSmartMap");
        }

        public Map<String, String> getUserProperties() {
            return userProperties;
        }

        /**
         * Starts a load when needed but reads viewsById right after, so a null result can also
         * mean the tree had not been stored yet. A null viewId is looked up as a fixed default id.
         */
        public CameraGroup getView( String viewId ) {
            ensureViewsLoaded();

            String viewId_ = viewId != null ? viewId : "1b1496cb-1cc1-4486-961a-cc9d78542cfd";
            return viewsById.get( viewId_ );
        }

        /**
         * Copies all registered folder groups into a list once and sorts it; the synchronized
         * block keeps two callers from building it twice.
         */
        public ArrayList<CameraItem> getViewCameras() {
            if (connectionSession.getViewsByGroup() == null) {
                ensureViewsLoaded();
            }
            synchronized ( this ) {
                if( viewCameras == null ) {
                    viewCameras = new ArrayList<CameraItem>( viewsById.values() );
                    Collections.sort(viewCameras, cameraComparator);
                }
            }
            return viewCameras;
        }

        /**
         * Null when the CoBrandingLogoSmall property is missing or empty; otherwise the full
         * download URL built by getDownloadLink.
         */
        public String getCoBrandingLogoSmallUrl() {
            String arc = null;
            if (userProperties != null)
                arc = userProperties.get("CoBrandingLogoSmall");
            if (arc != null && !arc.isEmpty()) {
                return getDownloadLink(arc);
            }
            return null;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        /**
         * Immutable record of the logged-in user, created by setUserInfo from the user properties
         * and server settings.
         */
        public class UserInfo {
            private final String username;

            private final String email;

            private final String userId;

            public UserInfo(String username, String email, String userId) {
                this.username = username;
                this.email = email;
                this.userId = userId;
            }

            public String getEmail() {
                return email;
            }

            public String getUsername() {
                return username;
            }

            public String getUserId() {
                return userId;
            }
        }

        /**
         * Large-logo twin of getCoBrandingLogoSmallUrl, read from the CoBrandingLogoLarge
         * property.
         */
        public String getCoBrandingLogoLargeUrl() {
            String arc = null;
            if (userProperties != null)
                arc = userProperties.get("CoBrandingLogoLarge");
            if (arc != null && !arc.isEmpty()) {
                return getDownloadLink(arc);
            }
            return null;
        }

        public HashMap<String, RelatedCamera> getMicrophonesByCamera() {
            return microphonesByCamera;
        }

        public HashSet<String> getPtzCameraIds() {
            return ptzCameraIds;
        }

        public ServerInfo getServerSettings() {return server;}
    }

    /**
     * The ordinal is what gets stored and returned: ptzControlMode holds 0, 1 or 2, and
     * getPtzGestureMode returns BUTTONS.ordinal(), which is 0, when the server offers no gestures.
     */
    public enum PtzControlMode {
        BUTTONS,
        SWIPE,
        TAP_AND_HOLD
    }

    /**
     * Session of the current server, replaced by validateServer and nulled by disconnect. Several
     * methods copy it into a local first, so the null check and the later call see the same object
     * even if disconnect runs in between.
     */
    private ConnectionSession connectionSession = null;

    /**
     * The session-level connection used for polling, banners, device registration and response
     * checks. It comes from the same race result as serverClient, and the two are closed together.
     */
    private ServerConnection serverSession = null;

    /**
     * Host of the last validated server; audio URLs and video channels are built from it. Only
     * validateServer sets it, and login refuses to validate while it is null.
     */
    private String serverHost = null;

    /**
     * Port of the last validated server; login also refuses to validate while it is 0.
     */
    private int serverPort = 0;

    /**
     * Video id to its running stream thread. A video counts as ready for commands, per
     * isVideoReady, only while it is in this table.
     */
    private Hashtable<String,VideoStream> videoChannels = new Hashtable<String,VideoStream>();

    /**
     * Video id to its waiting frames, at most two per queue. enqueueVideoFrame only appends to a
     * queue already present for the id; frames for any other id are dropped with a warning.
     */
    private Hashtable<String,Queue<VideoFrame>> frameQueues = new Hashtable<String, Queue<VideoFrame>>();

    private CameraItem[] cameras = null;

    private List<MediaItem> accessDoors = null;

    /**
     * Frames per second asked for when a stream request gives none; loaded from the FPS
     * preference.
     */
    private float frameRate = 8f;

    private ServerInfo currentServer;

    /**
     * Quality value sent with every stream request that is not an upload.
     */
    private int imageQuality = 73;

    private int thumbnailQuality = 51;

    private boolean bandwidthOptimizationDisabled = false;

    private boolean streamingEnabled = true;

    private boolean keepAliveDefault = true;

    /**
     * Path segment under the external cache directory where loadThumbnail looks for the file named
     * after the camera id with a .jpg suffix.
     */
    private String thumbnailPath = File.separator + "thumbnails" + File.separator;

    private boolean keepAlive = false;

    private Locale locale = null;

    private String communicationAlias = "";

    /**
     * -2 is both the initial value and the default used when loadPreferences reads AnalyticsMode.
     */
    private int analyticsMode = -2;

    /**
     * One shared comparator for cameras, views and folder items, so every list built here sorts
     * the same way.
     */
    private final CameraNameComparator cameraComparator = new CameraNameComparator();

    /**
     * An empty string, not null, means there is no pending deep link; clearPendingDeepLink
     * restores that state.
     */
    private String pendingDeepLink = "";

    private boolean playbackAutoHide = false;

    private boolean pushNotificationsEnabled = true;

    private boolean demoServerHidden = false;

    private Bitmap logoBitmap = null;

    /** The last frame of the video screen being left, shown by the next one until its own frames arrive. */
    private Bitmap capturedBitmap = null;

    private boolean userInitiatedDownsampling = false;

    private boolean gridKeyFramesOnly = true;

    private BannerScrollView.BannerData bannerModel;

    private boolean hideBanner = false;

    /**
     * Most recent search first, at most five entries. It is null until loadPreferences runs, and
     * addSearchHistory needs it to be non-null.
     */
    private ArrayList<String> searchHistory = null;

    private ExportResult loginError;

    /**
     * States and Priorities option lists from the server, set by fetchAlarmOptions. fetchAlarms
     * sends an empty state or priority filter when none of the filter's selections is among these.
     */
    private Map<String, List<AlarmFilterItem>> alarmFilterOptions = null;

    /**
     * Last holder returned by fetchAlarmFilters, kept for getAlarmFilters.
     */
    private FilterItemList filterSettings = null;

    /**
     * getUiContext prefers this activity over foregroundActivity.
     */
    private Activity currentActivity = null;

    private Activity foregroundActivity = null;

    private String pendingPushPayload;
    private String pendingVideoId;
    private boolean resumeAfterPush;

    private String lastPushTarget = null;

    private int pendingSourceType = 0;
    private String analyticsId;

    private MapDataProvider mapDataProvider;
    /**
     * getPendingEditServerId returns this value first whenever it is set.
     */
    private Long playbackTime = null;

    /**
     * Ordinal of the PtzControlMode the user chose, read from the PTZControlMode preference.
     */
    private int ptzControlMode = 0;

    /**
     * Created in onCreate, so registerLifecycleListener needs onCreate to have run.
     */
    private AppLifecycleObserver lifecycleObserver;
    private ConnectionObserver connectionObserver = null;
    /**
     * While true, refreshServerState does not restart polling.
     */
    private boolean skipSystemStatus = false;
    /**
     * Read by getPendingEditServerId once the store has given it an id.
     */
    private ServerInfo newServer = null;
    private AnalyticsTracker analyticsTracker;

    public static Context getAppContext() {
        return appContext;
    }

    public CameraItem[] getCameras() {
        return cameras;
    }

    public void setCameras(CameraItem[] cameras) {
        this.cameras = cameras;
    }

    /**
     * Null past the end of the array or when no cameras are set; i must not be negative.
     */
    public CameraItem getCamera(int i) {
        CameraItem item = null;
        if (cameras != null && i < cameras.length) {
            item = cameras[i];
        }
        return item;
    }

    public String getServerUrl() {
        String serverUrl = null;
        if (serverSession != null) {
            serverUrl = serverSession.getServerUrl();
        }
        return serverUrl;
    }

    public static String getLocaleTag() {
        return LocaleMapper.resolveLocale(Locale.getDefault());
    }

    /**
     * The app UUID created once in onCreate and kept in preferences; null only if onCreate has not
     * stored one.
     */
    public String getPushUuid() {
        return getSharedPreferences("XProtectMobile_Preferences",
                Context.MODE_PRIVATE).getString("PushNotifications_APPUUID", null);
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    /**
     * Asks the server for the view tree when the session has none, turns the reply into groups
     * with buildViewMap and stores them through setViews. Synchronized on the application so two
     * callers do not both request it; connectionSession must be non-null. The view configuration
     * goes to analytics only when an analytics id was computed at login.
     */
    private synchronized void ensureViewsLoaded() {
        if (connectionSession.getViewsByGroup() == null) {
            serverClient.getViews(new ResultCallback() {
                @Override
                public void onResult(CameraModels result) {
                    HashMap<String, ArrayList<CameraGroup>> viewsByGroup = buildViewMap(result);
                    connectionSession.setViews(viewsByGroup);
                    if (analyticsId != null && analyticsTracker != null) {
                        analyticsTracker.logViewConfiguration(viewsByGroup);
                    }
                }
            }, null);
        }
    }

    /**
     * Walks one subtree: each View is filed under folderId, and each Camera is appended to the
     * last view filed there, so a camera must follow a view of the same folder in the walk. Nested
     * folders are flattened into the same folderId and also registered as groups of their own.
     * Example: Folder A, then View V, then Camera C under V adds V to the list for folderId and C
     * to V's items.
     */
    private void buildViewTree(List<RelatedCamera> viewItems, HashMap<String, ArrayList<CameraGroup>> viewsByGroup, String folderId) {
        for (RelatedCamera next : viewItems) {
            if (next.getType().equals("Folder")) {
                buildViewTree(next.getChildren(), viewsByGroup, folderId);
                // Registered after its children are walked, so nested folders enter viewsById
                // before their parent.
                registerViewFolder(next);
                continue;
            }
            if (next.getType().equals("View")) {
                if (viewsByGroup.get(folderId) == null) {
                    viewsByGroup.put(folderId, new ArrayList<>());
                }
                // The id and the direct child count are turned into strings; the count becomes the
                // view's child count.
                viewsByGroup.get(folderId).add(new CameraGroup("" + next.getId(), next.getName(), next.getType(),
                        "" + next.getChildren().size()));
                if (next.getChildren().size() > 0) {
                    buildViewTree(next.getChildren(), viewsByGroup, folderId);
                }
                continue;
            }
            if (next.getType().equals("Camera")) {
                String cameraId = next.getId().toString();
                CameraItem camera = new CameraItem(cameraId, next.getName(), next.getType(),
                        "" + next.getChildren().size());
                // Keeps the first property map stored for a camera that appears in several views.
                if( !connectionSession.hasCameraProperties( cameraId ) ) {
                    connectionSession.cacheCameraProperties(cameraId, next.getProperties());
                }
                // Appends to the last view added under folderId, which needs a view to have been
                // filed there earlier in this walk.
                viewsByGroup.get(folderId).get(viewsByGroup.get(folderId).size() - 1).addItem(camera);
                // The PTZ flag is compared ignoring case here, unlike isYesProperty.
                if ("Yes".equalsIgnoreCase(next.getProperty("PTZ"))) {
                    connectionSession.addPtzCamera(camera.getId());
                }

                // Only Microphone and Speaker children are kept, matched by type ignoring case;
                // any other child type is skipped.
                if (camera.getChildCount() > 0) {
                    for ( RelatedCamera item : next.getChildren() ) {
                        if ( item.getType().equalsIgnoreCase("Microphone") ) {
                            connectionSession.addMicrophone(camera.getId(), item);
                            continue;
                        }
                        if (item.getType().equalsIgnoreCase("Speaker")) {
                            connectionSession.addSpeaker(camera.getId(), item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a group for a folder with one item per direct child, sorts the items by type and
     * name, and registers it in viewsById under the folder id. Grandchildren are not included, so
     * a group lists only what sits directly in its folder.
     */
    private void registerViewFolder(RelatedCamera folder) {
        CameraGroup group = new CameraGroup(folder.getId().toString(),
                folder.getName(), folder.getType(), String.valueOf(folder.getChildren().size()));
        for (RelatedCamera item : folder.getChildren()) {
            group.addItem(new CameraItem(item.getId().toString(), item.getName(),
                    item.getType(), String.valueOf(item.getChildren().size())));
        }
        Collections.sort(group.getItems(), cameraComparator);
        connectionSession.addView(group);
    }

    /**
     * Turns the server's view tree into groups. Only the first top-level item is read as the root;
     * among its children, three fixed folder ids select the all-cameras, private and public
     * branches, and any other child is ignored. A new root holding the private folder and the
     * public views is sorted by name and registered as a group too. A reply with no items gives an
     * empty map.
     */
    private HashMap<String, ArrayList<CameraGroup>> buildViewMap(CameraModels viewResponse) {
        HashMap<String, ArrayList<CameraGroup>> viewsByGroup = new HashMap<>();
        List<RelatedCamera> items = viewResponse.getItems();
        if (items.size() > 0) {
            // The new root copies the first item's type, parent and id but gets an empty name and
            // no children, so only the branches added below appear under it.
            RelatedCamera root = new RelatedCamera(items.get(0).getType(), "", items.get(0).getParentId(),
                    items.get(0).getId());
            for (RelatedCamera folder : items.get(0).getChildren()) {
                // Children of the folder with this id become the ALLCAMERAS_ID group; they are not
                // added under the new root.
                if (folder.getId().toString().equalsIgnoreCase("1926418B-893E-4AD6-A258-FB4A9AB57453")) {
                    buildViewTree(folder.getChildren(), viewsByGroup, "ALLCAMERAS_ID");
                    continue;
                }
                if (folder.getId().toString().equalsIgnoreCase("33E315DA-12B0-487C-988F-704FC9E09C70")) {
                    if (folder.getChildren().size() > 0) {
                        // Only the first child of this folder is read: its name is kept as the
                        // session's userFolder and its children become the PRIVATE_VIEWS_ID group.
                        RelatedCamera userFolder = folder.getChildren().get(0);
                        connectionSession.userFolder = userFolder.getName();
                        buildViewTree(userFolder.getChildren(), viewsByGroup, "PRIVATE_VIEWS_ID");
                        // A copy of the private folder with the localized folder name but the
                        // server's id and parent, so viewsById lists it under the server's id with
                        // that name.
                        RelatedCamera privateFolder = new RelatedCamera(folder.getType(),
                                getString(R.string.private_folder_name), folder.getParentId(), folder.getId());
                        for (RelatedCamera view : userFolder.getChildren()) {
                            privateFolder.addChild(view);
                        }
                        root.addChild(privateFolder);
                        registerViewFolder(privateFolder);
                    }
                    continue;
                }
                // Views of the folder with this id become the PUBLIC_VIEWS_ID group and are also
                // added directly under the new root.
                if (folder.getId().toString().equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                    buildViewTree(folder.getChildren(), viewsByGroup, "PUBLIC_VIEWS_ID");
                    for (RelatedCamera view : folder.getChildren()) {
                        root.addChild(view);
                    }
                }
            }
            // Sorted by name ignoring case before registration; registerViewFolder then sorts the
            // group's own item copies by type and name.
            Collections.sort(root.getChildren(), (first, second) -> compareByName(first, second));
            registerViewFolder(root);
        }
        return viewsByGroup;
    }

    /**
     * Sent without callbacks, so the reply is ignored; nothing is sent when the client, camera id
     * or command is missing.
     */
    public void sendCameraCommand(String cameraId, String command, String paramString) {
        if (serverClient != null && cameraId != null && command != null) {
            serverClient.sendCameraCommand( cameraId, command, paramString, null, null);
        }
    }

    public void sendCameraSetting(String cameraId, String commandString) {
        if (serverClient == null) {
            return;
        }
        serverClient.sendCameraSetting( cameraId, commandString, null, null);
    }

    public void sendServerSetting(String command, String parameters) {
        if (serverClient == null) {
            return;
        }
        // A null command is sent as an empty string; parameters go as given, null included.
        serverClient.sendServerSetting( command == null ? "" : command,
                parameters, null, null);
    }

    public void sendClientCommand(String cameraId, String command, String paramString) {
        if (serverClient != null && cameraId != null && command != null) {
            serverClient.sendClientCommand( cameraId, command, paramString, null, null);
        }
    }

    public void sendCameraPreset(String cameraId, String commandString) {
        if (serverClient == null) {
            return;
        }
        serverClient.sendCameraPreset( cameraId, commandString, null, null);
    }

    /**
     * Sent only while cameraId has an open channel in videoChannels, as checked by isVideoReady.
     */
    public void sendPtzMove(String cameraId, int orientationDegrees, int speedLevel) {
        if (isVideoReady(cameraId)) {
            serverClient.movePtz( cameraId, orientationDegrees, speedLevel, null, null);
        }
    }

    public void sendPtzPosition(String videoId, int xAxisValue, int yAxisValue,
            int zoomLevel, int maxWidth, int maxHeight, int xOffset) {
        if (isVideoReady(videoId)) {
            serverClient.setPtzPosition(videoId, xAxisValue, yAxisValue, zoomLevel,
                maxWidth, maxHeight, xOffset, null, null);
        }
    }

    public void sendPresetValue( String cameraId, String src, String presetName, double preset) {
        if (serverClient != null && cameraId != null && src != null) {
            serverClient.sendPresetValue( cameraId, src, presetName, preset,
                null, null);
        }
    }

    /**
     * Zero means leave the value unset: a 0 seek unit, speed or pause is sent as null and any
     * other value as its decimal string. Example: seekUnit 0, speed 4, pause 0, isLive false sends
     * null, '4', null and 'Playback'.
     */
    public void sendPlaybackCommand(String cameraId, int seekUnit, int speed, int pause,
            boolean isLive) {
        if (serverClient == null) {
            return;
        }
        String source = isLive ? "Live" : "Playback";
        serverClient.sendPlaybackCommand( cameraId, (seekUnit == 0 ? null : Integer.toString(seekUnit)),
                (speed == 0 ? null : Integer.toString(speed)),
                (pause == 0 ? null : Integer.toString(pause)), source, null,
                null);
    }

    public void setPlaybackSpeed(String cameraId, double speed) {
        if (isVideoReady(cameraId)) {
            serverClient.setPlaybackSpeed(cameraId, speed, null, null);
        }
    }

    /**
     * On error, replaces the shared result with a model holding only the error code. A null error
     * reply leaves the earlier value in place, which in requestAudioStream is an empty model.
     */
    private ErrorCallback audioFailureCallback(final CameraModels[] requestResult) {
        return new ErrorCallback() {
            @Override
            public void onError(CameraModels result) {
                if (result != null) {
                    requestResult[0] = new CameraModels(result.getErrorCode());
                }
                Logger.debug(logTag, "Failed to get audio!");
            }
        };
    }

    private ResultCallback audioSuccessCallback(final CameraModels[] requestResult) {
        return new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                Logger.debug(logTag, "Requested audio!");
                String videoPath = result.getOutputParams().get("VideoId");
                String requestPath = "/" + getCommunicationAlias() + "/Audio/" + videoPath;
                String serverProtocol = connectionSession != null &&
                        connectionSession.isSecureConnection() ? "https" : "http";
                try {
                    URL audioURL = new URL(serverProtocol.toLowerCase(), serverHost,
                            serverPort, requestPath);
                    requestResult[0] = new CameraModels("Response",
                            audioURL.toString(), "");
                    Logger.debug(logTag, "Audio URL: " + requestResult[0].getResult());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Requests MP3 audio without stream headers for playback of one or several cameras, tied to a
     * playback controller. Returns null without a client or a controller id; otherwise an empty
     * model unless a callback replaced it before the request call returned. cameras must hold at
     * least one id, since a single id is read from index 0.
     */
    private CameraModels requestAudioStream(String[] cameras, String playbackControllerId,
            String timestamp) {
        if(serverClient == null ||
                playbackControllerId == null || playbackControllerId.isEmpty()) return null;
        final CameraModels[] requestResult = new CameraModels[1];
        requestResult[0] = new CameraModels();

        HashMap<String, String> queryParameters = new HashMap<>();
        queryParameters.put("StreamDataType", "Audio");
        queryParameters.put("AudioEncoding", "Mp3");
        queryParameters.put("StreamHeaders", "NoHeaders");
        queryParameters.put("PlaybackControllerId", playbackControllerId);

        Logger.debug(logTag, "Requesting audio " + Arrays.toString(cameras));
        if (cameras.length > 1) {
            serverClient.requestAudioStreams( cameras, timestamp, queryParameters, "Playback",
                "Push", audioSuccessCallback( requestResult ),
                audioFailureCallback( requestResult ) );
        } else {
            serverClient.requestAudioStream( cameras[0], timestamp, queryParameters,
                "Playback", "Push", audioSuccessCallback( requestResult ),
                    audioFailureCallback( requestResult ) );
        }
        return requestResult[0];
    }

    public CameraModels requestAudioForCameras(String[] cameras, String playbackControllerId, String timestamp) {
        return requestAudioStream(cameras, playbackControllerId, timestamp);
    }

    public CameraModels requestAudioForCamera(String cameraId, String playbackControllerId, String timestamp) {
        return requestAudioStream(new String[]{cameraId}, playbackControllerId, timestamp);
    }

    /**
     * Returns a map with Outputs and Events lists when a reply was stored before the call
     * returned; otherwise an empty map, never null while a client exists. A null camera id is sent
     * as an empty string.
     */
    public HashMap<String, List<List<CameraModels.EventOutputItem>>> fetchOutputsAndEvents(String cameraId) {
        if(serverClient == null) {
            return null;
        }

        final HashMap result = new HashMap<>();

        serverClient.getOutputsAndEvents( cameraId == null ? "" : cameraId, new ResultCallback() {
            @Override
            public void onResult(CameraModels oco) {
                if (oco != null) {
                    result.put("Outputs", oco.getOutputs());
                    result.put("Events", oco.getEvents());
                }
            }
        }, null);

        return result;
    }

    /**
     * Null without a client, when the reply carries no cameras, or when the callback had not run
     * when the request returned; otherwise an array copied from the reply's Vector. A null view id
     * is sent as an empty string.
     */
    public CameraItem[] fetchCamerasForView(String viewId) {
        if (serverClient == null) {
            return null;
        }

        final CameraItem[][] result = {null};
        serverClient.getCamerasForView( viewId == null ? "" : viewId, new ResultCallback() {
            @Override
            public void onResult(CameraModels vog) {
                Vector<CameraItem> items = vog.getCameras();
                if (items != null && items.size() > 0) {
                    result[0] = new CameraItem[items.size()];
                    items.copyInto(result[0]);
                }
            }
        }, null);
        return result[0];
    }

    /**
     * The newest export, because fetchExports sorts by update time descending; null when there is
     * none. It checks serverSession while fetchExports checks serverClient, so both must be set
     * for a result.
     */
    public app.model.ServerInfo getFirstExport(String investigationId, boolean invalidate) {
        if (serverSession == null) {
            return null;
        }
        List<app.model.ServerInfo> si = fetchExports(investigationId, invalidate);
        if (si != null && si.size() > 0) {
            return si.get(0);
        }
        return null;
    }

    /**
     * Servers that support investigations are asked for investigations, parsed as export jobs
     * whose export ids sit in named properties; others are asked for exports, parsed as packages
     * typed by their Type property. The list is sorted newest update first. connectionSession must
     * be non-null.
     */
    public List<app.model.ServerInfo> fetchExports(String investigationId, boolean invalidate) {
        if (serverClient == null || investigationId == null) {
            return null;
        }

        final ArrayList<app.model.ServerInfo>[] exports = new ArrayList[1];
        if (connectionSession.supportsInvestigations()) {
            serverClient.getInvestigations( investigationId, invalidate, new ResultCallback() {
                @Override
                public void onResult(CameraModels result) {
                    exports[0] = parseExportJobs(result);
                }
            }, null);
        } else {
            serverClient.getExports( investigationId, new ResultCallback() {
                @Override
                public void onResult(CameraModels result) {
                    exports[0] = parseExportPackages(result);
                }
            }, null);
        }

        ArrayList<app.model.ServerInfo> list = exports[0];
        if (list != null) {
            // Descending by update time: an export updated at 200 sorts before one updated at 100.
            // Equal times keep their order, as Collections.sort is stable.
            Collections.sort(list, new Comparator<app.model.ServerInfo>() {
                @Override
                public int compare(app.model.ServerInfo lhs, app.model.ServerInfo rhs) {
                    if (lhs.getUpdateTime() > rhs.getUpdateTime()) {
                        return -1;
                    }
                    if (lhs.getUpdateTime() < rhs.getUpdateTime()) {
                        return 1;
                    }

                    return 0;
                }
            });
        }

        return exports[0];
    }

    /**
     * One ExportSubItem per export task in the reply. A throwaway Command is created because
     * ExportSubItem is a non-static inner class of Command. An error reply or a null reply gives
     * an empty list.
     */
    private List<Command.ExportSubItem> parseItemList(final CameraModels result) {
        ArrayList<Command.ExportSubItem> items = new ArrayList<>();
        if (result != null && !result.getResult().equalsIgnoreCase("Error")) {
            for (CameraModels.ExportTask next : result.getExportTasks()) {
                items.add(new Command().new ExportSubItem(next.getId(), next.getName(), next.getCameraId(),
                        next.getCameraName(), next.getType(), next.getStartTime(), next.getEndTime(),
                        next.getCreatedAt(), next.getModifiedAt(), next.getSize(), next.getCreatedBy(),
                        next.getThumbnailLink(), next.getState(), next.getLink()));
            }
        }
        return items;
    }

    /**
     * Maps each package's Type (Db, Avi, Mkv, Jpeg or Png, case ignored) to a catalog entry named
     * after the type plus ExportId, holding the package id, and a PackageType entry naming that
     * key, then adds PackageSize. Example: Type 'avi' with id X gives AviExportId X, PackageType
     * AviExportId and PackageSize from Size. An unknown type gets only PackageSize. The numeric
     * properties must be present and numeric, or parseInt and parseLong throw.
     */
    private ArrayList<app.model.ServerInfo> parseExportPackages(final CameraModels result) {
        ArrayList<app.model.ServerInfo> packages = new ArrayList<>();
        if (result != null && !result.getResult().equalsIgnoreCase("Error")) {
            for (RelatedCamera cp : result.getExportPackages()) {
                HashMap<String, String> catalogs = new HashMap<>(3);
                String type = cp.getProperty("Type");
                // Type must be present, since compareToIgnoreCase is called on it.
                if (type.compareToIgnoreCase("Db") == 0) {
                    catalogs.put("DbExportId", cp.getId().toString());
                    catalogs.put("PackageType", "DbExportId");
                } else if (type.compareToIgnoreCase("Avi") == 0) {
                    catalogs.put("AviExportId", cp.getId().toString());
                    catalogs.put("PackageType", "AviExportId");
                } else if (type.compareToIgnoreCase("Mkv") == 0) {
                    catalogs.put("MkvExportId", cp.getId().toString());
                    catalogs.put("PackageType", "MkvExportId");
                } else if (type.compareToIgnoreCase("Jpeg") == 0) {
                    catalogs.put("JpegExportId", cp.getId().toString());
                    catalogs.put("PackageType", "JpegExportId");
                } else if (type.compareToIgnoreCase("Png") == 0) {
                    catalogs.put("PngExportId", cp.getId().toString());
                    catalogs.put("PackageType", "PngExportId");
                }

                catalogs.put("PackageSize", cp.getProperty("Size"));

                packages.add(new app.model.ServerInfo(cp.getId(), cp.getName(),
                        cp.getProperty("CreatedBy"),
                        cp.getProperty("State"),
                        cp.getProperty("Status"),
                        Integer.parseInt(cp.getProperty("StatusProgress")),
                        Long.parseLong(cp.getProperty("CreatedAt")),
                        Long.parseLong(cp.getProperty("ModifiedAt")),
                        Long.parseLong(cp.getProperty("StartTime")),
                        Long.parseLong(cp.getProperty("EndTime")),
                        catalogs,
                        cp.getChildren()));
            }
        }
        return packages;
    }

    /**
     * Copies whichever of the five export ids a job carries into its catalog; unlike packages, no
     * PackageType or PackageSize entry is added. Only a reply whose result is 'OK', case ignored,
     * is parsed, and the numeric properties must parse as in parseExportPackages.
     */
    private ArrayList<app.model.ServerInfo> parseExportJobs(final CameraModels result) {
        ArrayList<app.model.ServerInfo> jobs = new ArrayList<>();
        if (result != null && result.getResult().equalsIgnoreCase("OK")) {
            for (RelatedCamera cp : result.getExportJobs()) {
                HashMap<String, String> catalogs = new HashMap<>();
                if (cp.getProperty("DbExportId") != null) {
                    catalogs.put("DbExportId", cp.getProperty("DbExportId"));
                }
                if (cp.getProperty("AviExportId") != null) {
                    catalogs.put("AviExportId", cp.getProperty("AviExportId"));
                }
                if (cp.getProperty("MkvExportId") != null) {
                    catalogs.put("MkvExportId", cp.getProperty("MkvExportId"));
                }
                if (cp.getProperty("JpegExportId") != null) {
                    catalogs.put("JpegExportId", cp.getProperty("JpegExportId"));
                }
                if (cp.getProperty("PngExportId") != null) {
                    catalogs.put("PngExportId", cp.getProperty("PngExportId"));
                }

                jobs.add(new app.model.ServerInfo(cp.getId(), cp.getName(),
                        cp.getProperty("CreatedBy"),
                        cp.getProperty("State"),
                        cp.getProperty("Status"),
                        Integer.parseInt(cp.getProperty("StatusProgress")),
                        Long.parseLong(cp.getProperty("CreatedAt")),
                        Long.parseLong(cp.getProperty("ModifiedAt")),
                        Long.parseLong(cp.getProperty("StartTime")),
                        Long.parseLong(cp.getProperty("EndTime")),
                        catalogs,
                        cp.getChildren()));
            }
        }
        return jobs;
    }

    /**
     * Pages access-control events at timestamp: count events starting at offset. A system filter
     * is kept only when at least one of its selected ids is among the server's current filters,
     * fetched here with another request; otherwise an empty id list is sent. The page records the
     * server's total event and system counts, not only this page's size. A non-null filter must
     * return non-null selected ids.
     */
    public ItemPage fetchAccessControlEvents(long timestamp, int count, int offset, EventFilter filter) {
        String systemIds = null;
        if (serverClient == null) {
            return null;
        }
        if (filter != null) {
            systemIds = filter.getSelectedIds();
            if (!systemIds.isEmpty()) {
                // Only filter by systems the server still knows about
                boolean found = false;
                for (RelatedCamera item : fetchAlarmFilters().items) {
                    if (filter.isSelected(item.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    systemIds = "";
                }
            }
        }
        final ItemPage[] catalogs = new ItemPage[1];
        serverClient.getAccessEvents(String.valueOf(timestamp), String.valueOf(count), String.valueOf(offset),
                systemIds, new ResultCallback() {
            @Override
            public void onResult(CameraModels ress) {
                if (ress != null) {
                    ArrayList<MediaItem> events = new ArrayList<>();
                    if ("OK".equals(ress.getResult())) {
                        List<RelatedCamera> response = ress.getItems();
                        for (int i = 0; i < response.size(); i++) {
                            RelatedCamera cp = response.get(i);
                            if (cp != null && "AccessControlEvent".equals(cp.getType())) {
                                events.add(toAccessEvent(cp));
                            }
                        }
                        // Integer.valueOf throws when a count is missing, so an OK reply must
                        // carry both counts.
                        int eventsCount = Integer.valueOf(ress.getOutputParams().get("AccessControlEventsCount"));
                        int systemsCount = Integer.valueOf(ress.getOutputParams().get("AccessControlSystemsCount"));
                        catalogs[0] = new ItemPage(events, eventsCount, systemsCount);
                    }
                }
            }
        }, null);
        return catalogs[0];
    }

    /**
     * Latest events. Unlike fetchAccessControlEvents, the page total is the number of items in the
     * reply, including any that are not access-control events.
     */
    public ItemPage fetchAccessEvents() {
        if (serverClient == null) {
            return null;
        }
        final ItemPage[] catalogs = new ItemPage[1];
        serverClient.getLatestAccessEvents(new ResultCallback() {
            @Override
            public void onResult(CameraModels ress) {
                if (ress != null) {
                    ArrayList<MediaItem> events = new ArrayList<>();
                    if ("OK".equals(ress.getResult())) {
                        List<RelatedCamera> response = ress.getItems();
                        for (int i = 0; i < response.size(); i++) {
                            RelatedCamera cp = response.get(i);
                            if (cp != null && "AccessControlEvent".equals(cp.getType())) {
                                events.add(toAccessEvent(cp));
                            }
                        }
                        int size = response.size();
                        int systemsCount = Integer.valueOf(ress.getOutputParams().get("AccessControlSystemsCount"));
                        catalogs[0] = new ItemPage(events, size, systemsCount);
                    }
                }
            }
        }, null);
        return catalogs[0];
    }

    /**
     * The first access-control event in the reply for this id, or null when none arrived.
     */
    public MediaItem.MediaClip fetchAccessEvent(String eventId) {
        if (serverClient == null) {
            return null;
        }
        final List<MediaItem.MediaClip> events = new ArrayList<>();
        serverClient.getAccessEvent(eventId, new ResultCallback() {
            @Override
            public void onResult(CameraModels ress) {
                if (ress != null && "OK".equals(ress.getResult())) {
                    List<RelatedCamera> response = ress.getItems();
                    for (int i = 0; i < response.size(); i++) {
                        RelatedCamera cp = response.get(i);
                        if (cp != null && "AccessControlEvent".equals(cp.getType())) {
                            events.add(toAccessEvent(cp));
                        }
                    }
                }
            }
        }, null);
        if (events.size() > 0) {
            return events.get(0);
        }
        return null;
    }

    /**
     * The first node of type AccessControlDoorStates anywhere in the reply tree, or null; the
     * reply must be non-null.
     */
    public RelatedCamera fetchDoorState(String doorId, String systemId) {
        if (serverClient == null) {
            return null;
        }
        final RelatedCamera[] state = new RelatedCamera[1];
        serverClient.getDoorState(doorId, systemId, new ResultCallback() {
            @Override
            public void onResult(CameraModels ress) {
                state[0] = findItemByType(ress.getItems(), "AccessControlDoorStates");
            }
        }, null);
        return state[0];
    }

    public List<MediaItem> getAccessDoors() {
        return accessDoors;
    }

    /**
     * Doors from the reply are also stored in accessDoors, so findAccessDoor and getAccessDoors
     * see the latest list. The page total is the number of doors and its second count is the
     * systems count.
     */
    public ItemPage fetchAccessControlState() {
        if(serverClient == null) {
            return null;
        }
        final ItemPage[] catalogs = new ItemPage[1];
        serverClient.getAccessControlState( new ResultCallback() {
            @Override
            public void onResult(CameraModels ress) {
                if (ress != null && "OK".equals(ress.getResult())) {
                    int totalCount = Integer.valueOf(ress.getOutputParams().get("AccessControlSystemsCount"));
                    ArrayList<MediaItem> doors = new ArrayList<>();
                    List<RelatedCamera> response = ress.getItems();
                    for (int i = 0; i < response.size(); i++) {
                        RelatedCamera cp = response.get(i);
                        if (cp != null && "AccessControlDoor".equals(cp.getType())) {
                            doors.add(toAccessDoor(cp));
                        }
                    }

                    catalogs[0] = new ItemPage(doors, doors.size(), totalCount);
                    setAccessDoors(doors);
                }
            }
        }, null);

        return catalogs[0];
    }

    /**
     * The first door in the reply for this id, or null; unlike fetchAccessControlState it leaves
     * accessDoors unchanged.
     */
    public MediaItem.MediaGroup fetchAccessDoor(String doorId) {
        if(serverClient == null) {
            return null;
        }

        final List<MediaItem.MediaGroup> doors = new ArrayList<>();
        serverClient.getAccessDoor( doorId, new ResultCallback() {
            @Override
            public void onResult(CameraModels ress) {
                if (ress != null && "OK".equals(ress.getResult())) {
                    List<RelatedCamera> response = ress.getItems();
                    for (int i = 0; i < response.size(); i++) {
                        RelatedCamera cp = response.get(i);
                        if (cp != null && "AccessControlDoor".equals(cp.getType())) {
                            doors.add(toAccessDoor(cp));
                        }
                    }
                }
            }
        }, null);

        if (doors.size() > 0) {
            return doors.get(0);
        }
        return null;
    }

    public String getCommunicationAlias() {
        return communicationAlias;
    }

    /**
     * Saved with commit, which writes synchronously, so the value is stored when this returns.
     * loadPreferences calls it as well, writing the loaded value back.
     */
    public void setAnalyticsMode(int mode) {
        analyticsMode = mode;
        getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt("AnalyticsMode", mode)
                .commit();
    }

    public int getAnalyticsMode() {
        return analyticsMode;
    }

    /**
     * Maps an event node onto a MediaClip: the id becomes the title, the named properties fill the
     * text fields and become empty strings when missing, and three named child nodes supply
     * related cameras, commands and credential holders. A missing Timestamp leaves the clip's
     * default; a non-numeric one throws.
     */
    protected MediaItem.MediaClip toAccessEvent(RelatedCamera cp) {
        MediaItem.MediaClip clip = new MediaItem.MediaClip();

        clip.title = cp.getId().toString();
        String timestamp = cp.getProperty("Timestamp");
        String caption = cp.getProperty("Message");
        String owner = cp.getProperty("Source");
        String subtitle = cp.getProperty("AccessControlDoorName");
        String description = cp.getProperty("AccessControlSystemName");
        String summary = cp.getProperty("AccessControlSystemId");
        String path = cp.getProperty("AccessControlReason");
        String location = cp.getProperty("SourceId");
        if (timestamp != null) {
            clip.timestamp = Long.valueOf(timestamp);
        }
        clip.caption = caption == null ? "" : caption;
        clip.owner = owner == null ? "" : owner;
        clip.location = location == null ? "" : location;
        clip.path = path == null ? "" : path;
        clip.subtitle = subtitle == null ? "" : subtitle;
        clip.description = description == null ? "" : description;
        clip.summary = summary == null ? "" : summary;

        clip.children = findChildrenByName(cp.getChildren(), "RelatedCameras");
        clip.related = findChildrenByName(cp.getChildren(), "AccessControlCommands");
        clip.source = findCredentialHolders(cp.getChildren(), "AccessControlCredentialHolders");
        return clip;
    }

    /**
     * Door twin of toAccessEvent: the id becomes the title, missing names become empty strings,
     * and the door categories, commands and related cameras come from child nodes found by name.
     */
    private MediaItem.MediaGroup toAccessDoor(RelatedCamera cp) {
        MediaItem.MediaGroup group = new MediaItem.MediaGroup();

        group.title = cp.getId().toString();
        String subtitle = cp.getProperty("AccessControlDoorName");
        String description = cp.getProperty("AccessControlSystemName");
        String summary = cp.getProperty("AccessControlSystemId");
        String label = cp.getProperty("AccessControlDoorType");
        group.subtitle = subtitle == null ? "" : subtitle;
        group.description = description == null ? "" : description;
        group.summary = summary == null ? "" : summary;
        group.label = label == null ? "" : label;

        List<RelatedCamera> subItems = cp.getChildren();

        group.members = findChildrenByName(subItems, "AccessControlDoorCategories");
        group.related = findChildrenByName(subItems, "AccessControlCommands");
        group.children = findChildrenByName(subItems, "RelatedCameras");
        return group;
    }

    /**
     * Keeps only items of type Alarm and sorts them by the Alarm class's natural order; the reply
     * must be non-null.
     */
    private List<AlarmsFragment.Alarm> parseAlarms(CameraModels result) {
        List<AlarmsFragment.Alarm> alarms = new ArrayList<>();
        List<RelatedCamera> items = result.getItems();
        for (int i = 0; i < items.size(); i++) {
            RelatedCamera cp = items.get(i);
            if (cp != null && "Alarm".equals(cp.getType())) {
                alarms.add(toAlarm(cp));
            }
        }
        Collections.sort(alarms);
        return alarms;
    }

    /**
     * Numeric fields default when missing: state 0, priority 1, priority level 0, category 0;
     * present values must parse as integers. Message, description, state name, priority name and
     * type pass through translateAlarmText, so English server texts listed in the resources show
     * localized. Related cameras are the children of the alarm's first child only.
     */
    protected AlarmsFragment.Alarm toAlarm(RelatedCamera cp) {
        AlarmsFragment.Alarm alarm = new AlarmsFragment.Alarm();
        alarm.name = cp.getName();
        alarm.alarmId = cp.getId().toString();
        String timestamp = cp.getProperty("Timestamp");
        String message = cp.getProperty("Message");
        String source = cp.getProperty("Source");
        String cameraId = cp.getProperty("CameraId");
        String assignedTo = cp.getProperty("AssignedTo");
        String description = cp.getProperty("Description");
        String state = cp.getProperty("State");
        String stateName = cp.getProperty("StateName");
        String priority = cp.getProperty("Priority");
        String priorityName = cp.getProperty("PriorityName");
        String priorityLevel = cp.getProperty("PriorityLevel");
        String category = cp.getProperty("Category");
        String categoryName = cp.getProperty("CategoryName");
        String type = cp.getProperty("Type");
        String sourceId = cp.getProperty("SourceId");
        List<RelatedCamera> items = cp.getChildren();
        if (items.size() > 0 && items.get(0) != null) {
            alarm.relatedCameras = new ArrayList<>(items.get(0).getChildren());
        }
        if (timestamp != null) {
            alarm.timestamp = Long.valueOf(timestamp);
        }
        Context ctx = getApplicationContext();
        alarm.message = message == null ? "" : translateAlarmText(ctx, message);
        alarm.source = source == null ? "" : source;
        alarm.cameraId = cameraId == null ? "" : cameraId;
        alarm.assignedTo = assignedTo == null ? "" : assignedTo;
        alarm.description = description == null ? "" : translateAlarmText(ctx, description);
        alarm.state = state == null ? 0 : Integer.parseInt(state);
        alarm.stateName = stateName == null ? "" : translateAlarmText(ctx, stateName);
        alarm.priority = priority == null ? 1 : Integer.parseInt(priority);
        alarm.priorityName = priorityName == null ? "" : translateAlarmText(ctx, priorityName);
        alarm.priorityLevel = priorityLevel == null ? 0 : Integer.parseInt(priorityLevel);
        alarm.category = category == null ? 0 : Integer.parseInt(category);
        alarm.categoryName = categoryName == null ? "" : categoryName;
        alarm.type = type == null ? "" : translateAlarmText(ctx, type);
        alarm.sourceId = sourceId == null ? "" : sourceId;
        return alarm;
    }

    /**
     * Linear search of the last door list from fetchAccessControlState, matching the title, which
     * toAccessDoor set to the door id; null before any fetch.
     */
    public MediaItem findAccessDoor(String doorId) {
        if (accessDoors != null) {
            for (MediaItem item : accessDoors) {
                if (item.title.equals(doorId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void setAccessDoors(List<MediaItem> accessDoors) {
        this.accessDoors = accessDoors;
    }

    public VideoStream getVideoChannel( String videoId) {
        return videoId != null ? videoChannels.get( videoId ) : null;
    }

    /**
     * Returns the reply or the error reply, whichever callback ran last before the request
     * returned; null when neither ran.
     */
    public CameraModels fetchCameraDetails(String cameraId) {
        if(serverClient == null) {
            return null;
        }
        final CameraModels[] response = new CameraModels[1];
        serverClient.getCameraDetails( cameraId,
                result -> captureCameraResponse(response, result),
                result -> captureCameraError(response, result));
        return response[0];
    }

    public Command fetchDeviceProfile(String id, String commandName, String data) {
        if(serverClient == null) {
            return null;
        }

        final Command[] catalogs = new Command[1];
        serverClient.getDeviceProfile(id, commandName, data, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                catalogs[0] = buildSiteInfo(result);
            }
        }, null);

        return catalogs[0];
    }

    public Command fetchDeviceDetails(String id, String commandName, String data) {
        if(serverClient == null) {
            return null;
        }

        final Command[] catalogs = new Command[1];
        serverClient.getDeviceDetails(id, commandName, data, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                catalogs[0] = buildSiteInfo(result);
            }
        }, null);

        return catalogs[0];
    }

    /**
     * Copies type, result, error string, error code, name and sequence into a Command. Binary data
     * becomes Base64 with the DEFAULT flag, which inserts line breaks every 76 characters.
     */
    private Command buildSiteInfo(final CameraModels result) {
        Command command = new Command( result.getType(), result.getResult(), result.getErrorString());
        command.setErrorCode(result.getErrorCode());
        command.setName( result.getName() );
        command.setSeq( result.getSequence() );
        if (result.getData() != null)
            command.setData(Base64.encodeToString(result.getData(), Base64.DEFAULT));
        return command;
    }

    /**
     * Returns an empty model when no reply stored one, so never null. Success and error replies
     * are returned alike, so callers check the model's result themselves.
     */
    public CameraModels requestCameraStatus(String cameraId, String mode, String pushCapabilities,
                                            String timestamp, String dbStartTime) {
        final CameraModels[] resultsFooter = new CameraModels[1];
        resultsFooter[0] = new CameraModels();
        if(serverClient != null) {
            serverClient.requestCameraStatus( cameraId, mode, pushCapabilities, timestamp,
                    dbStartTime,
                    new ResultCallback() {
                        @Override
                        public void onResult(CameraModels result) {
                            if (result != null) {
                                resultsFooter[0] = result;
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(CameraModels result) {
                            if (result != null) {
                                resultsFooter[0] = result;
                            }
                        }
                    });
        }
        return resultsFooter[0];
    }

    /**
     * Passes the three arguments to serverSession.requestFootageStream and returns its map; null
     * without a session.
     */
    public HashMap<String, String> fetchServerSetting(String subsystem, String key, String position) {
       if(serverSession == null) {
           return null;
       }

       return serverSession.requestFootageStream(subsystem, key, position);
    }

    /**
     * Same pattern as requestCameraStatus: an empty model unless a success or error reply replaced
     * it.
     */
    public CameraModels requestCameraState(String command, String mode, String pushCapabilities, String deviceName, String pushChannel) {
        final CameraModels[] resultsFooter = new CameraModels[1];
        resultsFooter[0] = new CameraModels();
        if(serverClient != null){
            serverClient.requestCameraState( command, mode, pushCapabilities, deviceName,
                    pushChannel,
                    new ResultCallback() {
                        @Override
                        public void onResult(CameraModels result) {
                            if (result != null) {
                                resultsFooter[0] = result;
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(CameraModels result) {
                            if (result != null) {
                                resultsFooter[0] = result;
                            }
                        }
                    });
        }
        return resultsFooter[0];
    }

    /**
     * Returns whichever reply or error reply was stored before the request returned, or null.
     */
    public CameraModels fetchCameraConfig(String cameraId, String mode, String dbSource, Long tailSequenceId, Long offset, Long limit) {
        if (serverClient == null) {
            return null;
        }
        final CameraModels[] resultsFooter = new CameraModels[1];
        serverClient.getCameraConfig( cameraId, mode, dbSource,
                tailSequenceId, offset, limit,
                result -> captureConfigResponse(resultsFooter, result),
                result -> captureConfigError(resultsFooter, result));
        return resultsFooter[0];
    }

    /**
     * Only asks the server to close the video; the local entry in videoChannels is left alone,
     * while stopVideoChannel handles both.
     */
    public synchronized void stopVideo( String videoId) {
        if(serverClient != null && videoId != null && !videoId.isEmpty()) {
            serverClient.closeVideo( videoId, null, null );
        }
    }

    /**
     * True only when a reply with result exactly 'OK' was stored before the request returned; an
     * error reply or no reply reads as false.
     */
    public boolean acknowledgeAlarm(String alarmId) {
        if(serverClient == null) return false;

        final boolean[] b = new boolean[1];
        serverClient.acknowledgeAlarm( alarmId,
                new ResultCallback() {
                    @Override
                    public void onResult(CameraModels result) {
                        b[0] = result != null &&
                               result.getResult().equals("OK");
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(CameraModels result) {
                        b[0] = false;
                    }
                });
        return b[0];
    }

    /**
     * Same rule as acknowledgeAlarm: alive only on an 'OK' reply, and false without a client.
     */
    public boolean checkSessionAlive() {
        final boolean[] b = new boolean[1];
        b[0] = false;
        if(serverClient != null) {
            serverClient.checkAlive(
                    new ResultCallback() {
                        @Override
                        public void onResult(CameraModels result) {
                            if (result != null && result.getResult().equals("OK")) {
                                b[0] = true;
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(CameraModels result) {
                            b[0] = false;
                        }
                    });
        }
        return b[0];
    }

    /**
     * No success callback is passed, so a successful delete returns null. An error returns its
     * positive code, or 9997 when the code is 0 or less; 9997 is also returned without a client.
     * Example: error code 42 gives 42, error code 0 gives 9997.
     */
    public ExportResult deleteExport(String investigationId, String exportType) {
        if(serverClient == null) {
            return new ExportResult( 9997 );
        }

        final ExportResult[] er = new ExportResult[1];

        serverClient.deleteExport( investigationId, exportType,
                null,
                new ErrorCallback() {
                    @Override
                    public void onError(CameraModels result) {
                        if (result != null) {
                            if (result.getErrorCode() > 0) {
                                er[0] = new ExportResult(result.getErrorCode());
                            } else {
                                er[0] = new ExportResult(9997);
                            }
                        }
                    }
                });

        return er[0];
    }

    /**
     * Only servers that support investigations are asked; other servers get null at once, which is
     * also what a successful delete returns.
     */
    public ExportResult deleteInvestigation(String investigationId) {
        if (serverClient == null) {
            return null;
        }
        final ExportResult[] result = {null};
        if (connectionSession.supportsInvestigations()) {
            serverClient.deleteInvestigation(investigationId, null, response -> captureErrorResult(result, response));
        }
        return result[0];
    }

    /**
     * Positive error codes pass through, anything else becomes 9997; the response must be
     * non-null.
     */
    private static void captureErrorResult(final ExportResult[] result, CameraModels response) {
        if (response.getErrorCode() > 0) {
            result[0] = new ExportResult(response.getErrorCode());
            return;
        }
        result[0] = new ExportResult(9997);
    }

    /**
     * Sends the bookmark query and returns the reply or the error reply, whichever was stored
     * before the request returned.
     */
    public CameraModels queryRecordings(String cameraIDs, Integer count, Long bookmarkTimestampUplimit,
                                        Long bookmarkTimestampDownlimit, Boolean allUsers, String keyword, String cameras) {
        if (serverClient == null) {
            return null;
        }
        final CameraModels[] response = new CameraModels[1];
        serverClient.getBookmarks( cameraIDs, count,
                bookmarkTimestampUplimit, bookmarkTimestampDownlimit, allUsers, keyword,
                cameras,
                ress -> captureFirstResponse(response, ress),
                vog -> captureFirstError(response, vog));

        return response[0];
    }

    /**
     * Reads the resource through a context whose locale list holds only English, so the result
     * does not follow the app or system language. It needs appContext, so only after onCreate.
     */
    public String getStringLocaleEN(int resourceId) {
        Resources res = appContext.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        Locale engLocale = new Locale("en");
        conf.setLocales(new LocaleList(engLocale));
        return appContext.createConfigurationContext(conf).getString(resourceId);
    }

    /**
     * One lazily created provider kept for the application; fetchMapData creates its own provider
     * on each call instead.
     */
    public MapDataProvider getMapDataProvider() {
        if (mapDataProvider == null) {
            mapDataProvider = new MapDataProvider(this);
        }
        return mapDataProvider;
    }

    /**
     * Returns the reply or the error reply for the export request, or null without a client.
     */
    public CameraModels requestVideoExport(String cameraId, String userId, String file, String directory, Long duration, Long headerLength,
                                           Long dataLength, String resamplingFactor) {

        if (serverClient == null) {
            return null;
        }
        final CameraModels[] response = new CameraModels[1];
        serverClient.requestVideoExport( cameraId, userId,
                file,
                directory,
                duration, headerLength, dataLength,
                resamplingFactor,
                ress -> captureRecordingResponse(response, ress),
                vog -> captureRecordingError(response, vog));

        return response[0];
    }

    /**
     * These capture helpers all store whichever reply arrives into slot 0 of the caller's array;
     * the caller returns that slot after the request call, and the names only say which request
     * each one serves.
     */
    private static void captureRecordingResponse(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureRecordingError(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureStatusError(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureStatusResponse(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureConfigResponse(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureConfigError(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureCameraResponse(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureCameraError(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureFirstResponse(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    private static void captureFirstError(final CameraModels[] result, CameraModels response) {
        result[0] = response;
    }

    /**
     * Parses the reply into map data with the given provider; clearMapData stores null when the
     * request fails.
     */
    private static void captureMapData(final MapData[] result, MapDataProvider provider, CameraModels response) {
        result[0] = provider.parse(response);
    }

    private static void clearMapData(final MapData[] result, CameraModels response) {
        result[0] = null;
    }

    /**
     * Passes its arguments to serverSession.getRecordings and returns its result; unlike most
     * methods here it does not check for a missing session first.
     */
    public ExportResult saveRecentHistory(String cameraId, long timestamp, int limit, ArrayList<RecentHistoryDialog.RecordingRange> recordedPeriods) {
        return serverSession.getRecordings(cameraId, timestamp, limit, recordedPeriods);
    }

    /**
     * Joins the url_scheme, separator and host resources. The host is the last-screen page when
     * ltsbOnly is true and the servers list otherwise.
     */
    public String getChangePasswordUrl(boolean ltsbOnly) {
        String host = ltsbOnly
                ? getString(R.string.app_url_change_password_last_screen)
                : getString(R.string.app_url_servers_list_host);
        return getString(R.string.url_scheme) + getString(R.string.app_url_separator) + host;
    }

    public CameraModels deleteBookmark(String bookmarkId) {
        if(serverClient == null) {
            return null;
        }
        final CameraModels[] resultsFooter = new CameraModels[1];
        serverClient.deleteBookmark( bookmarkId,
                result -> captureStatusResponse(resultsFooter, result),
                result -> captureStatusError(resultsFooter, result));
        return resultsFooter[0];
    }

    public boolean isConnected() { return serverSession != null && serverSession.isConnected(); }

    public String getRegisterPath() { return "/api/v1/register/"; }

    public void setForegroundActivity(Activity foregroundActivity) { this.foregroundActivity = foregroundActivity; }

    public void setCurrentActivity(Activity currentActivity) { this.currentActivity = currentActivity; }

    public void setPlaybackTime( Long value ) { playbackTime = value; }

    public Long getPlaybackTime() { return playbackTime; }

    public Activity getForegroundActivity() { return foregroundActivity; }

    public Activity getCurrentActivity() { return currentActivity; }

    public void setPendingDeepLink(String deeplink) { this.pendingDeepLink = deeplink; }

    public String getPendingDeepLink() { return this.pendingDeepLink; }

    public void clearPendingDeepLink() { setPendingDeepLink(""); }

    public void setPlaybackAutoHide(boolean hide) { playbackAutoHide = hide; }

    /**
     * Writes only when the value changes; isDemoServerHidden reads the stored value and falls back
     * to this field.
     */
    public void setDemoServerHidden( boolean hidden ) {
        if (demoServerHidden != hidden) {
            demoServerHidden = hidden;
            getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean( "HideDemoServer", hidden )
                    .commit();
        }
    }

    public void setLastPushTarget(String target) { lastPushTarget = target; }

    public boolean isPlaybackAutoHide() { return playbackAutoHide; }

    public void setPendingPushPayload( String aValue ) { pendingPushPayload = aValue; }

    /**
     * Decided by the network operator name being exactly 'Android'; false without a telephony
     * service. It drives the default diagnostics overlay and whether a stored timeline zoom level
     * is used.
     */
    public boolean isEmulator() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && "Android".equals(tm.getNetworkOperatorName());
    }

    /**
     * Buttons whenever the server has no PtzGestures property or sets it to 'No'; otherwise the
     * user's chosen mode. With no session the user's mode is returned. While a session exists its
     * user properties must be set.
     */
    public int getPtzGestureMode() {
        ConnectionSession session = connectionSession;
        if (session != null && (session.userProperties.get("PtzGestures") == null ||
                connectionSession.userProperties.get("PtzGestures").equals("No"))) {
            return PtzControlMode.BUTTONS.ordinal();
        }
        return getPtzMode();
    }

    public void setKeepAlive(boolean aValue) {
        keepAlive = aValue;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * 'auto' takes the first entry of the default locale list; a value such as 'pt_BR' becomes
     * language pt with country BR; anything else is used as a bare language, so 'da' becomes
     * Locale('da'). language must not be null.
     */
    public void setLanguage( String language ) {
        if( !"auto".equals( language ) ) {
            String[] parts = language.split( "_" );
            if( parts.length > 1 ) {
                locale = new Locale( parts[ 0 ], parts[ 1 ]);
            } else {
                locale = new Locale( language );
            }
        } else {
            locale = LocaleList.getDefault().get(0);
        }

        applyLocale(locale);
    }

    /**
     * A null argument reapplies the locale already chosen, as onConfigurationChanged does.
     * Resources are updated only when their locale differs, setting the default locale, the layout
     * direction, which turns right-to-left for such languages, and the configuration. The locale
     * field must have been set by setLanguage before a null call.
     */
    public void applyLocale( Locale aLocale ) {
        if( aLocale != null ) {
            locale = aLocale;
        }

        Resources res = getBaseContext().getResources();
        if( !res.getConfiguration().locale.equals(locale) ) {
            Locale.setDefault( locale );
            Configuration conf = new Configuration( res.getConfiguration() );
            conf.locale = locale;
            conf.setLayoutDirection( locale );
            res.updateConfiguration( conf, null );
        }
    }

    public void showChangePasswordInfo(Context context, boolean ltsbOnly) {
        showChangePasswordError(context, ltsbOnly);
    }

    /**
     * Uses the not-supported texts when ltsbOnly is true and the no-connection texts otherwise,
     * and shows them with a custom title view through the shared dialog holder.
     * showChangePasswordInfo only forwards here.
     */
    private void showChangePasswordError(Context context, boolean ltsbOnly) {
        String title, message;
        if (ltsbOnly) {
            title = getString(R.string.dlg_title_change_password_feature_not_supported);
            message = getString(R.string.dlg_msg_change_password_feature_not_supported);
        } else {
            title = getString(R.string.dlg_title_change_password_no_connection);
            message = getString(R.string.dlg_msg_change_password_no_connection);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = (LinearLayout) inflater.inflate(R.layout.dialog_change_password, null);
        TextView tv = (TextView) alertLayout.findViewById(R.id.change_password_title);
        tv.setText(title);

        Holder.getInstance().showDialog(ViewUtils.createDialogBuilder(context, -1)
                .setCustomTitle(alertLayout)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null), context);
    }

    public void promptChangePassword(final Context context, final boolean ltsbOnly) {
        showChangePasswordDialog(context, ltsbOnly);
    }

    /**
     * Continue opens the change-password page through openChangePasswordPage; cancel closes the
     * dialog and does nothing else.
     */
    private void showChangePasswordDialog(final Context context, final boolean ltsbOnly) {
        Holder.getInstance().showDialog(ViewUtils.createDialogBuilder(context, -1)
                .setTitle(R.string.dlg_title_change_password)
                .setMessage(R.string.dlg_msg_change_password)
                .setPositiveButton(R.string.dlgContinueBtn,
                        (dialog, which) -> openChangePasswordPage(context, ltsbOnly, dialog, which))
                .setNegativeButton(android.R.string.cancel, null), context);
    }

    /**
     * Needs a session with server settings, otherwise the tap does nothing. Passes the stored
     * server URL, the live connection's URL, the username, the locale tag and the change-password
     * URL to the login launcher.
     */
    private void openChangePasswordPage(Context context, boolean ltsbOnly, DialogInterface dialog, int which) {
        if (getConnectionSession() != null) {
            ServerInfo si = getConnectionSession().getServerSettings();
            if (si != null) {
                UrlLauncher.openLoginUrl(context, si.getServerUrl(), getServerUrl(), si.getUsername(),
                        getLocaleTag(), getChangePasswordUrl(ltsbOnly));
            }
        }
    }

    public String getPushServiceAddress() {
        // The setting push.service.address points the registrations at another service, such as a local stand-in.
        return System.getProperty("push.service.address", getString(R.string.push_notification_service_address));
    }

    /**
     * Opens a separate connection to the push service, sends the client version and app id, then
     * registers or unregisters this device for serverId. Returns that call's code, where
     * registerPushForServer treats 0 as success, or 9997 when push is disabled for the app or the
     * service address is malformed.
     */
    public int registerOnServer(String pushAddress, String serverId, boolean enable) {
        if (!isPushDisabledForApp()) {
            try {
                ServerConnection connection = new ServerConnection(this,
                        new URL( getPushServiceAddress() ),
                        null, getRegisterPath(), null);
                connection.sendLiveMessage("MobileClientVersion", getResources().getString(R.string.app_version));
                connection.sendLiveMessage( "MobileClientAppId", "YOUR_APP_ID");
                return connection.registerForPush(enable, pushAddress, serverId);
            } catch (MalformedURLException ex) {
                Logger.debug(logTag, "Error connecting OnS!\n" + ex.getMessage());
                return 9997;
            }
        }
        return 9997;
    }

    public ArrayList<String> getSearchHistory() {
        return searchHistory;
    }

    /**
     * Moves or inserts the text at the front, keeps five entries and rewrites the five preference
     * slots. Example: [a,b,c,d,e] plus 'c' gives [c,a,b,d,e]; plus 'f' gives [f,a,b,c,d] and e is
     * dropped.
     */
    public void addSearchHistory(String aText) {
        int idx = searchHistory.indexOf(aText);
        if(idx >= 0) {
            searchHistory.remove(idx);
        }
        searchHistory.add(0, aText);

        // Removing index 5 repeatedly trims any excess after the insert, which is at most one item
        // when the list held five.
        while(searchHistory.size() > 5) {
            searchHistory.remove(5);
        }

        SharedPreferences settings = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // All five keys are written so a shorter list clears stale slots; loadPreferences stops at
        // the first empty slot, so the slots must stay contiguous.
        for(int i = 0; i < 5; ++i) {
            String item = "SearchHistoryItem" + i;
            if( i < searchHistory.size() ) {
                editor.putString(item, searchHistory.get(i));
            } else {
                editor.remove(item);
            }
        }
        editor.commit();
    }

    /**
     * Direct streaming counts as enabled until the user turns the DirectStreaming preference off.
     */
    public boolean isDirectStreamingEnabled() {
        SharedPreferences settings = getSharedPreferences( "XProtectMobile_Preferences", Context.MODE_PRIVATE );
        return settings.getBoolean( "DirectStreaming", true );
    }

    public boolean isUserInitiatedDownsampling() {
        return userInitiatedDownsampling;
    }

    public void setUserInitiatedDownsampling(boolean value) {
        userInitiatedDownsampling = value;
    }

    public boolean isGridKeyFramesOnly() {
        return gridKeyFramesOnly;
    }

    public void setGridKeyFramesOnly(boolean value) {
        gridKeyFramesOnly = value;
    }

    /**
     * True only when a session exists and is not polling; having no session counts as ready.
     */
    public boolean isServerNotReady() {
        return serverSession != null ? !serverSession.isPolling() : false;
    }

    public void setPendingVideoId(String value) {
        pendingVideoId = value;
    }

    public void setResumeAfterPush(boolean value) {
        resumeAfterPush = value;
    }

    public boolean isResumeAfterPush() {
        return resumeAfterPush;
    }

    public boolean isBannerHidden() {
        return hideBanner;
    }

    /**
     * Creates the model once and then updates it in place, so anyone holding the object from
     * getBannerData sees the changes.
     */
    public void setBannerData(List<Banner> banners, int currentIdx, int previousIdx, float rate) {
        if (null == bannerModel)
            bannerModel = new BannerScrollView.BannerData(banners, currentIdx, previousIdx, rate);
        else {
            bannerModel.setItems(banners);
            bannerModel.setPositionX(currentIdx);
            bannerModel.setIndex(previousIdx);
            bannerModel.setEndPoint( rate );
        }
    }

    public BannerScrollView.BannerData getBannerData() {
        return bannerModel;
    }

    /**
     * Banners start at position 1 with no previous index and rate 1.0, and refreshBanners runs
     * only when banners exist; an empty or missing list clears the model.
     */
    public void loadBanners() {
        if (serverSession != null) {
            List<Banner> banners = serverSession.getBanners();
            if (banners != null && banners.size() > 0) {
                setBannerData(banners, 1, -1, 1.0F);
                refreshBanners();
            } else {
                bannerModel = null;
            }
        }
    }

    public void refreshBanners() {
        if (serverSession != null) {
            serverSession.refreshBanners();
        }
    }

    /**
     * Resets the session's banners and rewinds the model to the same defaults, keeping its items,
     * or null items when there is no model yet.
     */
    public void resetBanners() {
        if (serverSession != null) {
            serverSession.resetBanners();
            setBannerData(bannerModel == null ? null : bannerModel.getItems(), 1, -1, 1.0F);
        }
    }

    /**
     * Races the server's candidate addresses and waits until one wins or the race ends. With no
     * winner it may look up a restorable address in the address book, store it and retry;
     * otherwise it returns the race error or code 1. With a winner it adopts the address, host and
     * port, replaces any old client and session, validates the login reply and rejects servers
     * that need the other client with code 14. Null means success and a fresh ConnectionSession.
     * Synchronized so only one validation runs at a time.
     */
    public synchronized ExportResult validateServer(ServerInfo selectedServer) {
        try {
            ConnectionRacer racer = new ConnectionRacer(this, selectedServer);
            loginError = racer.startRace();

            // Sleeps 50 ms between checks until the racer has selected a result or stopped
            // running.
            while ((racer.getSelected() == null) && racer.isRunning()) {
                Thread.sleep(50L);
            }

            ConnectionRacer.RaceResult selected = racer.getSelected();

            if (selected == null) {
                // The address-book retry runs only for non-OEM builds, servers with the address
                // book enabled and servers that already have an id.
                if (!oemEnabled && selectedServer.isAddressBookEnabled() && !selectedServer.getServerId().equals("")) {
                    // re-connect by using the last restorable address from the address book
                    AddressBookResult restorableAddress = AddressBookQuery.query(getPushUuid(), selectedServer);
                    // A lookup that returned nothing falls through to the race's error, or code 1
                    // when there was none.
                    if (restorableAddress != null) {
                        if (restorableAddress.getError() == null) {
                            ServerStore store = new ServerStore(this);
                            selectedServer.setRestoredAddress(ServerInfo.parseAddress(restorableAddress.getAddress()));
                            store.updateServer(selectedServer);
                            store.close();
                            // The stored server now carries the restored address, so this
                            // recursive call races again with it.
                            return validateServer(selectedServer);
                        }
                        // An earlier race error with code 2 is returned in place of the
                        // address-book error.
                        if (loginError != null && loginError.getCode() == 2) {
                            return loginError;
                        }
                        Logger.debug("AddressBookService", "Error code: " + restorableAddress.getErrorCode());
                        // Any other lookup failure becomes code 3, with the lookup's error code
                        // and whether the server is alive ('Yes' or 'No') as parameters.
                        loginError = new ExportResult(3);
                        HashMap<String, String> params = new HashMap<String, String>(2);
                        params.put("ErrorCode", "" + restorableAddress.getErrorCode());
                        params.put("IsAlive", restorableAddress.isAlive() ? "Yes" : "No");
                        loginError.setParams(params);
                        return loginError;
                    }
                    return loginError == null ? new ExportResult(1) : loginError;
                }
                return loginError == null ? new ExportResult(1) : loginError;
            }

            int errorCode = selected.getResponse().getErrorCode();
            // Any of these four server codes ends validation with code 12 before the winner is
            // adopted, so the previous client and session stay in place.
            if (errorCode == 1012 || errorCode == 1011 || errorCode == 1014 || errorCode == 1010) {
                return new ExportResult(12);
            }
            selectedServer.setConnectedAddress(selected.getAddress());
            serverHost = selectedServer.getHost();
            serverPort = selectedServer.getPort();

            // Only an empty id is replaced with the racer's id; a null id stays null.
            if (selectedServer.getServerId() != null && selectedServer.getServerId().isEmpty()) {
                selectedServer.setServerId(racer.getServerId());
            }

            // The previous client and session are closed only when both exist; a lone one is
            // simply replaced below.
            if (serverClient != null && serverSession != null) {
                serverClient.close();
                serverSession.disconnect();
            }

            serverClient = selected.getClient();
            serverSession = selected.getSession();

            // Automatic reconnection is switched off on the adopted client.
            serverClient.setAutoReconnect(false);

            CameraModels response = selected.getResponse();
            loginError = serverClient.validateLogin(response);
            if (loginError == null) {
                String productCode = response.getOutputParams().get("ServerProductCode");

                // product code "2" or an Arcus/Husky server header needs the LTSB client
                boolean invalidProductCode = true;
                // Traced: code '1' with a Server header containing neither listed word clears the
                // flag and validation goes on; code '2' always keeps the flag set; a header
                // containing either word keeps it set whatever the code; no Server header at all
                // clears it unless the code is '2'.
                if (productCode == null || !productCode.equalsIgnoreCase("2")) {
                    Map<String, String> mListResponseHeaders = response.getResponseHeaders();
                    if (!mListResponseHeaders.containsKey("Server")
                            || !mListResponseHeaders.get("Server").contains("Arcus")
                            && !mListResponseHeaders.get("Server").contains("Husky")) {
                        invalidProductCode = false;
                    }
                }

                if (invalidProductCode) {
                    return new ExportResult(14, "LTSB Client required to connect to this server");
                }
                // The login reply is copied into a Command so serverSession checks it the same way
                // handleLoginSuccess does.
                Command newCommand = new Command();
                newCommand.setName(response.getName());
                newCommand.setType(response.getType());
                newCommand.setResult(response.getResult());
                HashMap<String, String> result = response.getOutputParams();

                if (result != null && result.size() > 0) {
                    for (Map.Entry<String, String> value : result.entrySet()) {
                        newCommand.addOutputParam(value.getKey(), value.getValue());
                    }
                }
                serverSession.checkResponse(newCommand, null, null);
                // A new session replaces any earlier one, dropping its cached views, properties
                // and audio devices.
                connectionSession = new ConnectionSession(selectedServer);
            }
            return loginError;
        } catch (Throwable e) {
            // Rethrows any throwable unchanged, checked ones such as InterruptedException from the
            // sleep included, without declaring them.
            throw sneakyThrow(e);
        }
    }

    /**
     * Validates first when there is no client yet, then logs in with the stored token when
     * credentials exist, otherwise with username, password and user id. The callbacks set
     * loginError, which is returned: null means success, or that no callback had run when the call
     * returned. Host and port must already be known from an earlier validateServer, or code 4 is
     * returned.
     */
    public ExportResult login(final ServerInfo selectedServer) {
        if (serverClient == null) {
            if (serverHost == null || serverPort == 0) {
                return new ExportResult(4, "You must first specify host and port!");
            }
            ExportResult loginError = validateServer(selectedServer);
            if (loginError != null) {
                return loginError;
            }
        }
        // Cleared before the login call, so an error left from validation is not returned after a
        // successful login.
        this.loginError = null;

        ResultCallback successCallback = result -> handleConnectSuccess(selectedServer, result);

        ErrorCallback errorCallback = result -> handleConnectError(result);

        ServerInfo.LoginCredentials tempCredentials = selectedServer.getCredentials();
        if (tempCredentials != null) {
            serverClient.loginWithToken( tempCredentials.getAccessToken(),
                    tempCredentials.getRefreshToken(),
                    tempCredentials.getTokenType(),
                    tempCredentials.getProvider(),
                    successCallback, errorCallback );
        } else {
            serverClient.login( selectedServer.getUsername(),
                    selectedServer.getPassword(),
                    selectedServer.getUserId(),
                    successCallback, errorCallback );
        }
        return this.loginError;
    }

    private void handleConnectSuccess( ServerInfo server, CameraModels result ) {
        handleLoginSuccess( result, server );
    }

    private void handleConnectError( CameraModels result ) {
        handleLoginError( result );
    }

    /**
     * Stores the reply's parameters as user properties, creating the session if needed, then sets
     * the user info, hands a Command copy of the reply to serverSession, and computes the
     * analytics id from the server id unless this is the demo server. Analytics logging runs only
     * when an id exists. serverSession must be set.
     */
    private void handleLoginSuccess( CameraModels response, ServerInfo selectedServer ) {
        if (loginError != null) {
            loginError = null;
        }
        HashMap<String, String> result = response.getOutputParams();
        if ((result != null) && (result.size() > 0)) {
            if (this.connectionSession == null) {
                this.connectionSession = new ConnectionSession(selectedServer);
            }

            this.connectionSession.setUserProperties(result);
            this.connectionSession.setUserInfo(selectedServer);
        }
        Command newCommand = new Command();
        newCommand.setName(response.getName());
        newCommand.setType(response.getType());
        newCommand.setResult(response.getResult());
        HashMap<String, String> responseResult = response.getOutputParams();
        if ((responseResult != null) && (responseResult.size() > 0)) {
            for (Map.Entry<String, String> catalogPair : responseResult.entrySet()) {
                newCommand.addOutputParam(catalogPair.getKey(), catalogPair.getValue());
            }
        }
        this.serverSession.checkResponse(newCommand, null, null);
        if (!selectedServer.isDemoServer()) {
            computeAnalyticsId(selectedServer.getServerId());
        } else {
            analyticsId = null;
        }

        if (analyticsId != null && analyticsTracker != null) {
            analyticsTracker.updateTrackingState();
            analyticsTracker.logServerConnected(getConnectionSession());
            analyticsTracker.logServerFeatures(getConnectionSession());
        }
    }

    /**
     * Maps the server's error reply to a local code: 15 or the incorrect username/password text
     * gives 9; 34 gives 10 carrying the second-step provider, empty when absent; 35 gives 11; 25
     * gives 13; 60 gives 15; 61 gives 16; any other code gives 1 with the server's text and code.
     * A reply whose result is not 'Error' changes nothing, and a null reply gives 1.
     */
    private void handleLoginError( CameraModels response ) {
        if (response == null) {
            loginError = new ExportResult(1, "Problem while logging to the server!");
            return;
        }
        if ("Error".equals(response.getResult())) {
            if ((response.getErrorCode() == 15) ||
                    "Incorrect username/password".equals(response.getErrorString())) {
                loginError = new ExportResult(9);
            } else if (response.getErrorCode() == 34) {
                if (response.getOutputParams().containsKey("SecondStepAuthenticationProvider")) {
                    loginError = new ExportResult(10,
                            response.getOutputParams().get("SecondStepAuthenticationProvider"));
                } else {
                    loginError = new ExportResult(10, "");
                }
            } else if (response.getErrorCode() == 35) {
                loginError = new ExportResult(11);
            } else if (response.getErrorCode() == 25) {
                loginError = new ExportResult(13);
            } else if (response.getErrorCode() == 60) {
                loginError = new ExportResult(15);
            } else if (response.getErrorCode() == 61) {
                loginError = new ExportResult(16);
            } else {
                String fullErrorMessage = "Server responded with: " + response.getErrorString() + "(" + response.getErrorCode() + ").";
                loginError = new ExportResult(1, fullErrorMessage);
            }
        }
    }

    /**
     * SHA-256 of the server id's bytes in the default charset, UTF-8 on Android, written as 64
     * uppercase hex digits. Every Java platform must provide SHA-256, so the catch branch only
     * clears the id. serverId must not be null.
     */
    private void computeAnalyticsId(String serverId) {
        try {
            String hash = toHex(MessageDigest.getInstance("SHA-256").digest(serverId.getBytes()));
            Logger.debug("Firebase\u00a0Analitycs", hash);
            analyticsId = hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            analyticsId = null;
        }
    }

    /**
     * Formats the bytes as one unsigned number, zero-padded to two digits per byte so leading zero
     * bytes survive. Example: bytes 0x00 and 0x0A give width 4 and print 000A.
     */
    static String toHex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    /**
     * A fresh provider parses the reply on each call, and a failed request stores null, so null
     * means no client, an error, or no reply stored in time.
     */
    public MapData fetchMapData() {
        if(serverClient == null) {
            return null;
        }
        final MapData[] catalogs = new MapData[1];
        final MapDataProvider provider = new MapDataProvider(this);
        serverClient.getMapData(result -> captureMapData(catalogs, provider, result),
                result -> clearMapData(catalogs, result));
        return catalogs[0];
    }

    /**
     * Returns an empty holder without a client. Otherwise the holder gets the reply's items only
     * when the result is 'OK', and the holder is also kept in filterSettings for getAlarmFilters.
     */
    public FilterItemList fetchAlarmFilters() {
        if(serverClient == null) {
            return new FilterItemList();
        }

        final FilterItemList[] catalogs = new FilterItemList[]{new FilterItemList()};
        serverClient.getAccessFilters( new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                if (result != null && "OK".equals(result.getResult())) {
                    List<RelatedCamera> responses = result.getItems();
                    catalogs[0].items = responses;
                }
            }
        }, null);

        return filterSettings = catalogs[0];
    }

    public FilterItemList getAlarmFilters() {
        return filterSettings;
    }

    public boolean isPushDisabledForApp() {
        return isPushDisabled(getApplicationContext());
    }

    /**
     * Push counts as disabled whenever the OEM resource turns it off, whatever the user chose.
     */
    public static boolean isPushDisabled(final Context context) {
        return !context.getResources().getBoolean(R.bool.oem_enable_push_notifications);
    }

    /**
     * Only two widths: 1000 when the display is wider than 1000 pixels, 700 otherwise. Example:
     * 1080 pixels gives 1000, 720 pixels gives 700. The default display's current metrics are
     * used, so the result follows orientation.
     */
    public static int getPreferredImageWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels > 1000) {
            return 1000;
        }
        return 700;
    }

    /**
     * Needs both the user's PushNotifications setting and the OEM resource to allow push.
     */
    public boolean shouldRegisterPush() {
        return pushNotificationsEnabled && !isPushDisabledForApp();
    }

    public boolean isPushFeatureEnabled() {
        return featureEnabled && !getResources().getBoolean(R.bool.oem_enabled);
    }

    public String getLastPushTarget() { return lastPushTarget; }

    /**
     * The text saveUnregisterRetries wrote, one 'name,count;' pair per server; empty when nothing
     * was saved.
     */
    public String getUnregisterRetries() {
        SharedPreferences settings = getSharedPreferences( "XProtectMobile_Preferences", Context.MODE_PRIVATE);
        return settings.getString( "serverListToDelete", "");
    }

    /**
     * Only emulators use the stored TimelineZoomLevel; real devices always get 2.
     */
    public int getTimelineZoomLevel() {
        return isEmulator()
                ? getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).getInt("TimelineZoomLevel", 2)
                : 2;
    }

    /**
     * The VideoDiagnosticsOverlay preference wins when set; otherwise emulators show the overlay
     * and devices do not.
     */
    public boolean isVideoDiagnosticsOverlayEnabled() {
        SharedPreferences settings = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        return settings.getBoolean("VideoDiagnosticsOverlay", isDefaultOverlayEnabled());
    }

    /**
     * Stored as a float; markMelnoMexShown writes 3.0, and any stored value of 3.0 or more counts
     * as shown.
     */
    public boolean isMelnoMexShown() {
        SharedPreferences settings =
                getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        return settings.getFloat("MelnoMexShown", 0.0F) >= 3.0F;
    }

    /**
     * Saved with apply, which writes in the background, so a read right after still sees the new
     * value through the same preferences object.
     */
    public void markMelnoMexShown() {
        getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                .edit()
                .putFloat("MelnoMexShown", 3.0F)
                .apply();
    }

    public int getPtzMode() {
        return ptzControlMode;
    }

    public void setPtzControlMode(int ptzControlMode) { this.ptzControlMode = ptzControlMode; }

    public boolean isStreamingEnabled() { return streamingEnabled; }

    public void setStreamingEnabled(boolean streamingEnabled) { this.streamingEnabled = streamingEnabled; }

    public void setSegmentationEnabled( boolean isEnabled ) {}

    public float getFrameRate() { return frameRate; }

    public void setFrameRate(float frameRate) { this.frameRate = frameRate; }

    public boolean isBandwidthOptimizationDisabled() { return bandwidthOptimizationDisabled; }

    public void setBandwidthOptimizationDisabled(boolean bandwidthOptimizationDisabled) {
        this.bandwidthOptimizationDisabled = bandwidthOptimizationDisabled;
    }

    public ServerInfo getCurrentServer() { return currentServer; }

    /** Whether the current server uses its automatic connections (flag 0x40). */
    public boolean isAutoConnectEnabled() {
        // Reads the field once into a local, so the null check and the call use the same object.
        ServerInfo server = currentServer;
        return server != null && server.usesSources();
    }

    public void setCurrentServer(ServerInfo currentServer) {
        this.currentServer = currentServer;
    }

    public ConnectionSession getConnectionSession() {
        return connectionSession;
    }

    /** The user's folder among the private views; null before the views are loaded. */
    public String getUserFolder() {
        ConnectionSession session = connectionSession;
        return session != null ? session.userFolder : null;
    }

    /**
     * Needs the picture-in-picture system feature, then asks AppOps whether this app's
     * picture-in-picture operation is allowed. API 29 and later use unsafeCheckOpNoThrow, earlier
     * versions checkOpNoThrow; both return the mode without throwing, and any mode other than
     * MODE_ALLOWED gives false.
     */
    public boolean isPictureInPictureAllowed() {
        boolean allowed = false;
        if (this.hasPictureInPictureFeature()) {
            AppOpsManager appOpsManager =
                    (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return appOpsManager.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                        appContext.getApplicationInfo().uid,
                        appContext.getPackageName())
                        == AppOpsManager.MODE_ALLOWED;
            }
            if (appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    appContext.getApplicationInfo().uid,
                    appContext.getPackageName())
                    == AppOpsManager.MODE_ALLOWED) {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * The feature is only checked on Android 8.0 (API 26) and later; earlier versions always get
     * false.
     */
    public boolean hasPictureInPictureFeature() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * App-private directory, created by getDir when missing, where co-branding logos are
     * downloaded and read.
     */
    public String getCobraDirectory() {
        return getApplicationContext().getDir("cobra", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public boolean isDemoServerHidden() {
        SharedPreferences settings =
                getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // The stored HideDemoServer value wins; the field is only the fallback when nothing is
        // stored.
        return settings.getBoolean("HideDemoServer", demoServerHidden);
    }

    public void setBiometricsEnrollment( boolean isAllowed ) {
        getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                .edit().putBoolean( "BiometricsEnrollment", isAllowed ).apply();
    }

    public boolean isBiometricsEnrolled() {
        return getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                .getBoolean("BiometricsEnrollment", false);
    }

    public void markBiometricsShown() {
        getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("BiometricsShown", true).apply();
    }

    public boolean isBiometricsShown() {
        return getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                .getBoolean("BiometricsShown", false);
    }

    public boolean isDefaultOverlayEnabled() {
        if (isEmulator()) {
            return true;
        }
        return false;
    }

    /**
     * Set elsewhere and cleared by restartApp; true only when the NeedsReset flag is stored as
     * true.
     */
    public boolean needsReset() {
        SharedPreferences settings = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        if (settings.getBoolean("NeedsReset", false)) {
            return true;
        }
        return false;
    }

    public void setLogoBitmap(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    public void setCapturedBitmap(Bitmap capturedBitmap) {
        this.capturedBitmap = capturedBitmap;
    }

    public Bitmap getCapturedBitmap() {
        return capturedBitmap;
    }

    /**
     * Decodes the large logo file from the logo directory; null when the server has no large logo
     * file name or decoding fails.
     */
    public Bitmap loadCoBrandingLogo(ServerInfo server) {
        if (server != null && server.getLargeLogoFile() != null) {
            return BitmapFactory.decodeFile(getCobraDirectory() + "/" + server.getLargeLogoFile());
        }
        return null;
    }

    /**
     * Reads the cached thumbnail file for the camera from the external cache directory. Storage
     * must be mounted, read-only included; null when storage is unavailable, the file is missing
     * or unreadable, or decoding fails or runs out of memory.
     */
    public Bitmap loadThumbnail(String cameraId) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        Bitmap bitmap = null;
        if (!mounted && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            Logger.error(logTag, "Cannot read tumbnails. Data Storage is not available!");
            return null;
        }
        File file = new File(getExternalCacheDir().getPath() + thumbnailPath + cameraId + ".jpg");
        if (file.exists() && file.canRead()) {
            try {
                bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                Logger.logException(logTag, "Unable to load camera thumbnail!", e);
            } catch (OutOfMemoryError e) {
                Logger.logException(logTag, "Unable to load camera thumbnail!", e);
            }
        }
        return bitmap;
    }

    /**
     * Opens the main spinner screen for an alarm, marked as invoked from a push. Source types
     * above 8 open spinner item 6 and all others item 3: sourceType 9 gives 6, sourceType 2 gives
     * 3. getViewsByGroup runs first so a view load starts before the screen is shown. Nothing
     * happens for a null or empty alarm id.
     */
    public void openAlarm(Context context, String alarmId, int sourceType) {
        if (alarmId != null && !alarmId.isEmpty()) {
            Intent alarmIntent = new Intent(this, MainSpinnerActivity.class);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            alarmIntent.putExtra("alarmId", alarmId);
            alarmIntent.putExtra("sourceType", sourceType);
            alarmIntent.putExtra("com.velvoza.InvokedFromPush", true);
            if (sourceType != 0 && sourceType > 8) {
                alarmIntent.putExtra("StartupSpinnerItemId", 6);
            } else {
                alarmIntent.putExtra("StartupSpinnerItemId", 3);
            }
            getViewsByGroup();
            context.startActivity(alarmIntent);
        }
    }

    /**
     * Opens the main spinner screen on item 2 with the bookmark to show; a missing context or
     * bookmark id does nothing.
     */
    public void openBookmark(Context context, String bookmarkId) {
        if (context != null && bookmarkId != null && !bookmarkId.isEmpty()) {
            Intent bookmarkIntent = new Intent(this, MainSpinnerActivity.class);
            bookmarkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            bookmarkIntent.putExtra( "PendingBookmark", bookmarkId );
            bookmarkIntent.putExtra( "StartupSpinnerItemId", 2 );
            context.startActivity(bookmarkIntent);
        }
    }

    /**
     * Opens the main spinner screen on item 1 with the camera to show live; a missing context or
     * camera id does nothing.
     */
    public void openLiveCamera(Context context, String cameraId) {
        if(context != null && cameraId != null && !cameraId.isEmpty()) {
            Intent liveIntent = new Intent(this, MainSpinnerActivity.class);
            liveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            liveIntent.putExtra( "PendingLive", cameraId );
            liveIntent.putExtra( "StartupSpinnerItemId", 1 );
            context.startActivity(liveIntent);
        }
    }

    /**
     * Requests a direct live stream for an output and, on success, starts its channel through
     * applyVideoResponse with the DirectStreaming tag, filling the returned map. An error is only
     * logged and leaves the map empty. serverClient must be set.
     */
    public HashMap<String, Object> requestDirectStream(String outputId, HashMap<String, String> queryParameters) {
        final String[] dsh = new String[]{""};
        final HashMap<String, Object> stream = new HashMap<String, Object>();
        serverClient.requestDirectStream( outputId, queryParameters,
                new ResultCallback() {
                    @Override
                    public void onResult(CameraModels vog) {
                        dsh[0] = vog.getOutputParams().get("VideoId");
                        applyVideoResponse(vog, stream, "Live", false, "DirectStreaming");
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(CameraModels vog) {
                        if (vog != null) {
                            Logger.debug(getClass().getSimpleName(), "Error while requesting Direct Streaming");
                        }
                    }
                });

        return stream;
    }

    /**
     * Builds a delivery bitmask: 1 when push is on, 2 unless notification flag 4 is set, 4 when
     * flag 8 is set, 8 unless flag 32 is set. Example: push on with flags 4, 8 and 32 all set
     * gives 1 plus 4, that is 5. The mask is registered with the connected server; the
     * push-service registration follows only when push is enabled for both the server and the app.
     */
    public void registerPushForServer(String pushAddress, ServerInfo server) {
        if (isPushDisabledForApp()) {
            return;
        }

        if( serverSession == null ) {
            return;
        }

        int deliveries = server.isPushEnabled() ? 1 : 0;
        if (!server.hasNotificationFlag(4)) {
            deliveries |= 2;
        }
        if (server.hasNotificationFlag(8)) {
            deliveries |= 4;
        }
        if (!server.hasNotificationFlag(32)) {
            deliveries |= 8;
        }

        if (pushAddress != null) {
            serverSession.registerDevice(true, pushAddress, deliveries);
        }

        if(server.isPushEnabled() && shouldRegisterPush()) {
            ServerStore store = new ServerStore(this);
            ServerInfo serverFromStore = store.getServer(server.getId());
            // The stored server row is updated only when the push service answered 0.
            if (serverFromStore != null && registerOnServer(pushAddress, serverFromStore.getServerId(), true) == 0) {
                store.updateServer(serverFromStore);
                store.close();
            }
        }
    }

    /**
     * Closes the client and the session together, only when both exist, and always drops both and
     * the session cache.
     */
    public synchronized void disconnect() {
        if (serverSession != null) {
            if (serverClient != null) {
                serverClient.close();
                serverSession.disconnect();
            }
        }
        serverClient = null;
        serverSession = null;
        connectionSession = null;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
    }

    public boolean hasServerFeature() {
        return serverSession != null && serverSession.isActive();
    }

    /**
     * API 26 and later use the package extra defined by Settings; older versions pass app_package
     * and app_uid extras instead. A missing settings screen is logged and ignored.
     */
    public void openNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        }
        try {
            startActivity(intent);
        } catch( ActivityNotFoundException e ) {
            Logger.debug(getClass().getSimpleName(),"ActivityNotFoundException while trying to open Notifications settings");
        }
    }

    /**
     * Excludes the window's whole view hierarchy from autofill; does nothing before API 26.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void disableAutofill(final Window window) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * lifecycleObserver is only created in onCreate, so this must not be called earlier.
     */
    public void registerLifecycleListener(BiometricFlowListener listener) {
        lifecycleObserver.setListener(listener);
    }

    /**
     * Order matters: appContext first, then the saved language before any string is read, then the
     * alias, app UUID, OEM flag, push setting, analytics tracker and process lifecycle observer.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        SharedPreferences settings = getSharedPreferences( "XProtectMobile_Preferences", Context.MODE_PRIVATE );
        setLanguage( settings.getString( "Language", "auto" ) );

        // Used as the first path segment of audio URLs and video channels.
        communicationAlias = getString( R.string.communication_alias );

        String uuid = settings.getString( "PushNotifications_APPUUID", null );
        // A UUID is created only once; later starts reuse the stored one.
        if( uuid == null || uuid.equals( "" )) {
            // Derive a stable app UUID from the Android ID, padded with random bytes when too short
            byte[] buffer = new byte[16];
            String androidId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
            if( androidId != null ) {
                byte[] androidIdBuffer = androidId.getBytes();
                // ANDROID_ID is normally a 16-character hex string, whose 16 bytes are used
                // directly, giving the same UUID again after reinstall. Longer IDs are cut to 16
                // bytes; shorter ones are padded with characters of a random UUID's text, so their
                // result differs per install. Example: a 10-character ID gets 6 padding
                // characters.
                if( androidIdBuffer.length != 16 ) {
                    if( androidIdBuffer.length > 16 ) {
                        System.arraycopy( androidIdBuffer, 0, buffer, 0, 16 );
                    } else {
                        System.arraycopy( androidIdBuffer, 0, buffer, 0, androidIdBuffer.length );
                        System.arraycopy( UUID.randomUUID().toString().getBytes(), 0,
                                buffer, androidIdBuffer.length,
                                16 - androidIdBuffer.length );
                    }
                } else {
                    buffer = androidIdBuffer;
                }
            }

            Logger.debug( logTag, "UUID: " + UUID.nameUUIDFromBytes( buffer ) );
            // nameUUIDFromBytes hashes the 16 seed bytes with MD5 into a version 3 UUID, so the
            // same seed always yields the same value.
            String generatedUuid = UUID.nameUUIDFromBytes( buffer ).toString();
            // Written with commit, so getPushUuid finds it as soon as onCreate returns.
            settings.edit().putString( "PushNotifications_APPUUID", generatedUuid ).commit();
        }
        // Cached in the static flag for validateServer's address-book check.
        oemEnabled = getResources().getBoolean(R.bool.oem_enabled);

        pushNotificationsEnabled = settings.getBoolean( "PushNotifications", true );

        (analyticsTracker = new AnalyticsTracker(this)).updateTrackingState();
        // The tracker was created and its state updated in the expression above; app-wide features
        // are logged only after that.
        analyticsTracker.logAppFeatures();

        lifecycleObserver = new AppLifecycleObserver();
        // Registered with ProcessLifecycleOwner, so it receives lifecycle events for the process
        // as a whole rather than for one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * Writes servers with a positive retry count as 'name,count;' pairs, skipping empty names and
     * null or zero counts. Example: A with 2, B with 0 and C with 1 store A,2;C,1; in map order.
     * Returns whether commit succeeded.
     */
    public boolean saveUnregisterRetries(HashMap<String, Integer> deletedServers) {
        StringBuilder serversListToDelete = new StringBuilder();
        for (Map.Entry<String, Integer> item : deletedServers.entrySet()) {
            String serverName = item.getKey();
            Integer retryCount = item.getValue();
            if (retryCount != null && retryCount.intValue() > 0 && !serverName.equals("")) {
                serversListToDelete.append(serverName + "," +
                        retryCount + ";");
            }
        }
        SharedPreferences.Editor editor =
                getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit();
        editor.putString("serverListToDelete", serversListToDelete.toString());
        return editor.commit();
    }

    /**
     * Fetches alarm options and then access-control filters on a background thread, so the caller
     * does not wait for either request; the results land in alarmFilterOptions and filterSettings.
     */
    public void loadFilterSettingsAsync() {
        new Thread("DownloadingFilterSettings") {
            @Override
            public void run() {
                fetchAlarmOptions();
                fetchAlarmFilters();
                super.run();
            }
        }.start();
    }

    /**
     * The cached property map for the camera, or null without a session or when the camera's map
     * was never cached.
     */
    public Map<String, String> getCameraProperties(String cameraId) {
        ConnectionSession session = connectionSession;
        if (session != null) {
            return session.getCameraProperties().get(cameraId);
        }
        return null;
    }

    /**
     * True only when the property is present and exactly 'Yes', the same rule as isYesProperty.
     */
    public boolean isCameraPropertyYes(String cameraId, String key) {
        boolean equalsYes = false;
        Map<String, String> cameraProperties = getCameraProperties(cameraId);
        if (null != cameraProperties) {
            String value = cameraProperties.get(key);
            if (value != null && value.equals("Yes")) {
                equalsYes = true;
            }
        }
        return equalsYes;
    }

    /**
     * With AllViewsAndCamerasEnabled the cameras come from the cached tree: a fixed view id gives
     * every camera, any other id the items of groups with that id, at most one per group key.
     * Without that property the server is asked for the view's cameras.
     */
    public CameraItem[] getCamerasForView(String viewId) {
        CameraItem[] items;
        if (null != getConnectionSession() && getConnectionSession().allViewsAndCamerasEnabled()) {
            ArrayList<CameraItem> result = new ArrayList<CameraItem>();
            if( "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5".equals(viewId) ) {
                result = getConnectionSession().getAllCameras();
            } else if (null != getViewsByGroup()) {
                for (String key : getViewsByGroup().keySet()) {
                    for (CameraGroup group : getConnectionSession().getViewsByGroup().get(key)) {
                        if (group.getId().toString().equals(viewId)) {
                            for (CameraItem item : group.getItems()) {
                                result.add(item);
                            }
                            break;
                        }
                    }
                }
            }
            // getAllCameras can return null while no tree is stored, giving a null array.
            items = result == null ? null : result.toArray(new CameraItem[result.size()]);
        } else {
            items = fetchCamerasForView(viewId);
        }

        return items;
    }

    /**
     * The export tasks of the reply as ExportSubItems via parseItemList; null without a client or
     * when no reply was stored.
     */
    public List<Command.ExportSubItem> fetchLicenseItems(String investigationId) {
        if(serverClient == null) {
            return null;
        }

        final List<Command.ExportSubItem>[] catalogs = new List[1];
        serverClient.getLicenseItems( investigationId, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                catalogs[0] = parseItemList(result);
            }
        }, null);

        return catalogs[0];
    }

    public RelatedCamera getMicrophoneForCamera(String cameraId) {
        ConnectionSession session = connectionSession;
        if (session != null) {
            return session.getMicrophonesByCamera().get( cameraId );
        }
        return null;
    }

    public RelatedCamera getSpeakerForCamera(String cameraId) {
        ConnectionSession session = connectionSession;
        if (session != null) {
            return session.getSpeakersByCamera().get( cameraId );
        }
        return null;
    }

    /**
     * Sent only while videoId has an open channel; streamId is what the request names, and videoId
     * only gates it. Returns the reply or null.
     */
    public CameraModels changeVideoStream(String streamId, String videoId, String width, String height,
            String streamType, String frameRateValue, boolean keyFramesOnly) {
        if (serverClient == null) {
            return null;
        }
        final CameraModels[] stream = new CameraModels[1];
        if (isVideoReady(videoId)) {
            serverClient.changeStream( streamId, width, height, streamType, frameRateValue, keyFramesOnly,
                    new ResultCallback() {
                        @Override
                        public void onResult(CameraModels vog) {
                            stream[0] = vog;
                        }
                    }, null);
        }
        return stream[0];
    }

    /** Asks the server to send the stream of this video at the given image size. */
    public void setImageSize(String videoId, int width, int height) {
        changeVideoStream(videoId, videoId, String.valueOf(width), String.valueOf(height), null, null, false);
    }

    /** Asks the server to send only the given region of this video, scaled and at the given quality. */
    public void setImageParams(String videoId, int scale, int left, int top, int width, int height, int quality) {
        if (serverClient == null || !isVideoReady(videoId)) {
            return;
        }
        HashMap<String, String> imageParameters = new HashMap<>();
        // Every value goes as a decimal string, for example scale 2 with region 0,0,640,360 and
        // quality 70.
        imageParameters.put("ResamplingFactor", String.valueOf(scale));
        imageParameters.put("RegionLeft", String.valueOf(left));
        imageParameters.put("RegionTop", String.valueOf(top));
        imageParameters.put("RegionWidth", String.valueOf(width));
        imageParameters.put("RegionHeight", String.valueOf(height));
        imageParameters.put("Quality", String.valueOf(quality));
        serverClient.changeStream(videoId, imageParameters, null, null);
    }

    public void stopVideoStream(String videoId) {
        if (serverClient == null) {
            return;
        }
        if (isVideoReady(videoId)) {
            serverClient.closeStream( videoId, null, null);
        }
    }

    /**
     * Asks for one more frame of an open video; nothing is sent for an unknown video.
     */
    public void requestNextFrame(String videoId) {
        if (serverClient == null) {
            return;
        }
        if (isVideoReady(videoId)) {
            serverClient.requestNextFrame( videoId, null, null);
        }
    }

    /**
     * Only the values of the reply's output parameters, without their keys, in the map's iteration
     * order.
     */
    public Collection<String> fetchStreamInfo(String videoId) {
        if (serverClient == null) {
            return null;
        }
        final Collection<String>[] info = new Collection[1];
        if (isVideoReady(videoId)) {
            serverClient.getStreamInfo(videoId, new ResultCallback() {
                @Override
                public void onResult(CameraModels vog) {
                    info[0] = vog.getOutputParams().values();
                }
            }, null);
        }
        return info[0];
    }

    /**
     * Starts a VideoStream thread for the id and registers it in videoChannels. The thread's
     * listener removes the channel through stopVideoChannel when it closes and sends each frame to
     * enqueueVideoFrame. Throws IOException when there is no session, since resampling support is
     * read from it.
     */
    private void startVideoChannel(String id, String host, int port, String protocol,
            boolean pull,
            String streamTag,
            String streamType) throws IOException {
        if (connectionSession == null) {
            throw new IOException("Exception while creating video channel - connection session has been null." );
        }
        Thread videoChannel = new VideoStream(id,
                host,
                port,
                getCommunicationAlias(),
                protocol,
                pull,
                streamType,
                getFrameRate(),
                connectionSession.supportsResamplingFactor(),
                new FrameListener() {
                    @Override
                    public void onChannelClosed(String channelId) {
                        stopVideoChannel(channelId);
                    }

                    @Override
                    public void onFrame(String channelId, VideoFrame frame) {
                        enqueueVideoFrame(channelId, frame);
                    }
                });

        // The thread name joins the id and stream tag, so several channels can be told apart in
        // thread dumps.
        videoChannel.setName("VideoChannelThread for " + id + streamTag + ".");
        videoChannel.start();
        videoChannels.put(id, (VideoStream) videoChannel);
    }

    /**
     * Keeps at most two frames per queue: once two are waiting the queue is emptied before the new
     * frame is added, so a slow reader skips to the newest frame. Example: [f1, f2] plus f3
     * becomes [f3].
     */
    public void enqueueVideoFrame(String channelID, VideoFrame frame) {
        Logger.debug(logTag, "Send frame for video " + channelID + "to the Queue.");
        if (frameQueues.isEmpty()) {
            return;
        }
        Queue<VideoFrame> channelFrameQueue = frameQueues.get(channelID);
        if (channelFrameQueue == null) {
            Logger.warn(logTag, "Queue for videoId [" + channelID + "] not found!");
            return;
        }
        if (channelFrameQueue.size() >= 2) {
            channelFrameQueue.clear();
        }
        channelFrameQueue.add(frame);
    }

    /**
     * For a known channel, closes the video on the server only when bandwidth optimization is
     * disabled, then stops the thread and drops its queue. For an unknown id it just asks the
     * server to close it. The channel thread's close callback also lands here.
     */
    public void stopVideoChannel(String channelID) {
        if (channelID == null) {
            return;
        }
        VideoStream channel = videoChannels.remove(channelID);
        if (channel != null) {
            if (serverClient != null && isBandwidthOptimizationDisabled()) {
                serverClient.closeVideo(channelID, null, null);
            }
            channel.stopChannel();
            if (!frameQueues.isEmpty()) {
                frameQueues.remove(channelID);
            }
        } else if (serverClient != null) {
            serverClient.closeVideo(channelID, null, null);
        }
    }

    /**
     * Unregisters the channels at once on the caller's thread, so isVideoReady turns false
     * immediately, and stops their threads on a new thread, so the caller does not wait for
     * stopChannel. No close request goes to the server here.
     */
    public void stopVideoChannels(VideoStream[] channels) {
        if (channels == null) {
            return;
        }
        final ArrayList<VideoStream> removed = new ArrayList<>();
        for (VideoStream channel : channels) {
            if (channel != null) {
                VideoStream stored = videoChannels.remove(channel.getVideoId());
                if (stored != null) {
                    removed.add(stored);
                }
                if (!frameQueues.isEmpty()) {
                    frameQueues.remove(channel.getVideoId());
                }
            }
        }
        new Thread("Thread for stopping a video from canvas view") {
            @Override
            public void run() {
                if (!removed.isEmpty()) {
                    for (VideoStream stored : removed) {
                        stored.stopChannel();
                    }
                }
            }
        }.start();
    }

    /**
     * Closes each registered video on the server when a client exists, then stops its thread.
     */
    public void stopAllVideoChannels() {
        Enumeration<VideoStream> channels = videoChannels.elements();
        while (channels.hasMoreElements()) {
            VideoStream channel = channels.nextElement();
            if (serverClient != null) {
                serverClient.closeVideo(channel.getVideoId(), null, null);
            }
            channel.stopChannel();
        }
    }

    /**
     * Gate for every per-video command: client and session present, a non-null id, and a channel
     * registered for it. Each failure is logged at debug level and gives false.
     */
    private boolean isVideoReady(String videoId) {
        if (serverClient == null) {
            Logger.debug(logTag, "Communication channel is broken.");
            return false;
        }

        if (serverSession == null) {
            Logger.debug(logTag, "Communication channel is broken.");
            return false;
        }

        if (videoId == null) {
            Logger.debug(logTag, "Specified invalid videoId: "
                    + videoId
                    + " !");
            return false;
        }
        if (!videoChannels.containsKey(videoId)) {
            Logger.debug(logTag, "Connection to video stream '" + videoId + "' is closed!");
            return false;
        }

        return true;
    }

    /**
     * For an 'Error' reply, case ignored, fills parameters with capability flags plus the error
     * text and code. PTZ, Preset, Playback and Sequences become true only for 'Yes' and stay null
     * when absent, while a missing ExportAvi or ExportJpeg counts as true. Any other reply leaves
     * the map untouched.
     */
    private void applyVideoError(final CameraModels response, final HashMap<String, Object> parameters, String cameraID) {
        if(response != null) {
            HashMap<String, String> result = response.getOutputParams();
            final String ptz = result.get( "PTZ" );
            Object o_ptz = ptz;
            final String preset = result.get("Preset");
            Object o_preset = preset;
            final String playback = result.get("Playback");
            Object o_playback = playback;
            final String sequences = result.get("Sequences");
            Object o_sequences = sequences;
            final String exportAvi = result.get("ExportAvi");
            final String exportJpeg = result.get("ExportJpeg");
            if ("Error".equalsIgnoreCase(response.getResult())) {
                Logger.error(logTag,
                        "Error creating '" + cameraID + "' video: " +
                                response.getErrorString() + "(" + response.getErrorCode() + ") !");

                // The Object copies let each ternary put either a Boolean or null into the map.
                parameters.put("PTZ", o_ptz != null ? Boolean.valueOf(ptz.equals("Yes")) : o_ptz);
                parameters.put("Preset", o_preset != null ? Boolean.valueOf(preset.equals("Yes")) : o_preset);
                parameters.put("Playback", o_playback != null ? Boolean.valueOf(playback.equals("Yes")) : o_playback);
                parameters.put("Sequences", o_sequences != null ? Boolean.valueOf(sequences.equals("Yes")) : o_sequences);
                parameters.put("ExportAvi", exportAvi == null ? Boolean.TRUE : Boolean.valueOf(exportAvi.equals("Yes")));
                parameters.put("ExportJpeg", exportJpeg == null ? Boolean.TRUE : Boolean.valueOf(exportJpeg.equals("Yes")));
                parameters.put("Error", response.getErrorString());
                parameters.put("ErrorCode", response.getErrorCode());
            }
        }
    }

    /**
     * On a non-error reply records the video id, protocol, source size, capability flags and
     * original size, adds DbStartTime in playback mode, and starts the video channel against the
     * last validated host and port. Upload requests stop after recording VideoPushLocation and
     * open no channel.
     */
    private void applyVideoResponse(final CameraModels response, final HashMap<String, Object> parameters, String mode, boolean pull, String streamTag) {
        if(response != null) {
            StringBuffer logText = new StringBuffer();
            HashMap<String, String> result = response.getOutputParams();
            final String videoId = result.get("VideoId");
            final String ptz = result.get( "PTZ" );
            Object o_ptz = ptz;
            final String preset = result.get( "Preset" );
            Object o_preset = preset;
            final String playback = result.get( "Playback" );
            Object o_playback = playback;
            final String sequences = result.get( "Sequences" );
            Object o_sequences = sequences;
            final String exportAvi = result.get("ExportAvi");
            final String exportJpeg = result.get("ExportJpeg");
            final String videoServerType = result.get("StreamType");
            final String startTime = result.get("DbStartTime");
            Object o_startTime = startTime;
            if (!"Error".equals(response.getResult())) {
                String protocol = connectionSession != null &&
                        connectionSession.isSecureConnection() ? "https" : "http";
                logText.append("Creating video channel for videoID: ").append(videoId).append(", host: ").append(serverHost).append(", port: ").append(serverPort).append(", over ").append(protocol).append('.');
                Logger.debug(logTag, logText.toString());
                parameters.put( "VideoId", videoId);
                parameters.put("Protocol", protocol);
                parameters.put("SrcWidth", result.get("SrcWidth"));
                parameters.put("SrcHeight", result.get("SrcHeight"));
                parameters.put("PTZ", o_ptz != null ? Boolean.valueOf(ptz.equals("Yes")) : o_ptz);
                parameters.put("Preset", o_preset != null ? Boolean.valueOf(preset.equals("Yes")) : o_preset);
                parameters.put("Playback", o_playback != null ? Boolean.valueOf(playback.equals("Yes")) : o_playback);
                parameters.put("Sequences", o_sequences != null ? Boolean.valueOf(sequences.equals("Yes")) : o_sequences);
                parameters.put( "ExportAvi", exportAvi == null ? Boolean.TRUE : Boolean.valueOf(exportAvi.equals("Yes")));
                parameters.put("ExportJpeg", exportJpeg == null ? Boolean.TRUE : Boolean.valueOf(exportJpeg.equals("Yes")));
                parameters.put("OriginalSize", result.get("OriginalSize"));
                if ("Playback".equals(mode)) {
                    // DbStartTime must be numeric when present, or Long.valueOf throws.
                    parameters.put("DbStartTime", o_startTime != null ? Long.valueOf(startTime) : o_startTime);
                }
                if ("Upload".equals(mode)) {
                    parameters.put("VideoPushLocation", result.get("VideoPushLocation"));
                    return;
                }
                try {
                    startVideoChannel(videoId, serverHost, serverPort, protocol, pull, streamTag, videoServerType);
                } catch (IOException e) {
                    Logger.logException(logTag, "Exception while creating video thread " + videoId + "!", e);
                }
            }
        }
    }

    /**
     * Wraps the size as DestWidth and DestHeight and forwards to requestVideoStreamChannel, whose
     * map it returns.
     */
    public HashMap<String, Object> requestVideoStream(String cameraId, String frameRateValue, int width, int height,
            String mode, boolean pull, String streamTag) {
        HashMap<String, String> imageProperties = new HashMap<>();
        imageProperties.put("DestWidth", Integer.toString(width));
        imageProperties.put("DestHeight", Integer.toString(height));
        HashMap<String, Object> videoProperties = requestVideoStreamChannel(cameraId, frameRateValue, imageProperties, mode, pull, streamTag);
        Logger.debug(logTag, "rSV, vProps: " + videoProperties);
        return videoProperties;
    }

    /**
     * Returns null without a client, ErrorCode 2000 when the server requires native streaming,
     * otherwise the map filled by the reply or error callback. Upload mode sends no push mode,
     * frame rate or quality; other modes send Pull or Push, the given frame rate or the app
     * default, and imageQuality. Example: pull false, no frame rate, frameRate 8 sends Push, 8.0
     * and 73.
     */
    public HashMap<String, Object> requestVideoStreamChannel(final String cameraId, String frameRateValue,
            HashMap<String, String> imageProperties, final String mode, final boolean pull, final String streamTag) {
        if (serverClient == null) {
            return null;
        }
        final HashMap<String, Object> parameters = new HashMap<>();
        if (getConnectionSession() != null && getConnectionSession().requiresNativeStreaming()) {
            parameters.put("ErrorCode", 2000);
            return parameters;
        }
        String pushMode;
        String fps;
        String quality;
        if (!"Upload".equals(mode)) {
            pushMode = pull ? "Pull" : "Push";
            fps = frameRateValue != null ? frameRateValue : Float.toString(frameRate);
            quality = Integer.toString(imageQuality);
        } else {
            fps = null;
            quality = null;
            pushMode = null;
        }
        Logger.debug(logTag,
                new StringBuilder("Request ").append(pull ? "pull" : "push").append(" '").append(mode)
                .append("' video stream for '").append(cameraId).append("' with image properties: ")
                .append(imageProperties).append(" .").toString());
        serverClient.requestStream(cameraId, fps, quality, imageProperties, mode, pushMode, "Transcoded",
                new ResultCallback() {
                    @Override
                    public void onResult(CameraModels vog) {
                        applyVideoResponse(vog, parameters, mode, pull, streamTag);
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(CameraModels vog) {
                        applyVideoError(vog, parameters, cameraId);
                    }
                });
        return parameters;
    }

    /**
     * Live push audio for one camera without a playback controller or time. The result is the
     * audio URL model from audioSuccessCallback, an error model, or the empty model when no
     * callback had run.
     */
    public CameraModels requestLiveAudio(String cameraId) {
        if(serverClient == null || cameraId == null) return null;
        final CameraModels[] requestResult = new CameraModels[1];
        requestResult[0] = new CameraModels();

        HashMap<String, String> queryParameters = new HashMap<String, String>();
        queryParameters.put("StreamDataType", "Audio");
        queryParameters.put("AudioEncoding", "Mp3");
        queryParameters.put("StreamHeaders", "NoHeaders");
        serverClient.requestAudioStream( cameraId, null,
                queryParameters, "Live", "Push",
                audioSuccessCallback(requestResult),
                audioFailureCallback(requestResult));

        return requestResult[0];
    }

    public String getPendingVideoId() { return pendingVideoId; }

    public String getPendingPushPayload() { return pendingPushPayload; }

    public int getPendingSourceType() { return pendingSourceType; }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    /**
     * Danish and Japanese system languages get their own help page unless this is an OEM build;
     * every other case gets en-US. FLAG_ACTIVITY_NEW_TASK is set because the activity is started
     * from the application context.
     */
    public void openHelp() {
        Intent i;
        if (!getResources().getBoolean(R.bool.oem_enabled) && Locale.getDefault().getLanguage().equalsIgnoreCase("da")) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "da-DK")));
        } else if (!getResources().getBoolean(R.bool.oem_enabled) && Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "ja-JP")));
        } else {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "en-US")));
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void setPendingSourceType(int value) { pendingSourceType = value; }

    /**
     * A configuration change can reset resources to the system locale; applyLocale with null puts
     * the app's chosen locale back.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged( configuration );
        applyLocale( null );
    }

    /**
     * Keeps the States and Priorities children of the reply as filter options, each stored only
     * when it has items. The field is replaced only when a reply arrived, and the method returns
     * whatever the field then holds, which can be an earlier result.
     */
    public Map<String, List<AlarmFilterItem>> fetchAlarmOptions() {
        if (serverClient == null) {
            return null;
        }
        serverClient.getAlarmSettings(new ResultCallback() {
            @Override
            public void onResult(CameraModels cameraModels) {
                if (cameraModels != null) {
                    Map<String, List<AlarmFilterItem>> resultMap = new HashMap<>();
                    List<RelatedCamera> items = cameraModels.getItems();
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            RelatedCamera item = items.get(i);
                            if ("States".equals(item.getName())) {
                                List<AlarmFilterItem> alarmList = parseAlarmOptions(item);
                                if (alarmList != null) {
                                    resultMap.put("States", alarmList);
                                }
                            } else if ("Priorities".equals(item.getName())) {
                                List<AlarmFilterItem> alarmList = parseAlarmOptions(item);
                                if (alarmList != null) {
                                    resultMap.put("Priorities", alarmList);
                                }
                            }
                        }
                    }
                    alarmFilterOptions = resultMap;
                }
            }
        }, null);

        return alarmFilterOptions;
    }

    /**
     * One option per child, from its Id, translated Name and Level properties. Null for no node,
     * no children list or no children.
     */
    private List<AlarmFilterItem> parseAlarmOptions(RelatedCamera optionsItem) {
        if (optionsItem != null) {
            List<RelatedCamera> options = optionsItem.getChildren();
            if (options != null) {
                List<AlarmFilterItem> items = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) {
                    RelatedCamera option = options.get(i);
                    items.add(new AlarmFilterItem(option.getProperty("Id"),
                            translateAlarmText(getApplicationContext(), option.getProperty("Name")),
                            option.getProperty("Level")));
                }

                if (items.size() > 0) {
                    return items;
                }
            }
        }

        return null;
    }

    /**
     * An empty map is treated like no options and gives null.
     */
    public Map<String, List<AlarmFilterItem>> getAlarmOptions() {
        Map<String, List<AlarmFilterItem>> options = alarmFilterOptions;
        if (options != null && options.size() > 0) {
            return alarmFilterOptions;
        }
        return null;
    }

    /**
     * When the state filter selects none of the server's known states, an empty state filter is
     * sent instead, and likewise for priorities. When known options exist, both the States and
     * Priorities lists must be present, and filter must not be null.
     */
    public List<AlarmsFragment.Alarm> fetchAlarms(int count, long timestamp, boolean forward, AlarmFilter filter) {
        if (serverClient == null) {
            return null;
        }
        String states = filter.getStates();
        String priorities = filter.getPriorities();
        Map<String, List<AlarmFilterItem>> options = alarmFilterOptions;
        if (options != null && options.size() > 0) {
            List<AlarmFilterItem> stateItems = alarmFilterOptions.get("States");
            List<AlarmFilterItem> priorityItems = alarmFilterOptions.get("Priorities");
            boolean found = false;
            for (AlarmFilterItem item : stateItems) {
                if (filter.hasState(item.getId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                states = "";
            }
            found = false;
            for (AlarmFilterItem item : priorityItems) {
                if (filter.hasPriority(item.getId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                priorities = "";
            }
        }
        final List<AlarmsFragment.Alarm>[] alarms = new List[1];
        serverClient.getAlarms(String.valueOf(count), String.valueOf(timestamp), forward, filter.isOnlyMine(),
                states, priorities, null, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                if (result != null) {
                    alarms[0] = parseAlarms(result);
                }
            }
        }, null);
        return alarms[0];
    }

    /**
     * Asks for a single alarm by id, with no time, direction, ownership or state and priority
     * filters; null when no alarm came back.
     */
    public AlarmsFragment.Alarm fetchAlarm(String alarmId) {
        if (serverClient == null) {
            return null;
        }
        final AlarmsFragment.Alarm[] alarm = new AlarmsFragment.Alarm[1];
        serverClient.getAlarms("1", null, false, false, null, null, alarmId, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                if (result != null) {
                    List<AlarmsFragment.Alarm> alarms = parseAlarms(result);
                    if (alarms != null && alarms.size() > 0) {
                        alarm[0] = alarms.get(0);
                    }
                }
            }
        }, null);
        return alarm[0];
    }

    /**
     * The Username property of each Username item, sorted with String's natural order, which is
     * case-sensitive: 'Bob' comes before 'alice'. The reply must be non-null.
     */
    public List<String> fetchUsernames(String filter) {
        if (serverClient == null) {
            return null;
        }
        final List<String>[] usernames = new List[1];
        serverClient.getUsernames(filter, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                List<RelatedCamera> items = result.getItems();
                List<String> names = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    RelatedCamera item = items.get(i);
                    if (item != null && "Username".equals(item.getType())) {
                        names.add(item.getProperty("Username"));
                    }
                }
                Collections.sort(names);
                usernames[0] = names;
            }
        }, null);
        return usernames[0];
    }

    /**
     * Finds the text in the English array and returns the entry at the same index of the localized
     * array; unmatched text, null, or missing arrays return the input unchanged. The localized
     * array must have an entry for every English key.
     */
    public static String translateAlarmText(Context context, String untranslated) {
        try {
            String[] translations = context.getResources().getStringArray(R.array.alarm_strings);
            String[] translationKeys = context.getResources().getStringArray(R.array.alarm_strings_en);
            for (int i = 0; i < translationKeys.length; i++) {
                if (untranslated != null && untranslated.equals(translationKeys[i])) {
                    return translations[i];
                }
            }
        } catch (Resources.NotFoundException nfe){}

        return untranslated;
    }

    public boolean isOemBuild() { return getResources().getBoolean(R.bool.oem_enabled); }

    /**
     * OEM builds show a plain incompatibility message; other builds offer to open or install the
     * compatible client.
     */
    public static void showVersionMismatchDialog(Context ctx) {
        if (ctx.getResources().getBoolean(R.bool.oem_enabled)) {
            showIncompatibleServerDialog(ctx);
        } else {
            showUpgradeDialog(ctx);
        }
    }

    private static void showIncompatibleServerDialog(Context ctx) {
        Holder.getInstance().showDialog(ViewUtils.createDialogBuilder(ctx, -1)
                .setMessage(ctx.getString(R.string.msg_incompatible_server, ctx.getString(R.string.app_name_full)))
                .setPositiveButton( android.R.string.ok, null )
                .setIcon( android.R.drawable.ic_dialog_alert ), ctx);
    }

    /**
     * Checks whether the compatible client package is installed. The button then launches it, or
     * opens its store page, falling back to the web store page when no app handles the market
     * scheme.
     */
    private static void showUpgradeDialog(final Context ctx) {
        final Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage("com.velvoza.ltsb");
        final boolean ltsbInstalled = (launchIntent != null);

        String message = ctx.getString(ltsbInstalled ? R.string.msg_open_compatible_client : R.string.msg_get_compatible_client, ctx.getString(R.string.app_name_full), ctx.getString(R.string.app_name_to_redirect));
        String btnText = ctx.getString(ltsbInstalled ? R.string.btn_open_app : R.string.btn_get_app);

        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = (LinearLayout)inflater.inflate(R.layout.dialog_title_with_image, null);
        final TextView tv = (TextView) alertLayout.findViewById(R.id.alertTitle);
        tv.setText(ctx.getString( R.string.title_unable_to_connect));

        Holder.getInstance().showDialog(ViewUtils.createDialogBuilder(ctx, -1)
                .setCustomTitle(alertLayout)
                .setMessage(message)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!ltsbInstalled) {
                            try {
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.velvoza.ltsb")));
                            } catch (ActivityNotFoundException ex) {
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.velvoza.ltsb")));
                            }
                        } else {
                            ctx.startActivity(launchIntent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert), ctx);
    }

    public void showDeleteBookmarkDialog(Context context, DialogInterface.OnClickListener listener) {
        Holder.getInstance().showDialog(ViewUtils.createDialogBuilder(context, -1)
                .setTitle(R.string.dlg_delete_bookmark_title)
                .setMessage(R.string.dlg_delete_bookmark_message)
                .setPositiveButton(R.string.dlgDeleteBtn, listener)
                .setNegativeButton(android.R.string.cancel, null), context);
    }

    /**
     * Turns server notifications into local push messages tagged with the current server's id.
     * Notifications arriving without a session are dropped, and targets must not be null.
     */
    public NotificationCallback createNotificationCallback() {
        return new NotificationCallback() {
            @Override
            public void onNotification(String title, String message, List<String> targets, String category) {
                ConnectionSession session = getConnectionSession();
                if (session != null) {
                    PushMessage pushMessage = new PushMessage();
                    pushMessage.setServerId(session.getServerSettings().getServerId());
                    pushMessage.setTitle(title);
                    pushMessage.setMessage(message);
                    pushMessage.setCategory(category);
                    if (targets.size() > 0) {
                        pushMessage.setTargets(targets.toArray(new String[targets.size()]));
                    }
                    PushSender.getInstance().send(pushMessage, getApplicationContext());
                }
            }

            @Override
            public void onResponse(CameraModels response) {}
        };
    }

    /**
     * A null error reply becomes a model with code -1, so a failed request differs from no client,
     * which returns null.
     */
    public CameraModels requestServerStatus() {
        final CameraModels[] status = new CameraModels[1];
        if (serverClient != null) {
            serverClient.getServerStatus(new ResultCallback() {
                @Override
                public void onResult(CameraModels result) {
                    status[0] = result;
                }
            }, new ErrorCallback() {
                @Override
                public void onError(CameraModels result) {
                    if (result != null) {
                        status[0] = result;
                    } else {
                        status[0] = new CameraModels(-1);
                    }
                }
            });
        }
        return status[0];
    }

    public boolean updateCameraSettings(String cameraId, HashMap<String, String> settings) {
        if (serverClient == null) {
            return false;
        }
        final boolean[] b = new boolean[1];
        serverClient.updateCameraSettings(cameraId, settings, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                b[0] = result != null && result.getResult().equals("OK");
            }
        }, new ErrorCallback() {
            @Override
            public void onError(CameraModels result) {
                b[0] = false;
            }
        });
        return b[0];
    }

    /**
     * Fetches the user properties for a session id and stores non-empty ones in the connection
     * session, creating it for server when missing. Returns null on success, -1 without a client
     * or reply, or the server's error code.
     */
    public ExportResult refreshUserProperties(String sessionId, ServerInfo server) {
        if (serverClient == null) {
            return new ExportResult(-1);
        }
        final CameraModels[] response = new CameraModels[1];
        serverClient.getUserProperties(sessionId, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                response[0] = result;
            }
        }, null);
        CameraModels result = response[0];
        if (result == null) {
            return new ExportResult(-1);
        }
        if ("Error".equals(result.getResult())) {
            return new ExportResult(result.getErrorCode());
        }
        HashMap<String, String> properties = result.getOutputParams();
        if (properties != null && properties.size() > 0) {
            if (connectionSession == null) {
                connectionSession = new ConnectionSession(server);
            }
            connectionSession.setUserProperties(properties);
        }
        return null;
    }

    /**
     * The reply's output parameters when its result is 'OK', otherwise null; errors are ignored.
     */
    public HashMap<String, String> createBookmark(String cameraId, String name, String description, String time, String beforeTime, String afterTime) {
        if (serverClient == null) {
            return null;
        }
        final HashMap<String, String>[] result = new HashMap[1];
        serverClient.createBookmark(cameraId, name, description, time, beforeTime, afterTime, new ResultCallback() {
            @Override
            public void onResult(CameraModels response) {
                if (response != null && response.getResult().equals("OK")) {
                    result[0] = response.getOutputParams();
                } else {
                    result[0] = null;
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(CameraModels response) {}
        });
        return result[0];
    }

    /**
     * Same rule as createBookmark: the output parameters on 'OK', otherwise null.
     */
    public HashMap<String, String> updateBookmark(String bookmarkId, String cameraId, String name, String description, String time, String beforeTime, String afterTime) {
        if (serverClient == null) {
            return null;
        }
        final HashMap<String, String>[] result = new HashMap[1];
        serverClient.updateBookmark(bookmarkId, cameraId, name, description, time, beforeTime, afterTime, new ResultCallback() {
            @Override
            public void onResult(CameraModels response) {
                if (response != null && response.getResult().equals("OK")) {
                    result[0] = response.getOutputParams();
                } else {
                    result[0] = null;
                }
            }
        }, null);
        return result[0];
    }

    /**
     * Start and end are sent as decimal millisecond strings; without a client no callback runs at
     * all.
     */
    public void fetchSequences(String cameraId, String type, long startTime, long endTime,
            ResultCallback resultCallback, ErrorCallback errorCallback) {
        if (serverClient == null) {
            return;
        }
        String start = Long.toString(startTime);
        String end = Long.toString(endTime);
        serverClient.getSequences(cameraId, type, start, end, resultCallback, errorCallback);
    }

    /**
     * The sequences of a device (a camera, or with source "Microphone"/"Speaker" an audio device)
     * from start for durationSeconds, or null when the request failed. Blocks until the answer
     * arrives; an empty type asks for recordings. GetSequences takes no investigation, so
     * investigationId only names the caller's scope.
     */
    public List<SequenceRecord> getSequences(String deviceId, String type, String source, long start,
            long durationSeconds, String investigationId) {
        if (serverClient == null || deviceId == null) {
            return null;
        }
        final List<SequenceRecord>[] sequences = new List[1];
        String seqType = (type == null || type.isEmpty()) ? "Recording" : type;
        // The end time is the start plus the duration in milliseconds. Example: start 1000000 with
        // 60 seconds ends at 1060000.
        fetchSequences(deviceId, seqType, start, start + durationSeconds * 1000L, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                if (result != null && "OK".equals(result.getResult()) && result.getRecordings() != null) {
                    List<SequenceRecord> list = new ArrayList<>();
                    for (Recording r : result.getRecordings()) {
                        list.add(new SequenceRecord(r.getStartTime(), r.getEndTime()));
                    }
                    sequences[0] = list;
                }
            }
        }, null);
        return sequences[0];
    }

    /**
     * A negative before or after limit is replaced with 2522880000 before sending; null stays
     * null. Example: before -1 and after 5000 send 2522880000 and 5000.
     */
    public List<Recording> fetchRecordings(String cameraId, String type, String source, long time,
            Long before, Long after, String mode) {
        Long maxValue = 2522880000L;
        Long beforeValue = before != null && before.longValue() < 0L ? maxValue : before;
        Long afterValue = after != null && after.longValue() < 0L ? maxValue : after;
        if (serverClient == null) {
            return null;
        }
        final List<Recording>[] recordings = new List[1];
        serverClient.getRecordings(cameraId, type, time, beforeValue, afterValue, source, mode, new ResultCallback() {
            @Override
            public void onResult(CameraModels result) {
                if (result != null && result.getResult().equals("OK")) {
                    recordings[0] = result.getRecordings();
                } else {
                    recordings[0] = null;
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(CameraModels result) {
                recordings[0] = null;
            }
        });
        return recordings[0];
    }

    /**
     * Sends no before limit, only the after limit.
     */
    public List<Recording> fetchRecordingsRange(String cameraId, String type, String source, long time, long after, String mode) {
        return fetchRecordings(cameraId, type, source, time, null, after, mode);
    }

    /**
     * Null without a session; otherwise starts a load when needed and returns what the current
     * session holds afterwards, still null if no reply was stored.
     */
    public HashMap<String, ArrayList<CameraGroup>> getViewsByGroup() {
        ConnectionSession session = connectionSession;
        if (session == null) {
            return null;
        }
        if (session.getViewsByGroup() == null) {
            ensureViewsLoaded();
        }
        return connectionSession.getViewsByGroup();
    }

    /**
     * For each logo, downloads the co-branding image into the logo directory when co-branding is
     * on and a URL exists, and deletes the stored file otherwise. Then writes the server
     * description into the server's stored row, except for the demo server. A session is required;
     * the current server is used when its id matches the session's, else the row is read from the
     * store.
     */
    public void refreshBrandingAssets() {
        String smallLogoPath = getCobraDirectory() + "/" + connectionSession.getServerSettings().getSmallLogoFile();
        if (connectionSession.supportsCoBranding() && connectionSession.getCoBrandingLogoSmallUrl() != null) {
            new LogoDownloadTask(getApplicationContext(), connectionSession.getCoBrandingLogoSmallUrl(), smallLogoPath, true, null).execute(new Void[0]);
        } else {
            new File(smallLogoPath).delete();
        }
        String largeLogoPath = getCobraDirectory() + "/" + connectionSession.getServerSettings().getLargeLogoFile();
        if (connectionSession.supportsCoBranding() && connectionSession.getCoBrandingLogoLargeUrl() != null) {
            new LogoDownloadTask(getApplicationContext(), connectionSession.getCoBrandingLogoLargeUrl(), largeLogoPath, true, null).execute(new Void[0]);
        } else {
            new File(largeLogoPath).delete();
        }
        ServerStore store = new ServerStore(getApplicationContext());
        ConnectionSession session = connectionSession;
        if (session != null) {
            long serverId = session.getServerSettings().getId();
            ServerInfo server = ConnectionManager.getCurrentServer();
            if (server == null || server.getId() != serverId) {
                server = store.getServer(serverId);
            }
            if (!server.isDemoServer()) {
                server.setDescription(connectionSession.getServerDescription());
            }
            store.updateServer(server);
        }
        store.close();
    }

    /**
     * An anchor tag with the privacy link as its target and a space before the localized label.
     */
    public String getPrivacyPolicyHtmlLink() {
        return "<a href=\"" + getPrivacyLink()
                + "\">".concat(" ").concat(getString(R.string.privacy_policy)).concat("</a>");
    }

    /**
     * Non-OEM links are formatted with the script-aware locale tag; OEM links are used as they
     * are.
     */
    public String getPrivacyLink() {
        if (isOemBuild()) {
            return getString(R.string.privacy_link);
        }
        return getString(R.string.privacy_link, LocaleMapper.resolveScriptLocale(Locale.getDefault()));
    }

    /**
     * Relaunches the launcher activity on top of a cleared task and clears NeedsReset; the process
     * itself keeps running.
     */
    public void restartApp(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
        SharedPreferences.Editor editor = context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("NeedsReset", false);
        editor.apply();
    }

    /**
     * Applies every stored setting through its setter, so side effects run: setLanguage updates
     * resources, and setDemoServerHidden and setAnalyticsMode write values back. Search history is
     * read until the first missing or empty slot.
     */
    public void loadPreferences(SharedPreferences preferences) {
        // Non-digits are stripped before parsing: '15 fps' becomes 15.0 and the default '8'
        // becomes 8.0. A value with no digits becomes empty and Float.parseFloat throws
        // NumberFormatException.
        setFrameRate(Float.parseFloat(preferences.getString("FPS", "8").replaceAll("\\D+", "")));
        setBandwidthOptimizationDisabled(!preferences.getBoolean("BandwidthOptimization", true));
        setKeepAlive(preferences.getBoolean("KeepAlive", false));
        setPlaybackAutoHide(preferences.getBoolean("Playback_AutoHide", false));
        setLanguage(preferences.getString("Language", "auto"));
        setDemoServerHidden(preferences.getBoolean("HideDemoServer", false));
        setUserInitiatedDownsampling(preferences.getBoolean("UserInitiatedDownsampling", false));
        setGridKeyFramesOnly(preferences.getBoolean("GridKeyFramesOnly", true));
        setSegmentationEnabled(preferences.getBoolean("UseSegmentation", false));
        pushNotificationsEnabled = preferences.getBoolean("PushNotifications", true);
        hideBanner = preferences.getBoolean("HideBanner", false);
        setPtzControlMode(preferences.getInt("PTZControlMode", 0));
        setAnalyticsMode(preferences.getInt("AnalyticsMode", -2));
        searchHistory = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String item = preferences.getString("SearchHistoryItem" + i, null);
            if (item == null || item.length() == 0) {
                break;
            }
            searchHistory.add(item);
        }
    }

    /**
     * Told by the connection thread about each server it has logged in to.
     */
    public interface ConnectionObserver {
        void onServerConnected(ServerInfo server);
    }

    public ConnectionObserver getConnectionObserver() { return connectionObserver; }

    public void setConnectionObserver(ConnectionObserver observer) { connectionObserver = observer; }

    /**
     * The context the connection thread reports to: the current activity, else the foreground
     * one, else the application.
     */
    public Context getUiContext() {
        Activity activity = currentActivity != null ? currentActivity : foregroundActivity;
        return activity != null ? activity : getApplicationContext();
    }

    public void setSkipSystemStatus(boolean skip) { skipSystemStatus = skip; }

    /**
     * Starts polling the server's state again, unless the server's settings skip it.
     */
    public void refreshServerState() {
        if (serverSession != null && !skipSystemStatus) {
            serverSession.startPolling();
        }
    }

    /**
     * The server being added: it has no row in the store until its first connection succeeds.
     */
    public void setNewServer(ServerInfo server) { newServer = server; }

    /**
     * The id of the server whose details form the server list opens: the one set with
     * setPlaybackTime (cleared by that form), or the one set with setNewServer once the store holds
     * it; null otherwise.
     */
    public Long getPendingEditServerId() {
        if (playbackTime != null) return playbackTime;
        ServerInfo server = newServer;
        return server != null && !server.isNew() ? Long.valueOf(server.getId()) : null;
    }

    /**
     * True only after a login stored user properties; a server that was validated but not yet
     * logged in has a session without them.
     */
    public boolean isLoggedIn() {
        ConnectionSession session = connectionSession;
        return serverClient != null && session != null && session.getUserProperties() != null;
    }

    public String getConnectionId() {
        return serverSession != null ? serverSession.getConnectionId() : null;
    }

    public boolean isDemoServerEnabled() {
        return getResources().getBoolean(R.bool.oem_enable_demo_server) && !isDemoServerHidden();
    }

    public SharedPreferences getSettings() {
        return getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
    }

    /**
     * Ninety percent of the screen width, capped at 480 dp. Example: 1080 px at density 3 gives
     * min(972, 1440) = 972; 2560 px at density 2 gives min(2304, 960) = 960.
     */
    public static int getDialogWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxWidth = (int) (480 * metrics.density);
        return Math.min((int) (metrics.widthPixels * 0.9f), maxWidth);
    }

    /**
     * Asks the server to send the second-step PIN to the user. The reply, or the error reply, or
     * null when none arrived.
     */
    public CameraModels requestSecondStepPin() {
        if (serverClient == null) {
            return null;
        }
        final CameraModels[] response = new CameraModels[1];
        serverClient.requestSecondStepPin(result -> captureFirstResponse(response, result),
                result -> captureFirstError(response, result));
        return response[0];
    }

    /**
     * Sends the second-step PIN. Null when the server accepted it and the login is complete;
     * error 37 when no answer arrived, otherwise the server's error.
     */
    public ExportResult verifySecondStepPin(String pin, final ServerInfo server) {
        if (serverClient == null) {
            return new ExportResult(37);
        }
        final ExportResult[] error = {null};
        // A success goes through handleLoginSuccess, storing user properties and the analytics id
        // exactly as a password login does.
        serverClient.verifySecondStepPin(pin,
                result -> handleLoginSuccess(result, server),
                result -> error[0] = result == null ? new ExportResult(37)
                        : new ExportResult(result.getErrorCode(), result.getErrorString()));
        return error[0];
    }

    /**
     * A still image of the camera at time, as the map entries Thumbnail (Base64 JPEG) and
     * Timestamp; null when the request failed.
     */
    public HashMap<String, String> fetchCameraProperties(String cameraId, String mode, String width, String height,
            String time, String endTime) {
        return fetchCameraPropertiesWithToken(cameraId, mode, width, height, time, endTime, null);
    }

    /**
     * As fetchCameraProperties. GetThumbnail carries the camera, time and size only: the mode,
     * the time to wait and the token are not part of the request.
     */
    public HashMap<String, String> fetchCameraPropertiesWithToken(String cameraId, String mode, String width,
            String height, String time, String endTime, String token) {
        if (serverClient == null || cameraId == null) {
            return null;
        }
        final CameraModels[] response = new CameraModels[1];
        serverClient.getThumbnail(cameraId, time, width, height,
                result -> captureCameraResponse(response, result), null);
        return response[0] != null ? response[0].getOutputParams() : null;
    }

    /**
     * Creates an investigation named name of cameraId from startTime to endTime (ms); the result
     * callback's ItemId names it.
     */
    public void requestPlaybackRange(String name, String cameraId, long startTime, long endTime,
            ResultCallback onResult, ErrorCallback onError) {
        if (serverClient == null) {
            if (onError != null) {
                // Without a client the error callback runs at once with null, before this method
                // returns.
                onError.onError(null);
            }
            return;
        }
        serverClient.createInvestigation(name, cameraId, startTime, endTime, onResult, onError);
    }

    /**
     * '1' pauses and '0' resumes through the pause field, following sendPlaybackCommand's rule of
     * sending non-zero values as strings.
     */
    public void pauseVideoStream(String videoId) {
        if (isVideoReady(videoId)) {
            serverClient.sendPlaybackCommand(videoId, null, null, "1", null, null, null);
        }
    }

    public void resumeVideoStream(String videoId) {
        if (isVideoReady(videoId)) {
            serverClient.sendPlaybackCommand(videoId, null, null, "0", null, null, null);
        }
    }

    /**
     * Replaces the result callback of the client's request in progress; null drops its reply.
     */
    public static void setPendingRequest(ResultCallback callback) {
        ExportObserver client = serverClient;
        if (client != null) {
            client.callback = callback;
        }
    }

    /**
     * Changes an alarm's properties (Priority, State: the id of the new value); true when the
     * server accepted the change.
     */
    public boolean updateVideoProperties(String alarmId, Map<String, String> properties) {
        if (serverClient == null || alarmId == null) {
            return false;
        }
        final boolean[] b = new boolean[1];
        // b[0] stays false unless an 'OK' reply arrived; the reply must be non-null.
        serverClient.updateAlarm(alarmId, properties, result -> b[0] = "OK".equals(result.getResult()), null);
        return b[0];
    }

    /**
     * Sends a PTZ gesture (Swipe, TapAndHold) for a video: x and y are the movement, value the
     * swipe's duration or the hold's interval; continuous marks a hold, which a 0,0 gesture ends.
     */
    public void requestVideoStream(String gesture, String videoId, String cameraId, String x, String y,
            String value, boolean continuous) {
        if (isVideoReady(videoId)) {
            // The parameter string is x;y;value;Yes or No. Example: a swipe of 10,-5 over 300
            // sends 10;-5;300;No.
            serverClient.sendCameraCommand(videoId, gesture,
                    x + ";" + y + ";" + value + ";" + (continuous ? "Yes" : "No"), null, null);
        }
    }

    /**
     * The cast to T is unchecked and erased at runtime, so any throwable, checked ones included,
     * is thrown as it is. The RuntimeException return type only lets callers write throw
     * sneakyThrow(e); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
