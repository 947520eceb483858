/*
 * Runs the whole bundle set in an embedded Felix framework and drives it over HTTP. Setup serves a
 * one-entry repository index and a timer jar from a local HttpServer. It copies System.out into a
 * buffer so tests can wait on log lines, and picks a free port for the platform's web server. It
 * then starts the framework from conf/config.properties with that port, test credentials and the
 * repository URL added. Each test calls the management endpoints with Basic credentials and reads
 * bundle state from the /caltalix/module listing. All tests share one running framework, so bundle
 * changes one test makes are still there for the next.
 */
package com.caltalix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * Starts Felix from conf/config.properties and target/bundle, as the README's start command does,
 * with the caltalix-framework repository served by this test on 127.0.0.1.
 */
public class StartTest {

    /**
     * Holds everything printed since setup and only grows, so text printed by earlier tests still
     * matches later searches.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Counts fetches of the index, so a test can check that one update message caused exactly one
     * fetch.
     */
    private static final AtomicInteger repositoryRequests = new AtomicInteger();
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it; while
     * true, the index answers 404.
     */
    private static volatile boolean repositoryMissing;
    private static HttpServer repository;
    private static String repositoryUrl;
    private static Framework framework;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Needs the built bundles in target/bundle; these 1.0.0 bytes are later served under the
        // 1.0.1 file name.
        byte[] timerJar = Files.readAllBytes(Path.of("target/bundle/com.caltalix.mgmt.timer-1.0.0.jar"));
        // Port 0 lets the system pick a free port, which the next line reads back.
        repository = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        repositoryUrl = "http://127.0.0.1:" + repository.getAddress().getPort();
        // The index holds one entry whose URL points back at this server; its name and version are
        // left for the platform to take from the file name.
        repository.createContext("/caltalix.json", exchange -> {
            repositoryRequests.incrementAndGet();
            reply(exchange, repositoryMissing ? 404 : 200,
                    ("[{\"url\":\"" + repositoryUrl + "/com.caltalix.mgmt.timer-1.0.1.jar\"}]").getBytes());
        });
        repository.createContext("/com.caltalix.mgmt.timer-1.0.1.jar", exchange -> reply(exchange, 200, timerJar));
        repository.start();

