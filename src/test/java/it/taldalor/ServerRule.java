/*
 * A JUnit rule that resets the ConfigurationDB singleton, starts the server before each test and
 * stops it after. waitUntil lets tests pump the main looper until a condition holds.
 */
package it.taldalor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.taldalor.hydra.ConfigurationDB;
import it.taldalor.standin.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the stand-in server (stubs/server) on 127.0.0.1:443 around a test. Each test's app has new
 * files, so the ConfigurationDB singleton left by an earlier test is dropped.
 */
public class ServerRule extends ExternalResource {

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        // Clears the static field by reflection, so the next getInstance opens the database in
        // this test's app files.
        ReflectionHelpers.setStaticField(ConfigurationDB.class, "instance", null);
        server = StandInServer.start(443);
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs tasks posted in the same step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
