package com.syrenor.libs.secnet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Answers "METHOD host body"; /moved on localhost redirects to rc.example, /moved-port to
     * rc-staging.example:80, /moved-relative to the relative /secnet-test/missing, which is a 404;
     * /moved-303 answers 303.
     */
    @Before
    public void route() {
        StandInServers.route("/secnet-test/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            // Only requests whose Host starts with localhost are redirected, so the follow-up
            // request to rc.example is echoed instead of being redirected again.
            if (path.contains("/moved") && host.startsWith("localhost")) {
                exchange.getResponseHeaders().set("Location", path.endsWith("-relative") ? "/secnet-test/missing"
                        : (path.endsWith("-port") ? "http://rc-staging.example:80" : "http://rc.example") + path);
                StandInServers.respond(exchange, path.endsWith("-303") ? 303 : 302, "");
                return;
            }
            exchange.getResponseHeaders().set("Method", exchange.getRequestMethod());
            StandInServers.respond(exchange, path.endsWith("/missing") ? 404 : 200,
                    exchange.getRequestMethod() + " " + host + " " + StandInServers.body(exchange));
        });
    }

    @Test
    public void syncRequestReturnsStatusHeadersAndBody() {
        HttpResponse response = HttpRequest.create(context).withUrl("http://localhost/secnet-test/echo")
                .withBody("hello").post();
        assertEquals(200, response.getStatusCode());
        assertEquals("POST localhost hello", response.getBody());
        assertEquals(Collections.singletonList("POST"), response.getHeaders().get("Method"));

        // an error status still brings its body back
        response = HttpRequest.create(context).withUrl("http://localhost/secnet-test/missing").get();
        assertEquals(404, response.getStatusCode());
        // A GET carries no body, so the echo ends with the space after the host.
        assertEquals("GET localhost ", response.getBody());
    }

    @Test
    public void asyncRequestAnswersOnTheMainThread() {
        final AtomicReference<HttpResponse> result = new AtomicReference<>();
        final AtomicReference<Looper> looper = new AtomicReference<>();
        HttpRequest.create(context).withUrl("http://localhost/secnet-test/echo").withBody("x")
                .putAsync(response -> {
                    looper.set(Looper.myLooper());
                    result.set(response);
                });
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        // The callback comes through the main looper, so the test waits for it for up to 50 polls
        // of 200 ms each, about 10 s, idling after each poll to run what was posted.
        for (int i = 0; i < 50 && result.get() == null; i++) {
            main.poll(200);
            main.idle();
        }
        assertEquals("PUT localhost x", result.get().getBody());
        assertSame(Looper.getMainLooper(), looper.get());
    }

    @Test
    public void redirectIsFollowedToTheNewHost() {
        HttpResponse response = HttpRequest.create(context).withUrl("http://localhost/secnet-test/moved").get();
        assertEquals(200, response.getStatusCode());
        assertEquals("GET rc.example ", response.getBody());
    }

    @Test
    public void redirectKeepsThePortOfTheNewHost() {
        HttpResponse response = HttpRequest.create(context).withUrl("http://localhost/secnet-test/moved-port").get();
        assertEquals(200, response.getStatusCode());
        // The echoed Host has no port because 80 is the default for http, so the header leaves it
        // out.
        assertEquals("GET rc-staging.example ", response.getBody());
    }

    @Test
    public void redirectFollowsARelativeLocationAndA303AsAGet() {
        HttpResponse response = HttpRequest.create(context).withUrl("http://localhost/secnet-test/moved-relative").get();
        // The relative Location resolves against localhost, so /secnet-test/missing there answers
        // 404, and that 404 is returned rather than followed.
        assertEquals(404, response.getStatusCode());
        assertEquals("GET localhost ", response.getBody());

        response = HttpRequest.create(context).withUrl("http://localhost/secnet-test/moved-303").withBody("x").post();
        // The echo reads GET with an empty body, so after the 303 the POST's method and body are
        // dropped.
        assertEquals("GET rc.example ", response.getBody());
    }
}
