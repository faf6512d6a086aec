package unnamed;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the platform's and files.example's HTTPS hosts served by one MockWebServer on port 443
 * of the address the hosts file gives them (127.0.0.1).
 * The host names resolve to this machine through the JVM's hosts file (surefire's argLine), and the
 * server's certificate is trusted through the JVM's trust store properties.
 */
public final class TestCloud {
    public static final String INSTANCE = "cloud.test";
    private static HeldCertificate certificate;

    private TestCloud() {
    }

    /**
     * Starts an HTTPS server on port 443 answering through the dispatcher.
     */
    public static MockWebServer start(Dispatcher dispatcher) throws Exception {
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(trust())
                .build();
        MockWebServer server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        // HTTP/1.1 keeps the Host header, which tells files.example from the tenant hosts
        server.setProtocols(java.util.Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("files.example"), 443);
        return server;
    }

    /**
     * Makes the test certificate once and trusts it through a PKCS12 trust store.
     */
    private static synchronized HeldCertificate trust() throws Exception {
        if (certificate == null) {
            certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("files.example")
                    .addSubjectAlternativeName("*." + INSTANCE)
                    .addSubjectAlternativeName("localhost")
                    .build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("cloud", certificate.certificate());
            File file = File.createTempFile("truststore", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return certificate;
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Forgets the app's singletons, which outlive a test in Robolectric's shared class loader.
     */
    public static void reset() throws Exception {
        java.lang.reflect.Field field = CloudProfile.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        CloudConfig.instanceNames = new java.util.ArrayList<>();
    }

    public static void shutdown(MockWebServer server) {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** Waits up to the given seconds for the server's next request. */
    public static okhttp3.mockwebserver.RecordedRequest next(MockWebServer server, int seconds) throws InterruptedException {
        return server.takeRequest(seconds, TimeUnit.SECONDS);
    }
}
