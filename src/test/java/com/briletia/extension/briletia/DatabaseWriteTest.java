/*
 * Tests WriteNotificationNode and RemoveNotification against the local FirebaseStub server,
 * reading the stored node back with stub.value. Success events carry the path as their first
 * argument; failure events carry a message as their second. An empty database URL gives "Database
 * URL not set", and a stopped server gives some non-empty connection error.
 */
package com.briletia.extension.briletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class DatabaseWriteTest extends StubbedTest {

    @Test
    public void writeNotificationNodePutsTitleAndMessageAtThePath() {
        ext.WriteNotificationNode("/alerts/a1", "Hello", "World");

        assertEquals("/alerts/a1", screen.awaitEvent("WriteSucceeded")[0]);
        // An object node comes back as a JSONObject holding title and message.
        JSONObject node = (JSONObject) stub.value("/alerts/a1");
        assertEquals("Hello", node.optString("title"));
        assertEquals("World", node.optString("message"));
    }

    @Test
    public void removeNotificationDeletesThePath() {
        ext.WriteNotificationNode("/alerts/a1", "Hello", "World");
        screen.awaitEvent("WriteSucceeded");

        ext.RemoveNotification("/alerts/a1");
        assertEquals("/alerts/a1", screen.awaitEvent("RemoveSucceeded")[0]);
        // After removal the path reads back as null.
        assertNull(stub.value("/alerts/a1"));
    }

    @Test
    public void writeAndRemoveFailWithoutADatabaseUrlOrAServer() {
        ext.SetDatabaseUrl("");
        ext.WriteNotificationNode("/alerts/a1", "Hello", "World");
        ext.RemoveNotification("/alerts/a1");
        assertEquals("Database URL not set", screen.awaitEvent("WriteFailed")[1]);
        assertEquals("Database URL not set", screen.awaitEvent("RemoveFailed")[1]);

        ext.SetDatabaseUrl(stub.url());
        // With the server stopped the requests fail at connection time; only a non-empty message
        // is required, because its wording comes from the network layer.
        stub.stop();
        ext.WriteNotificationNode("/alerts/a1", "Hello", "World");
        ext.RemoveNotification("/alerts/a1");
        assertFalse(((String) screen.awaitEvent("WriteFailed", 2)[1]).isEmpty());
        assertFalse(((String) screen.awaitEvent("RemoveFailed", 2)[1]).isEmpty());
    }
}
