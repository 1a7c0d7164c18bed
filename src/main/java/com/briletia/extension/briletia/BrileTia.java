/*
 * Connects an App Inventor app to a Firebase Realtime Database and Firebase Authentication using
 * plain HTTP, with no Firebase SDK. Auth calls run one at a time on a single-thread executor.
 * Tokens are kept in fields and in the "BrileTiaPrefs" SharedPreferences, refreshed on a
 * main-thread timer, and results come back to Blocks as events posted to the main thread.
 * StartListener hands a snapshot of the settings to RealtimeDbListenerService in intent extras.
 * That service opens an SSE stream or a polling loop per listen path, turns each payload into a
 * notification, drops repeats through a persisted "shown_notifications" set, and broadcasts
 * ACTION_PUSH back, which the component turns into PushReceived. Taps come back as
 * ACTION_PUSH_CLICK or through ClickReceiver's saved pending click, and dispatchPushClicked
 * filters repeats before firing PushClicked.
 */
package com.briletia.extension.briletia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BrileTia - Firebase Realtime Database listener
 * Designed to be MIT App Inventor-friendly: all event-handling and
 * async networking are done in background tasks and results are
 * dispatched back to the UI thread via EventDispatcher.
 */
public class BrileTia extends AndroidNonvisibleComponent {

    /**
     * Field initializers run after super() and before the rest of this body, so autoRefresh is
     * already true and the handlers below can rely on the field defaults. The steps are ordered:
     * tokens are loaded before scheduleTokenRefresh reads them, and both receivers are registered
     * last so events can arrive only after the rest of the state exists.
     */
    public BrileTia(ComponentContainer container) {
        super(container.$form());
        // hostContext is the context behind every SharedPreferences read, broadcast and activity
        // start in this class.
        hostContext = container.$context();
        // When the container's context is not an Activity, hostActivity stays null and
        // showPurchaseAlert returns without showing anything.
        hostActivity = (container.$context() instanceof Activity) ? (Activity) (container.$context()) : null;

        // Auth, REST and dedup callbacks all come back through handlers on the main looper,
        // because EventDispatcher events reach Blocks on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        // This is a second handler on the same main looper, used only for the dedup reset task, so
        // removing that task never touches runnables posted through mainHandler.
        dedupHandler = new Handler(Looper.getMainLooper());

        // A single worker thread runs sign-in, sign-up, refresh and REST writes strictly in
        // submission order. After onDelete calls shutdownNow, any further submit throws
        // RejectedExecutionException.
        executor = Executors.newSingleThreadExecutor();

        loadAuthTokensFromPrefs();
        // A refresh is armed at start-up only when both tokens came back from prefs. tokenExpiryMs
        // may already be in the past, and scheduleTokenRefresh then clamps the delay to 20
        // seconds.
        if (refreshToken != null && idToken != null && autoRefresh) scheduleTokenRefresh();
        // CERTIFICATE VERIFY - In Component Constructor
        verifyCertificate();
        // Both receivers stay registered until onDelete unregisters them. Without them, pushes and
        // taps broadcast by the service never reach PushReceived or PushClicked.
        registerPushReceiver();
        registerPermissionReceiver();

    }

    // ------------------------------
    // Fields & Constants
    // ------------------------------
    private static final String TAG = "BrileTia";

    /**
     * This is the same object as the form's context. All prefs access and broadcasts go through
     * it.
     */
    public final Activity hostContext;
    public final Activity hostActivity;

    /**
     * The base URL for REST writes and deletes, also passed to the service as "dbUrl". While it is
     * empty, writes and removes fail at once, and a started service stops itself.
     */
    public String databaseUrl = "";
    /**
     * A token set in the designer. When it is non-empty it wins over idToken for REST calls and
     * for the token given to the service.
     */
    public String authToken = "";

    // listenPaths: default ["/"]
    public String[] listenPaths = new String[]{"/"};

    // Foreground service configuration (set by designer before StartListener)
    // If null -> service will determine default from applicationInfo label
    public String foregroundTitle = null;

    // Polling mode (default: streaming SSE). If pollingMode==true then short polling cycles with pollingIntervalMs.
    public volatile boolean pollingMode = false;

    // In polling mode, wait interval between polls (ms). Default 5 minutes.
    public volatile long pollingIntervalMs = 5 * 60 * 1000L;

    // Polling connect window (milliseconds) - how long to open each GET before closing
    public volatile long pollingConnectWindowMs = 10_000L;

    // Notification icon resource id (0 = use platform default)
    public volatile int notificationIconResId = 0;

    /**
     * The same value does two jobs. The service uses it as its in-memory repeat window, and
     * scheduleDedupReset uses it as the delay before the shown set is cleared and the listener is
     * restarted. Zero turns both off.
     */
    public volatile long dedupWindowMs = 60 * 60 * 1000L;

    /**
     * The service sends this action with "title" and "message" extras, limited to this package.
     * internalReceiver turns it into PushReceived.
     */
    public static final String ACTION_PUSH = "com.briletia.extension.BrileTia.ACTION_PUSH";
    // Local intent action used to broadcast click intents from the listener service PendingIntent
    public static final String ACTION_PUSH_CLICK = "com.briletia.extension.briletia.ACTION_PUSH_CLICK";

    /**
     * Both receivers are kept in fields so onDelete can unregister them, and each is set to null
     * once that is done.
     */
    public BroadcastReceiver internalReceiver;
    public BroadcastReceiver permissionResultReceiver;

    public final Handler mainHandler;
    public final Handler dedupHandler;
    /**
     * At most one dedup reset is pending, because scheduleDedupReset removes the old one before it
     * posts a new one.
     */
    public Runnable dedupExpiryTask;
    public final ExecutorService executor;

    // Firebase Web API key used for the Identity Toolkit / Secure Token REST calls.
    public String firebaseApiKey = "";

    // Base the Auth REST endpoints are reached under ("https://"; an emulator: "http://host:port/").
    public String authBaseUrl = "https://";

    // idToken is an optional/preferred auth token when set via Firebase Sign-in.
    public String idToken = null;
    /**
     * Sent to the Secure Token endpoint to get a new idToken. When it is null,
     * scheduleTokenRefresh does nothing.
     */
    public String refreshToken = null;
    /**
     * An absolute epoch time in milliseconds, not a duration. The scheduled refresh compares it
     * before and after a request to tell whether the refresh worked.
     */
    public long tokenExpiryMs = 0L;
    /**
     * The refresh runnable currently posted on mainHandler, kept so cancelScheduledRefresh can
     * remove exactly that one.
     */
    public Runnable scheduledRefresh = null;
    /**
     * Read by scheduleTokenRefresh. SetAutoRefresh(false) also cancels any pending refresh.
     */
    public boolean autoRefresh = true; // default true

    // Notification sound preference passed to the listener service
    public String notificationSound = "default"; // "default" or resource name or "" (silent) or absolute uri string

    // In-memory dedup state for live clicks
    public volatile long lastClickTimeMs = 0L;
    /**
     * Holds "title||message" of the last tap that fired without a click id. It is read and written
     * together with lastClickTimeMs inside synchronized(this) in dispatchPushClicked.
     */
    public volatile String lastClickKey = null;

    // ===================================================================
    // CERTIFICATE VERIFY
    // ===================================================================
    public final void verifyCertificate() {

        // Reads the first signing certificate of the host package, takes the issuer's CN and
        // compares it with the two constants. Any mismatch, and any failure along the way, ends in
        // showPurchaseAlert.
        try {

            // Current signing certificate
            PackageInfo packageInfo = hostContext.getPackageManager().getPackageInfo(
                    hostContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // Only the first entry of the signature array is examined. Any further signers are
            // ignored.
            Signature signature = packageInfo.signatures[0];

            // Certificate from the signature
            CertificateFactory cf=CertificateFactory.getInstance("X.509");

            // The raw signature bytes are DER certificate data, so CertificateFactory can parse
            // them straight into an X509Certificate.
            X509Certificate certificate=(X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(
                            signature.toByteArray()
                    )
            );

            // The issuer comes back as one comma-separated string of attribute=value pairs.
            String issuerDNom = certificate.getIssuerDN().getName();

            // Extract the issuer's common name
            String commonName = "";

            // The DN is split on commas, and the first trimmed part that starts with "CN=" wins.
            // For example, "CN=Alpha, O=Beta" yields "Alpha". A CN value that itself contains a
            // comma is cut at that comma.
            for (String part : issuerDNom.split(",")) {
                String trimmed = part.trim();
                if (trimmed.startsWith("CN=")) {
                    commonName = trimmed.substring(3);
                    break;
                }
            }

            String myHash2 = "licensee@mail.example";

            String myHash1 = "licensee@mail.example";

            // contains() is used rather than equals(), so any CN holding either constant as a
            // substring passes the check.
            if (!commonName.contains(myHash1) && !commonName.contains(myHash2)) {
                showPurchaseAlert();
            }
        }
        catch (Exception e) {
            // A missing package entry, an empty signature array or a parse error all take this
            // path, with the same result as a mismatch.
            e.printStackTrace();
            showPurchaseAlert();
        }
    }

    public final void showPurchaseAlert() {

        // Without an Activity there is no window to attach an AlertDialog to, so the check has no
        // visible effect.
        if(hostActivity==null) return;

        // Dialogs must be built and shown on the UI thread, and this method can be reached from
        // any thread.
        hostActivity.runOnUiThread(()->{

            try{

                AlertDialog.Builder builder=
                        new AlertDialog.Builder(hostActivity);

                // The dialog can be cancelled, so back or an outside tap closes it. Those closes
                // also fire the dismiss listener below.
                builder
                        .setTitle("Warning")
                        .setMessage("Extension not purchased!")
                        .setCancelable(true)
                        .setPositiveButton("Purchase",(dialog,which)->{

                            try{

                                // The intent opens an external payment page in whatever app
                                // handles ACTION_VIEW for that URI.
                                Intent intent=
                                        new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://www.paypal.com/ncp/payment/PAYMENT_LINK_ID"));

                                // NEW_TASK lets the browser start in its own task from this dialog
                                // callback.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                hostActivity.startActivity(intent);

                            }
                            catch(Exception e){

                                // When no app can handle the view intent, the failure is only
                                // logged and the dialog is still dismissed.
                                Log.e(TAG,
                                        "Failed to start purchase intent: "+e.getMessage(),e);
                            }

                            // Dismissing here also triggers the dismiss listener, so pressing
                            // Purchase schedules the alert to show again as well.
                            dialog.dismiss();
                        });

                Dialog dialog=builder.create();

                dialog.show();

                // Show the alert again some time after it is dismissed
                dialog.setOnDismissListener(d -> {

                    // Each dismissal posts another showPurchaseAlert 200000 ms (200 s) later. The
                    // no-argument Handler binds to the UI thread's looper because this listener
                    // runs there. The cycle continues for as long as the activity lives.
                    new Handler().postDelayed(() -> showPurchaseAlert(), 200000);

                });

            }
            catch(Throwable e){

                // Showing can fail, for example when the activity is finishing. The failure is
                // logged and no repeat is scheduled.
                ErrorLogger.logError(e,
                        new StringBuilder("Failed to show certificate alert: "),
                        TAG,e);
            }
        });
    }

    // ------------------------------
    // Designer-exposed setters & methods
    // ------------------------------

    public void SetFirebaseApiKey(String k) {
        // Surrounding spaces are stripped. A null key becomes "", and every auth request then
        // fails at once with a "not set" message instead of calling the network.
        firebaseApiKey = k == null ? "" : k.trim();
    }

    // Sign in with email & password using Firebase Authentication REST endpoint.
    public void SignInWithEmail(final String email, final String password) {

        // The email is trimmed but the password is not, so spaces inside a password are kept and
        // sent.
        final String e = (email == null) ? "" : email.trim();

        final String p = (password == null) ? "" : password;

        // The blocking request runs on the executor. The Throwable catch also reports errors that
        // the request's own Exception handler does not catch.
        executor.submit(() -> {
            try { SignInWithEmailRequest(e, p); }
            catch (Throwable t) { DispatchAuthFailed("Exception: " + t.getMessage()); }
        });
    }


    // ------------------------------
// Anonymous sign-in
// ------------------------------
    public void SignInAnonymously() {
        // The request creates an anonymous account, and its tokens replace any current session
        // through applyAuthSession.
        executor.submit(() -> {
            try { SignInAnonymouslyRequest(); }
            catch (Throwable t) { DispatchAuthFailed("Exception: " + t.getMessage()); }
        });
    }

    // ------------------------------
// Create user (sign up) with email + password
// ------------------------------
    public void CreateUserWithEmail(final String email, final String password) {

        // The same normalization as sign-in. CreateUser then applies its own checks: an email is
        // required and the password needs at least 6 characters.
        final String e = (email == null) ? "" : email.trim();

        final String p = (password == null) ? "" : password;

        executor.submit(() -> {
            // Failures are reported as CreateUserFailed, not AuthFailed, so Blocks can tell
            // sign-up errors from sign-in errors.
            try { CreateUser(e, p); }
            catch (Throwable t) { DispatchCreateUserFailed("Exception: " + t.getMessage()); }
        });
    }
    // Manually refresh idToken using the given refresh token
    public void RefreshIdToken(final String refreshToken) {

        // This refreshes with the token passed in, not the stored refreshToken. A blank argument
        // makes RefreshIdTokenRequest report "No refresh token available".
        final String rt = (refreshToken == null) ? "" : refreshToken.trim();

        executor.submit(() -> {
            try {
                RefreshIdTokenRequest(rt);
            } catch (Throwable t) {
                DispatchTokenRefreshFailed("Exception: " + t.getMessage());
            }
        });
    }

    // Convenience getters
    public String GetIdToken() { return idToken == null ? "" : idToken; }

    /**
     * Like GetIdToken, this never returns null, so a signed-out state reads as "".
     */
    public String GetRefreshToken() { return refreshToken == null ? "" : refreshToken; }

    public void SignOut() {

        // The pending refresh is cancelled first, so its runnable cannot fire against cleared
        // fields. Work already handed to the executor is not stopped.
        cancelScheduledRefresh();

        idToken = null;

        // SignOut neither clears authToken nor broadcasts to the service, so a running listener
        // keeps connecting with the token it already has.
        refreshToken = null;

        tokenExpiryMs = 0L;

        try {

            SharedPreferences prefs =
                    hostContext.getSharedPreferences("BrileTiaPrefs",
                            Context.MODE_PRIVATE);

            SharedPreferences.Editor ed = prefs.edit();

            // These three keys are the ones loadAuthTokensFromPrefs reads, so the next component
            // start comes up signed out.
            ed.remove("auth_id_token");
            ed.remove("auth_refresh_token");
            ed.remove("auth_token_expiry_ms");

            // apply() writes to disk asynchronously. The in-memory fields are already cleared
            // above, so this method reads as signed out right away.
            ed.apply();
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("clearAuthTokens prefs failed: "),
                    TAG,t);
        }

        DispatchAuthStateChanged(false);
    }

    public void SetAutoRefresh(boolean v) {

        autoRefresh = v;

        // Turning auto-refresh on reschedules from the stored expiry. scheduleTokenRefresh itself
        // returns without effect when either token is missing.
        if (v) scheduleTokenRefresh();

        else cancelScheduledRefresh();
    }

