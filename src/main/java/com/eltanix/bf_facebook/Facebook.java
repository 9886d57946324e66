/*
 * Connects a native layer to the Facebook Android SDK. Each public call takes a native handle and
 * checks the active session where it matters. It then works on the main handler thread or in a
 * background task, and reports back by calling the matching static native callback with a
 * JavaResult code and that same handle. Write operations first pass through getPermission, which
 * asks for any missing permission before the request runs. The friend picker and share dialog keep
 * their handle in a pending field until onActivityResult sees their request code. m_myFacebookId
 * starts as the Graph alias "me", is replaced by loadMe and is reset by closeSession.
 */
package com.eltanix.bf_facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.debug.BFSDebug;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends LifecycleListener so that the lifecycle provider can deliver activity results and resume
 * events here. The constructor registers the instance, so each object built starts receiving these
 * events as soon as it exists.
 */
public class Facebook extends LifecycleListener
{
    //------------------------------------------------------------------------
    // Public constants
    //------------------------------------------------------------------------

    public static final int JavaResult_Success = 0;
    /**
     * The JavaResult ints are passed unchanged as the first argument of every native callback, so
     * renumbering one changes what the native side receives. NotLoggedIn is returned before any
     * work when no session is open. PermissionDenied is returned when getPermission reports false.
     */
    public static final int JavaResult_Failed = 1;
    public static final int JavaResult_NotLoggedIn = 2;
    public static final int JavaResult_Cancelled = 3;
    public static final int JavaResult_PermissionDenied = 4;

    /**
     * loadFriendPhoto compares the caller's size string against these values. Any other string,
     * including null, falls through to the small size, because each comparison calls equals on the
     * constant rather than on the argument.
     */
    public static final String PhotoSizeNormal = "normal";
    public static final String PhotoSizeLarge = "large";
    public static final String PhotoSizeSmall = "small";
    public static final String PhotoSizeSquare = "square";  /* width = height */

    /**
     * Filter values for the public sendAppRequest. Users adds filters=app_users, NonUsers adds
     * filters=app_non_users, and None, like any other int, adds no filters entry at all.
     */
    public static final int AppRequestFilterNone = 0;
    public static final int AppRequestFilterUsers = 1;
    public static final int AppRequestFilterNonUsers = 2;

    //------------------------------------------------------------------------
    // Private constants
    //------------------------------------------------------------------------

    private static final int FriendPickerRequestCode = 48249403;
    /**
     * Both request codes tag activity results so that onActivityResult can route them. The picker
     * code goes to startActivityForResult and the share code goes to the share dialog builder. A
     * result carrying neither code, or one arriving with no pending handle, is handed to the
     * active session instead.
     */
    private static final int SHARE_DIALOG_REQUEST_CODE = 6869433;
    /**
     * The publish permission is requested before quietlyPublishFeedStory, postScore, deleteScore
     * and deleteAllScores send their Graph requests.
     */
    private static final String PublishPermission = "publish_actions";
    /**
     * These strings are matched against the httpMethod argument of executeOpenGraphAction. A value
     * matching neither the post nor the delete constant is sent as GET, so the get constant is
     * never needed to pick a method.
     */
    private static final String HttpMethodGet = "get";
    private static final String HttpMethodPost = "post";
    private static final String HttpMethodDelete = "delete";
    /**
     * loadFriends requests this permission before it asks for the friend list.
     */
    private static final String UserFriendsPermission = "user_friends";


    //------------------------------------------------------------------------
    // Private variables
    //------------------------------------------------------------------------

    private String m_myFacebookId;
    /**
     * Holds the application id given to the constructor. It is used for app event activation and
     * as the Graph path prefix for the app-wide score calls, deleteAllScores and loadFriendScores.
     */
    private String m_appId;
    /**
     * A null value means no friend picker is outstanding. onActivityResult handles a picker result
     * only while this is non-null, makes exactly one nativePickFriendsCallback with it, and then
     * clears it.
     */
    private Long m_pendingFriendPickerHandle;
    /**
     * Set by shareWithLink before the share dialog is presented. onActivityResult reports on it
     * once and then resets it to null, so a later result with the same code is passed to the
     * session instead.
     */
    private Long m_pendingShareDialogHandle;

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    public Facebook(String app_id, boolean is_deferred_creation)
    {
        // Starts as the Graph alias for the logged-in user, so the score paths resolve to
        // "/me/scores" even before loadMe has run.
        m_myFacebookId = "me";
        m_appId = "";
        m_pendingFriendPickerHandle = null;
        m_pendingShareDialogHandle = null;

        // The empty string set just above is replaced here, and m_appId keeps the caller's value
        // for the rest of the object's life.
        m_appId = app_id;

        // Registration comes before SDK setup, so onActivityResult and onActivityResume are wired
        // up as soon as this object exists.
        ApplicationContext.getLifecycleProvider().addLifecycleListener(this);

        Activity activity = ApplicationContext.getMainActivityInstance();

        // Initialises the SDK with the current main activity as its context before any Session,
        // Request or dialog call is made through this object.
        Settings.sdkInitialize(activity);

        // With deferred creation, app activation is logged right away in the constructor.
        // Otherwise the first activation waits until onActivityResume is called.
        if (is_deferred_creation) {
            AppEventsLogger.activateApp(ApplicationContext.getMainActivityInstance(), m_appId);
        }
    }

    //------------------------------------------------------------------------
    // Show friend picker
    //------------------------------------------------------------------------

