package org.valtebex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valtebex.Bean.Alert;
import org.valtebex.Bean.M_Bean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The app's HTTP client against a local server: routing, form fields, typed answers and errors. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpClientManagerTest {
    private HttpServer server;
    private final Map<String, String> received = new HashMap<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                String path = exchange.getRequestURI().getPath();
                received.put(path, URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
                String answer = path.endsWith("warningList")
                        ? "{\"code\":\"10000\",\"message\":\"成功\",\"resultCode\":[{\"wid\":\"7\",\"name\":\"小明\",\"picy\":[\"http://p/1.jpg\"]}]}"
                        : path.endsWith("userLogin") ? "{\"code\":\"20000\",\"message\":\"密码错误\"}" : "<html>oops";
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(path.endsWith("missing") ? 500 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        System.setProperty(OkHttpClientManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        System.clearProperty(OkHttpClientManager.SERVER_PROPERTY);
        server.stop(0);
    }

    /** Collects what a callback was handed, and on which thread. */
    private static class Result<T> extends OkHttpClientManager.ResultCallback<T> {
        Object value;
        boolean onMainThread;

        @Override
        public void onError(Request request, Exception e) {
            done(e);
        }

        @Override
        public void onResponse(T response) {
            done(response);
        }

        private void done(Object v) {
            value = v;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    private static Object await(Result<?> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.value == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("answered on the main thread", result.onMainThread);
        return result.value;
    }

    @Test
    public void routesEveryHostToTheServerAndParsesByTheCallbackType() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("p", "1");
        params.put("place", null);
        Result<M_Bean<ArrayList<Alert>>> list = new Result<M_Bean<ArrayList<Alert>>>() {
        };
        OkHttpClientManager.postAsyn("https://app.teamwarn.example//Api/Warning/warningList", params, list);
        @SuppressWarnings("unchecked")
        M_Bean<ArrayList<Alert>> bean = (M_Bean<ArrayList<Alert>>) await(list);
        assertEquals("10000", bean.getCode());
        assertEquals("7", bean.getResultCode().get(0).getWid());
        assertEquals("http://p/1.jpg", bean.getResultCode().get(0).getPicy().get(0));
        String form = received.get("/Api/Warning/warningList");
        assertTrue(form, form.contains("p=1") && form.contains("place="));

        Result<String> raw = new Result<String>() {
        };
        OkHttpClientManager.postAsyn("https://api.alerts.example/Api/Versionport/userLogin", params, raw, "login");
        assertEquals("{\"code\":\"20000\",\"message\":\"密码错误\"}", await(raw));
    }

    @Test
    public void unparsableBodiesAndHttpErrorsGoToOnError() throws Exception {
        Map<String, String> params = new HashMap<>();
        Result<M_Bean<String>> bad = new Result<M_Bean<String>>() {
        };
        OkHttpClientManager.postAsyn("https://app.example/Api/Userinfo/userSet", params, bad);
        assertTrue(String.valueOf(bad.value), await(bad) instanceof JsonSyntaxException);

        Result<String> missing = new Result<String>() {
        };
        OkHttpClientManager.postAsyn("https://app.example/Api/missing", params, missing);
        assertTrue(String.valueOf(missing.value), await(missing) instanceof IOException);
    }
}
