package com.syrenor.libs.secnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ApolloSecureUrlConnectionTest {
    private static final String URL = "https://rc.example/secnet-test/pinned";

    @Test
    @SuppressWarnings("unchecked")
    public void acceptsOnlyAServerWithAPinnedKey() throws Exception {
        StandInServers.route("/secnet-test/", exchange -> StandInServers.respond(exchange, 200, "pinned"));
        Context context = RuntimeEnvironment.getApplication();

        // The added keys are static: other tests in this JVM may have added the stand-in's key
        // already, so they are set aside while the refusal is checked.
        Field field = ApolloSecureUrlConnection.class.getDeclaredField("customTrustedPublicKeysBase64");
        field.setAccessible(true);
        List<String> added = (List<String>) field.get(null);
        List<String> saved = new ArrayList<>(added);
        // The list is cleared in place rather than replaced by a new one, so the class's own
        // reference sees it empty and the saved copy can be put back.
        added.clear();
        try {
            ((HttpURLConnection) ApolloSecureUrlConnection.getSecureURLConnection(context, URL)).getResponseCode();
            fail("a server with a key not pinned was accepted");
        } catch (SSLException expected) {
            // refused
        } finally {
            added.addAll(saved);
        }

        ApolloSecureUrlConnection.addTrustedPublicKeysBase64(new String[]{StandInServers.publicKeyBase64()});
        assertEquals(200, ((HttpURLConnection) ApolloSecureUrlConnection.getSecureURLConnection(context, URL))
                .getResponseCode());
    }
}
