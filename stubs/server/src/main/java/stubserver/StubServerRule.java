// Part of the stand-in server (stubs/server): a JUnit rule that runs it around each test.
package stubserver;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

/**
 * {@code @Rule public StubServerRule server = new StubServerRule(7676);} starts a fresh server on
 * the given ports before each test and stops it after.
 */
public class StubServerRule extends ExternalResource {

    private final int[] ports;
    private StubServer server;

    public StubServerRule(int... ports) {
        this.ports = ports;
    }

    @Override
    protected void before() throws Throwable {
        server = new StubServer().start(ports);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public StubServer server() {
        return server;
    }

    public CossStore coss() {
        return server.coss;
    }

    /**
     * Runs the Robolectric main looper, where request results arrive, until done holds; fails after 10 s.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
