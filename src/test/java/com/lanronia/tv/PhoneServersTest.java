package com.lanronia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone servers, each through its page, its POST routes and the token check (LanConfigServer: LanShareTest). */
@RunWith(RobolectricTestRunner.class)
public class PhoneServersTest {
    private static final String TOKEN = "tok123";
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Set from inside a listener so the test can check it did not run on the JUnit thread.
     */
    private final AtomicReference<Thread> listenerThread = new AtomicReference<>();
    private PhoneServer server;
    private int port;

    @After
    public void stop() {
        // Stops the server that the test's start call saved.
        server.stop();
    }

    @Test
    public void serverBindSavesThePhonesFormAndRepliesTheError() throws Exception {
        AtomicReference<JSONObject> saved = new AtomicReference<>();
        start(new ServerBindServer(RuntimeEnvironment.getApplication(), TOKEN, new ServerBindServer.Listener() {
            public String onSave(JSONObject body) {
                listenerThread.set(Thread.currentThread());
                saved.set(body);
                // A null reply means saved; a message is sent back as the error, here when no
                // pairing code was given.
                return body.optString("code").isEmpty() ? "请填写配对码" : null;
            }
            public void onExitRequested() {}
        }));
        assertTrue(page("/t/" + TOKEN).contains("id=\"code\""));
        JSONObject ok = post("/api/save", "{\"base\":\"http://192.168.1.10:8090\",\"code\":\"1234\",\"name\":\"家\"}", TOKEN, 200);
        assertTrue(ok.getBoolean("ok"));
        assertEquals("家", saved.get().getString("name"));
        assertNotSame(Thread.currentThread(), listenerThread.get());
        // A missing code still answers 200; only the message differs.
        JSONObject refused = post("/api/save", "{\"base\":\"http://192.168.1.10:8090\"}", TOKEN, 200);
        assertEquals("请填写配对码", refused.getString("message"));
        // No token header and a stale token are both refused with 403, and the body must still
        // parse as JSON.
        post("/api/save", "{}", null, 403);
        post("/api/save", "{}", "old", 403);
    }

    @Test
    public void castHandsThePastedAddressToTheListenerAndExits() throws Exception {
        AtomicReference<String> pasted = new AtomicReference<>();
        AtomicReference<Boolean> exited = new AtomicReference<>(false);
        start(new CastServer(RuntimeEnvironment.getApplication(), TOKEN, new CastServer.Listener() {
            public JSONObject onCast(String url) {
                listenerThread.set(Thread.currentThread());
                pasted.set(url);
                JSONObject reply = PhoneServer.reply(false, "不支持内网地址");
                // put declares a checked JSONException, so it is wrapped here.
                try { reply.put("code", "private_target"); } catch (Exception ignored) {}
                return reply;
            }
            public void onExitRequested() { exited.set(true); }
        }));
        assertTrue(page("/t/" + TOKEN).contains("/api/cast"));
        // The pasted URL has surrounding spaces, which the server trims before the listener sees
        // it.
        JSONObject reply = post("/api/cast", "{\"url\":\" http://192.168.1.2/v.mp4 \"}", TOKEN, 200);
        // The listener's own reply, extra field included, is what the phone receives.
        assertEquals("private_target", reply.getString("code"));
        assertEquals("http://192.168.1.2/v.mp4", pasted.get());
        assertNotSame(Thread.currentThread(), listenerThread.get());
        post("/api/cast", "{}", null, 403);
        assertTrue(post("/api/exit", "{}", TOKEN, 200).getBoolean("ok"));
        // The reply goes out before the listener runs.
        for (int i = 0; i < 100 && !exited.get(); i++) Thread.sleep(20);
        // The poll above waits at most 100 × 20 ms, which is 2 s.
        assertTrue(exited.get());
    }

    private void start(PhoneServer started) throws Exception {
        server = started;
        // start returns the port the server bound, which every request below uses.
        port = started.start();
    }

    private String page(String path) throws Exception {
        try (Response response = client.newCall(new Request.Builder()
                .url("http://127.0.0.1:" + port + path).build()).execute()) {
            assertEquals(200, response.code());
            // The cookie value must begin with the token the page was opened with.
            assertTrue(response.header("Set-Cookie").startsWith("cast_sid=" + TOKEN));
            return response.body().string();
        }
    }

    private JSONObject post(String path, String json, String token, int status) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + port + path)
                .post(RequestBody.create(json, MediaType.get("application/json")));
        // Passing null leaves the header out, to test the refused case.
        if (token != null) request.header("x-cast-token", token);
        try (Response response = client.newCall(request.build()).execute()) {
            assertEquals(status, response.code());
            // Every reply is parsed as JSON, whatever its status.
            return new JSONObject(response.body().string());
        }
    }
}
