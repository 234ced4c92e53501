package tech.selmeto.nifi.withings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.nifi.processor.Relationship;
import org.apache.nifi.util.MockFlowFile;
import org.apache.nifi.util.MockProcessContext;
import org.apache.nifi.util.TestRunner;
import org.apache.nifi.util.TestRunners;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WithingsApiProcessorTest {

    private static final String NONCE_REPLY = "{\"status\":0,\"body\":{\"nonce\":\"n1\"}}";
    private static final String DATA_REPLY = "{\"status\":0,\"body\":{}}";

    private record Request(String path, Map<String, String> form, String authorization) {
    }

    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile int nonceStatus = 200;
    private volatile int dataStatus = 200;
    private HttpServer server;
    private TestRunner runner;
    private StandardWithingsCredentialsService service;

    @BeforeEach
    void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final Map<String, String> form = Stream.of(body.split("&")).map(pair -> pair.split("=", 2))
                    .collect(Collectors.toMap(pair -> pair[0], pair -> URLDecoder.decode(pair[1], StandardCharsets.UTF_8)));
            final String path = exchange.getRequestURI().getPath();
            requests.add(new Request(path, form, exchange.getRequestHeaders().getFirst("Authorization")));
            final boolean nonce = path.equals("/v2/signature");
            final byte[] reply = (nonce ? NONCE_REPLY : DATA_REPLY).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(nonce ? nonceStatus : dataStatus, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        startRunner("http://localhost:" + server.getAddress().getPort());
    }

    private void startRunner(final String baseUrl) throws Exception {
        runner = TestRunners.newTestRunner(WithingsApiProcessor.class);
        service = new StandardWithingsCredentialsService();
        runner.addControllerService("credentials", service);
        runner.setProperty(service, StandardWithingsCredentialsService.API_BASE_URL, baseUrl);
        runner.setProperty(service, StandardWithingsCredentialsService.CLIENT_ID, "id");
        runner.setProperty(service, StandardWithingsCredentialsService.CLIENT_SECRET, "secret");
        runner.enableControllerService(service);
        runner.setProperty(WithingsApiProcessor.CREDENTIALS_SERVICE, "credentials");
        runner.setProperty(WithingsApiProcessor.ACCESS_TOKEN, "${withings.access.token}");
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private MockFlowFile run(final String resource, final String content, final Map<String, String> attributes,
                             final Relationship expected) {
        runner.clearTransferState();
        runner.setProperty(WithingsApiProcessor.RESOURCE, resource);
        runner.enqueue(content, attributes);
        runner.run();
        runner.assertAllFlowFilesTransferred(expected, 1);
        return runner.getFlowFilesForRelationship(expected).get(0);
    }

    private MockFlowFile run(final String resource, final String content, final Relationship expected) {
        return run(resource, content, Collections.emptyMap(), expected);
    }

    @Test
    void signedRequestFetchesNonceThenSendsSignedParameters() {
        final MockFlowFile flowFile = run("user", "{\"action\":\"getdevice\",\"lang\":\"en\"}", WithingsApiProcessor.REL_SUCCESS);

        assertEquals(2, requests.size());
        final Request nonce = requests.get(0);
        assertEquals("/v2/signature", nonce.path());
        assertEquals("getnonce", nonce.form().get("action"));
        assertEquals("id", nonce.form().get("client_id"));
        assertEquals(service.generateSignatureForGetnonce("getnonce", "id", Long.parseLong(nonce.form().get("timestamp"))),
                nonce.form().get("signature"));
        final Request data = requests.get(1);
        assertEquals("/v2/user", data.path());
        assertEquals(Map.of("action", "getdevice", "lang", "en", "client_id", "id", "nonce", "n1",
                "signature", service.generateSignature("getdevice", "n1", Collections.emptyMap())), data.form());

        flowFile.assertContentEquals(DATA_REPLY);
        flowFile.assertAttributeEquals("withings.status.code", "200");
        flowFile.assertAttributeEquals("withings.resource", "user");
        flowFile.assertAttributeEquals("withings.action", "getdevice");
        flowFile.assertAttributeEquals("mime.type", "application/json");
    }

    @Test
    void notifyAndMeasureGetmeasAreUnversioned() {
        run("notify", "{\"action\":\"subscribe\"}", WithingsApiProcessor.REL_SUCCESS);
        assertEquals("/notify", requests.get(requests.size() - 1).path());
        run("measure", "{\"action\":\"getmeas\"}", WithingsApiProcessor.REL_SUCCESS);
        assertEquals("/measure", requests.get(requests.size() - 1).path());
        run("measure", "{\"action\":\"getworkouts\"}", WithingsApiProcessor.REL_SUCCESS);
        assertEquals("/v2/measure", requests.get(requests.size() - 1).path());
    }

    @Test
    void requesttokenSendsClientCredentialsWithoutNonce() {
        run("oauth2", "{\"action\":\"requesttoken\",\"grant_type\":\"authorization_code\",\"code\":\"c\"}",
                WithingsApiProcessor.REL_SUCCESS);

        assertEquals(1, requests.size());
        assertEquals("/v2/oauth2", requests.get(0).path());
        assertEquals(Map.of("action", "requesttoken", "grant_type", "authorization_code", "code", "c",
                "client_id", "id", "client_secret", "secret"), requests.get(0).form());
    }

    @Test
    void accessTokenAttributeSendsBearerWithoutSignature() {
        run("measure", "{\"action\":\"getmeas\"}", Map.of("withings.access.token", "tok"), WithingsApiProcessor.REL_SUCCESS);

        assertEquals(1, requests.size());
        assertEquals("Bearer tok", requests.get(0).authorization());
        assertEquals(Map.of("action", "getmeas"), requests.get(0).form());
    }

    @Test
    void statusesAndErrorsAreRouted() {
        dataStatus = 401;
        run("user", "{\"action\":\"getdevice\"}", WithingsApiProcessor.REL_NO_RETRY);
        dataStatus = 503;
        run("user", "{\"action\":\"getdevice\"}", WithingsApiProcessor.REL_RETRY);
        dataStatus = 302;
        run("user", "{\"action\":\"getdevice\"}", WithingsApiProcessor.REL_FAILURE);

        run("user", "{\"lang\":\"en\"}", WithingsApiProcessor.REL_FAILURE).assertAttributeExists("error.message");
        runner.clearTransferState();
        runner.run();
        runner.assertAllFlowFilesTransferred(WithingsApiProcessor.REL_FAILURE, 1);
        assertFalse(((MockProcessContext) runner.getProcessContext()).isYieldCalled());

        requests.clear();
        nonceStatus = 500;
        run("user", "{\"action\":\"getdevice\"}", WithingsApiProcessor.REL_RETRY).assertAttributeExists("withings.error.message");
        assertEquals(1, requests.size());
        assertTrue(((MockProcessContext) runner.getProcessContext()).isYieldCalled());
    }

    @Test
    void refusedConnectionGoesToRetry() throws Exception {
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        startRunner("http://localhost:" + closedPort);
        run("user", "{\"action\":\"getdevice\"}", WithingsApiProcessor.REL_RETRY).assertAttributeExists("withings.error.message");
    }
}
