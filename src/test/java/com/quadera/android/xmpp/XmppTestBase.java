package com.quadera.android.xmpp;

import static org.junit.Assert.fail;

import com.quadera.android.App;
import com.quadera.android.util.AppVersionUtils;
import com.quadera.android.util.PreferenceUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Two users registered with the backend (servers.sh): "me" runs the real XMPPService, built as the
 * host builds it; "peer" is a plain Smack client. Events posted on the bus are collected.
 */
public abstract class XmppTestBase {

    String me;
    String peer;
    XMPPTCPConnection peerConn;
    ServiceController<XMPPService> controller;
    XMPPService service;
    /**
     * A CopyOnWriteArrayList, because the bus can add events from other threads while a test
     * iterates the list.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * Receives every posted event once setUp has registered this instance on the bus.
     */
    public void onEvent(Object event) {
        events.add(event);
    }

    static String http(String method, String path, String form) throws Exception {
        // Writing a form switches the request to have a body; a non-2xx reply makes getInputStream
        // throw IOException.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter reads the whole body as one token; an empty body makes next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    public static String msisdn() {
        // 100000000 plus nextInt(899999999) ranges over 100000000 to 999999998, always nine
        // digits, so the result is "447" plus nine digits, e.g. 447123456789, a new account on
        // each call.
        return "447" + (100000000 + new Random().nextInt(899999999));
    }

    /** Registers a new msisdn with the backend (as Registration does) and returns its password. */
    public static String register(String msisdn) throws Exception {
        // The challenge hashes the msisdn twice followed by a fixed suffix with MD5.
        http("POST", "/reg/phone/", "phone=" + msisdn + "&os=android&validation_data=&challenge="
                + AppVersionUtils.hash("MD5", msisdn + msisdn + "examplechat"));
        // A test endpoint hands back the confirmation code, so no SMS is needed.
        String code = new JSONObject(http("GET", "/test/code/" + msisdn, null)).getString("code");
        return new JSONObject(http("POST", "/reg/confirm/", "phone=" + msisdn + "&code=" + code
                + "&lang=gb&country=GB&deviceid=1&fbrevoke=false")).getString("pass");
    }

    public static XMPPTCPConnection login(String user, String pass, String resource) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(15222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, pass).setResource(resource).build());
        // Both calls block and throw if the server refuses, so a returned connection is logged in.
        c.connect().login();
        return c;
    }

    /** Registers a new msisdn as the app's user with the credentials Registration stores; the msisdn. */
    public static String registerOwn() throws Exception {
        String me = msisdn();
        // The keys and values the service reads at login; the password is the one register
        // returns.
        PreferenceUtils.putString("registration_jid", me + "@localhost");
        PreferenceUtils.putString("registration_pass", register(me));
        PreferenceUtils.putString("xmpp_domain", "localhost");
        PreferenceUtils.putString("registration_name", "Me");
        PreferenceUtils.putString("registration_color", "#00ff00");
        return me;
    }

    @Before
    public void setUp() throws Exception {
        // Order matters: the own account exists before the service starts, and the bus
        // registration comes before startService so the first connection events are recorded.
        me = registerOwn();
        peer = msisdn();
        peerConn = login(peer, register(peer), "peer");
        App.getEventBus().register(this, 10);
        startService();
    }

    void startService() throws Exception {
        // Only create() is called; the service connects on its own, and await waits until
        // isConnected is true or 15 s pass.
        controller = Robolectric.buildService(XMPPService.class).create();
        service = controller.get();
        await(XMPPService::isConnected);
    }

    @After
    public void tearDown() {
        // Unregisters first, so events posted while the service shuts down are not recorded.
        App.getEventBus().unregister(this);
        controller.destroy();
        peerConn.disconnect();
    }

    String peerJid() {
        return peer + "@localhost";
    }

    String meJid() {
        return me + "@localhost";
    }

    <T> T event(Class<T> type) throws Exception {
        return await(() -> {
            for (Object e : events) {
                if (type.isInstance(e)) {
                    return type.cast(e);
                }
            }
            return null;
        });
    }

    /** Polls, running the main looper, until the value is neither null nor false (15 s at most). */
    static <T> T await(Callable<T> check) throws Exception {
        // 300 passes at 50 ms give about 15 s, plus the time the checks take; the main looper is
        // idled before every check.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            T value = check.call();
            // Boolean false counts as not ready, so boolean checks work; any other non-null value,
            // 0 included, is returned at once.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // fail throws AssertionError, so the return after it is never reached.
        fail("timed out");
        return null;
    }
}
