// Stand-in for the game hub's backend, a sign-in service that can't be had here: an HTTPS server on
// this machine. It answers the WeChat auth call from the code it gets (each code good once) and
// records the tracking hits (/hm4.gif). The app keeps its URLs: start() points the JVM's HTTPS proxy
// and trust store at this server before the app builds its OkHttpClient.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class GameHubBackend extends Dispatcher {
    private static final String STORE_PASSWORD = "standin";
    private static GameHubBackend instance;

    public final MockWebServer server = new MockWebServer();
    /** Tracking hits in the order they arrived. */
    public final BlockingQueue<RecordedRequest> trackingHits = new LinkedBlockingQueue<>();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastUid = new AtomicInteger(10000);

    public static synchronized GameHubBackend start() throws Exception {
        if (instance == null) {
            instance = new GameHubBackend();
            instance.listen();
        }
        return instance;
    }

    private void listen() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("*.gamehub.example")
                .addSubjectAlternativeName("*.gamesite.example")
                .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);

        File trustStore = File.createTempFile("gamehub-backend", ".p12");
        trustStore.deleteOnExit();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("gamehub-backend", certificate.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, STORE_PASSWORD.toCharArray());
        }
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
    }

    /** Every connection is a proxy tunnel: its CONNECT is answered by upgrading to TLS. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return peek();
        }
        HttpUrl url = request.getRequestUrl();
        if ("/hm4.gif".equals(url.encodedPath())) {
            trackingHits.add(request);
            return new MockResponse().setHeader("Content-Type", "image/gif");
        }
        if ("/fca/v1/auth/wechat".equals(url.encodedPath())) {
            String code = url.queryParameter("code");
            if (code == null || code.isEmpty() || !usedCodes.add(code)) {
                return new MockResponse().setBody("{\"success\":0,\"msg\":\"code无效或已使用\"}");
            }
            String token = UUID.nameUUIDFromBytes(("token:" + code).getBytes()).toString().replace("-", "");
            return new MockResponse().setBody("{\"success\":1,\"data\":{\"token\":\"" + token
                    + "\",\"uid\":\"" + lastUid.incrementAndGet() + "\",\"authorize\":1}}");
        }
        return new MockResponse().setResponseCode(404);
    }
}