    public void showFriendPicker(final String title, final boolean multiple, final long handle)
    {
        // The picker is started from the main handler's thread. The method therefore returns
        // before the picker opens, and the outcome always arrives later through
        // nativePickFriendsCallback.
        ApplicationContext.getMainHandlerInstance().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ApplicationContext.getMainActivityInstance();
                // With no main activity the picker cannot be launched, so the caller receives
                // Failed with a null friends array at once.
                if (activity != null) {
                    Intent pickerIntent = new Intent(activity, FriendPickerActivity.class);
                    pickerIntent.putExtra(FriendPickerActivity.FRIEND_PICKER_TITLE_KEY, title);
                    pickerIntent.putExtra(FriendPickerActivity.FRIEND_PICKER_MULTISELECTION_KEY, multiple);
                    activity.startActivityForResult(pickerIntent, FriendPickerRequestCode);
                    // Only one picker handle is kept. A second showFriendPicker call before the
                    // first result arrives replaces the stored handle, and the result is then
                    // reported against the newer one.
                    m_pendingFriendPickerHandle = handle;
                } else {
                    nativePickFriendsCallback(JavaResult_Failed, null, handle);
                }
            }
        });
    }

    //------------------------------------------------------------------------
    // Lifecycle listener
    //------------------------------------------------------------------------

    @Override
    public void onActivityResult (int request_code, int result_code, Intent data)
    {
        // Routes by request code and by whether a matching handle is pending. Picker results go
        // first, share results second, and everything else goes to the Facebook session.
        if (request_code == FriendPickerRequestCode && m_pendingFriendPickerHandle != null) {
            if (result_code == Activity.RESULT_OK) {
                // The picker returns a JSON string whose "data" array holds user objects. Each
                // object is wrapped as a GraphUser and turned into a Person. For example, two
                // selected users yield a Person array of length two.
                String result = data.getStringExtra(FriendPickerActivity.FRIEND_PICKER_RESULT_KEY);
                try {
                    JSONArray arr = new JSONObject(result).getJSONArray("data");
                    List<Person> friends = new ArrayList<Person>();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json_obj = arr.getJSONObject(i);
                        GraphUser friend = GraphObject.Factory.create(json_obj, GraphUser.class);
                        friends.add(new Person(friend));
                    }

                    // An empty selection still counts as Success but passes null rather than a
                    // zero-length array, so native code has to treat null as meaning no friends
                    // chosen.
                    Person[] chosen = null;
                    if (friends.size() > 0) {
                        chosen = new Person[friends.size()];
                        friends.toArray(chosen);
                    }

                    nativePickFriendsCallback(JavaResult_Success, chosen, m_pendingFriendPickerHandle);

                } catch (Exception e) {
                // Any exception while parsing the result, such as a missing "data" array, reports
                // Failed with a null array against the pending handle.
                BFSDebug.e("Facebook: Failed to pick friends.", e);
                nativePickFriendsCallback(JavaResult_Failed, null, m_pendingFriendPickerHandle);
             }

            } else {
                // Every result other than RESULT_OK, including the user backing out of the picker,
                // is reported as Failed rather than Cancelled.
                BFSDebug.e("Facebook: Failed to pick friends (Activity returned an error result).");
                nativePickFriendsCallback(JavaResult_Failed, null, m_pendingFriendPickerHandle);
            }

            // Cleared on every path through the picker branch, so each picker launch produces
            // exactly one callback.
            m_pendingFriendPickerHandle = null;

        } else if (request_code == SHARE_DIALOG_REQUEST_CODE && m_pendingShareDialogHandle != null) {
            // The share dialog result only separates RESULT_OK from everything else. Success or
            // Failed is reported, and Cancelled is never produced here.
            if (result_code == Activity.RESULT_OK) {
                nativeShareWithLinkCallback(JavaResult_Success, m_pendingShareDialogHandle);
            } else {
                BFSDebug.e("Facebook: Failed to share!");
                nativeShareWithLinkCallback(JavaResult_Failed, m_pendingShareDialogHandle);
            }
            m_pendingShareDialogHandle = null;

        } else {
            // This branch also receives picker or share results that arrive while no handle is
            // pending. Login results from openSession reach the session through here, which is
            // what lets its status callback fire.
            if (Session.getActiveSession() != null) {
                // In the case of no pending friend picker action and if the Facebook session is not null,
                // we'll allow Facebook to process this request instead
                Activity activity = ApplicationContext.getMainActivityInstance();
                Session.getActiveSession().onActivityResult(activity, request_code, result_code, data);
            }
        }
    }

    @Override
    public void onActivityResume ()
    {
        // Logs an app activation on every resume, using the main activity and the stored
        // application id.
        AppEventsLogger.activateApp(ApplicationContext.getMainActivityInstance(), m_appId);
    }

    //------------------------------------------------------------------------
    // Get open session
    //------------------------------------------------------------------------

    public boolean isSessionOpen()
    {
        // A missing active session counts as not open, so callers never need to check for null
        // themselves.
        Session activeSession = Session.getActiveSession();
        return activeSession == null ? false : activeSession.isOpened();
    }

    //------------------------------------------------------------------------
    // Open session
    //------------------------------------------------------------------------

    public void openSession (final boolean allowUI, final long handle)
    {
        // An already open session reports Success at once, on the caller's thread, without posting
        // anything or showing any UI.
        if (isSessionOpen()) {
            nativeOpenSessionCallback(JavaResult_Success, handle);

        } else {
            // The status callback is built here and handed to the posted runnable. It reacts only
            // to OPENED, CLOSED_LOGIN_FAILED and CLOSED, ignoring intermediate states, and removes
            // itself first so that a later state change cannot report on the same handle again.
            final Session.StatusCallback callback = new Session.StatusCallback() {
                // callback when session changes state
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    BFSDebug.d("Facebook session state changed: " + state.toString());
                    // OPENED maps to Success, CLOSED_LOGIN_FAILED maps to Cancelled, and CLOSED
                    // maps to Failed.
                    if (state == SessionState.OPENED || state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED) {
                        session.removeCallback(this);
                        if (state == SessionState.OPENED) {
                            nativeOpenSessionCallback(JavaResult_Success, handle);
                        } else if (state == SessionState.CLOSED_LOGIN_FAILED){
                            nativeOpenSessionCallback(JavaResult_Cancelled, handle);
                        } else {
                            nativeOpenSessionCallback(JavaResult_Failed, handle);
                        }
                    }
                }
            };

            // run in the main thread
            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ApplicationContext.getMainActivityInstance();

                    // The session is opened with an empty permission list. Any extra permissions
                    // are asked for later, one operation at a time, through getPermission.
                    ArrayList<String> permissions = new ArrayList<String>();
                    // allowUI is passed straight to the SDK. A null return is reported as Failed
                    // here, while a non-null session reports its outcome later through the status
                    // callback.
                    Session s = Session.openActiveSession(activity, allowUI, permissions, callback);
                    if (s != null) {
                        BFSDebug.d("Facebook: Session.openActiveSession returned session. Waiting for callback.");
                    } else {
                        BFSDebug.e("Facebook: Login failed. Failed to open session.");
                        nativeOpenSessionCallback(JavaResult_Failed, handle);
                    }
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Load me
    //------------------------------------------------------------------------

    public void loadMe (final long handle)
    {
        // Without an open session the native side gets NotLoggedIn and a null Person, and no
        // request is made.
        if (!isSessionOpen()) {
            nativeLoadMeCallback(JavaResult_NotLoggedIn, null, handle);

        } else {
            BFSDebug.d("Facebook: Loading me");

            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Builds the SDK's request for the current user on the main thread. The
                    // callback stores the returned id in m_myFacebookId, so later score calls use
                    // that id instead of the "me" alias.
                    Request req = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (response.getError() == null) {
                                Person me = new Person(user);
                                m_myFacebookId = me.getId();
                                nativeLoadMeCallback(JavaResult_Success, me, handle);

                            } else {
                                BFSDebug.e("Facebook loadMe failed! " + response.getError().getErrorMessage());
                                nativeLoadMeCallback(JavaResult_Failed, null, handle);
                            }
                        }
                    });

                    // executeAsync returns at once, so loadMe finishes before the Graph response
                    // arrives, and the native callback follows from onCompleted.
                    req.executeAsync();
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Close session
    //------------------------------------------------------------------------

    public void closeSession()
    {
        // The close runs on the main handler's thread. Until it runs, isSessionOpen can still
        // return true for calls made right after closeSession.
        ApplicationContext.getMainHandlerInstance().post(new Runnable() {
            @Override
            public void run() {
                Session s = Session.getActiveSession();
                if (s != null) {
                    s.closeAndClearTokenInformation();
                }
                // Resetting to "me" keeps the score paths from carrying the previous user's id
                // into a later session.
                m_myFacebookId = "me";
            }
        });
    }

    //------------------------------------------------------------------------
    // Get access token
    //------------------------------------------------------------------------

    public String getAccessToken() {
        // Returns null unless a session exists and is open, so a closed session's token is never
        // handed out.
        if (!isSessionOpen()) {
            return null;
        } else {
            Session session = Session.getActiveSession();
            return session.getAccessToken();
        }
    }

    //------------------------------------------------------------------------
    // Permissions
    //------------------------------------------------------------------------

    private interface PermissionAction {
        /**
         * A continuation for getPermission. getPermission calls it with false when there is no
         * session and with true when nothing is missing. Otherwise it is called from the
         * permission request's status callback.
         */
        public void onComplete(boolean permissionGranted);
    }

    /**
     * Only checks the current session's permission list. No request is made, and a missing session
     * returns false.
     */
    private boolean hasPermission(String permission)
    {
        Session session = Session.getActiveSession();
        if (session == null) {
            return false;
        }
        List<String> alreadyHave = session.getPermissions();
        return alreadyHave.contains(permission);
    }

    /**
     * Computes which of the given permissions the session lacks and asks only for those. For
     * example, asking for {"publish_actions"} when the session holds only a read permission puts
     * "publish_actions" into need and starts a request. A null or empty array, or all permissions
     * already held, calls the action with true straight away.
     */
    private void getPermission(final String[] permissions, final PermissionAction action)
    {
        Session session = Session.getActiveSession();
        if (session == null) {
            if (action != null) {
                action.onComplete(false);
            }

        } else {
            List<String> alreadyHave = session.getPermissions();
            ArrayList<String> need = new ArrayList<String>();
            if (permissions != null) {
                for (String s : permissions) {
                    // A name repeated in the input array is added to need once per occurrence,
                    // because need is a list and is not checked for duplicates.
                    if (!alreadyHave.contains(s)) {
                        need.add(s);
                    }
                }
            }

            if (need.size() == 0) {
                if (action != null) {
                    action.onComplete(true);
                }

            } else {
                Session.NewPermissionsRequest publishRequest = new Session.NewPermissionsRequest(ApplicationContext.getMainActivityInstance(), need);
                publishRequest.setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // The flag passed on is true exactly when the callback's exception is
                        // null. The session's permission list is not re-read before the action
                        // runs.
                        if (exception != null) {
                            BFSDebug.e(String.format("Facebook: Failed to get permission: %s (%s)", permissions, exception));
                        }

                        if (action != null) {
                            action.onComplete(exception != null ? false : true);
                        }
                    }
                });
                // The request was built with the main activity, so any permission UI opens over
                // that activity. The outcome comes back through the callback set just above.
                Session.getActiveSession().requestNewPublishPermissions(publishRequest);
            }
        }
    }

    //------------------------------------------------------------------------
    // Publish feed story
    //------------------------------------------------------------------------

    public void publishFeedStory (final Bundle parameters, final long handle)
    {
        // Shows the SDK feed dialog over the main activity. The outcome depends on what the dialog
        // returns, not on any Graph request made here.
        if (!isSessionOpen()) {
            nativePublishFeedStoryCallback(JavaResult_NotLoggedIn, handle);
        } else {
            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    WebDialog.FeedDialogBuilder feed_dialog_builder = new WebDialog.FeedDialogBuilder(ApplicationContext.getMainActivityInstance(),
                                                                                                      Session.getActiveSession());

                    // Reads the keys name, description, link, caption and picture from the
                    // caller's bundle. A missing key yields null for that field.
                    feed_dialog_builder.setName(parameters.getString("name"))
                                       .setDescription(parameters.getString("description"))
                                       .setLink(parameters.getString("link"))
                                       .setCaption(parameters.getString("caption"))
                                       .setPicture(parameters.getString("picture"))
                                       .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                           @Override
                                           public void onComplete(Bundle values, FacebookException error) {
                                               if (error != null) {
                                                   BFSDebug.e(String.format("Facebook: Failed to pushlish story to feed (%s)", error));
                                                   nativePublishFeedStoryCallback(JavaResult_Failed, handle);
                                               } else {
                                                   // With no error, the presence of post_id separates a
                                                   // published story from a dialog the user closed
                                                   // without posting.
                                                   String post_id = values.getString("post_id");
                                                   if (post_id != null) {
                                                        // success
                                                        nativePublishFeedStoryCallback(JavaResult_Success, handle);
                                                   } else {
                                                       // user canceled feed
                                                       nativePublishFeedStoryCallback(JavaResult_Cancelled, handle);
                                                   }
                                               }
                                           }});
                    // add the "to" value if applicable
                    String to = parameters.getString("to");
                    // An empty string is treated the same as a missing "to" key, so the dialog is
                    // built without a recipient.
                    if (to != null && to.length() > 0) {
                        feed_dialog_builder.setTo(to);
                    }

                    // Building and showing the dialog happens inside the posted runnable, on the
                    // main handler's thread.
                    feed_dialog_builder
                        .build()
                        .show();
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Publish quiet story
    //------------------------------------------------------------------------

    public void quietlyPublishFeedStory (final Bundle parameters, final boolean allowPermissionRequest, final long handle)
    {
        // Three early outcomes are checked before any request is made: no open session, permission
        // missing with requests not allowed, or on to getPermission.
        if (!isSessionOpen()) {
            nativePublishFeedStoryCallback(JavaResult_NotLoggedIn, handle);

        } else if (!hasPermission(PublishPermission) && !allowPermissionRequest) {
            // With allowPermissionRequest false and no publish permission, PermissionDenied is
            // reported without showing any permission UI.
            nativePublishFeedStoryCallback(JavaResult_PermissionDenied, handle);

        } else {
            final PermissionAction action = new PermissionAction() {
                @Override
                public void onComplete(boolean permissionGranted) {
                    if (!permissionGranted) {
                        nativePublishFeedStoryCallback(JavaResult_PermissionDenied, handle);

                    } else {
                        // Posts the caller's bundle as-is to the "me/feed" edge. This edge always
                        // uses the "me" alias, not m_myFacebookId.
                        Request request = new Request(Session.getActiveSession(), "me/feed", parameters, HttpMethod.POST);
                        request.setCallback(new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                if (response.getError() != null) {
                                    BFSDebug.e(String.format("Facebook: Failed to quietly pushlish story to feed (%s)", response.getError()));
                                    nativePublishFeedStoryCallback(JavaResult_Failed, handle);
                                } else {
                                    nativePublishFeedStoryCallback(JavaResult_Success, handle);
                                }
                            }
                        });
                        request.executeAsync();
                    }
                }
            };

            // getPermission runs on the main handler's thread because it may open the permission
            // request over the main activity.
            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    getPermission(new String[] {PublishPermission}, action);
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Send App Request
    //------------------------------------------------------------------------

    public void sendAppRequest (final String message,
                                final String data,
                                final int filter,
                                final long handle)
    {
        // Builds the filters entry from the filter int, then hands over to the private overload,
        // which checks the session and shows the requests dialog.
        Bundle params = new Bundle();
        if (filter == AppRequestFilterUsers) {
            params.putString("filters", "app_users");
        } else if (filter == AppRequestFilterNonUsers) {
            params.putString("filters", "app_non_users");
        }

        sendAppRequest(params, message, data, handle);
    }

    public void sendAppRequestTo (final String facebookId,
                                  final String message,
                                  final String data,
                                  final long handle)
    {
        // A single id is wrapped in a one-element array. With one element,
        // sendAppRequestToMultiple sets the "to" key.
        sendAppRequestToMultiple(new String[] {facebookId}, message, data, handle);
    }

    public void sendAppRequestToMultiple (final String[] facebookIds,
                                          final String message,
                                          final String data,
                                          final long handle)
    {
        // One id goes into "to", and two or more are joined with commas into "suggestions". For
        // example, {"11","22","33"} becomes "11,22,33". A null or empty array sets neither key.
        Bundle params = new Bundle();
        if (facebookIds != null && facebookIds.length > 0) {
            if (facebookIds.length == 1) {
                params.putString("to", facebookIds[0]);
            } else {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                for (String facebookId : facebookIds) {
                    if (count > 0) {
                        sb.append(",");
                    }
                    sb.append(facebookId);
                    count++;
                }
                params.putString("suggestions", sb.toString());
            }
        }

        sendAppRequest(params, message, data, handle);
    }

    /**
     * Shared by the three public request methods. It adds "data" when given, builds the requests
     * dialog over the main activity, and maps the dialog result to a native callback.
     */
    private void sendAppRequest (final Bundle parameters,
                                 final String message,
                                 final String data,
                                 final long handle)
    {
        if (!isSessionOpen()) {
            nativeSendAppRequestCallback(JavaResult_NotLoggedIn, handle);
        } else {
            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Works on a copy, so the "data" entry goes into a fresh bundle rather than
                    // into the one captured by the runnable.
                    Bundle _parameters = new Bundle(parameters);
                    // A null or empty data string is left out of the parameters.
                    if (data != null && data.length() > 0) {
                        // data is delivered to the app as part of the app request
                        _parameters.putString("data", data);
                    }

                    WebDialog.RequestsDialogBuilder request_dialog_builder = new WebDialog.RequestsDialogBuilder(ApplicationContext.getMainActivityInstance(),
                                                                                                                 Session.getActiveSession(),
                                                                                                                 _parameters);

                    request_dialog_builder.setMessage(message)
                                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                               @Override
                                               public void onComplete(Bundle values, FacebookException error) {
                                                   if (error != null) {
                                                       BFSDebug.e(String.format("Facebook: Failed to send app request (%s)", error));
                                                       nativeSendAppRequestCallback(JavaResult_Failed, handle);
                                                   } else {
                                                       // With no error, a "request" value in the result
                                                       // marks the requests as sent. Its absence means the
                                                       // dialog was closed, which is reported as Cancelled.
                                                       if (values.get("request") != null) {
                                                           // user sent requests successfully
                                                           nativeSendAppRequestCallback(JavaResult_Success, handle);
                                                       } else {
                                                           // user canceled sending requests
                                                           nativeSendAppRequestCallback(JavaResult_Cancelled, handle);
                                                       }
                                                   }
                                               } });

                    request_dialog_builder
                        .build()
                        .show();
                    }
                });
        }
    }

    //------------------------------------------------------------------------
    // Execute graph action
    //------------------------------------------------------------------------

    public void executeOpenGraphAction (final String graphPath,
                                        final Bundle parameters,
                                        final String httpMethod,
                                        final String requiredPermission,
                                        final long handle)
    {
        // Sends any Graph call the native side describes. The call is gated on an open session and
        // on the optional required permission, and its result is reduced to success or failure
        // without passing any response data back.
        if (!isSessionOpen()) {
            nativeExecuteGraphActionCallback(JavaResult_NotLoggedIn, handle);
        } else {
            final PermissionAction action = new PermissionAction() {
                @Override
                public void onComplete(boolean permissionGranted) {
                    if (!permissionGranted) {
                        nativeExecuteGraphActionCallback(JavaResult_PermissionDenied, handle);

                    } else {
                        HttpMethod method;
                        // "post" in any letter case selects POST and "delete" selects DELETE. Any
                        // other value, including null and "get", selects GET.
                        if (HttpMethodPost.equalsIgnoreCase(httpMethod)) {
                            method = HttpMethod.POST;
                        } else if (HttpMethodDelete.equals(httpMethod)) {
                            method = HttpMethod.DELETE;
                        } else {
                            method = HttpMethod.GET;
                        }

                        // The caller's graphPath and parameters go to the SDK unchanged. The
                        // callback logs the path on error so that failures can be told apart.
                        Request req = new Request( Session.getActiveSession(),
                                                   graphPath,
                                                   parameters,
                                                   method,
                                                   new Request.Callback() {
                                                       @Override
                                                       public void onCompleted(Response response) {
                                                           if (response.getError() != null) {
                                                               BFSDebug.e(String.format("Facebook: Failed to exceute graph action %s (%s)", graphPath, response.getError()));
                                                               nativeExecuteGraphActionCallback(JavaResult_Failed, handle);
                                                           } else {
                                                               // successfully executed the graph action
                                                               nativeExecuteGraphActionCallback(JavaResult_Success, handle);
                                                           }
                                                       }
                                                   });

                        req.executeAsync();
                    }
                }
            };

            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    // The caller's required permission is requested before the call. A null
                    // requiredPermission asks for none, so the action runs at once.
                    getPermission(requiredPermission != null ? new String[] {requiredPermission} : null, action);
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Load friend photo
    //------------------------------------------------------------------------

    public void loadFriendPhoto (final String facebookId, final String size, final long handle)
    {
        // Maps the size name to the Graph "type" parameter. For example, "square" becomes
        // type=square, while "tiny" or null becomes type=small.
        final Bundle parameters = new Bundle();
        if (PhotoSizeSquare.equals(size)) {
            parameters.putString("type", "square");
        } else if (PhotoSizeNormal.equals(size)) {
            parameters.putString("type", "normal");
        } else if (PhotoSizeLarge.equals(size)) {
            parameters.putString("type", "large");
        } else {
            parameters.putString("type", "small");
        }

        _loadFriendPhoto(facebookId, parameters, handle);
    }

    public void loadFriendPhoto (final String facebookId,
                                 final int width,
                                 final int height,
                                 final long handle)
    {
        // Asks for an explicit size instead of a type. For example, 100 by 120 gives width=100 and
        // height=120 as strings.
        final Bundle parameters = new Bundle();
        parameters.putString("width", Integer.toString(width));
        parameters.putString("height", Integer.toString(height));

        _loadFriendPhoto(facebookId, parameters, handle);
    }

    private void _loadFriendPhoto (final String facebookId, final Bundle parameters, final long handle)
    {
        // An open session fetches the photo URL through an SDK Graph request. Without one, the
        // public picture URL is requested directly over HTTP.
        if (isSessionOpen()) {
            _loadFriendPhotoAuthenticated(facebookId, parameters, handle);
        } else {
            _loadFriendPhotoNotAuthenticated(facebookId, parameters, handle);
        }
    }

    private void _loadFriendPhotoNotAuthenticated (final String facebookId, final Bundle parameters, final long handle)
    {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    StringBuilder url = new StringBuilder("https://graph.facebook.com/" + facebookId + "/picture");
                    if (parameters.size() > 0) {
                        url.append("?");
                        Set<String> keys = parameters.keySet();
                        int count = 0;
                        for (String key : keys) {
                            if (count > 0) {
                                url.append("&");
                            }
                            url.append(key);
                            url.append("=");
                            url.append(parameters.getString(key));
                            count++;
                        }
                    }

                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    // With a redirect handler set, the client follows redirects from the picture
                    // URL, so the status checked below is that of the final response.
                    httpclient.setRedirectHandler(new DefaultRedirectHandler());
                    HttpGet get = new HttpGet(url.toString());
                    HttpResponse response = httpclient.execute(get);
                    StatusLine status = response.getStatusLine();
                    int statusCode = status.getStatusCode();
                    // Only HTTP 200 leads to reading the body. Every other status reports Failed
                    // with the status code in the log.
                    if (statusCode == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        byte[] data = readAll(entity.getContent());
                        if (data != null) {
                            // This and the other callbacks in doInBackground run on the
                            // AsyncTask's background thread, not on the main handler.
                            nativeLoadFriendPhotoCallback(Facebook.JavaResult_Success, data, handle);
                        } else {
                            BFSDebug.e("Facebook: Download photo data failed -- no data");
                            nativeLoadFriendPhotoCallback(Facebook.JavaResult_Failed, null, handle);
                        }
                    } else {
                        BFSDebug.e("Facebook: Download photo data failed -- HTTP " + statusCode);
                        nativeLoadFriendPhotoCallback(Facebook.JavaResult_Failed, null, handle);
                    }
                    // The connection manager is shut down after the callback has been made on the
                    // success and HTTP-error paths.
                    httpclient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    BFSDebug.e("Facebook: Download photo data failed", e);
                    nativeLoadFriendPhotoCallback(Facebook.JavaResult_Failed, null, handle);
                }

                return null;
            }
        }).execute();
    }

    private void _loadFriendPhotoAuthenticated (final String facebookId, final Bundle parameters, final long handle)
    {
        ApplicationContext.getMainHandlerInstance().post(new Runnable() {
            @Override
            public void run() {
                // redirect=false makes the response carry the photo URL instead of the image
                Bundle _parameters = new Bundle(parameters);
                _parameters.putString("redirect", "false");
                // Same edge as the unauthenticated path, but sent through the session with
                // redirect=false added to the caller's parameters.
                final String graphPath = "/" + facebookId + "/picture";
                Request req = new Request( Session.getActiveSession(),
                                           graphPath,
                                           _parameters,
                                           HttpMethod.GET,
                                           new Request.Callback() {
                                               @Override
                                               public void onCompleted(Response response) {
                                                   if (response.getError() != null) {
                                                       BFSDebug.e(String.format("Facebook: Failed to download friend photo (%s)", response.getError()));
                                                       nativeLoadFriendPhotoCallback(JavaResult_Failed, null, handle);

                                                   } else {
                                                       // Expects a body of the form {"data":{"url":...}}. A
                                                       // missing graph object, a missing data object or an
                                                       // empty url each report Failed. The first two log
                                                       // nothing or a generic message.
                                                       GraphObject obj = response.getGraphObject();
                                                       if (obj != null) {
                                                           JSONObject data = obj.getInnerJSONObject().optJSONObject("data");
                                                           if (data != null) {
                                                               String url = data.optString("url");
                                                               if (url != null && url.length() > 0) {
                                                                   // start background task to download photo
                                                                   downloadPhotoData(url, handle);
                                                               } else {
                                                                   BFSDebug.e("Facebook: Failed to download friend photo -- URL unavailable.");
                                                                   nativeLoadFriendPhotoCallback(JavaResult_Failed, null, handle);
                                                               }
                                                           } else {
                                                               BFSDebug.e("Facebook: Failed to download friend photo -- Unexpected response.");
                                                               nativeLoadFriendPhotoCallback(JavaResult_Failed, null, handle);
                                                           }
                                                       } else {
                                                           nativeLoadFriendPhotoCallback(JavaResult_Failed, null, handle);
                                                       }
                                                   }
                                               }
                                           });

                req.executeAsync();
            }
        });
    }

    /**
     * Returns null only for a null stream. Otherwise it reads 1024-byte chunks until -1 and
     * returns every byte. For example, a 2500-byte body is read as 1024, 1024 and 452. An empty
     * body gives a zero-length array, which callers treat as success.
     */
    private static byte[] readAll (InputStream is) throws IOException
    {
        byte[] bytes = null;

        if (is != null) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] chunk = new byte[bufferSize];
                int len;
                while ((len = is.read(chunk)) != -1) {
                    buffer.write(chunk, 0, len);
                }

                bytes = buffer.toByteArray();
            } finally {
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }

        return bytes;
    }

    /**
     * Downloads the URL taken from the Graph response. It uses HttpURLConnection rather than the
     * Apache client and reports through the same photo callback from a background thread.
     */
    private static void downloadPhotoData (final String url, final long handle)
    {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL _url = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
                    // getResponseCode sends the request and waits for the status line. Any network
                    // failure throws, which is caught below and reported as Failed.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        byte[] data = readAll(connection.getInputStream());
                        if (data != null) {
                            nativeLoadFriendPhotoCallback(Facebook.JavaResult_Success, data, handle);
                        } else {
                            BFSDebug.e("Facebook: Download photo data failed -- Unable to download data");
                            nativeLoadFriendPhotoCallback(Facebook.JavaResult_Failed, null, handle);
                        }
                    } else {
                        BFSDebug.e("Facebook: Download photo data failed -- HTTP " + responseCode);
                        nativeLoadFriendPhotoCallback(Facebook.JavaResult_Failed, null, handle);
                    }
                } catch (Exception e) {
                    BFSDebug.e("Facebook: Download photo data failed", e);
                    nativeLoadFriendPhotoCallback(Facebook.JavaResult_Failed, null, handle);
                }

                return null;
            }
        }).execute();
    }

    //------------------------------------------------------------------------
    // Post score
    //------------------------------------------------------------------------

    public void postScore (final long score, final long handle)
    {
        // Posts the score to the user's scores edge after getPermission confirms the publish
        // permission. There is no UI beyond a possible permission request.
        if (!isSessionOpen()) {
            nativePostScoreCallback(JavaResult_NotLoggedIn, handle);
        } else {
            final PermissionAction action = new PermissionAction() {
                @Override
                public void onComplete(boolean permissionGranted) {
                    if (!permissionGranted) {
                        nativePostScoreCallback(JavaResult_PermissionDenied, handle);

                    } else {
                        Bundle params = new Bundle();
                        // The long score is sent as an int "score" parameter.
                        params.putInt("score", (int)score);
                        // The path is "/me/scores" until loadMe has run, and "/<user id>/scores"
                        // after it, because it is read from m_myFacebookId when the action runs.
                        Request req = new Request( Session.getActiveSession(),
                                                   "/" + m_myFacebookId + "/scores",
                                                   params,
                                                   HttpMethod.POST,
                                                   new Request.Callback() {
                                                       @Override
                                                       public void onCompleted(Response response) {
                                                           if (response.getError() != null) {
                                                               BFSDebug.e(String.format("Facebook: Failed to post score (%s)", response.getError()));
                                                               nativePostScoreCallback(JavaResult_Failed, handle);
                                                           } else {
                                                               nativePostScoreCallback(JavaResult_Success, handle);
                                                           }
                                                       }
                                                   });

                        req.executeAsync();
                    }
                }
            };

            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    getPermission(new String[] {PublishPermission}, action);
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Load score
    //------------------------------------------------------------------------

    public void loadScore (final long handle)
    {
        // Reading scores needs no permission step, so the request is posted directly once the
        // session is known to be open.
        if (!isSessionOpen()) {
            nativeLoadScoreCallback(JavaResult_NotLoggedIn, 0, handle);
        } else {
            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    Request req = new Request( Session.getActiveSession(),
                                               "/" + m_myFacebookId + "/scores",
                                               null,
                                               HttpMethod.GET,
                                               new Request.Callback() {
                                                   @Override
                                                   public void onCompleted(Response response) {
                                                       if (response.getError() != null) {
                                                           BFSDebug.e(String.format("Facebook: Failed to load score (%s)", response.getError()));
                                                           nativeLoadScoreCallback(JavaResult_Failed, 0, handle);

                                                       } else {
                                                         // The score defaults to 0. With data
                                                         // [{"score":42,...}] the result is 42, and an empty
                                                         // data array or missing graph object still reports
                                                         // Success with 0. Only the first entry is read.
                                                         long score = 0;
                                                         try {
                                                             GraphObject obj = response.getGraphObject();
                                                             if (obj != null) {
                                                                 JSONArray array = obj.getInnerJSONObject().getJSONArray("data");
                                                                 if (array.length() > 0) {
                                                                     score = array.getJSONObject(0).getInt("score");
                                                                 }
                                                             }

                                                             nativeLoadScoreCallback(JavaResult_Success, score, handle);

                                                         } catch (Exception e) {
                                                             // A missing "data" array or "score" field throws,
                                                             // and the call is reported as Failed with a score of
                                                             // 0.
                                                             BFSDebug.e(String.format("Facebook: Failed to load score (%s)", e));
                                                             nativeLoadScoreCallback(JavaResult_Failed, 0, handle);
                                                         }
                                                     }
                                                 }
                                               });

                    req.executeAsync();
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Delete score
    //------------------------------------------------------------------------

    public void deleteScore (final long handle)
    {
        // Deletes the current user's score on the same user-scoped path as postScore, after the
        // publish permission is confirmed.
        if (!isSessionOpen()) {
            nativeDeleteScoreCallback(JavaResult_NotLoggedIn, handle);
        } else {
            final PermissionAction action = new PermissionAction() {
                @Override
                public void onComplete(boolean permissionGranted) {
                    if (!permissionGranted) {
                        nativeDeleteScoreCallback(JavaResult_PermissionDenied, handle);

                    } else {
                        Request req = new Request( Session.getActiveSession(),
                                                   "/" + m_myFacebookId + "/scores",
                                                   null,
                                                   HttpMethod.DELETE,
                                                   new Request.Callback() {
                                                       @Override
                                                       public void onCompleted(Response response) {
                                                           if (response.getError() != null) {
                                                               BFSDebug.e(String.format("Facebook: Failed to delete score (%s)", response.getError()));
                                                               nativeDeleteScoreCallback(JavaResult_Failed, handle);
                                                           } else {
                                                               nativeDeleteScoreCallback(JavaResult_Success, handle);
                                                           }
                                                       }
                                                   });

                        req.executeAsync();
                    }
                }
            };

            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    getPermission(new String[] {PublishPermission}, action);
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Delete all scores
    //------------------------------------------------------------------------

    public void deleteAllScores (final long handle)
    {
        // Deletes every player's score through the app's scores edge, gated on the publish
        // permission like the user-scoped score calls.
        if (!isSessionOpen()) {
            nativeDeleteAllScoresCallback(JavaResult_NotLoggedIn, handle);
        } else {
            final PermissionAction action = new PermissionAction() {
                @Override
                public void onComplete(boolean permissionGranted) {
                    if (!permissionGranted) {
                        nativeDeleteAllScoresCallback(JavaResult_PermissionDenied, handle);

                    } else {
                        // Deleting the app id's scores clears the scores of every player of this app.
                        Request req = new Request( Session.getActiveSession(),
                                                   "/" + m_appId + "/scores",
                                                   null,
                                                   HttpMethod.DELETE,
                                                   new Request.Callback() {
                                                       @Override
                                                       public void onCompleted(Response response) {
                                                           if (response.getError() != null) {
                                                               BFSDebug.e(String.format("Facebook: Failed to delete all scores (%s)", response.getError()));
                                                               nativeDeleteAllScoresCallback(JavaResult_Failed, handle);
                                                           } else {
                                                               nativeDeleteAllScoresCallback(JavaResult_Success, handle);
                                                           }
                                                       }
                                                   });

                        req.executeAsync();
                    }
                }
            };

            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    getPermission(new String[] {PublishPermission}, action);
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Load friend scores
    //------------------------------------------------------------------------

    public void loadFriendScores (final long handle)
    {
        // Reads all scores stored for the app. No permission step is taken, and only an open
        // session is required.
        if (!isSessionOpen()) {
            nativeLoadFriendScoresCallback(JavaResult_NotLoggedIn, null, handle);
        } else {
            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    Request req = new Request( Session.getActiveSession(),
                                               "/" + m_appId + "/scores",
                                               null,
                                               HttpMethod.GET,
                                               new Request.Callback() {
                                                   @Override
                                                   public void onCompleted(Response response) {
                                                       if (response.getError() != null) {
                                                           BFSDebug.e(String.format("Facebook: Failed to load score (%s)", response.getError()));
                                                           nativeLoadFriendScoresCallback(JavaResult_Failed, null, handle);

                                                       } else {
                                                           // A missing graph object gives Success with a null
                                                           // array, while an empty data array gives a
                                                           // zero-length array. Every entry must have user.id,
                                                           // user.name and score. If any is missing, the whole
                                                           // call reports Failed with null.
                                                           Score[] scores = null;
                                                           try {
                                                               GraphObject obj = response.getGraphObject();
                                                               if (obj != null) {
                                                                   JSONArray array = obj.getInnerJSONObject().getJSONArray("data");
                                                                   int len = array.length();
                                                                   scores = new Score[len];
                                                                   for (int i = 0; i < len; i++) {
                                                                       JSONObject sub = array.getJSONObject(i);
                                                                       JSONObject usr = sub.getJSONObject("user");
                                                                       scores[i] = new Score(usr.getString("id"), usr.getString("name"), sub.getInt("score"));
                                                                   }
                                                               }

                                                               nativeLoadFriendScoresCallback(JavaResult_Success, scores, handle);
                                                           } catch (Exception e) {
                                                               BFSDebug.e(String.format("Facebook: Failed to load scores (%s)", e));
                                                               nativeLoadFriendScoresCallback(JavaResult_Failed, null, handle);
                                                         }
                                                     }
                                                 }
                                               });

                    req.executeAsync();
                }
            });
        }
    }

    //------------------------------------------------------------------------
    // Load friends
    //------------------------------------------------------------------------

    public void loadFriends (final long handle)
    {
        // Loads the complete friend list after asking for the user_friends permission. It follows
        // paging through processLoadFriendsResponse and makes one native callback at the end.
        if (!isSessionOpen()) {
            nativeLoadFriendsCallback(JavaResult_NotLoggedIn, null, handle);
        } else {
            final PermissionAction action = new PermissionAction() {
                @Override
                public void onComplete(boolean permissionGranted) {
                    if (!permissionGranted) {
                        nativeLoadFriendsCallback(JavaResult_PermissionDenied, null, handle);

                    } else {
                        // build list of friends from all pages of data from Facebook
                        final List<Person> friends = new ArrayList<Person>();
                        // The friends list is shared by every page's callback. It is created once
                        // per loadFriends call, so separate calls never mix their results.
                        Request req = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
                            @Override
                            public void onCompleted(List<GraphUser> users, Response response) {
                                if (response.getError() != null) {
                                    BFSDebug.e(String.format("Facebook: Failed to load friends (%s)", response.getError()));
                                    nativeLoadFriendsCallback(JavaResult_Failed, null, handle);
                                } else {
                                    processLoadFriendsResponse(response, friends, handle);
                                }
                            }
                        });

                        req.executeAsync();
                    }
                }
            };

            ApplicationContext.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                        getPermission(new String[] {UserFriendsPermission}, action);
                    }
            });
        }
    }

    /**
     * Appends one page of users to friends, then either requests the next page with itself as the
     * callback or reports the whole list. A parse error or a failed page reports Failed with null,
     * and the entries already gathered are dropped.
     */
    private void processLoadFriendsResponse(Response response, final List<Person> friends, final long handle)
    {
        try {
            GraphObject go = response.getGraphObject();
            // A null graph object makes this call throw. The catch below turns that into a Failed
            // callback instead of an escaped exception.
            JSONArray arr = go.getInnerJSONObject().getJSONArray("data");
            for (int i=0; i<arr.length(); i++) {
                JSONObject json_obj = arr.getJSONObject(i);
                GraphUser friend = GraphObject.Factory.create(json_obj, GraphUser.class);
                friends.add(new Person(friend));
            }
        } catch (Exception e) {
            BFSDebug.e("Facebook: Failed to load friends ", e);
            nativeLoadFriendsCallback(JavaResult_Failed, null, handle);
            return;
        }

        // The SDK builds the next-page request from the response's paging data. A null request
        // means this was the last page.
        Request nextRequest = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
        // if there is another page, fetch it
        if (nextRequest != null) {
            nextRequest.setCallback(new Request.Callback() {
                @Override
                public void onCompleted(Response innerResponse) {
                    if (innerResponse.getError() != null) {
                        BFSDebug.e(String.format("Facebook: Failed to load friends (%s)", innerResponse.getError()));
                        nativeLoadFriendsCallback(JavaResult_Failed, null, handle);
                    } else {
                        processLoadFriendsResponse(innerResponse, friends, handle);
                    }
                }
            });

            nextRequest.executeAsync();

        } else {
            Person[] loaded = null;
            // An empty friend list is reported as Success with a null array, the same convention
            // the friend picker uses.
            if (friends.size() > 0) {
                loaded = new Person[friends.size()];
                friends.toArray(loaded);
            }

            nativeLoadFriendsCallback(JavaResult_Success, loaded, handle);
        }
    }



    //------------------------------------------------------------------------
    // Share link
    //------------------------------------------------------------------------

    public void shareWithLink (final String link, final long handle)
    {
        // Presents the native share dialog from the main handler's thread. The result comes back
        // through onActivityResult under SHARE_DIALOG_REQUEST_CODE.
        ApplicationContext.getMainHandlerInstance().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ApplicationContext.getMainActivityInstance();

                // The check decides between presenting the dialog and reporting Failed at once.
                if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                    FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity)
                    .setLink(link)
                    .setRequestCode(SHARE_DIALOG_REQUEST_CODE);

                    // The handle is stored before the dialog is presented, so onActivityResult can
                    // report against it when the result comes back.
                    m_pendingShareDialogHandle = handle;
                    if (builder.canPresent()) {
                        builder.build().present();
                    }
                } else {
                    BFSDebug.e("Facebook: Cannot present share dialog. This can occur on Android if the user does not have the Facebook app installed or the Facebook app is not up-to-date.");
                    nativeShareWithLinkCallback(JavaResult_Failed, handle);
                    // Cleared after the immediate Failed report, so no later activity result can
                    // report against this handle a second time.
                    m_pendingShareDialogHandle = null;
                }
                }
            });
    }

    //------------------------------------------------------------------------
    // Native callbacks
    //------------------------------------------------------------------------

    private static native void nativeDeleteAllScoresCallback (int result, long handle);
    /**
     * Native callbacks that return each operation's outcome, with the caller's handle passed back
     * unchanged. Each is static and is called from whichever thread finishes the operation: the
     * caller's, the main handler's, an SDK callback's or an AsyncTask's.
     */
    private static native void nativeDeleteScoreCallback (int result, long handle);
    private static native void nativeExecuteGraphActionCallback (int result, long handle);
    /**
     * data holds the downloaded image bytes on Success and is null on every failure path.
     */
    private static native void nativeLoadFriendPhotoCallback (int result, byte[] data, long handle);
    private static native void nativeLoadFriendScoresCallback (int result, Score[] scores, long handle);
    private static native void nativeLoadFriendsCallback (int result, Person[] friends, long handle);
    private static native void nativeLoadMeCallback (int result, Person me, long handle);
    /**
     * score is 0 whenever the result is not Success.
     */
    private static native void nativeLoadScoreCallback (int result, long score, long handle);
    private static native void nativeOpenSessionCallback (int result, long handle);
    private static native void nativePickFriendsCallback (int result, Person[] friends, long handle);
    private static native void nativePostScoreCallback (int result, long handle);
    private static native void nativePublishFeedStoryCallback (int result, long handle);
    private static native void nativeSendAppRequestCallback (int result, long handle);
    private static native void nativeShareWithLinkCallback (int result, long handle);
}