    public void SetNotificationSound(String soundNameOrUri) {

        try {

            String s = soundNameOrUri == null ? "" : soundNameOrUri.trim();

            // "silent" in any case, and also a null argument, end up as "". Both the service and
            // createNotificationChannel read that as no sound.
            if (s.equalsIgnoreCase("silent")) {

                s = ""; // special silent marker
            }

            notificationSound = s;

            // Broadcast to any running service so it updates its channel sound.
            try {
                // The broadcast is limited to this package. If no service is running, nothing
                // receives it, and the value takes effect only at the next StartListener.
                Intent up = new Intent("com.briletia.UPDATE_SOUND");

                up.putExtra("notificationSound", notificationSound == null ? "" : notificationSound);

                up.setPackage(hostContext.getPackageName());

                hostContext.sendBroadcast(up);
            }
            catch (Exception ignored) {}

            Log.i(TAG, "Notification sound set to: " + notificationSound);
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("SetNotificationSound failed: "),
                    TAG,
                    t);
        }
    }

    /**
     * Event dispatched when sign-in (or anonymous sign-in) succeeds.
     * @param idToken  Firebase ID token (JWT)
     * @param refreshToken The refresh token (may be empty/null)
     * @param expiresIn expiresIn seconds returned by Firebase
     */
    public void AuthSuccess(String idToken, String refreshToken, int expiresIn) {
        // Every event method swaps null for "" so Blocks never receives a null. These methods are
        // reached through the Dispatch helpers, which post them to the main thread.
        EventDispatcher.dispatchEvent(this, "AuthSuccess",
                idToken != null ? idToken : "",
                refreshToken != null ? refreshToken : "",
                expiresIn);
    }

    public void AuthFailed(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "AuthFailed", errorMessage != null ? errorMessage : "");
    }

    public void TokenRefreshed(String newIdToken, String newRefreshToken, int expiresIn) {
        EventDispatcher.dispatchEvent(this, "TokenRefreshed",
                newIdToken != null ? newIdToken : "",
                newRefreshToken != null ? newRefreshToken : "",
                expiresIn);
    }

    public void TokenRefreshFailed(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "TokenRefreshFailed", errorMessage != null ? errorMessage : "");
    }

    public void AuthStateChanged(boolean isSignedIn) {
        EventDispatcher.dispatchEvent(this, "AuthStateChanged", isSignedIn);
    }

    // Event to let Blocks know user creation succeeded
    public void CreateUserSuccess(final String idToken, final String refreshToken,
                                  final String localId, final int expiresIn) {
        // Unlike AuthSuccess, this event also carries the account's localId from the sign-up
        // response.
        EventDispatcher.dispatchEvent(this, "CreateUserSuccess",
                idToken != null ? idToken : "",
                refreshToken != null ? refreshToken : "",
                localId != null ? localId : "",
                expiresIn);
    }


    // Event to let Blocks know user creation failed
    public void CreateUserFailed(final String errorMessage) {
        EventDispatcher.dispatchEvent(this, "CreateUserFailed",
                errorMessage != null ? errorMessage : "");
    }

    public void WriteSucceeded(final String notificationPath, final String message) {
        // putNotificationNode always passes an empty message on success, so this event's second
        // value is "" in practice.
        EventDispatcher.dispatchEvent(this, "WriteSucceeded",
                notificationPath == null ? "" : notificationPath,
                message == null ? "" : message);
    }

    public void WriteFailed(final String notificationPath, final String errorMessage) {
        EventDispatcher.dispatchEvent(this, "WriteFailed",
                notificationPath == null ? "" : notificationPath,
                errorMessage == null ? "" : errorMessage);
    }

    public void RemoveSucceeded(final String notificationPath) {
        EventDispatcher.dispatchEvent(this, "RemoveSucceeded",
                notificationPath == null ? "" : notificationPath);
    }

    public void RemoveFailed(final String notificationPath, final String errorMessage) {
        EventDispatcher.dispatchEvent(this, "RemoveFailed",
                notificationPath == null ? "" : notificationPath,
                errorMessage == null ? "" : errorMessage);
    }

    public void WriteNotificationNode(final String notificationPath, final String title, final String message) {

        // A null path becomes "/", which putNotificationNode turns into base + ".json". The PUT
        // then targets the database root.
        final String path = (notificationPath == null) ? "/" : notificationPath.trim();
        final String t = (title == null) ? "" : title;
        final String m = (message == null) ? "" : message;

        executor.submit(() -> {
            try {
                // putNotificationNode posts its own WriteSucceeded or WriteFailed, so this catch
                // sees only what escapes that method's Exception handling.
                putNotificationNode(path, t, m);
            }
            catch (Throwable e) {
                // If exception during network call, dispatch failure on UI
                String err = e.getMessage() != null ? e.getMessage() : "unknown";
                // The path and error are captured as final locals so the posted lambda reports the
                // values from this call.
                mainHandler.post(() -> WriteFailed(path, err));
            }
        });
    }

    public void RemoveNotification(final String notificationPath) {
        // The same "/" default as for writes, so a null path makes the DELETE target the database
        // root.
        final String path = (notificationPath == null) ? "/" : notificationPath.trim();
        executor.submit(() -> {
            try {
                deleteNotificationNode(path);
            }
            catch (Throwable e) {
                String err = e.getMessage() != null ? e.getMessage() : "unknown";
                // Only errors that escape deleteNotificationNode arrive here. Normal HTTP failures
                // are posted by that method itself.
                mainHandler.post(() -> RemoveFailed(path, err));
            }
        });
    }


    /**
     * Event fired when a push notification arrives.
     * Blockly receives title + message of the notification.
     */
    public void PushReceived(String title, String message) {
        // Called from internalReceiver when the service broadcasts ACTION_PUSH, once for each
        // notification it actually posts.
        EventDispatcher.dispatchEvent(this, "PushReceived",
                title == null ? "" : title,
                message == null ? "" : message);
    }

    /**
     * Event fired when the user taps a notification, regardless of app state.
     * Blockly receives title + message of the tapped notification.
     */
    public void PushClicked(String title, String message) {

        // clickId=0 -> dispatchPushClicked applies its 30s in-memory dedup
        dispatchPushClicked(title, message, 0L);
    }

    /**
     * Replays the click that launched the app (cold-start), if present in SharedPreferences.
     * Behavior:
     *  - reads saved click (title, message, ts) written by ClickReceiver
     *  - removes the saved click so it will only be used once
     *  - expires clicks older than 10s (avoid stale)
     *  - if valid, schedules dispatchPushClicked on main thread
     */
    public void CheckPendingClick() {
        // The click timestamp doubles as the click id. The same value was read as clickId by
        // internalReceiver, so a tap already fired live is suppressed when replayed here.
        try {
            SharedPreferences sp = hostContext
                    .getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);

            // Get timestamp first — 0 means no cold-start click pending
            long ts = sp.getLong("pending_click_ts", 0L);
            // ClickReceiver writes pending_click_ts on every tap, so 0 (the default) means nothing
            // is pending.
            if (ts == 0L) return;

            String title   = sp.getString("pending_click_title",   "");
            // The entries are removed before the age check, so a stale click is also consumed and
            // never looked at again.
            String message = sp.getString("pending_click_message", "");

            // Consume immediately — prevents re-replay on next call
            sp.edit()
                    .remove("pending_click_title")
                    .remove("pending_click_message")
                    .remove("pending_click_ts")
                    .apply();

            // Expire clicks older than 10 seconds
            long ageMs = System.currentTimeMillis() - ts;
            // For example, a tap saved 12000 ms ago gives ageMs 12000, which is more than 10000,
            // so it is dropped. A tap from 4000 ms ago is replayed.
            if (ageMs > 10_000L) {
                Log.d(TAG, "CheckPendingClick: stale click ignored (age=" + ageMs + "ms)");
                return;
            }

            // ts is logged as the clickId that is passed on below.
            Log.i(TAG, "CheckPendingClick: replaying cold-start click title=" + title
                    + " clickId=" + ts);

            // Pass ts as clickId — dispatchPushClicked will suppress it if already dispatched
            mainHandler.post(() -> dispatchPushClicked(title, message, ts));

        } catch (Throwable t) {
            // Failures such as a prefs read error are logged, and no event fires.
            ErrorLogger.logError(t, new StringBuilder("CheckPendingClick failed: "), TAG, t);
        }
    }

    // ------------------------------
    // Designer Properties
    // ------------------------------
    public void SetDatabaseUrl(String url) { databaseUrl = url == null ? "" : url.trim(); }

    public void SetAuthBaseUrl(String url) { authBaseUrl = (url == null || url.trim().isEmpty()) ? "https://" : url.trim(); }

    // If set, this token is preferred over the signed-in idToken.
    public void SetAuthToken(String token)
    {
        // A null token becomes "" and spaces are stripped. While the value is "", StartListener
        // and the REST calls fall back to idToken.
        authToken=token == null ? "" : token.trim();

        // Broadcast auth token update to running service
        try {
            // Clearing the token still sends "", but the service's receiver ignores empty tokens,
            // so a running listener keeps its old one.
            Intent up = new Intent("com.briletia.UPDATE_AUTH");
            up.putExtra("authToken", authToken == null ? "" : authToken);
            up.setPackage(hostContext.getPackageName());
            hostContext.sendBroadcast(up);
        }
        catch (Exception e) {

        }
    }

    /**
     * Takes a single path or an App Inventor list. Null entries and blank entries are dropped. For
     * example, ["a", "", null, " b "] becomes ["a", "b"], and an all-blank list becomes ["/"]. The
     * new paths reach the service only at the next StartListener.
     */
    public void SetListenPath(Object listenPathObj) {
        try {
            if (listenPathObj == null) {
                listenPaths = new String[]{"/"};
                return;
            }
            if (listenPathObj instanceof List) {
                @SuppressWarnings("rawtypes")
                List lst = (List) listenPathObj;
                java.util.ArrayList<String> tmp = new java.util.ArrayList<>();
                for (Object o : lst) {
                    if (o == null) continue;
                    // String.valueOf lets numbers or other objects in the list act as path
                    // segments.
                    String s = String.valueOf(o).trim();
                    if (s.isEmpty()) continue;
                    tmp.add(s);
                }
                if (tmp.isEmpty()) listenPaths = new String[]{"/"};
                else listenPaths = tmp.toArray(new String[0]);
            } else {
                // Any object that is not a List is turned into one path with String.valueOf.
                String s = String.valueOf(listenPathObj).trim();
                if (s.isEmpty()) listenPaths = new String[]{"/"};
                else listenPaths = new String[]{ s };
            }
        } catch (Throwable t) {
            ErrorLogger.logError(t,
                    new StringBuilder("SetListenPath failed: "),
                    TAG,
                    t);
            // On any failure the listener falls back to the database root.
            listenPaths = new String[]{"/"};
        }
    }

    public void SetForegroundTitle(String title) {
        // A blank title is stored as null, and the service then uses the application label as the
        // title.
        foregroundTitle = (title == null || title.trim().isEmpty()) ? null : title.trim();
    }

    public void SetPollingMode(boolean pollingMode) { this.pollingMode = pollingMode; }

    /**
     * Zero or negative values become 1 minute. The long literals avoid int overflow; for example,
     * 5 gives 5 * 60000 = 300000 ms.
     */
    public void SetPollingIntervalMinutes(int minutes) { if (minutes <= 0) minutes = 1; this.pollingIntervalMs = minutes * 60L * 1000L; }

    /**
     * Zero or negative values become 5 seconds, which is below the 10-second field default. For
     * example, 10 gives 10000 ms.
     */
    public void SetPollingConnectWindowSeconds(int seconds) { if (seconds <= 0) seconds = 5; this.pollingConnectWindowMs = seconds * 1000L; }

    /**
     * The lookup tries drawable resources first and then mipmap. It uses the name exactly as
     * given, since only the emptiness test trims it. A result of 0 makes the service use
     * android.R.drawable.ic_dialog_info.
     */
    public void SetNotificationIcon(String resourceName) {

        int resId = 0;

        if (resourceName != null && !resourceName.trim().isEmpty()) {

            try {

                // getIdentifier returns 0, rather than throwing, when no resource has that name
                // and type.
                resId = hostContext.getResources().getIdentifier(resourceName, "drawable", hostContext.getPackageName());

                if (resId == 0) {

                    resId = hostContext.getResources().getIdentifier(resourceName, "mipmap", hostContext.getPackageName());
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Error resolving icon resource: " + e.getMessage(), e);
                resId = 0;
            }

            if (resId == 0) {
                Log.w(TAG, "Icon resource not found for name: " + resourceName + " (tried drawable and mipmap)");
            } else {
                // Successful resolution - log at info level so developers can verify
                Log.i(TAG, "Notification icon set to resource id: " + resId + " for name: " + resourceName);
            }

        } else {
            // empty string -> explicit reset to system default
            Log.w(TAG, "SetNotificationIcon called with empty resource name");
            // An empty name resets the icon to the platform default on the next StartListener.
            resId = 0;
        }

        // The service reads only what StartListener passes in extras, so a running listener keeps
        // its old icon until it is restarted.
        notificationIconResId = resId;
    }


    // ------------------------------
// Device ID helper property
// ------------------------------
    public String GetDeviceId() {
        // Returns the per-device ANDROID_ID from Settings.Secure, or "" when it is null or the
        // lookup throws.
        try {
            String id = Settings.Secure.getString(
                    hostContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            return id != null ? id : "";
        }
        catch (Exception e) {
            Log.e(TAG, "GetDeviceId failed: " + e.getMessage());
            return "";
        }
    }

    public void SetDedupWindowMinutes(int minutes) {
        // Negative values are treated as 0. For example, 30 gives 30 * 60000 = 1800000 ms.
        if (minutes < 0) minutes = 0;
        // The service receives the new window only at the next StartListener. The reset timer
        // below restarts from now.
        this.dedupWindowMs = minutes * 60L * 1000L;
        Log.i(TAG, "Dedup window set to " + minutes + " minutes");
        // If we already have a pending expiry handler, restart it with the new window
        scheduleDedupReset();
    }

    /**
     * The flag is static and set by the service's onCreate and onDestroy, so it only reflects a
     * service running in this same process.
     */
    public boolean IsListenerAlreadyRunning() {
        return RealtimeDbListenerService.isServiceRunning;
    }
    /**
     * Clear persistent shown set
     */
    public void ClearShownNotifications() {

        // Only the persisted copy is removed. A running service keeps its in-memory set, and its
        // next savePersistentShown writes the old entries back. For that reason scheduleDedupReset
        // restarts the service after clearing.
        try {
            android.content.SharedPreferences prefs =
                    hostContext.getSharedPreferences("BrileTiaPrefs", android.content.Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor ed = prefs.edit();
            ed.remove("shown_notifications");
            ed.apply();
            Log.i(TAG, "Cleared persistent shown notifications.");
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("ClearShownNotifications failed: "),
                    TAG,
                    t);
        }
    }

    public void GotAllSavedNotifications(final List<String> titles,final List<String> messages,
            final List<String> timestamps){
        // The three lists run in parallel, so index i of each describes the same saved
        // notification.
        EventDispatcher.dispatchEvent(this,"GotAllSavedNotifications",titles, messages, timestamps);
    }

    // Returns the saved notification history (titles, messages, timestamps) without clearing it.
    public void GetAllSavedNotifications() {

        // Reads history on the calling thread and always answers through a posted
        // GotAllSavedNotifications, which carries empty lists when nothing is saved or anything
        // fails.
        try {

            android.content.SharedPreferences prefs =
                    hostContext.getSharedPreferences("BrileTiaPrefs", android.content.Context.MODE_PRIVATE);

            // This is the key that saveNotificationToHistory appends to. Entries are oldest first,
            // newest last.
            String json = prefs.getString("saved_notifications_json", null);

            final java.util.ArrayList<String> titleList = new java.util.ArrayList<>();
            final java.util.ArrayList<String> messageList = new java.util.ArrayList<>();
            final java.util.ArrayList<String> tsList = new java.util.ArrayList<>();

            if (json != null && !json.isEmpty()) {

                try {

                    org.json.JSONArray arr = new org.json.JSONArray(json);

                    for (int i = 0; i < arr.length(); i++) {
                        // An entry that is not an object is skipped in all three lists, so they
                        // stay the same length.
                        try {
                            org.json.JSONObject obj = arr.getJSONObject(i);

                            titleList.add(obj.optString("title", ""));
                            messageList.add(obj.optString("message", ""));
                            // A missing "ts" gives "0". Otherwise the value is epoch milliseconds
                            // as a decimal string.
                            tsList.add(String.valueOf(obj.optLong("ts", 0L)));
                        }
                        catch (JSONException ignored) {
                            // skip entries that are not objects
                        }
                    }
                }
                catch (JSONException e) {

                    // When the stored array cannot be parsed, the event still fires with empty
                    // lists.
                    Log.e(TAG, "GetAllSavedNotifications: JSON parse failed: " + e.getMessage());
                }
            }

            mainHandler.post(() ->
                    GotAllSavedNotifications(titleList, messageList, tsList)
            );

        } catch (Throwable t) {
            ErrorLogger.logError(t, new StringBuilder("GetAllSavedNotifications failed: "), TAG, t);
            mainHandler.post(() ->
                    GotAllSavedNotifications(
                            new java.util.ArrayList<String>(),
                            new java.util.ArrayList<String>(),
                            new java.util.ArrayList<String>()
                    )
            );
        }
    }


    /**
     * Removes only the history list. The shown-notification set, which controls repeats, is kept.
     */
    public void ClearSavedNotificationHistory() {

        try {

            android.content.SharedPreferences prefs =
                    hostContext.getSharedPreferences("BrileTiaPrefs", android.content.Context.MODE_PRIVATE);

            prefs.edit().remove("saved_notifications_json").apply();

            Log.i(TAG, "Cleared saved notification history.");
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("ClearSavedNotificationHistory failed: "),
                    TAG,t);
        }
    }

    // ------------------------------
    // Notification history
    // ------------------------------
    // Appends a notification to the saved history, keeping only the newest 100 entries.
    public static synchronized void saveNotificationToHistory(Context context, String title, String message) {

        // static synchronized locks on the class. Stream tasks for several paths can call this at
        // the same time, and the lock keeps their read-modify-write of the single JSON string from
        // interleaving in this process.
        try {

            SharedPreferences prefs = context.getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);

            String json = prefs.getString("saved_notifications_json", null);

            JSONArray arr;

            // A missing or unparsable stored value starts a fresh array, which drops the old
            // history.
            if (json != null && !json.isEmpty()) {
                try {
                    arr = new JSONArray(json);
                }
                catch (JSONException e) {
                    arr = new JSONArray();
                }
            }
            else {
                arr = new JSONArray();
            }

            JSONObject entry = new JSONObject();

            try {
                entry.put("title", title == null ? "" : title);
                // A null message is stored without a "message" key, because JSONObject.put removes
                // the mapping for a null value. Readers then fall back to "".
                entry.put("message", message);
                entry.put("ts", System.currentTimeMillis());
            }
            catch (JSONException ignored) {}

            arr.put(entry);

            // When the array passes 100 entries, the newest 100 are copied. For example, with 101
            // entries, indexes 1 to 100 are kept and entry 0 is dropped.
            if (arr.length() > 100) {

                JSONArray trimmed = new JSONArray();

                for (int i = arr.length() - 100; i < arr.length(); i++) {
                    try {
                        trimmed.put(arr.get(i));
                    }
                    catch (JSONException ignored) {}
                }

                arr = trimmed;
            }

            prefs.edit().putString("saved_notifications_json", arr.toString()).apply();
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("saveNotificationToHistory failed: "),
                    TAG,t);
        }
    }

    // ------------------------------
    // Start/Stop Listener
    // ------------------------------
    public void StartListener() {

        // The extras are a snapshot of the current settings. Later setter calls reach a running
        // service only for the sound and the auth token, which are broadcast; everything else
        // needs StopListener and StartListener.
        Intent i = new Intent(hostContext, RealtimeDbListenerService.class);

        i.putExtra("dbUrl", databaseUrl);

        // Prefer stored idToken if present (Firebase SDK sign-in), fallback to authToken property set via designer
        if ((authToken == null || authToken.isEmpty()) && idToken != null) {
            i.putExtra("authToken", idToken);
        } else {
            i.putExtra("authToken", authToken);
        }

        // Paths are sent raw. The service trims them and strips one leading slash from each.
        i.putExtra("listenPaths", listenPaths);
        i.putExtra("foregroundTitle", foregroundTitle);
        i.putExtra("pollingMode", pollingMode);
        i.putExtra("pollingIntervalMs", pollingIntervalMs);
        i.putExtra("pollingConnectWindowMs", pollingConnectWindowMs);
        i.putExtra("notificationIconResId", notificationIconResId);
        i.putExtra("dedupWindowMs", dedupWindowMs);

        // Pass notification sound preference to the service
        i.putExtra("notificationSound", notificationSound == null ? "default" : notificationSound);

        // Ensure explicit component usage so the system cannot resolve to a different APK
        i.setComponent(new android.content.ComponentName(
                hostContext.getPackageName(),
                com.briletia.extension.briletia.BrileTia.RealtimeDbListenerService.class.getName()
        ));

        // Before Android 13, notifications need no runtime permission, so the flag stays false.
        boolean needPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                int granted = hostContext.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
                if (granted != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                }
            }
            catch (Exception e) {
                // If the permission check itself throws, the permission is treated as missing and
                // requested.
                needPermission = true;
            }
        }

        // Here the service is not started at all. PermissionRequestActivity asks for the
        // permission, and on a grant the permission receiver relaunches the app. The listener then
        // starts only when StartListener is called again.
        if (needPermission) {
            // Launch a tiny activity to request the permission
            String[] perms = new String[] { "android.permission.POST_NOTIFICATIONS" };

            // The request code is echoed back in the result broadcast, but the permission receiver
            // does not check it.
            int reqCode = 1402;
            try {
                Intent reqIntent = new Intent(hostContext, PermissionRequestActivity.class);
                reqIntent.putExtra("permissions", perms);
                reqIntent.putExtra("requestCode", reqCode);
                reqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                hostContext.startActivity(reqIntent);
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to launch permission requester activity: " + e.getMessage());
            }

            // Do not start the service here; the permission result receiver relaunches the app once granted.
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a background start must use startForegroundService, and the service
            // must then call startForeground soon after. Its onStartCommand does that in both of
            // its branches.
            hostContext.startForegroundService(i);
        }
        else {
            hostContext.startService(i);
        }
    }

    public void StopListener() {
        // stopService leads to onDestroy, which clears the running flag and shuts down the task
        // pool, ending every stream and poll task.
        Intent i = new Intent(hostContext, RealtimeDbListenerService.class);
        // Explicitly set component to ensure the implicit intent cannot resolve to another package.
        i.setComponent(new android.content.ComponentName(
                hostContext.getPackageName(),
                com.briletia.extension.briletia.BrileTia.RealtimeDbListenerService.class.getName()
        ));
        hostContext.stopService(i);
    }

    // ------------------------------
    // Cleanup
    // ------------------------------
    public void onDelete() {

        // Each step has its own try, so a failure to unregister one receiver does not stop the
        // others or the executor shutdown.
        try {
            if (internalReceiver != null) {
                hostContext.unregisterReceiver(internalReceiver);
                internalReceiver = null;
            }
        } catch (Exception ignored) {}

        try {
            if (permissionResultReceiver != null) {
                hostContext.unregisterReceiver(permissionResultReceiver);
                permissionResultReceiver = null;
            }
        } catch (Exception ignored) {}

        // Cancel scheduled token refresh tasks if running
        try {
            cancelScheduledRefresh();
            // shutdownNow interrupts any auth or REST request in progress. The component cannot
            // submit network work after this.
            executor.shutdownNow();
        }
        catch (Throwable ignored) {}

        // also cancel any pending dedupExpiryTask
        if (dedupExpiryTask != null) {
            // Without this, a pending reset would still stop and restart the listener after the
            // component is gone.
            dedupHandler.removeCallbacks(dedupExpiryTask);
            dedupExpiryTask = null;
        }
    }

    /**
     * Save idToken & refreshToken & expiry to SharedPreferences
     * (so restarts can resume and refresh)
     */
    public final void saveAuthTokensToPrefs() {

        // Null tokens remove their keys rather than storing null, and the expiry is always
        // written. These are the keys loadAuthTokensFromPrefs and SignOut use.
        try {

            SharedPreferences prefs =
                    hostContext.getSharedPreferences("BrileTiaPrefs",
                            Context.MODE_PRIVATE);

            SharedPreferences.Editor ed = prefs.edit();

            if (idToken != null) ed.putString("auth_id_token", idToken); else ed.remove("auth_id_token");

            if (refreshToken != null) ed.putString("auth_refresh_token", refreshToken); else ed.remove("auth_refresh_token");

            ed.putLong("auth_token_expiry_ms", tokenExpiryMs);

            ed.apply();
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("saveAuthTokensToPrefs failed: "),
                    TAG,t);
        }
    }

    /**
     * Called from the constructor, so a restarted app comes back signed in when tokens were saved.
     * On any failure all three values are reset to signed out.
     */
    public final void loadAuthTokensFromPrefs() {

        try {

            SharedPreferences prefs =
                    hostContext.getSharedPreferences("BrileTiaPrefs",
                            Context.MODE_PRIVATE);

            idToken = prefs.getString("auth_id_token", null);

            refreshToken = prefs.getString("auth_refresh_token", null);

            // The expiry defaults to 0 when missing. A token restored with expiry 0 is refreshed
            // after the minimum 20-second delay.
            tokenExpiryMs = prefs.getLong("auth_token_expiry_ms", 0L);
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("loadAuthTokensFromPrefs failed: "),
                    TAG,t);

            idToken = null;
            refreshToken = null;
            tokenExpiryMs = 0L;
        }
    }

    /**
     * Schedule a refresh to occur 1 minute before expiry (if autoRefresh true).
     */
    public final void scheduleTokenRefresh() {

        // Cancelling first keeps at most one scheduled refresh pending, however often this is
        // called.
        cancelScheduledRefresh();

        if (!autoRefresh) return;

        if (refreshToken == null || idToken == null) return;

        // Example: with expiry one hour away, delay = 3600000 - 60000 = 3540000 ms. With expiry 70
        // s away, the raw delay is 10000, below 20000, so it becomes max(20000, 10000) = 20000. An
        // expiry already in the past also gives 20000.
        long now = System.currentTimeMillis();

        // Refresh 1 minute before expiry
        long delay = (tokenExpiryMs - now) - (60 * 1000);

        // extra safety: ensure at least 20 seconds though
        if (delay < 20_000) delay = Math.max(20_000, tokenExpiryMs - now - 60_000);

        if (delay < 0) delay = 1_000; // refresh soon

        // The timer runs on the main thread, but the network call is handed to the executor so the
        // UI thread never blocks on HTTP.
        scheduledRefresh = () -> {

            executor.submit(() -> {

                try {

                    // RefreshIdTokenRequest reports its own failures as events and does not throw.
                    // Only applyRefreshedSession changes tokenExpiryMs, so an unchanged value
                    // means no new session.
                    long expiryBefore = tokenExpiryMs;
                    // This reads the current refreshToken field when the timer fires, so a token
                    // replaced since scheduling is the one used.
                    RefreshIdTokenRequest(refreshToken);
                    // The request reports its own failures: a session it did not renew is one.
                    if (tokenExpiryMs == expiryBefore) throw new IllegalStateException("token not refreshed");
                }
                catch (Throwable t) {

                    ErrorLogger.logError(t,
                            new StringBuilder("scheduled refresh failed: "),
                            TAG,t);

                    // Retry after small backoff
                    mainHandler.postDelayed(() -> {
                        try {

                            // The null check skips the retry when SignOut cleared the token during
                            // the 30-second wait.
                            if (refreshToken != null) {

                                executor.submit(() -> {
                                    try { RefreshIdTokenRequest(refreshToken); }
                                    catch (Throwable ignored) {}
                                });
                            }
                        }
                        catch (Throwable ignored) {}
                    }, 30_000);
                }
            });
        };

        try {
            // delay is never below 20000 ms here, because of the clamp above.
            mainHandler.postDelayed(scheduledRefresh, delay);

            Log.i(TAG, "Scheduled token refresh in " + delay + " ms");
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("Failed to post scheduled refresh: "),
                    TAG,t);
        }
    }

    public final void cancelScheduledRefresh() {

        try {

            // Only the runnable stored in scheduledRefresh is removed. A 30-second retry that is
            // already posted, or work already on the executor, still runs.
            if (scheduledRefresh != null) {

                mainHandler.removeCallbacks(scheduledRefresh);

                scheduledRefresh = null;
            }
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("cancelScheduledRefresh failed: "),
                    TAG,t);
        }
    }

    // ------------------------------
    // NETWORK / AUTH / REFRESH / REST
    // ------------------------------