        PrintStream out = System.out;
        // Each byte goes both to the buffer and to the real console; this must happen before the
        // framework starts so its printed log is captured.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                out.write(b);
            }
        }, true));

        int port;
        // The socket only finds a free port and is closed before the framework's web server binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port;
        // Main.loadConfigProperties reads the properties file whose URL this system property
        // gives.
        System.setProperty("felix.config.properties", new File("conf/config.properties").toURI().toString());
        Map<String, String> config = Main.loadConfigProperties();
        config.put("caltalix.http.port", String.valueOf(port));
        config.put("caltalix.user", "tester");
        config.put("caltalix.password", "test-secret");
        config.put("caltalix.repository", repositoryUrl + "/caltalix.json");
        framework = new FrameworkFactory().newFramework(config);
        // init must come first so a bundle context exists for AutoProcessor to install and start
        // the bundles the config names.
        framework.init();
        AutoProcessor.process(config, framework.getBundleContext());
        framework.start();
        // Waits at most about 20 seconds (100 polls, 200 ms apart) for the STARTED event to be
        // printed.
        await("framework started", () -> console.toString().contains("FrameworkEvent STARTED"));
    }

    @AfterClass
    public static void stop() throws Exception {
        framework.stop();
        // Waits at most 10 seconds for the framework to stop before the repository server is shut
        // down.
        framework.waitForStop(10000);
        repository.stop(0);
    }

    @Test
    public void listsEveryBundleWithItsState() throws Exception {
        for (String name : new String[] {"com.caltalix.core", "com.caltalix.mgmt.modules", "com.caltalix.mgmt.timer", "com.caltalix.mgmt.ui"}) {
            // bundle() throws an AssertionError if the name is not in the listing at all.
            assertEquals(name, "ACTIVE", bundle(name).get("state"));
        }
    }

    @Test
    public void stopsAndStartsABundle() throws Exception {
        Object id = bundle("com.caltalix.mgmt.timer").get("bundleId");
        String stop = "{\"command\":\"stop\",\"bundleId\":" + id + "}";
        // The module endpoint answers a successful command by echoing the request body.
        assertEquals(stop, request("POST", "/caltalix/module", stop, 200));
        assertEquals("RESOLVED", bundle("com.caltalix.mgmt.timer").get("state"));
        request("POST", "/caltalix/module", "{\"command\":\"start\",\"bundleId\":" + id + "}", 200);
        assertEquals("ACTIVE", bundle("com.caltalix.mgmt.timer").get("state"));
        // An unknown bundle id gives a 500 whose body names a NullPointerException.
        assertTrue(request("POST", "/caltalix/module", "{\"command\":\"stop\",\"bundleId\":999}", 500).contains("NullPointerException"));
    }

    @Test
    public void publishesTheTimerEvents() throws Exception {
        // Passes only if the timer bundle publishes its 5 s event within await's 20-second window.
        await("timer.5s published", () -> console.toString().contains("published timer.5s to"));
    }

    @Test
    public void publishedRepositoryUpdateRefreshesTheRepositories() throws Exception {
        // The message endpoint echoes the body. The index count must rise by exactly one before
        // the reply arrives, so the refresh finishes within the request.
        int before = repositoryRequests.get();
        assertEquals("now please", request("POST", "/caltalix/message/custom/repository/update", "now please", 200));
        assertTrue(console.toString().contains("sent message to custom.repository.update --- result: true"));
        assertEquals(before + 1, repositoryRequests.get());

        Map<?, ?> data = mapper.readValue(request("GET", "/caltalix/update", null, 200), Map.class);
        // "local" lists the installed bundles; "caltalix-framework" holds the index entry, with
        // its name and version filled in from the URL.
        assertTrue(data.get("local").toString().contains("name=com.caltalix.mgmt.modules, version=1.0.0"));
        assertEquals(List.of(Map.of("name", "com.caltalix.mgmt.timer", "version", "1.0.1",
                "url", repositoryUrl + "/com.caltalix.mgmt.timer-1.0.1.jar")), data.get("caltalix-framework"));
    }

    @Test
    public void missingRepositoryLeavesTheDataAsItWas() throws Exception {
        String data = request("GET", "/caltalix/update", null, 200);
        // The finally resets the flag even if the request fails, so later tests see a working
        // repository.
        repositoryMissing = true;
        try {
            request("POST", "/caltalix/message/custom/repository/update", "", 200);
        } finally {
            repositoryMissing = false;
        }
        assertTrue(console.toString().contains("Repo not found error 404 from: caltalix-framework"));
        // After the 404, the update data must read exactly as it did before.
        assertEquals(data, request("GET", "/caltalix/update", null, 200));
    }

    @Test
    public void installsABundleFromItsUrl() throws Exception {
        // No 2.0.0 jar is served, so the install fails with 500, and the timer that was running
        // must still be ACTIVE.
        request("POST", "/caltalix/update", "{\"bundleUrl\":\"" + repositoryUrl + "/com.caltalix.mgmt.timer-2.0.0.jar\"}", 500);
        assertEquals("ACTIVE", bundle("com.caltalix.mgmt.timer").get("state"));

        Object oldId = bundle("com.caltalix.mgmt.timer").get("bundleId");
        String data = request("POST", "/caltalix/update", "{\"bundleUrl\":\"" + repositoryUrl + "/com.caltalix.mgmt.timer-1.0.1.jar\"}", 200);
        assertTrue(data.contains("caltalix-framework"));
        Map<?, ?> timer = bundle("com.caltalix.mgmt.timer");
        // A successful install gives the timer a new bundle id, so the old bundle was replaced,
        // not updated in place.
        assertNotEquals(oldId, timer.get("bundleId"));
        assertEquals("ACTIVE", timer.get("state"));
    }

    @Test
    public void servesTheManagementPage() throws Exception {
        assertTrue(request("GET", "/caltalix/ui/", null, 200).contains("/caltalix/module"));
    }

    @Test
    public void refusesMissingCredentialsAndUnknownPaths() throws Exception {
        // Sent without an Authorization header, so the protected module path must answer 401.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(base + "/caltalix/module")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, response.statusCode());
        // With credentials, a path that no service path prefixes gives 404.
        request("GET", "/caltalix/unknown", null, 404);
    }

    /**
     * Fetches the full listing on each call, so it always shows the current state.
     */
    private static Map<?, ?> bundle(String name) throws Exception {
        for (Map<?, ?> bundle : mapper.readValue(request("GET", "/caltalix/module", null, 200), Map[].class)) {
            if (name.equals(bundle.get("bundleName"))) {
                return bundle;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Sends the test credentials set at startup; a null body sends no body. It fails the test
     * unless the status is the one expected.
     */
    private static String request(String method, String path, String body, int status) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("tester:test-secret".getBytes()))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(method + " " + path, status, response.statusCode());
        return response.body();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // Passing -1 tells HttpServer the reply has no body, so non-200 answers carry none.
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        exchange.getResponseBody().write(status == 200 ? body : new byte[0]);
        exchange.close();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, 200 ms apart, then checks once more so that a condition still
        // false fails with the given message.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(200);
        }
        assertTrue(what, condition.call());
    }

}
