/*
 * Tests the extension's Firebase Auth blocks against the local FirebaseStub server: sign-up, email
 * and anonymous sign-in, token refresh, the timing of automatic refresh, a retry after a refused
 * connection, and sign-out. Each test calls a block on ext, then awaitEvent waits for the named
 * event on the screen and returns its arguments; awaitEvent(name, n) picks the nth firing, so
 * events are matched to calls by order. Tokens outlive the BrileTia object: a second instance
 * built on the same screen reads them back, which several tests check.
 */
package com.briletia.extension.briletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;

public class AuthTest extends StubbedTest {

    /**
     * Casts an event argument to String; a non-String argument fails the test with a
     * ClassCastException.
     */
    private static String text(Object[] args, int i) {
        return (String) args[i];
    }

    @Test
    public void createUserSignsTheNewUserIn() {
        ext.CreateUserWithEmail("ann@example.com", "secret1");

        // The arguments are the id token, the refresh token, a third non-empty text and 3600, the
        // lifetime in seconds that the automatic refresh counts down from.
        Object[] created = screen.awaitEvent("CreateUserSuccess");
        Object[] success = screen.awaitEvent("AuthSuccess");
        assertFalse(text(created, 0).isEmpty());
        assertEquals(created[0], success[0]);
        assertEquals(created[1], success[1]);
        assertFalse(text(created, 2).isEmpty());
        assertEquals(3600, created[3]);
        assertEquals(true, screen.awaitEvent("AuthStateChanged")[0]);
        assertEquals(created[0], ext.GetIdToken());
    }

    @Test
    public void createUserFailsOnShortPasswordEmptyEmailTakenEmailAndNoApiKey() {
        ext.CreateUserWithEmail("ann@example.com", "12345");
        ext.CreateUserWithEmail("", "secret1");
        ext.CreateUserWithEmail("ann@example.com", "secret1");
        ext.CreateUserWithEmail("ann@example.com", "secret2");

        // Failures are matched to calls by order: the third call is the only success, so the third
        // CreateUserFailed belongs to the fourth call, which reuses that email and gets
        // EMAIL_EXISTS.
        assertEquals("Password must be at least 6 characters", text(screen.awaitEvent("CreateUserFailed", 1), 0));
        assertEquals("Email required", text(screen.awaitEvent("CreateUserFailed", 2), 0));
        assertTrue(text(screen.awaitEvent("CreateUserFailed", 3), 0).contains("EMAIL_EXISTS"));
        assertEquals(1, screen.count("CreateUserSuccess"));

        // An empty API key fails the call with a message naming the missing key.
        ext.SetFirebaseApiKey("");
        ext.CreateUserWithEmail("bob@example.com", "secret1");
        assertTrue(text(screen.awaitEvent("CreateUserFailed", 4), 0).contains("API key not set"));
    }

    @Test
    public void signInWithEmailChecksThePasswordAndTheApiKey() {
        ext.CreateUserWithEmail("ann@example.com", "secret1");
        String signUpToken = text(screen.awaitEvent("CreateUserSuccess"), 0);

        ext.SignInWithEmail("ann@example.com", "secret1");
        Object[] signedIn = screen.awaitEvent("AuthSuccess", 2);
        // A sign-in issues a token that differs from the sign-up one, and both getters follow the
        // newest session.
        assertNotEquals(signUpToken, signedIn[0]);
        assertEquals(signedIn[0], ext.GetIdToken());
        assertEquals(signedIn[1], ext.GetRefreshToken());
        assertEquals(true, screen.awaitEvent("AuthStateChanged", 2)[0]);

        ext.SignInWithEmail("ann@example.com", "wrong-password");
        assertTrue(text(screen.awaitEvent("AuthFailed", 1), 0).contains("INVALID_PASSWORD"));

        ext.SetFirebaseApiKey("");
        ext.SignInWithEmail("ann@example.com", "secret1");
        assertTrue(text(screen.awaitEvent("AuthFailed", 2), 0).contains("API key not set"));
        // The failed sign-in leaves the earlier session's token in place.
        assertEquals(signedIn[0], ext.GetIdToken());
    }

    @Test
    public void signInAnonymously() {
        ext.SignInAnonymously();

        assertFalse(text(screen.awaitEvent("AuthSuccess"), 0).isEmpty());
        assertEquals(true, screen.awaitEvent("AuthStateChanged")[0]);
    }

    @Test
    public void refreshIdTokenGivesANewTokenThatANewInstanceReadsBack() {
        ext.SignInAnonymously();
        Object[] session = screen.awaitEvent("AuthSuccess");

        ext.RefreshIdToken(text(session, 1));
        Object[] refreshed = screen.awaitEvent("TokenRefreshed");
        assertNotEquals(session[0], refreshed[0]);
        assertEquals(refreshed[0], ext.GetIdToken());

        ext.RefreshIdToken("not-a-refresh-token");
        assertTrue(text(screen.awaitEvent("TokenRefreshFailed"), 0).contains("INVALID_REFRESH_TOKEN"));

        // The tokens are persisted, so a fresh instance on the same screen sees the refreshed
        // token rather than the first one.
        BrileTia reopened = new BrileTia(screen);
        assertEquals(refreshed[0], reopened.GetIdToken());
        assertEquals(ext.GetRefreshToken(), reopened.GetRefreshToken());
        reopened.onDelete();
    }

    @Test
    public void autoRefreshFiresAMinuteBeforeExpiryOnlyWhileOn() {
        ext.SignInAnonymously();
        screen.awaitEvent("AuthStateChanged");
        // With auto refresh off, a full 59 minutes passes without any refresh.
        ext.SetAutoRefresh(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertEquals(0, screen.count("TokenRefreshed"));

        // Turning it on starts the countdown from that moment: 3600 s lifetime minus one minute is
        // 59 minutes, so nothing has fired after 58 and the refresh runs in the 59th.
        ext.SetAutoRefresh(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(58));
        assertEquals(0, screen.count("TokenRefreshed"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(screen.awaitEvent("TokenRefreshed")[0], ext.GetIdToken());
    }

    @Test
    public void aScheduledRefreshThatCannotConnectIsRetried() throws Exception {
        ext.SignInAnonymously();
        screen.awaitEvent("AuthStateChanged");
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // swapped URL gets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The regex replaces only the ":port/" part of the server URL.
        ext.SetAuthBaseUrl(stub.url().replaceFirst(":\\d+/", ":" + closedPort + "/"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        screen.awaitEvent("TokenRefreshFailed");
        // Waiting on an empty task lets the executor finish the failed refresh before the URL is
        // restored, so that refresh cannot reach the working server.
        ext.executor.submit(() -> {}).get(); // the failed refresh has ended

        ext.SetAuthBaseUrl(stub.url());
        // The retry of the failed refresh is due within 30 seconds, and it now reaches the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(screen.awaitEvent("TokenRefreshed")[0], ext.GetIdToken());
    }

    @Test
    public void signOutClearsTheSavedTokens() {
        ext.SignInAnonymously();
        screen.awaitEvent("AuthStateChanged");

        ext.SignOut();
        // Sign-out fires AuthStateChanged with false and empties the id token; a new instance then
        // finds no refresh token, so the persisted copy is cleared too.
        assertEquals(false, screen.awaitEvent("AuthStateChanged", 2)[0]);
        assertEquals("", ext.GetIdToken());
        BrileTia reopened = new BrileTia(screen);
        assertEquals("", reopened.GetRefreshToken());
        reopened.onDelete();
    }
}