// ──────────────────────────────────────────────────────────────
// Sign in with email + password
// ──────────────────────────────────────────────────────────────
    public final void SignInWithEmailRequest(String email, String password) {
        String endpoint = authBaseUrl + "identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=";
        // The missing-key case is reported before any connection is opened.
        if (firebaseApiKey == null || firebaseApiKey.isEmpty()) {
            DispatchAuthFailed("Firebase API key not set. Call SetFirebaseApiKey(apiKey) first.");
            return;
        }
        HttpURLConnection conn = null; BufferedReader br = null;
        try {
            String urlStr = endpoint + URLEncoder.encode(firebaseApiKey, "UTF-8");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Both connect and read time out after 15 s, so a dead network ends in the catch below
            // within bounded time.
            conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("email", email); body.put("password", password); body.put("returnSecureToken", true);
            byte[] payload = body.toString().getBytes("UTF-8");
            // A fixed length sends Content-Length instead of chunked encoding, and it must match
            // the byte count written below.
            conn.setFixedLengthStreamingMode(payload.length); conn.connect();
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); os.flush(); }
            int status = conn.getResponseCode();
            // Statuses 200 to 399 read the normal stream and others read the error stream. Only
            // 2xx counts as success, so a 3xx body is read but reported as a failure.
            InputStream stream = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line).append("\n");
            String respStr = sb.toString().trim();
            if (status >= 200 && status < 300) {
                JSONObject resp = new JSONObject(respStr);
                String newIdToken = resp.optString("idToken", null);
                String newRefreshToken = resp.optString("refreshToken", null);
                // Tries "expiresIn" and then "expires_in". A missing or non-numeric value keeps
                // 3600; for example, "3600" parses to 3600.
                String expiresInStr = resp.optString("expiresIn", resp.optString("expires_in", null));
                long expiresInSeconds = 3600;
                try { expiresInSeconds = Long.parseLong(expiresInStr); } catch (Exception ignored) {}
                // applyAuthSession sends AuthSuccess or AuthFailed itself, so this method
                // dispatches nothing more on success.
                applyAuthSession(newIdToken, newRefreshToken, (int) expiresInSeconds);
            } else {
                // The whole error body is put into the message so Blocks can see the server's
                // reason.
                DispatchAuthFailed("SignInWithEmail error: HTTP " + status + " body: " + respStr);
            }
        } catch (Exception e) {
            DispatchAuthFailed("SignInWithEmail exception: " + e.getMessage());
        } finally {
            if (br != null) try { br.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

// ──────────────────────────────────────────────────────────────
// Anonymous sign-in
// ──────────────────────────────────────────────────────────────
    public final void SignInAnonymouslyRequest() {
        // The signUp endpoint called with only returnSecureToken creates an anonymous account.
        // CreateUser uses the same endpoint with credentials.
        String endpoint = authBaseUrl + "identitytoolkit.googleapis.com/v1/accounts:signUp?key=";
        if (firebaseApiKey == null || firebaseApiKey.isEmpty()) {
            DispatchAuthFailed("Firebase API key not set. Call SetFirebaseApiKey(apiKey) first.");
            return;
        }
        HttpURLConnection conn = null; BufferedReader br = null;
        try {
            String urlStr = endpoint + URLEncoder.encode(firebaseApiKey, "UTF-8");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Without "returnSecureToken": true the response would have no idToken, and
            // applyAuthSession would report a failure.
            JSONObject body = new JSONObject(); body.put("returnSecureToken", true);
            byte[] payload = body.toString().getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(payload.length); conn.connect();
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); os.flush(); }
            int status = conn.getResponseCode();
            InputStream stream = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line).append("\n");
            String respStr = sb.toString().trim();
            if (status >= 200 && status < 300) {
                JSONObject resp = new JSONObject(respStr);
                String newIdToken = resp.optString("idToken", null);
                String newRefreshToken = resp.optString("refreshToken", null);
                String expiresInStr = resp.optString("expiresIn", resp.optString("expires_in", null));
                long expiresInSeconds = 3600;
                try { expiresInSeconds = Long.parseLong(expiresInStr); } catch (Exception ignored) {}
                // An anonymous session replaces any current tokens and reschedules the refresh,
                // exactly as an email sign-in does.
                applyAuthSession(newIdToken, newRefreshToken, (int) expiresInSeconds);
            } else {
                DispatchAuthFailed("SignInAnonymously error: HTTP " + status + " body: " + respStr);
            }
        } catch (Exception e) {
            DispatchAuthFailed("SignInAnonymously exception: " + e.getMessage());
        } finally {
            if (br != null) try { br.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

// ──────────────────────────────────────────────────────────────
// Create user with email + password
// ──────────────────────────────────────────────────────────────
    public final void CreateUser(String email, String password) {
        // Creates an email account and signs in as that account, using the same endpoint and
        // response handling as anonymous sign-in.
        String endpoint = authBaseUrl + "identitytoolkit.googleapis.com/v1/accounts:signUp?key=";
        if (firebaseApiKey == null || firebaseApiKey.isEmpty()) {
            DispatchCreateUserFailed("Firebase API key not set. Call SetFirebaseApiKey(apiKey) first.");
            return;
        }
        // These checks run before any network use. For example, "abc12" has 5 characters and is
        // rejected with "Password must be at least 6 characters".
        if (email == null || email.isEmpty()) { DispatchCreateUserFailed("Email required"); return; }
        if (password == null || password.length() < 6) { DispatchCreateUserFailed("Password must be at least 6 characters"); return; }
        HttpURLConnection conn = null; BufferedReader br = null;
        try {
            String urlStr = endpoint + URLEncoder.encode(firebaseApiKey, "UTF-8");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("email", email); body.put("password", password); body.put("returnSecureToken", true);
            byte[] payload = body.toString().getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(payload.length); conn.connect();
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); os.flush(); }
            int status = conn.getResponseCode();
            InputStream stream = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line).append("\n");
            String respStr = sb.toString().trim();
            if (status >= 200 && status < 300) {
                JSONObject resp = new JSONObject(respStr);
                String newIdToken = resp.optString("idToken", null);
                String newRefreshToken = resp.optString("refreshToken", null);
                String newLocalId = resp.optString("localId", null);
                String expiresInStr = resp.optString("expiresIn", resp.optString("expires_in", null));
                long expiresInSeconds = 3600;
                try { expiresInSeconds = Long.parseLong(expiresInStr); } catch (Exception ignored) {}
                // A successful sign-up goes through applyAuthSession, which fires AuthSuccess and
                // AuthStateChanged. CreateUserSuccess is posted after that.
                applyAuthSession(newIdToken, newRefreshToken, (int) expiresInSeconds);
                final String finalIdToken = newIdToken != null ? newIdToken : "";
                final String finalRefreshToken = newRefreshToken != null ? newRefreshToken : "";
                final String finalLocalId = newLocalId != null ? newLocalId : "";
                // The event's expiresIn is raised to at least 30. For example, a reported 10 is
                // sent as 30, matching the clamp applyAuthSession uses for the stored expiry.
                final int finalExpiresIn = (int) Math.max(30, expiresInSeconds);
                mainHandler.post(() -> {
                    try { CreateUserSuccess(finalIdToken, finalRefreshToken, finalLocalId, finalExpiresIn); }
                    catch (Throwable t) { ErrorLogger.logError(t, new StringBuilder("CreateUserSuccess dispatch failed: "), TAG, t); }
                });
            } else {
                // When the error body has the form {"error":{"message":"SOME_CODE"}}, only
                // "SOME_CODE" is reported. Any other body is passed through whole.
                String errMsg = respStr;
                try {
                    JSONObject errObj = new JSONObject(respStr);
                    if (errObj.has("error")) {
                        Object maybe = errObj.opt("error");
                        if (maybe instanceof JSONObject) {
                            String msg = ((JSONObject) maybe).optString("message", null);
                            if (msg != null) errMsg = msg;
                        }
                    }
                } catch (Exception ignored) {}
                DispatchCreateUserFailed("CreateUser error: HTTP " + status + " body: " + errMsg);
            }
        } catch (Exception e) {
            DispatchCreateUserFailed("CreateUser exception: " + e.getMessage());
        } finally {
            if (br != null) try { br.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

// ──────────────────────────────────────────────────────────────
// APPLY AUTH SESSION (sign-in / anonymous / sign-up)
// ──────────────────────────────────────────────────────────────
    public final void applyAuthSession(String newIdToken, String newRefreshToken, int expiresInSeconds) {

        // A response with no idToken leaves the previous session untouched and reports AuthFailed.
        if (newIdToken == null || newIdToken.isEmpty()) {
            DispatchAuthFailed("No idToken returned by server");
            return;
        }

        idToken = newIdToken;

        // The refresh token may be null here. scheduleTokenRefresh then returns without arming a
        // refresh.
        refreshToken = newRefreshToken;

        long now = System.currentTimeMillis();

        // The expiry is at least 30 s from now. For example, 3600 gives now + 3600000, and 10
        // gives now + 30000. The event below still carries the unclamped seconds.
        tokenExpiryMs = now + TimeUnit.SECONDS.toMillis(Math.max(30, expiresInSeconds)); // small buffer

        // Tokens are saved before the events fire, so a handler that reads prefs or restarts the
        // app already sees the new session.
        saveAuthTokensToPrefs();

        DispatchAuthSuccess(idToken, refreshToken, expiresInSeconds);

        DispatchAuthStateChanged(true);

        // Broadcast the new auth token to a running service
        try {
            // The service adopts the idToken, replacing its current token even if a designer
            // authToken was given at StartListener.
            Intent up = new Intent("com.briletia.UPDATE_AUTH");
            up.putExtra("authToken", idToken);
            up.setPackage(hostContext.getPackageName());
            hostContext.sendBroadcast(up);
        }
        catch (Exception ignored) {}

        // The refresh is scheduled from the new expiry and replaces any earlier refresh.
        scheduleTokenRefresh();
    }

    public final void applyRefreshedSession(String newIdToken, String newRefreshToken, int expiresInSeconds) {

        // An empty token reports TokenRefreshFailed and keeps the old session and expiry. The
        // scheduled refresh detects this through the unchanged tokenExpiryMs.
        if (newIdToken == null || newIdToken.isEmpty()) {
            DispatchTokenRefreshFailed("Refresh returned empty id token");
            return;
        }

        idToken = newIdToken;

        // When the refresh response has no new refresh token, the old one is kept so later
        // refreshes still work.
        if (newRefreshToken != null && !newRefreshToken.isEmpty()) refreshToken = newRefreshToken;

        long now = System.currentTimeMillis();

        tokenExpiryMs = now + TimeUnit.SECONDS.toMillis(Math.max(30, expiresInSeconds));

        // Unlike sign-in, a refresh does not fire AuthStateChanged, since the user stays signed
        // in.
        saveAuthTokensToPrefs();

        // Dispatch full parameter TokenRefreshed
        DispatchTokenRefreshed(newIdToken, refreshToken, expiresInSeconds);

        // Broadcast updated auth token to running service
        try {
            Intent up = new Intent("com.briletia.UPDATE_AUTH");
            up.putExtra("authToken", idToken == null ? "" : idToken);
            up.setPackage(hostContext.getPackageName());
            hostContext.sendBroadcast(up);
        }
        catch (Exception ignored) {}

        scheduleTokenRefresh();
    }

// ──────────────────────────────────────────────────────────────
// Dispatch helpers (posted to the UI thread)
// ──────────────────────────────────────────────────────────────
    public final void DispatchAuthSuccess(final String idToken, final String refreshToken, final int expiresIn) {
        // The Dispatch helpers are called from executor threads. Each posts its event to the main
        // thread, and a failure to post is only logged.
        try {
            mainHandler.post(() -> AuthSuccess(idToken, refreshToken, expiresIn));
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("dispatchAuthSuccess failed: "),
                    TAG,
                    t);
        }
    }

    public final void DispatchAuthFailed(final String errorMessage) {

        // A null message becomes "" before it is captured, so AuthFailed never sees null.
        String msg = errorMessage == null ? "" : errorMessage;

        try {
            mainHandler.post(() -> AuthFailed(msg));
        }
        catch (Throwable t) {
            ErrorLogger.logError(t,
                    new StringBuilder("dispatchAuthFailed failed: "),
                    TAG,
                    t);
        }
    }

    public final void DispatchTokenRefreshed(final String newIdToken, final String newRefreshToken, final int expiresIn) {
        try {
            mainHandler.post(() -> TokenRefreshed(newIdToken, newRefreshToken, expiresIn));
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("dispatchTokenRefreshed failed: "),
                    TAG,
                    t);

        }
    }

    public final void DispatchTokenRefreshFailed(final String errorMessage) {

        final String msg = errorMessage == null ? "" : errorMessage;

        try {
            mainHandler.post(() -> TokenRefreshFailed(msg));
        }
        catch (Throwable t) {
            ErrorLogger.logError(t,
                    new StringBuilder("dispatchTokenRefreshFailed failed: "),
                    TAG,
                    t);
        }
    }

    /** Helper: dispatch AuthStateChanged on UI thread */
    public final void DispatchAuthStateChanged(final boolean isSignedIn) {
        try {
            mainHandler.post(() -> AuthStateChanged(isSignedIn));

        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("dispatchAuthStateChanged failed: "),
                    TAG,t);

        }
    }

    /** Helper: dispatch CreateUserFailed on UI thread */
    public final void DispatchCreateUserFailed(final String message) {

        final String msg = message == null ? "" : message;

        try {
            mainHandler.post(() -> CreateUserFailed(msg));
        }
        catch (Throwable t) {

            ErrorLogger.logError(t,
                    new StringBuilder("dispatchCreateUserFailed failed: "),
                    TAG,t);

        }
    }

    /**
     * REST: perform HTTP PUT to the databaseUrl/notificationPath.json with JSON body:
     * { "title": "<title>", "message": "<message>" }
     *
     * This writes to the path exactly (no random IDs).
     */
    public final void putNotificationNode(String notificationPath, String title, String message) {

        // Writes {"title":...,"message":...} to the node at the given path with a PUT, which
        // replaces everything at that node, children included. The result is posted as
        // WriteSucceeded or WriteFailed.
        if (databaseUrl == null || databaseUrl.trim().isEmpty()) {

            mainHandler.post(() -> WriteFailed(notificationPath, "Database URL not set"));

            return;
        }

        // Build final URL (handle leading slash and trailing slash)
        String base = databaseUrl.trim();

        // A trailing slash is added when missing, so the joins work both with and without one.
        if (!base.endsWith("/")) base = base + "/";

        String nodePath = notificationPath;

        // Only one leading slash is removed. For example, "/alerts/a1" becomes "alerts/a1", and
        // with base "B/" the URL is "B/alerts/a1.json".
        if (nodePath.startsWith("/")) nodePath = nodePath.substring(1);

        String requestUrl = base + (nodePath.isEmpty() ? "" : nodePath) + ".json";

        // If authToken or idToken available, append ?auth=TOKEN
        String effectiveAuth = (authToken != null && !authToken.isEmpty()) ? authToken : idToken;

        if (effectiveAuth != null && !effectiveAuth.isEmpty()) {

            try {

                // The token is URL-encoded so characters such as "+" or "=" survive in the query
                // string.
                String encoded = URLEncoder.encode(effectiveAuth, "UTF-8");
                requestUrl = requestUrl + "?auth=" + encoded;
            }
            catch (Exception ignored) {}
        }

        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {

            URL url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            JSONObject payload = new JSONObject();

            // Null title and message are sent as "", so the node always has both fields as
            // strings.
            payload.put("title", title == null ? "" : title);

            payload.put("message", message == null ? "" : message);

            byte[] out = payload.toString().getBytes("UTF-8");

            conn.setFixedLengthStreamingMode(out.length);

            conn.connect();

            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
                os.flush();
            }

            // Read response (body can be useful for debugging)
            int status = conn.getResponseCode();

            // The response body is read only to build the failure message. On success the event
            // carries "".
            InputStream is = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();

            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder sb = new StringBuilder();

            String line;

            while ((line = br.readLine()) != null) sb.append(line).append("\n");

            String resp = sb.toString().trim();

            if (status >= 200 && status < 300) {

                // The path sent back is the one given by the caller, not the normalized nodePath,
                // so Blocks sees the same value it passed in.
                mainHandler.post(() -> WriteSucceeded(notificationPath, ""));
            }
            else {

                String errMsg = "HTTP " + status + " body: " + resp;

                mainHandler.post(() -> WriteFailed(notificationPath, errMsg));
            }
        }
        catch (Exception e) {

            String err = e.getMessage() != null ? e.getMessage() : "exception";
            mainHandler.post(() -> WriteFailed(notificationPath, err));
        }
        finally {

            if (br != null) try { br.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Delete a node by performing an HTTP DELETE to: databaseUrl/notificationPath.json
     * Dispatches RemoveSucceeded / RemoveFailed on UI thread.
     */
    public final void deleteNotificationNode(String notificationPath) {

        // Removes the node at the path with an HTTP DELETE, using the same URL and auth rules as
        // putNotificationNode. The result is posted as RemoveSucceeded or RemoveFailed.
        if (databaseUrl == null || databaseUrl.trim().isEmpty()) {

            mainHandler.post(() -> RemoveFailed(notificationPath, "Database URL not set"));

            return;
        }

        String base = databaseUrl.trim();

        if (!base.endsWith("/")) base = base + "/";

        String nodePath = notificationPath;

        if (nodePath.startsWith("/")) nodePath = nodePath.substring(1);

        String requestUrl = base + (nodePath.isEmpty() ? "" : nodePath) + ".json";

        String effectiveAuth = (authToken != null && !authToken.isEmpty()) ? authToken : idToken;

        if (effectiveAuth != null && !effectiveAuth.isEmpty()) {

            try {

                String encoded = URLEncoder.encode(effectiveAuth, "UTF-8");

                requestUrl = requestUrl + "?auth=" + encoded;

            }
            catch (Exception ignored) {}

        }

        HttpURLConnection conn = null;

        BufferedReader br = null;

        try {

            URL url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(15_000);

            conn.setReadTimeout(15_000);

            conn.setRequestMethod("DELETE");

            // A DELETE sends no body, so no output stream is opened.
            conn.setDoOutput(false);

            conn.connect();

            int status = conn.getResponseCode();

            InputStream is = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();

            // Unlike the PUT path, this allows a null stream, because getErrorStream returns null
            // when the server sends no error body.
            if (is != null) br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder sb = new StringBuilder();

            if (br != null) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append("\n");
            }

            String resp = sb.toString().trim();

            if (status >= 200 && status < 300) {

                mainHandler.post(() -> RemoveSucceeded(notificationPath));

            }
            else {

                String errMsg = "HTTP " + status + " body: " + resp;

                mainHandler.post(() -> RemoveFailed(notificationPath, errMsg));

            }
        }
        catch (Exception e) {

            String err = e.getMessage() != null ? e.getMessage() : "exception";

            mainHandler.post(() -> RemoveFailed(notificationPath, err));

        }
        finally {

            if (br != null) try { br.close(); } catch (Throwable ignored) {}

            if (conn != null) conn.disconnect();

        }
    }

    /** Refresh the ID token using the given refresh token */
    public final void RefreshIdTokenRequest(String explicitRefreshToken) {

        String endpoint = authBaseUrl + "securetoken.googleapis.com/v1/token?key=";

        if (firebaseApiKey == null || firebaseApiKey.isEmpty()) {
            DispatchTokenRefreshFailed("Firebase API key not set. Call SetFirebaseApiKey(apiKey) first.");
            return;
        }

        // An empty token is rejected before the network is used, whether it came from the stored
        // field or from RefreshIdToken.
        if (explicitRefreshToken == null || explicitRefreshToken.isEmpty()) {
            DispatchTokenRefreshFailed("No refresh token available");
            return;
        }

        HttpURLConnection conn = null; BufferedReader br = null;

        try {

            String urlStr = endpoint + URLEncoder.encode(firebaseApiKey, "UTF-8");

            URL url = new URL(urlStr);

            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(15_000); conn.setReadTimeout(15_000);

            conn.setRequestMethod("POST"); conn.setDoOutput(true);

            // This endpoint takes a form-encoded body, not the JSON that the sign-in endpoints
            // take.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The refresh token is URL-encoded because it goes inside the form body.
            String form = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(explicitRefreshToken, "UTF-8");

            byte[] out = form.getBytes("UTF-8");

            conn.setFixedLengthStreamingMode(out.length); conn.connect();

            try (OutputStream os = conn.getOutputStream()) { os.write(out); os.flush(); }

            int status = conn.getResponseCode();

            InputStream is = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();

            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder sb = new StringBuilder(); String line;

            while ((line = br.readLine()) != null) sb.append(line).append("\n");

            String resp = sb.toString().trim();

            if (status >= 200 && status < 300) {

                JSONObject j = new JSONObject(resp);

                // The response uses snake_case names. The camelCase names are checked too, so
                // either form is accepted.
                String newId = j.optString("id_token", j.optString("idToken", null));

                String newRef = j.optString("refresh_token", j.optString("refreshToken", null));

                // A missing or unparsable expiry keeps the default of 3600 seconds.
                String expiresInStr = j.optString("expires_in", j.optString("expiresIn", null));

                long expiresSec = 3600;

                try {

                    expiresSec = Long.parseLong(expiresInStr);
                }
                catch (Exception ignored) {}

                // applyRefreshedSession stores the new tokens, posts TokenRefreshed and schedules
                // the next refresh.
                applyRefreshedSession(newId, newRef, (int) expiresSec);
            }
            else {

                DispatchTokenRefreshFailed("RefreshIdToken error: HTTP " + status + " body: " + resp);
            }
        }
        catch (Exception e) {

            DispatchTokenRefreshFailed("RefreshIdToken exception: " + e.getMessage());
        }
        finally {

            if (br != null) try { br.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Broadcast receiver + handlers
    // ────────────────────────────────────────────────────────────────
    public final void registerPushReceiver() {

        // One receiver handles both actions the service sends: new pushes and taps on posted
        // notifications.
        IntentFilter f = new IntentFilter();

        f.addAction(ACTION_PUSH);

        // Also listen for clicks originating from the listener service PendingIntent
        f.addAction(ACTION_PUSH_CLICK);

        internalReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) return;

                // Both actions carry "title" and "message" extras. A missing extra reads as null
                // and is swapped for "" below.
                final String action = intent.getAction();

                final String title = intent.getStringExtra("title");

                final String message = intent.getStringExtra("message");

                if (ACTION_PUSH.equals(action)) {

                    PushReceived(title == null ? "" : title, message == null ? "" : message);
                }
                else if (ACTION_PUSH_CLICK.equals(action)) {

                    // Read clickId so we pass the correct stable ID to dedup.
                    // If 0, dispatchPushClicked uses title+message in-memory dedup instead.
                    long clickId = 0L;

                    try {

                        SharedPreferences sp = context.getSharedPreferences(
                                "BrileTiaPrefs", Context.MODE_PRIVATE);

                        // The tap's id is the timestamp ClickReceiver stored. If none is pending,
                        // it stays 0 and the in-memory title-and-message check applies. When
                        // CheckPendingClick later replays the same timestamp, it is suppressed.
                        clickId = sp.getLong("pending_click_ts", 0L);

                    } catch (Throwable ignored) {}

                    dispatchPushClicked(
                            title == null ? "" : title,
                            message == null ? "" : message,
                            clickId);
                }
            }
        };

        try {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The service and
            // PermissionRequestActivity both send with setPackage for this package.
            ContextCompat.registerReceiver(hostContext, internalReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        catch (Throwable t) {

            // fallback to older method if ContextCompat isn't available/needed
            try { hostContext.registerReceiver(internalReceiver, f); } catch (Exception e) {
                Log.e(TAG, "Failed to register internalReceiver: " + e.getMessage(), e);
            }
        }
    }

    public final void registerPermissionReceiver() {

        // Only the result action sent by PermissionRequestActivity.broadcastPermissionResult is
        // received.
        IntentFilter f = new IntentFilter(PermissionRequestActivity.ACTION_PERMISSIONS_RESULT);

        permissionResultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) return;

                final String perm = intent.getStringExtra("permission");

                final boolean granted = intent.getBooleanExtra("granted", false);

                Log.i(TAG, "Permission result received: " + perm + " granted=" + granted);

                // Only a granted POST_NOTIFICATIONS result triggers the restart. Denials and other
                // permissions are only logged.
                if (perm != null && perm.equals("android.permission.POST_NOTIFICATIONS") && granted) {

                    // Permission granted — relaunch the app and end this process so
                    // the listener starts cleanly after restart.
                    Log.i(TAG, "POST_NOTIFICATIONS granted — restarting app to activate listener.");

                    android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());

                    // After 300 ms the app is relaunched with NEW_TASK and CLEAR_TASK, and this
                    // process is killed. The kill is in finally, so it happens even when the
                    // relaunch fails or no launch intent exists.
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                Intent launch = hostContext.getPackageManager()
                                        .getLaunchIntentForPackage(hostContext.getPackageName());

                                if (launch != null) {

                                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    hostContext.startActivity(launch);
                                }

                            }
                            catch (Exception e) {

                                Log.e(TAG, "Failed to relaunch app: " + e.getMessage());
                            }

                            finally {

                                // Killing the process ends this component, the executor and any
                                // pending main-thread tasks. Only the relaunched instance
                                // continues.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    }, 300);
                }
                else {

                    Log.w(TAG, "Required permission denied or irrelevant permission: " + perm);
                }
            }
        };

        try {
            ContextCompat.registerReceiver(hostContext, permissionResultReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        catch (Throwable t) {

            try { hostContext.registerReceiver(permissionResultReceiver, f); } catch (Exception e) {
                Log.e(TAG,
                        "Failed to register permissionResultReceiver: " + e.getMessage(),
                        e);
            }
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Click deduplication:
    //  - clickId != 0: suppress if it equals the persisted "last_dispatched_click_id";
    //    otherwise persist it before the event fires.
    //  - clickId == 0: suppress the same title+message within 30 seconds (in memory).
    // ──────────────────────────────────────────────────────────────
    public final void dispatchPushClicked(String title, String message, long clickId) {

        // Nulls become "" so the dedup key and the event never hold null.
        final String t = title == null ? "" : title;
        final String m = message == null ? "" : message;

        try {
            SharedPreferences sp = hostContext.getSharedPreferences(
                    "BrileTiaPrefs", Context.MODE_PRIVATE);

            // With a real click id, repeats are tracked across processes through prefs. For
            // example, a live tap and a cold-start replay that both carry ts=T fire once.
            if (clickId != 0L) {
                long lastDispatched = sp.getLong("last_dispatched_click_id", 0L);
                if (lastDispatched == clickId) {
                    Log.d(TAG, "dispatchPushClicked: suppressed already-dispatched click id=" + clickId);
                    return;
                }
                // Persist before dispatch so any re-entrant call sees this clickId.
                sp.edit().putLong("last_dispatched_click_id", clickId).apply();
            } else {
                // For example, two taps with title "A" and message "B" give key "A||B". A second
                // tap 10 s after the first is dropped, and one 31 s after fires again.
                final String key = t + "||" + m;
                long now = System.currentTimeMillis();
                // The lock on this instance makes the compare and the update a single step when
                // calls arrive from more than one thread.
                synchronized (this) {
                    if (key.equals(lastClickKey) && (now - lastClickTimeMs) < 30_000L) {
                        Log.d(TAG, "dispatchPushClicked: in-memory dedup suppressed duplicate title=" + t);
                        return;
                    }
                    lastClickKey    = key;
                    lastClickTimeMs = now;
                }
            }
        } catch (Throwable e) {
            // dedup failure is non-fatal — fire anyway
            Log.w(TAG, "dispatchPushClicked: dedup check failed, firing anyway: " + e.getMessage());
        }

        // The event fires directly on the calling thread. The receiver, CheckPendingClick's posted
        // runnable and PushClicked all call this on the main thread.
        Log.i(TAG, "dispatchPushClicked: FIRING PushClicked title=" + t + " clickId=" + clickId);
        EventDispatcher.dispatchEvent(this, "PushClicked", t, m);
    }

    // ------------------------------
    // dedup worker - expiry handler
    // ------------------------------
    // We schedule a single delayed runnable (non-repeating, re-scheduled when dedupWindowMs changes).
    public final void scheduleDedupReset() {

        // remove prior pending runnable if any
        if (dedupExpiryTask != null) {
            // Removing the old task first keeps at most one reset pending. A change of window
            // restarts the countdown from now.
            dedupHandler.removeCallbacks(dedupExpiryTask);
            dedupExpiryTask = null;
        }

        // A window of 0 (SetDedupWindowMinutes with 0 or less) cancels the reset entirely.
        if (dedupWindowMs <= 0) {
            // Dedup disabled -> do not schedule
            return;
        }

        // The task runs once and is not re-posted. A 60-minute window gives one clear-and-restart
        // 60 minutes after the last SetDedupWindowMinutes call.
        dedupExpiryTask = () -> {
            Log.i(TAG, "Dedup window expired - clearing shown notifications and restarting listener.");
            // Clear persistent shown set
            ClearShownNotifications();
            // restart service so in-memory maps in service are cleared
            StopListener();
            // Small delay before restarting to let stop process happen
            dedupHandler.postDelayed(() -> StartListener(), 500);
            // Note: we do NOT re-schedule here.
        };

        // schedule
        dedupHandler.postDelayed(dedupExpiryTask, dedupWindowMs);
    }

    // ------------------------------
    // Foreground service (inner class) - realtime DB SSE listener
    // ------------------------------
    public static class RealtimeDbListenerService extends Service {

        /**
         * Set in onCreate and cleared in onDestroy. Shared statically so the component can ask
         * whether a listener exists in this process.
         */
        public static volatile boolean isServiceRunning = false;

        private static final String TAG = "RealtimeDbListenerSvc";

        /**
         * The fixed id of the ongoing foreground notification. Pushed notifications use time-based
         * ids instead.
         */
        private static final int NOTIF_ID = 1401;

        private static final String CHANNEL_ID = "realtime_listener_channel";

        // The channel in use: Android restores a deleted channel with its old sound, so each sound gets its own id.
        private String channelId = CHANNEL_ID;

        /**
         * Always ends with "/" once onStartCommand has normalized it, so path joins are plain
         * concatenation.
         */
        private String dbUrl = null;

        /**
         * Written by the auth update receiver on the main thread and read by the stream threads
         * when they build each connection URL.
         */
        private volatile String authToken = null;

        /**
         * The shared stop flag checked by every StreamTask loop. onDestroy and a restarting
         * onStartCommand clear it.
         */
        private volatile boolean running = false;

        /**
         * A cached pool starts one long-lived thread per listen path. It is replaced whenever the
         * service restarts its tasks.
         */
        private ExecutorService executor;

        // Multiple listen paths support
        private String[] listenPaths = new String[]{"/"};

        // Foreground title configured by client (optional)
        private String svcForegroundTitle = null;

        // Polling mode settings
        private boolean svcPollingMode = false;

        private long svcPollingIntervalMs = 5 * 60 * 1000L;

        // how long to keep each GET open while reading (so that disconnects are bounded)
        private long svcPollingConnectWindowMs = 10_000L;

        // Notification icon resource id (0 = use platform default)
        private int svcNotificationIconResId = 0;

        // ---- dedup fields ----
        private final ConcurrentHashMap<String, Long> seenNotifications = new ConcurrentHashMap<>();

        // configurable dedup window (default 60 mins)
        private long svcDedupWindowMs = 60 * 60 * 1000L;

        // persistent shown set loaded from BrileTia SharedPreferences under plugin-visible key ("shown_notifications")
        private Set<String> persistentShown = null;
        // ---- end dedup fields ----

        // notification/sound: store resolved Uri and raw string; null/empty = silent
        private volatile String svcNotificationSound = "default";

        /**
         * The resolved form of svcNotificationSound. It is null both for silence and for a name
         * that cannot be resolved.
         */
        private Uri svcNotificationSoundUri = null;

        // receivers for runtime updates from the BrileTia instance
        private BroadcastReceiver updateAuthReceiver;

        private BroadcastReceiver updateSoundReceiver;

        /**
         * The constructor sets the same defaults as the field initializers.
         */
        public RealtimeDbListenerService() {
            // ensure default to root path
            listenPaths = new String[]{"/"};

            svcForegroundTitle = null;

            svcPollingMode = false;

            svcPollingIntervalMs = 5 * 60 * 1000L;

            svcPollingConnectWindowMs = 10_000L;

            svcNotificationIconResId = 0;

            // default svcDedupWindowMs already set to 60 minutes above
            svcNotificationSound = "default";

            svcNotificationSoundUri = null;
        }

        @Override
        public IBinder onBind(Intent intent) { return null; }

        @Override
        public void onCreate() {

            super.onCreate();

            // The flag is set as soon as the service is created, before any configuration has
            // arrived.
            isServiceRunning = true;

            executor = Executors.newCachedThreadPool();

            // A channel must exist before any notification is posted on Android O and later.
            // onStartCommand creates it again once the real sound setting is known.
            createNotificationChannel(); // channel creation will set sound on channel if needed

            registerUpdateReceivers(); // register runtime update receivers
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            // If intent==null, Android restarted the service after it was killed.
            // Rebuild the entire listener from SharedPrefs.
            if (intent == null || !intent.hasExtra("dbUrl")) {

                Log.i(TAG, "onStartCommand with null intent - loading saved config");

                loadConfigFromPrefs();

                // With nothing saved, START_NOT_STICKY stops the system from restarting the
                // service in an endless loop.
                if (dbUrl == null || dbUrl.trim().isEmpty()) {

                    Log.e(TAG, "No saved configuration, stopping service");

                    stopSelf();

                    return START_NOT_STICKY;
                }
                // normalize dbUrl
                if (!dbUrl.endsWith("/")) dbUrl = dbUrl + "/";
                // normalize paths
                for (int idx = 0; idx < listenPaths.length; idx++) {
                    String p = listenPaths[idx];
                    if (p == null) p = "/";
                    p = p.trim(); if (p.isEmpty()) p = "/";
                    if (p.startsWith("/")) p = p.substring(1);
                    listenPaths[idx] = p;
                }
                String useTitle = svcForegroundTitle;
                if (useTitle == null || useTitle.trim().isEmpty()) useTitle = getDefaultForegroundTitle();
                createNotificationChannel();
                Notification note = buildForegroundNotification(useTitle);
                // On Android Q and later the data-sync and remote-messaging types are declared. If
                // that typed call throws, the untyped startForeground is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try { startForeground(NOTIF_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING); }
                    catch (Throwable t) { startForeground(NOTIF_ID, note); }
                } else { startForeground(NOTIF_ID, note); }
                loadPersistentShownIfNeeded();
                running = true;
                if (executor == null || executor.isShutdown()) executor = Executors.newCachedThreadPool();
                // One task is submitted for each restored path, on the pool created in onCreate or
                // here.
                for (String p : listenPaths) { executor.submit(new StreamTask(p)); }
                return START_STICKY;
            }

            // authToken may be null here, and the stream URL then carries no auth parameter.
            dbUrl = intent.getStringExtra("dbUrl");
            authToken = intent.getStringExtra("authToken");

            // settings from intent
            svcForegroundTitle = intent.getStringExtra("foregroundTitle");

            // The mode is read fresh from each start. An intent without the extra means streaming.
            svcPollingMode = intent.getBooleanExtra("pollingMode", false);

            // For these values the current field value is the fallback, so an intent without them
            // keeps the earlier or default setting.
            svcPollingIntervalMs = intent.getLongExtra("pollingIntervalMs", svcPollingIntervalMs);

            svcPollingConnectWindowMs = intent.getLongExtra("pollingConnectWindowMs", svcPollingConnectWindowMs);

            svcNotificationIconResId = intent.getIntExtra("notificationIconResId", svcNotificationIconResId);

            svcDedupWindowMs = intent.getLongExtra("dedupWindowMs", svcDedupWindowMs);

            // read notification sound preference from intent
            svcNotificationSound = intent.getStringExtra("notificationSound");

            // A missing sound extra means "default" here, whereas the update receiver treats a
            // missing extra as silent.
            if (svcNotificationSound == null) svcNotificationSound = "default";

            svcNotificationSoundUri = resolveSoundUri(svcNotificationSound);

            // An empty database URL ends the service before it goes to the foreground.
            if (dbUrl == null || dbUrl.trim().isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }

            if (!dbUrl.endsWith("/")) dbUrl = dbUrl + "/";

            // support multiple paths: try array first, then single string
            String[] multi = intent.getStringArrayExtra("listenPaths");

            // StartListener always sends the array form. The single "listenPath" string is used
            // only when the array is missing or empty.
            if (multi != null && multi.length > 0) {
                listenPaths = multi;
            } else {
                String single = intent.getStringExtra("listenPath");
                if (single == null || single.trim().isEmpty()) {
                    listenPaths = new String[]{"/"};
                } else {
                    listenPaths = new String[]{ single };
                }
            }

            // normalize each path
            for (int idx = 0; idx < listenPaths.length; idx++) {
                String p = listenPaths[idx];
                if (p == null) p = "/";
                p = p.trim();
                if (p.isEmpty()) p = "/";
                if (p.startsWith("/")) p = p.substring(1);
                listenPaths[idx] = p;
            }

            // build foreground notification
            String useTitle = svcForegroundTitle;

            if (useTitle == null || useTitle.trim().isEmpty()) {
                useTitle = getDefaultForegroundTitle();
            }

            // Create channel before startForeground so foreground notification has the preferred sound/settings.
            createNotificationChannel();

            Notification note = buildForegroundNotification(useTitle);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    startForeground(NOTIF_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
                }
                catch (Throwable t) {
                    Log.w(TAG, "startForeground with type failed - falling back", t);

                    startForeground(NOTIF_ID, note);
                }
            } else {
                startForeground(NOTIF_ID, note);
            }

            // load persistent shown set (plugin anchor)
            loadPersistentShownIfNeeded();

            // Persist current config for possible later restart by Android
            saveConfigToPrefs();

            // Stop any existing task threads (if service already running, we want a fresh set)
            if (running) {
                running = false;
                try {
                    if (executor != null) executor.shutdownNow();
                } catch (Throwable ignored) {}
                executor = Executors.newCachedThreadPool();
            }

            running = true;

            // Start a task for each listen path
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newCachedThreadPool();
            }

            // Each path gets its own task and thread, so a slow or failing path does not hold up
            // the others.
            for (String p : listenPaths) {
                executor.submit(new StreamTask(p));
            }

            return START_STICKY;
        }

        /**
         * Register receivers to accept runtime updates to auth token or notification sound.
         * This allows the listening service to update on the fly without restart.
         */
        private void registerUpdateReceivers() {

            // An empty or missing token is ignored, so a broadcast cannot clear the token. The new
            // token is used the next time a task builds its URL; connections already open keep the
            // old one.
            updateAuthReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent == null) return;

                    try {

                        String newToken = intent.getStringExtra("authToken");

                        if (newToken != null && !newToken.isEmpty()) {

                            authToken = newToken;

                            // persist updated authToken into shared prefs so future restarts use it
                            saveConfigToPrefs();

                            Log.i(TAG, "RealtimeDbListenerService: auth token updated via broadcast");
                        }
                    }
                    catch (Throwable ignored) {}
                }
            };

            try {
                // Registered as not exported, so only broadcasts from this app, limited to this
                // package, reach it.
                ContextCompat.registerReceiver(this, updateAuthReceiver, new IntentFilter("com.briletia.UPDATE_AUTH"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            catch (Throwable ignored) {}

            // A missing extra becomes "", which is silent. The channel is then recreated under an
            // id derived from the new sound, so pushes posted after this use that sound.
            updateSoundReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent == null) return;

                    try {

                        String s = intent.getStringExtra("notificationSound");

                        if (s == null) s = "";

                        svcNotificationSound = s;

                        svcNotificationSoundUri = resolveSoundUri(svcNotificationSound);

                        saveConfigToPrefs();

                        Log.i(TAG, "RealtimeDbListenerService: notification sound updated via broadcast: " + svcNotificationSound);

                        // Re-create the channel so the new sound applies
                        createNotificationChannel();
                    }
                    catch (Throwable t) {

                        Log.w(TAG, "Failed to handle UPDATE_SOUND broadcast: " + t.getMessage());
                    }
                }
            };

            try {
                ContextCompat.registerReceiver(this, updateSoundReceiver, new IntentFilter("com.briletia.UPDATE_SOUND"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            catch (Throwable ignored) {}
        }

        @Override
        public void onDestroy() {

            // The flag and running are cleared first, so task loops stop at their next check even
            // before the pool's interrupts reach them.
            isServiceRunning = false;

            running = false;

            try {
                if (executor != null) executor.shutdownNow();
            }
            catch (Exception ignored) {}

            try {
                if (updateAuthReceiver != null) { unregisterReceiver(updateAuthReceiver); updateAuthReceiver = null; }
            }
            catch (Throwable ignored) {}

            try {
                if (updateSoundReceiver != null) { unregisterReceiver(updateSoundReceiver); updateSoundReceiver = null; }
            }
            catch (Throwable ignored) {}

            // Passing true also removes the ongoing foreground notification.
            stopForeground(true);

            super.onDestroy();
        }

        // ------------------- persist / restore helpers -------------------

        private static final String PREFS_SERVICE = "RealtimeDbListenerPrefs";

        /**
         * These keys live in their own "RealtimeDbListenerPrefs" file, apart from the component's
         * "BrileTiaPrefs", and are read only by loadConfigFromPrefs.
         */
        private static final String PREF_DB_URL = "dbUrl";

        private static final String PREF_AUTH_TOKEN = "authToken";

        private static final String PREF_LISTEN_PATHS = "listenPaths";

        private static final String PREF_FOREGROUND_TITLE = "foregroundTitle";

        private static final String PREF_POLLING_MODE = "pollingMode";

        private static final String PREF_POLLING_INTERVAL_MS = "pollingIntervalMs";

        private static final String PREF_POLLING_CONNECT_WINDOW_MS = "pollingConnectWindowMs";

        private static final String PREF_NOTIFICATION_ICON_RES_ID = "notificationIconResId";

        private static final String PREF_DEDUP_WINDOW_MS = "dedupWindowMs";

        private static final String PREF_NOTIFICATION_SOUND = "notificationSound";

        /**
         * Saves the full current configuration so loadConfigFromPrefs can rebuild the service
         * after a sticky restart or a boot.
         */
        private void saveConfigToPrefs() {

            try {
                SharedPreferences p = getSharedPreferences(PREFS_SERVICE, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = p.edit();
                ed.putString(PREF_DB_URL, dbUrl);
                ed.putString(PREF_AUTH_TOKEN, authToken);
                if (listenPaths != null) {
                    // The array is stored as a string set, because SharedPreferences has no array
                    // type.
                    java.util.HashSet<String> set = new java.util.HashSet<>(Arrays.asList(listenPaths));
                    ed.putStringSet(PREF_LISTEN_PATHS, set);
                }
                ed.putString(PREF_FOREGROUND_TITLE, svcForegroundTitle);
                ed.putBoolean(PREF_POLLING_MODE, svcPollingMode);
                ed.putLong(PREF_POLLING_INTERVAL_MS, svcPollingIntervalMs);
                ed.putLong(PREF_POLLING_CONNECT_WINDOW_MS, svcPollingConnectWindowMs);
                ed.putInt(PREF_NOTIFICATION_ICON_RES_ID, svcNotificationIconResId);
                ed.putLong(PREF_DEDUP_WINDOW_MS, svcDedupWindowMs);
                ed.putString(PREF_NOTIFICATION_SOUND, svcNotificationSound);
                ed.apply();
            }
            catch (Throwable t) {

                Log.e(TAG, "saveConfigToPrefs failed", t);
            }
        }

        /**
         * The defaults here match the field defaults, so a partly saved config falls back the same
         * way a fresh service would.
         */
        private void loadConfigFromPrefs() {

            try {
                SharedPreferences p = getSharedPreferences(PREFS_SERVICE, Context.MODE_PRIVATE);
                dbUrl = p.getString(PREF_DB_URL, null);
                authToken = p.getString(PREF_AUTH_TOKEN, null);
                Set<String> set = p.getStringSet(PREF_LISTEN_PATHS, null);
                if (set == null || set.isEmpty()) listenPaths = new String[]{"/"};
                else listenPaths = set.toArray(new String[0]);
                svcForegroundTitle = p.getString(PREF_FOREGROUND_TITLE, null);
                svcPollingMode = p.getBoolean(PREF_POLLING_MODE, false);
                svcPollingIntervalMs = p.getLong(PREF_POLLING_INTERVAL_MS, 5 * 60 * 1000L);
                svcPollingConnectWindowMs = p.getLong(PREF_POLLING_CONNECT_WINDOW_MS, 10_000L);
                svcNotificationIconResId = p.getInt(PREF_NOTIFICATION_ICON_RES_ID, 0);
                svcDedupWindowMs = p.getLong(PREF_DEDUP_WINDOW_MS, 60 * 60 * 1000L);
                svcNotificationSound = p.getString(PREF_NOTIFICATION_SOUND, "default");
                svcNotificationSoundUri = resolveSoundUri(svcNotificationSound);
            }
            catch (Throwable t) {

                Log.e(TAG, "loadConfigFromPrefs failed", t);

                // After a failure dbUrl is null, which makes onStartCommand stop the service.
                dbUrl = null;
                authToken = null;
                listenPaths = new String[]{"/"};
                svcNotificationSound = "default";
                svcNotificationSoundUri = resolveSoundUri(svcNotificationSound);
            }
        }

        private String getDefaultForegroundTitle() {

            try {

                // The label comes from the manifest. "Realtime DB Listener" is used only when
                // loading it throws or returns null.
                CharSequence label = getApplicationInfo().loadLabel(getPackageManager());

                if (label != null) return label.toString();
            }
            catch (Exception ignored) {}

            return "Realtime DB Listener";
        }

        // load shared set into memory once (we use plugin-visible key "shown_notifications" so service and plugin agree)
        private void loadPersistentShownIfNeeded() {

            // The set is loaded only once per service instance. Changes made to the prefs key
            // later, such as ClearShownNotifications, are not seen until the service is created
            // again.
            if (persistentShown != null) return;

            try {

                android.content.SharedPreferences prefs =
                        getApplicationContext().getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);

                // read from the same key that BrileTia clears: "shown_notifications"
                java.util.Set<String> s = prefs.getStringSet("shown_notifications", null);

                // A copy is taken because a set returned by getStringSet must not be changed in
                // place.
                if (s == null) persistentShown = new HashSet<>();

                else persistentShown = new HashSet<>(s);
            }
            catch (Throwable t) {

                Log.e(TAG, "Failed to load persistent shown set: " + t.getMessage(), t);

                persistentShown = new HashSet<>();
            }
        }

        private void savePersistentShown() {

            try {

                // Before the first load there is nothing to save. Writing would otherwise store an
                // empty set over the saved one.
                if (persistentShown == null) return;

                android.content.SharedPreferences prefs =
                        getApplicationContext().getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);

                android.content.SharedPreferences.Editor ed = prefs.edit();

                // Save into the same key the plugin clears in ClearShownNotifications()
                ed.putStringSet("shown_notifications", new HashSet<>(persistentShown));

                ed.apply();
            }
            catch (Throwable t) {

                ErrorLogger.logError(t,
                        new StringBuilder("Failed to save persistent shown set: "),
                        TAG,
                        t);

            }

        }

        private void logConnectionStatus(String status) {

            try {
                Log.i(TAG,"ConnectionStatus: "+status);
            }
            catch (Throwable t) {

            }

        }

        // ---- HELPERS ----

        // null or "" -> null (silent); "default" -> the default notification sound;
        // an absolute URI string -> that Uri; otherwise the name of a raw sound resource of the app.
        private Uri resolveSoundUri(String sound) {

            if (sound == null || sound.trim().isEmpty()) return null;

            String s = sound.trim();

            if ("default".equalsIgnoreCase(s)) return android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;

            if (s.contains("://")) return Uri.parse(s);

            int resId = getResources().getIdentifier(s, "raw", getPackageName());

            // An unknown resource name yields null. createNotificationChannel and postNotification
            // then fall back to the default sound rather than silence, because the sound string is
            // not empty.
            return (resId == 0) ? null : Uri.parse("android.resource://" + getPackageName() + "/raw/" + s);
        }

        private boolean isNullLike(String s) {

            // Treats null, blank, and the word "null" in any case (for example " NULL ") as
            // absent. Database values that were turned into text this way are skipped.
            if (s == null) return true;

            s = s.trim();

            if (s.isEmpty()) return true;

            if (s.equalsIgnoreCase("null")) return true;

            return false;
        }

        /**
         * Handle SSE JSON payload and post notifications.
         * Handles:
         * - { "notifications": { "key": value, ... } }
         * - child objects / primitives keyed under data
         * - top-level push objects (title/message or tagTitle/tagValue)
         * - primitive data (string, number, boolean)
         */
        private boolean handleSseData(String jsonText) {

            // Turns one SSE event body of the form {"path":...,"data":...} into zero or more
            // notifications and returns whether at least one was posted. Several stream threads
            // may call this at once.
            boolean posted = false;

            if (jsonText == null || jsonText.isEmpty()) return posted;

            try {

                // A body that is not a JSON object, such as a bare null, fails here and is logged
                // by the catch at the end.
                JSONObject root = new JSONObject(jsonText);

                // require data to exist
                if (!root.has("data")) return posted;

                Object dataVal = root.get("data");

                if (dataVal instanceof JSONObject) {

                    JSONObject dataObj = (JSONObject) dataVal;

                    // { "notifications": { key: value } } format
                    if (dataObj.has("notifications") && dataObj.get("notifications") instanceof JSONObject) {

                        JSONObject notifMap = dataObj.getJSONObject("notifications");

                        Iterator<String> keys = notifMap.keys();

                        while (keys.hasNext()) {

                            String pushId = keys.next();

                            Object pushVal = notifMap.opt(pushId);

                            if (pushVal == null || pushVal == JSONObject.NULL) {

                                Log.d(TAG, "Skipping notification for key " + pushId + " because value is null");

                                continue;
                            }

                            // The value is stringified, so a nested object appears as its JSON
                            // text in the notification body.
                            String msg = String.valueOf(pushVal);

                            if (isNullLike(msg)) {

                                Log.d(TAG, "Skipping notification for key " + pushId + " because message is null-like: " + msg);

                                continue;
                            }

                            String notifTitle = (pushId != null) ? pushId : "Notification";

                            if (isNullLike(notifTitle)) {

                                Log.d(TAG, "Skipping notification for key " + pushId + " because title is null-like");

                                continue;
                            }

                            // The dedup key is built from the key alone. Once "key:Sale" is in the
                            // shown set, a changed value under that same key is not posted again.
                            String dedupKey = "key:" + pushId;

                            if (shouldPostPersistent(dedupKey)) {

                                // For each new item the order is: show, broadcast to the
                                // component, save to history, mark as shown. The mark comes last,
                                // so an item whose posting throws can be tried again.
                                postNotification(notifTitle, msg);

                                broadcastPush(notifTitle, msg);

                                BrileTia.saveNotificationToHistory(
                                        getApplicationContext(),
                                        notifTitle,
                                        msg
                                );

                                markPostedPersistent(dedupKey);

                                posted = true;
                            }
                            else {

                                Log.d(TAG, "Skipped persistent duplicate for key: " + dedupKey);
                            }
                        }

                        // When the "notifications" map is present, no other field of data is
                        // looked at.
                        return posted;
                    }

                    // Non-notifications format
                    Iterator<String> dkeys = dataObj.keys();

                    // The second format: every other child of data becomes its own notification.
                    // The fields title, message, tagTitle and tagValue are skipped here and
                    // handled after the loop.
                    while (dkeys.hasNext()) {

                        final String dk = dkeys.next();

                        if (dk == null) continue;

                        // skip known legacy keys
                        if ("title".equals(dk) || "message".equals(dk) ||
                                "tagTitle".equals(dk) || "tagValue".equals(dk)) continue;

                        Object childVal = dataObj.opt(dk);

                        if (childVal == null || childVal == JSONObject.NULL) continue;

                        // If already JSONObject
                        if (childVal instanceof JSONObject) {

                            JSONObject childObj = (JSONObject) childVal;

                            String cTitle = null;
                            String cMsg = null;

                            // tagTitle and tagValue are read before title and message. For
                            // example, {"n1":{"title":"Hi","message":"There"}} posts "Hi" /
                            // "There" under "key:n1".
                            if (childObj.has("tagTitle")) cTitle = childObj.optString("tagTitle", null);
                            if (childObj.has("tagValue")) cMsg = childObj.optString("tagValue", null);
                            if ((cTitle == null) && childObj.has("title")) cTitle = childObj.optString("title", null);
                            if ((cMsg == null) && childObj.has("message")) cMsg = childObj.optString("message", null);

                            if (cTitle == null || cTitle.isEmpty()) {

                                // An object with one scalar field and no title uses that field as
                                // the pair. For example, {"n2":{"Alert":"Door open"}} posts
                                // "Alert" / "Door open".
                                if (childObj.length() == 1) {

                                    String name = childObj.keys().next();

                                    Object preview = childObj.opt(name);

                                    if (!(preview instanceof JSONObject) && !(preview instanceof JSONArray)) {

                                        cMsg = String.valueOf(preview);

                                        cTitle = name;

                                    }
                                }
                            }

                            // A child with neither a usable title nor a usable message is skipped
                            // without being marked, so a later update to it can still post.
                            if (isNullLike(cTitle) && isNullLike(cMsg)) {

                                continue;
                            }

                            // A missing title becomes "RealtimeDB", and a null message becomes "".
                            final String finalTitle = (isNullLike(cTitle)) ? "RealtimeDB" : cTitle;

                            final String finalMsg = (cMsg == null) ? "" : cMsg;

                            String childDedupKey = "key:" + dk;

                            if (shouldPostPersistent(childDedupKey)) {

                                postNotification(finalTitle, finalMsg);

                                broadcastPush(finalTitle, finalMsg);

                                BrileTia.saveNotificationToHistory(
                                        getApplicationContext(),
                                        finalTitle,
                                        finalMsg
                                );

                                markPostedPersistent(childDedupKey);

                                posted = true;

                            }
                            else {

                                Log.d(TAG, "Skipped persistent duplicate for child key: " + childDedupKey);

                            }
                        }
                        else {

                            // primitive child: only post if not null-like
                            String msg = String.valueOf(childVal);

                            if (isNullLike(msg)) {

                                continue;
                            }

                            String title = (isNullLike(dk)) ? "Notification" : dk;

                            String childDedupKey = "key:" + dk;

                            if (shouldPostPersistent(childDedupKey)) {

                                postNotification(title, msg);

                                broadcastPush(title, msg);

                                BrileTia.saveNotificationToHistory(
                                        getApplicationContext(),
                                        title,
                                        msg
                                );

                                markPostedPersistent(childDedupKey);

                                posted = true;

                            }
                            else {

                                Log.d(TAG, "Skipped persistent duplicate for primitive child key: " + childDedupKey);

                            }
                        }
                    }

                    // Legacy keys at data level (top-level push object inside data)
                    String tagTitle = null;
                    String tagMessage = null;

                    if (dataObj.has("tagTitle")) tagTitle = dataObj.optString("tagTitle", null);
                    if (dataObj.has("tagValue")) tagMessage = dataObj.optString("tagValue", null);

                    if ((tagTitle == null) && dataObj.has("title")) tagTitle = dataObj.optString("title", null);
                    if ((tagMessage == null) && dataObj.has("message")) tagMessage = dataObj.optString("message", null);

                    // Treat null-like strings as absent
                    if (isNullLike(tagTitle)) tagTitle = null;
                    if (isNullLike(tagMessage)) tagMessage = null;

                    // Only post if we have meaningful title or message
                    if (!(isNullLike(tagTitle) && isNullLike(tagMessage))) {

                        String finalTagTitle = (isNullLike(tagTitle)) ? "RealtimeDB" : tagTitle;

                        String finalTagMessage = (tagMessage == null) ? "" : tagMessage;

                        // The key is built from the text itself. For example, title "A" with
                        // message "B" gives "text:A||B", so identical text is posted once, while
                        // any change in wording counts as new.
                        String dedupKey = "text:" + finalTagTitle + "||" + finalTagMessage;

                        if (shouldPostPersistent(dedupKey)) {

                            postNotification(finalTagTitle, finalTagMessage);

                            broadcastPush(finalTagTitle, finalTagMessage);

                            // Save to history here too
                            BrileTia.saveNotificationToHistory(
                                    getApplicationContext(),
                                    finalTagTitle,
                                    finalTagMessage
                            );

                            markPostedPersistent(dedupKey);

                            posted = true;

                        }
                        else {

                            Log.d(TAG, "Skipped persistent duplicate for top-level text id: " + dedupKey);

                        }
                    }
                }
                else {

                    // dataVal is primitive (string, number, boolean)
                    if (dataVal == null || dataVal == JSONObject.NULL) {

                        Log.d(TAG, "Skipping primitive notification because data is null");

                    }
                    else {

                        String rawMsg = String.valueOf(dataVal);

                        if (isNullLike(rawMsg)) {

                            Log.d(TAG, "Skipping primitive notification because message is null-like: " + rawMsg);

                        }
                        else {

                            String title = "Notification";

                            // stable id for primitives
                            String primitiveId = "text:" + title + "||" + rawMsg;

                            // Use persistent + transient check
                            if (shouldPostPersistent(primitiveId)) {

                                postNotification(title, rawMsg);

                                broadcastPush(title, rawMsg);

                                BrileTia.saveNotificationToHistory(
                                        getApplicationContext(),
                                        title,
                                        rawMsg
                                );

                                markPostedPersistent(primitiveId);

                                posted = true;

                            }
                            else {

                                Log.d(TAG, "Skipped persistent primitive duplicate: " + primitiveId);

                            }
                        }
                    }
                }

            }
            catch (JSONException ex) {

                // A parse failure posts nothing and returns false.
                Log.e(TAG, "Failed to parse SSE payload JSON: " + ex.getMessage());

            }

            return posted;
        }

        // dedup helpers

        // shouldPostPersistent: check persistent set and transient seen map and use svcDedupWindowMs
        private boolean shouldPostPersistent(String messageId) {

            // A null id is never deduplicated, so its notification is always posted.
            if (messageId == null) return true;

            // check persistent set first
            loadPersistentShownIfNeeded();

            synchronized (this) {

                // The persistent set is checked first and decides alone whenever it contains the
                // id.
                if (persistentShown.contains(messageId)) return false;

            }

            // if dedupWindow <= 0, do not apply transient dedup
            if (svcDedupWindowMs <= 0) return true;

            Long prev = seenNotifications.get(messageId);

            long now = System.currentTimeMillis();

            // For example, with the 3600000 ms default and a previous post 600000 ms ago, 600000 <
            // 3600000 returns false and the item is skipped.
            if (prev != null && (now - prev) < svcDedupWindowMs) return false;

            return true;
        }

        private void markPostedPersistent(String messageId) {

            // Null ids are never recorded, which matches shouldPostPersistent always letting them
            // through.
            if (messageId == null) return;

            try {
                // mark transient memory map
                seenNotifications.put(messageId, System.currentTimeMillis());
            }
            catch (Throwable ignored) {}

            // also persist to plugin-visible key so future service restarts won't re-deliver
            try {
                loadPersistentShownIfNeeded();
                synchronized (this) {
                    // The set is written to prefs only when a new id is added. The check and the
                    // save share one lock, so two threads adding the same id write once.
                    if (!persistentShown.contains(messageId)) { persistentShown.add(messageId); savePersistentShown(); }
                }
            }
            catch (Throwable t) {

                ErrorLogger.logError(t,
                        new StringBuilder("Failed to markPostedPersistent: "),
                        TAG,
                        t);

            }
        }

        // ---- end helpers ----

        private Notification buildForegroundNotification(String title) {

            // The builder uses the current channelId, the channel recreated for the current sound.
            // Builders before Android O have no channel.
            final Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(this, channelId)
                    : new Notification.Builder(this);

            // platform default icon
            int iconToUse = (svcNotificationIconResId != 0) ? svcNotificationIconResId : android.R.drawable.ic_dialog_info;

            // setOngoing keeps the notification from being swiped away while the service is in the
            // foreground.
            builder.setContentTitle(title != null ? title : "Realtime DB Listener")
                    .setContentText("Listening to notifications")
                    .setSmallIcon(iconToUse)
                    .setOngoing(true);

            // channel already contains sound for Android O+
            // but set per-notification sound for older devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                try {

                    if (svcNotificationSound != null && !svcNotificationSound.isEmpty()) {

                        if (!"default".equalsIgnoreCase(svcNotificationSound) && svcNotificationSoundUri != null) {

                            builder.setSound(svcNotificationSoundUri);

                        }
                        else {

                            builder.setDefaults(Notification.DEFAULT_SOUND);
                        }
                    }

                }
                catch (Throwable ignored) {}
            }

            return builder.build();
        }

        private void createNotificationChannel() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationManager nm = null;

                try {

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                }
                catch (Throwable t) {

                    ErrorLogger.logError(t,
                            new StringBuilder("createNotificationChannel failed: "),
                            TAG,
                            t);

                    return;
                }

                // No NotificationManager means no channel. Posting on O and later then depends on
                // a channel created earlier.
                if (nm == null) return;

                // Delete old channel so all settings (including sound) are fully re-applied
                try { nm.deleteNotificationChannel(channelId); }
                catch (Throwable ignored) {}

                // The id is derived from the sound string's hash, so each sound gets its own
                // channel, and the same sound maps back to the same id. A null sound hashes as the
                // string "null".
                channelId = CHANNEL_ID + "_" + Integer.toHexString(String.valueOf(svcNotificationSound).hashCode());

                try {

                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    android.app.NotificationChannel chan =
                            new android.app.NotificationChannel(channelId, "Realtime Listener", importance);

                    chan.setDescription("Listening for realtime database updates");

                    Uri soundUri = svcNotificationSoundUri;

                    // If svcNotificationSound == null or empty => silent
                    // If equals "default" or soundUri == null => use default notification sound
                    // Otherwise use soundUri
                    if (svcNotificationSound == null || svcNotificationSound.isEmpty()) {

                        // Setting the sound to null makes this channel silent.
                        chan.setSound(null, null);

                        // silent
                    }
                    else {

                        // "default", and any sound that could not be resolved, both get the system
                        // default notification sound.
                        if ("default".equalsIgnoreCase(svcNotificationSound) || soundUri == null) {

                            chan.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
                                    new android.media.AudioAttributes.Builder()
                                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build());

                        }
                        else {

                            AudioAttributes attrs =
                                    new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build();

                            // A custom URI is played with notification usage and sonification
                            // content type, the same attributes the default branch uses.
                            chan.setSound(soundUri, attrs);

                        }
                    }

                    // Creating a channel with an id that already exists only updates some of its
                    // settings, which is why a new sound needs a new id.
                    nm.createNotificationChannel(chan);
                }
                catch (Throwable t) {

                    ErrorLogger.logError(t,
                            new StringBuilder("createNotificationChannel failed: "),
                            TAG,
                            t);

                }

            }
        }

        /**
         * Builds and shows one push notification. The layout depends on whether the title or the
         * message is an http(s) URL. The notification's tap sends ACTION_PUSH_CLICK back to the
         * component.
         */
        private void postNotification(String title, String message) {

            try {

                final Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ? new Notification.Builder(this, channelId)
                        : new Notification.Builder(this);

                // platform default icon
                int iconResId = (svcNotificationIconResId != 0) ? svcNotificationIconResId : android.R.drawable.ic_dialog_info;

                String safeTitle = (title != null) ? title : "Notification";

                String safeBody = (message != null) ? message : "";

                builder.setContentTitle(safeTitle)
                        .setContentText(safeBody)
                        .setSmallIcon(iconResId)
                        .setAutoCancel(true);

                // The URL checks look at trimmed text. The tap intent further down still carries
                // the untrimmed originals.
                String titleTrimmed = (title != null) ? title.trim() : "";
                String msgTrimmed   = (message != null) ? message.trim() : "";

                boolean titleIsUrl = titleTrimmed.startsWith("http://") ||
                        titleTrimmed.startsWith("https://");
                boolean msgIsUrl   = msgTrimmed.startsWith("http://") ||
                        msgTrimmed.startsWith("https://");

                if (titleIsUrl) {

                    // Title is an image URL: show it as a thumbnail (large icon)
                    // and use the message as the visible title.
                    String displayTitle = msgTrimmed.isEmpty() ? "Notification" : msgTrimmed;

                    builder.setContentTitle(displayTitle);
                    builder.setContentText("");

                    // Try to attach as small thumbnail — if it fails, just show icon
                    Bitmap thumb = downloadBitmap(titleTrimmed);
                    if (thumb != null) {
                        builder.setLargeIcon(thumb);
                    } else {
                        Log.w(TAG, "small_picture: image download failed, showing without thumbnail");
                    }

                    // Show full message in expanded view
                    if (!msgTrimmed.isEmpty()) {
                        Notification.BigTextStyle bigText =
                                new Notification.BigTextStyle()
                                        .bigText(msgTrimmed)
                                        .setBigContentTitle(msgTrimmed);
                        builder.setStyle(bigText);
                    }

                } else if (msgIsUrl) {


                    // When only the message is a URL, the picture fills the expanded view. If the
                    // download fails, the notification falls back to big text showing the URL
                    // itself.
                    String displayTitle = titleTrimmed.isEmpty() ? "Notification" : titleTrimmed;
                    builder.setContentTitle(displayTitle);
                    builder.setContentText("🖼 Tap to view image");

                    Bitmap picture = downloadBitmap(msgTrimmed);
                    if (picture != null) {
                        Notification.BigPictureStyle bigPicture =
                                new Notification.BigPictureStyle()
                                        .bigPicture(picture)
                                        .setBigContentTitle(titleTrimmed.isEmpty()
                                                ? "Notification"
                                                : titleTrimmed)
                                        .setSummaryText("");
                        builder.setLargeIcon(picture);
                        builder.setStyle(bigPicture);
                    } else {
                        Log.w(TAG, "big_picture: image download failed, falling back to BigTextStyle");
                        applyBigTextStyle(builder, title, message);
                    }

                } else {
                    applyBigTextStyle(builder, title, message);
                }

                // Sound handler for Android O+ is on channel; apply per notification for older devices.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                    try {

                        // Before Android O, an empty sound string means no sound call at all. Any
                        // non-empty value that cannot be resolved uses the default sound.
                        if (svcNotificationSound != null && !svcNotificationSound.isEmpty()) {

                            if (!"default".equalsIgnoreCase(svcNotificationSound)) {

                                if (svcNotificationSoundUri != null) {

                                    builder.setSound(svcNotificationSoundUri);

                                }
                                else {

                                    builder.setDefaults(Notification.DEFAULT_SOUND);
                                }

                            }
                            else {

                                builder.setDefaults(Notification.DEFAULT_SOUND);
                            }
                        }

                    }
                    catch (Throwable ignored) {}
                }

                // Limited to this package, so a tap reaches internalReceiver if the component is
                // alive, plus any receiver declared for this action in this app.
                Intent clickIntent = new Intent(ACTION_PUSH_CLICK);
                clickIntent.putExtra("title", title != null ? title : "");
                clickIntent.putExtra("message", message != null ? message : "");
                clickIntent.setPackage(getPackageName());

                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                // From Android S a PendingIntent must declare whether it is mutable. Immutable is
                // enough here because the extras are fixed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) piFlags |= PendingIntent.FLAG_IMMUTABLE;

                // A request code based on the current time gives each notification its own
                // PendingIntent. Without it, FLAG_UPDATE_CURRENT would overwrite the title and
                // message of earlier notifications' intents.
                int notifId = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);

                PendingIntent broadcastPI = PendingIntent.getBroadcast(getApplicationContext(), notifId, clickIntent, piFlags);

                builder.setContentIntent(broadcastPI);

                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // A time-based id makes notifications stack rather than replace each other. Two
                // posted in the same millisecond share an id, so the second replaces the first.
                if (nm != null) nm.notify((int)(System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());

            }
            catch (Throwable t) {

                ErrorLogger.logError(t,
                        new StringBuilder("postNotification failed: "),
                        TAG,
                        t);

            }
        }

        private void applyBigTextStyle(Notification.Builder builder, String title, String body) {
            // Without a non-blank body no style is applied, so the collapsed single-line content
            // text is all that shows.
            if (body == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
            String trimmed = body.trim();
            if (trimmed.isEmpty()) return;
            Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(trimmed);
            style.setBigContentTitle((title != null) ? title : "Notification");
            builder.setStyle(style);
        }

        private Bitmap downloadBitmap(String urlStr) {

            // Fetches and decodes an image. It returns null for an empty URL, any status other
            // than 200, undecodable data or any exception, and callers then fall back to a plain
            // layout.
            if (urlStr == null || urlStr.isEmpty()) return null;

            HttpURLConnection conn = null;

            Bitmap bitmap = null;

            try {

                URL url = new URL(urlStr);

                conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(15_000);
                conn.setDoInput(true);
                conn.connect();

                int code = conn.getResponseCode();

                // Only 200 is accepted. Any other status, including a redirect to another
                // protocol, counts as a failure.
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "downloadBitmap: HTTP " + code + " for URL: " + urlStr);
                    return null;
                }

                InputStream is = conn.getInputStream();

                bitmap = BitmapFactory.decodeStream(is);

                if (bitmap == null) Log.w(TAG, "downloadBitmap: BitmapFactory returned null for URL: " + urlStr);

            }
            catch (Throwable t) {

                Log.e(TAG, "downloadBitmap failed for URL " + urlStr + ": " + t.getMessage());
            }
            finally {

                if (conn != null) {
                    // Disconnecting releases the connection whether or not the decode succeeded.
                    try { conn.disconnect(); } catch (Throwable ignored) {}
                }
            }

            return bitmap;
        }

        private void broadcastPush(String title, String message) {

            // Sent only to this package. If no component is registered, nothing receives it, but
            // the notification and history entry have already been made.
            Intent b = new Intent(ACTION_PUSH);

            b.putExtra("title", title);

            b.putExtra("message", message);

            b.setPackage(getPackageName());

            sendBroadcast(b);
        }

        // StreamTask supports both streaming SSE and short polling cycles
        public class StreamTask implements Runnable {

            /**
             * Each task serves one listen path until running is cleared or its pool is shut down.
             */
            private final String path;

            // The executor this task runs on: a restart or destroy shuts it down, which ends the task.
            private final ExecutorService pool = executor;

            public StreamTask(String p) {

                // An empty normalized path, which is how the root is stored, becomes "/" again.
                // The URL code below maps "/" to the database root.
                path = (p == null || p.trim().isEmpty()) ? "/" : p.trim();
            }

            @Override
            public void run() {

                // The mode is read once at the start of the task, so switching modes needs a new
                // start of the service.
                if (svcPollingMode) {

                    // Polling mode: repeatedly perform a bounded GET (short connection) and then sleep svcPollingIntervalMs
                    while (running && !pool.isShutdown()) {

                        HttpURLConnection conn = null;

                        BufferedReader reader = null;

                        boolean receivedAnyData = false;

                        try {

                            // For example, with dbUrl "B/", path "alerts" gives "B/alerts.json"
                            // and path "/" gives "B/.json". The auth token is appended as-is,
                            // without URL encoding.
                            String targetUrl = dbUrl + (path.equals("/") ? "" : path) + ".json";

                            // Use print=event-stream so server returns SSE-formatted output even for short-lived GETs.
                            String urlParams;

                            if (authToken != null && !authToken.isEmpty()) {

                                urlParams = "?auth=" + authToken + "&print=event-stream";

                            }
                            else {

                                urlParams = "?print=event-stream";

                            }

                            URL url = new URL(targetUrl + urlParams);

                            conn = (HttpURLConnection) url.openConnection();

                            conn.setRequestMethod("GET");

                            conn.setConnectTimeout(15_000);

                            // Read timeout slightly above the connect window so an idle stream closes after it
                            conn.setReadTimeout((int) Math.max(1000, Math.min(svcPollingConnectWindowMs + 5000, Integer.MAX_VALUE)));

                            conn.setRequestProperty("Accept", "text/event-stream");

                            conn.connect();

                            int code = conn.getResponseCode();

                            // 200 and 202 are accepted. Any other status logs its error body and
                            // goes straight to the sleep below.
                            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_ACCEPTED) {

                                Log.e(TAG, "Polling [" + path + "]: streaming response code: " + code);

                                InputStream es = conn.getErrorStream();

                                if (es != null) {
                                    BufferedReader ebr = new BufferedReader(new InputStreamReader(es, "UTF-8"));
                                    StringBuilder sb = new StringBuilder();
                                    String l;
                                    while ((l = ebr.readLine()) != null) sb.append(l).append("\n");
                                    Log.e(TAG, "Polling [" + path + "]: Error body: " + sb.toString());
                                    ebr.close();
                                }

                            }
                            else {

                                InputStream stream = conn.getInputStream();

                                reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                                StringBuilder eventBuffer = new StringBuilder();

                                long start = System.currentTimeMillis();

                                // Read for svcPollingConnectWindowMs or until server disconnects
                                while (running && !pool.isShutdown() && (System.currentTimeMillis() - start) < svcPollingConnectWindowMs) {

                                    String line = reader.readLine();

                                    if (line == null) break;

                                    // Lines starting with "data:" are joined without a separator,
                                    // and a blank line ends the event. "event:" lines are ignored,
                                    // so every event type goes through handleSseData.
                                    if (line.startsWith("data:")) {

                                        String payload = line.substring(5).trim();

                                        eventBuffer.append(payload);

                                    }
                                    else if (line.trim().isEmpty()) {

                                        if (eventBuffer.length() > 0) {

                                            String payload = eventBuffer.toString();

                                            boolean posted = handleSseData(payload);

                                            if (posted) {
                                                receivedAnyData = true;
                                            }

                                            eventBuffer.setLength(0);

                                        }
                                    }
                                }

                                // flush remaining buffered event if any
                                if (eventBuffer.length() > 0) {

                                    String payload = eventBuffer.toString();

                                    boolean posted = handleSseData(payload);

                                    if (posted) {
                                        receivedAnyData = true;
                                    }
                                    eventBuffer.setLength(0);

                                }
                            }

                        }
                        catch (SocketTimeoutException | SocketException e) {

                            // Read timeout after the connect window is expected when no new events; treat as normal
                            Log.d(TAG, "Polling [" + path + "]: connection closed normally after window: " + e.getMessage());

                        }
                        catch (Exception e) {

                            Log.e(TAG, "Polling [" + path + "]: Stream task exception: " + e.getMessage(), e);

                        }
                        finally {

                            try { if (reader != null) reader.close(); } catch (Exception ignored) {}
                            try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
                        }

                        // Report the connection status
                        try {
                            logConnectionStatus(receivedAnyData ? "received" : "idle");
                        }
                        catch (Throwable ignored) {}

                        // Now sleep for polling interval but break early if stopped
                        long slept = 0;

                        // The wait is split into 1 s steps so a stop is noticed within a second.
                        // For example, a 300000 ms interval runs as 300 steps of 1000 ms.
                        long wakeInterval = 1000; // check once per second

                        while (running && slept < svcPollingIntervalMs) {

                            try {

                                long s = Math.min(wakeInterval, svcPollingIntervalMs - slept);

                                Thread.sleep(s);

                                slept += s;

                            }
                            catch (InterruptedException ie) {

                                // An interrupt, as sent by shutdownNow, ends the wait early. The
                                // outer loop then exits because the pool is shut down.
                                break;
                            }
                        }
                    }

                }
                else {

                    // streaming / long-lived SSE connection with reconnect logic
                    int backoff = 2000;

                    while (running && !pool.isShutdown()) {

                        HttpURLConnection conn = null;

                        BufferedReader reader = null;

                        try {

                            String url = dbUrl + (path.equals("/") ? "" : path) + ".json";

                            String urlParams;

                            if (authToken != null && !authToken.isEmpty()) {

                                urlParams = "?auth=" + authToken + "&print=event-stream";

                            }
                            else {

                                urlParams = "?print=event-stream";

                            }

                            URL streamURL = new URL(url + urlParams);

                            conn = (HttpURLConnection) streamURL.openConnection();

                            conn.setRequestMethod("GET");

                            conn.setConnectTimeout(15_000);

                            // A read timeout of 0 means no timeout, so a quiet but open stream is
                            // held indefinitely.
                            conn.setReadTimeout(0);

                            conn.setRequestProperty("Accept", "text/event-stream");

                            conn.connect();

                            int code = conn.getResponseCode();

                            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_ACCEPTED) {

                                Log.e(TAG, "Streaming [" + path + "]: response code: " + code);

                                InputStream es = conn.getErrorStream();

                                if (es != null) {

                                    BufferedReader ebr = new BufferedReader(new InputStreamReader(es, "UTF-8"));

                                    StringBuilder sb = new StringBuilder();

                                    String l;

                                    while ((l = ebr.readLine()) != null) sb.append(l).append("\n");

                                    Log.e(TAG, "Streaming [" + path + "]: Error body: " + sb.toString());

                                    ebr.close();

                                }

                                // Backoff before reconnect
                                Thread.sleep(backoff);

                                // The delay doubles up to a cap of 60000 ms, and resets to 2000
                                // after the next successful connect.
                                backoff = Math.min(backoff * 2, 60000);

                                // continue skips the 5-second pause at the bottom of the loop, so
                                // a failed status waits only for the backoff.
                                continue;
                            }

                            backoff = 2000; // reset after successful connect

                            InputStream stream = conn.getInputStream();

                            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                            StringBuilder eventBuffer = new StringBuilder();

                            String line;

                            // readLine returns null when the server closes the stream, which ends
                            // this connection and leads to the reconnect pause.
                            while (running && !pool.isShutdown() && (line = reader.readLine()) != null) {

                                // —— Event line handling ——
                                if (line.startsWith("data:")) {

                                    String payload = line.substring(5).trim();

                                    eventBuffer.append(payload);

                                }
                                else if (line.trim().isEmpty()) {

                                    if (eventBuffer.length() > 0) {

                                        String payload = eventBuffer.toString();

                                        // handleSseData posts per notification/primitive
                                        handleSseData(payload);

                                        eventBuffer.setLength(0);

                                    }
                                }
                            }

                            // Closing here and again in finally is harmless. The finally block
                            // covers the exception paths.
                            try { reader.close(); } catch (Exception ignored) {}
                            try { conn.disconnect(); } catch (Exception ignored) {}

                        }
                        catch (SocketTimeoutException | SocketException e) {

                            Log.d(TAG, "Stream task [" + path + "] connection closed: " + e.getMessage());
                        }
                        catch (Exception e) {

                            Log.e(TAG, "Stream task [" + path + "] exception: " + e.getMessage(), e);

                        }
                        finally {

                            try { if (reader != null) reader.close(); } catch (Exception ignored) {}

                            try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
                        }

                        // Small pause before retry if streaming ends
                        try { Thread.sleep(5000); } catch (InterruptedException ie) {}
                    }

                }

            }

        }
    }

    /**
     * Handles a notification tap. It saves the tap under the pending_click_* keys in
     * "BrileTiaPrefs" for CheckPendingClick, then brings the app to the front with the same data
     * in launch extras.
     */
    public static class ClickReceiver extends android.content.BroadcastReceiver {
        private static final String TAG = "PushClickReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            try {
                String title   = intent.getStringExtra("title");
                String message = intent.getStringExtra("message");
                // This timestamp is both the expiry reference CheckPendingClick uses and the click
                // id that dispatchPushClicked compares.
                long   nowMs   = System.currentTimeMillis();

                // ── 1. Persist the click so the plugin can replay via CheckPendingClick()
                try {
                    android.content.SharedPreferences sp =
                            context.getSharedPreferences("BrileTiaPrefs", Context.MODE_PRIVATE);

                    // Writing all three keys together replaces any earlier pending tap, so only
                    // the latest one can be replayed.
                    sp.edit()
                            .putString("pending_click_title",   title   != null ? title   : "")
                            .putString("pending_click_message", message != null ? message : "")
                            .putLong  ("pending_click_ts",      nowMs)
                            .apply();

                } catch (Exception e) {
                    Log.w(TAG, "Failed to save pending click: " + e.getMessage());
                }

                // ── 2. Bring the app to the foreground
                try {
                    Intent launchIntent = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());

                    if (launchIntent != null) {
                        // SINGLE_TOP so an already-running instance resumes properly
                        launchIntent.addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Also carry the click data on the launch intent
                        launchIntent.putExtra("push_from_extension", true);
                        launchIntent.putExtra("push_title",   title   != null ? title   : "");
                        launchIntent.putExtra("push_message", message != null ? message : "");

                        context.startActivity(launchIntent);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to launch app from ClickReceiver: " + e.getMessage());
                }

            } catch (Throwable t) {
                ErrorLogger.logError(t, new StringBuilder("onReceive failed: "), TAG, t);
            }
        }

    }

    /**
     * Restarts the listener after boot. The intent has no extras, so onStartCommand rebuilds from
     * the saved config and stops if none was saved.
     */
    public static class BootReceiver extends android.content.BroadcastReceiver {
        private static final String TAG = "RealtimeBootReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Log.i(TAG, "BOOT_COMPLETED received: attempting to start listener service");
                Intent svc = new Intent(context, RealtimeDbListenerService.class);
                // Explicitly set component so this BootReceiver cannot accidentally resolve to another APK
                svc.setComponent(new android.content.ComponentName(
                        context.getPackageName(),
                        com.briletia.extension.briletia.BrileTia.RealtimeDbListenerService.class.getName()
                ));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // On Android O and later a foreground start is needed from the background.
                        // A refusal by the system is only logged.
                        context.startForegroundService(svc);
                    }
                    catch (Exception e) { Log.e(TAG, "Failed to start foreground service on boot: " + e.getMessage()); }
                } else {
                    context.startService(svc);
                }
            }
        }
    }

    /**
     * A screenless activity that requests runtime permissions and broadcasts one
     * ACTION_PERMISSIONS_RESULT per permission, which the component's permission receiver listens
     * for.
     */
    public static class PermissionRequestActivity extends Activity {
        public static final String ACTION_PERMISSIONS_RESULT = "com.briletia.extension.briletia.ACTION_PERMISSIONS_RESULT";

        private static final String TAG = "PermissionRequester";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent in = getIntent();
            if (in == null) { finish(); return; }
            String[] perms = in.getStringArrayExtra("permissions");
            int reqCode = in.getIntExtra("requestCode", -1);

            // Without permissions to ask for, the activity closes at once and broadcasts nothing.
            if (perms == null || perms.length == 0) { finish(); return; }

            // Filter out any already-granted permissions to avoid re-prompting
            String[] toRequest = filterUngrantedPermissions(perms);

            // When everything is already granted, each permission is reported as granted. For
            // POST_NOTIFICATIONS that alone makes the component relaunch the app.
            if (toRequest.length == 0) {
                // nothing to request; broadcast results for already-granted permissions
                for (String p : perms) broadcastPermissionResult(p, true, reqCode);
                finish();
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The system dialog's answer arrives in onRequestPermissionsResult, which
                // broadcasts the results and closes the activity.
                requestPermissions(toRequest, reqCode);
            }
            else {
                // older devices: treat as granted (manifest)
                for (String p : toRequest) broadcastPermissionResult(p, true, reqCode);
                finish();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (permissions == null) { finish(); return; }
            for (int i = 0; i < permissions.length; i++) {
                // A permission with no matching grant result counts as denied. An interrupted
                // request gives empty arrays, so nothing is broadcast.
                boolean granted = (i < grantResults.length && grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED);
                broadcastPermissionResult(permissions[i], granted, requestCode);
            }
            finish();
        }

        /**
         * Returns only the permissions that still need asking. A permission whose check throws is
         * kept, so the system prompt decides.
         */
        private String[] filterUngrantedPermissions(String[] perms) {
            java.util.ArrayList<String> out = new java.util.ArrayList<>();
            for (String p : perms) {
                try {
                    // Before M, manifest permissions are granted at install time
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkSelfPermission(p) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        out.add(p);
                    }
                }
                catch (Exception e) {
                    // if check fails, include and let the system request prompt
                    out.add(p);
                }
            }
            return out.toArray(new String[0]);
        }

        /**
         * Sent only to this package, matching the component's receiver, which is registered as not
         * exported.
         */
        private void broadcastPermissionResult(String permission, boolean granted, int code) {
            try {
                Intent out = new Intent(ACTION_PERMISSIONS_RESULT);
                out.putExtra("permission", permission);
                out.putExtra("granted", granted);
                out.putExtra("requestCode", code);
                out.setPackage(getPackageName());
                sendBroadcast(out);
            } catch (Exception e) {
                Log.e(TAG, "Failed to broadcast permission result: " + e.getMessage());
            }
        }
    }

}
