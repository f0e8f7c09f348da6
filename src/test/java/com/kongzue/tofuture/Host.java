package com.kongzue.tofuture;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.kongzue.tofuture.util.HttpRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/**
 * The host's part, shared by the tests and the start: the stand-in server with the app pointed
 * at it, a device id, and a main looper that runs while answers arrive from other threads. As a
 * test rule it runs the server for each test.
 */
public class Host extends ExternalResource {
    /** An address on this machine where nothing listens. */
    public static final String UNREACHABLE = "http://127.0.0.1:1";

    public ServerStandIn server;

    @Override
    protected void before() throws IOException {
        server = startServer();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public static ServerStandIn startServer() throws IOException {
        ServerStandIn server = ServerStandIn.start(0);
        HttpRequest.serverAddress = server.address();
        // A device always has an ANDROID_ID; Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        return server;
    }

    /** Runs the main looper, its clock in step with real time, until condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
