/*
 * Drives the client through Rpc's wrapper methods against a local backend started once for the
 * class. The tests check positional params, named params, server error messages and a refused
 * connection.
 */
package com.pridador.jsonrpclibrary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.dalsanix.api.Rpc;
import ru.dalsanix.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The client as ru.dalsanix.api.Rpc drives it, against the replacement backend.
 */
public class JSONRPCClientTest {

    /**
     * The port comes from the backend.port system property, or 18080 when it is unset; TestBackend
     * reads the same property.
     */
    private static final String URL = "http://localhost:" + Integer.getInteger("backend.port", 18080) + "/rpc";

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @Test
    public void positionalParamsGiveTheResult() throws Exception {
        // The version and platform are sent as a params array. The backend answers "none" for
        // 1.1.0 and "uncritical" for 1.0.5.
        assertEquals("none", Rpc.callMethod(URL, "checkVersion", "1.1.0", "android").getString("update"));
        assertEquals("uncritical", Rpc.callMethod(URL, "checkVersion", "1.0.5", "android").getString("update"));
        JSONArray news = Rpc.callArrayMethodUnsafe(URL, "getNews", "320");
        assertTrue(news.length() > 0);
        assertTrue(news.getJSONObject(0).has("title"));
    }

    @Test
    public void namedParamsReachTheServer() throws Exception {
        // 100000000 plus up to 899999998 gives nine digits, so the number is 79 followed by nine
        // digits, eleven in all. That makes a new phone likely on each run.
        String number = "79" + (100000000 + (int) (Math.random() * 899999999));
        JSONObject auth = Rpc.callMethod(URL, "authPhone",
                new JSONObject().put("number", number).put("user_type", "org"));
        String key = auth.getString("key");
        JSONObject profile = Rpc.callMethod(URL, "get_private_profile",
                new JSONObject().put("key", key).put("user_type", "org"));
        // The profile fetched with the returned key carries the number that was sent, which shows
        // the named params reached the server.
        assertEquals(number, profile.getString("phone"));
    }

    @Test
    public void errorsCarryTheServerMessage() throws Exception {
        try {
            // An unknown key must come back as an "error" member, and its text becomes the
            // exception message.
            Rpc.callMethodUnsafe(URL, "getDriverPrivateProfile", "no-such-key");
            fail("an unknown key must be refused");
        } catch (JSONRPCException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("wrong key"));
        }
        // The safe variant returns the error text under an "error" key instead of throwing.
        JSONObject safe = Rpc.callMethodSafe(URL, "getDriverPrivateProfile", new JSONObject().put("key", "x"));
        assertTrue(safe.getString("error").contains("wrong key"));
        try {
            // Port 1 on localhost is expected to refuse the connection, which the client reports
            // as a JSONRPCException.
            Rpc.callMethodUnsafe("http://localhost:1/rpc", "checkVersion", "1.1.0", "android");
            fail("a refused connection must throw");
        } catch (JSONRPCException expected) {
        }
    }
}
