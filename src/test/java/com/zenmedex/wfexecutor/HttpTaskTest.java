/*
 * Each test runs a fresh local HttpServer that records every request and answers "{}" with a
 * status from a queue, or 200 once the queue is empty. The tests check placeholder resolution in
 * URI, headers and body. They check that outputs reach a later Bash task, that retries are limited
 * by maxRetries, and that a refused connection fails the task.
 */
package com.zenmedex.wfexecutor;

import static com.zenmedex.wfexecutor.Recorder.bash;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenmedex.api.wf.tasks.HttpTaskDefinition;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpTaskTest {
    private HttpServer server;
    /**
     * Synchronized because the handler adds entries from the server's threads while the test
     * thread reads and clears the list.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final LinkedList<Integer> statuses = new LinkedList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the OS pick a free port on loopback; http() reads the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records method, URI, the X-Name header, Content-Type and body as one string; a
            // missing header is appended as "null".
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Name")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes()));
            byte[] body = "{}".getBytes();
            // Each request takes the next queued status, so queuing 500, 500 makes the first two
            // attempts fail and the third get 200.
            exchange.sendResponseHeaders(statuses.isEmpty() ? 200 : statuses.poll(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 stops the server at once so the next test can start its own.
        server.stop(0);
    }

    @Test
    void postsResolvedRequestAndHandsOutputsToLaterTask() throws Exception {
        HttpTaskDefinition post = http("post", "/items/${inputs.NAME}", 1);
        post.setHeaders(Map.of("X-Name", "${inputs.NAME}", "Content-Type", "text/plain"));
        post.setData("hello ${inputs.NAME}");
        post.setOutputs(Map.of("id", "${inputs.NAME}"));

        // The Bash task b lists "post" in dependsOn and reads ${tasks.post.outputs.id}. The
        // outputs map sets id to the resolved NAME, so b echoes "got=" followed by that value.
        Recorder run = Recorder.run(Map.of("NAME", "alice"), post, bash("b", "echo", List.of("got=${tasks.post.outputs.id}"), "post"));

        assertTrue(run.succeeded(), run.events.toString());
        // The URI, X-Name and body all carry the NAME input. The text/plain header arrives with ";
        // charset=utf-8" appended.
        assertEquals(List.of("POST /items/alice alice text/plain; charset=utf-8 hello alice"), received);
        assertTrue(run.logs.get("b").contains("got=alice\n"), run.logs.get("b"));

        received.clear();
        HttpTaskDefinition patch = http("patch", "/items/alice", 1);
        patch.setData("{}");
        assertTrue(Recorder.run(Map.of(), patch).succeeded());
        // With no headers set, X-Name comes out as null and the request carries application/json
        // with a utf-8 charset.
        assertEquals(List.of("PATCH /items/alice null application/json; charset=utf-8 {}"), received);
    }

    @Test
    void retriesUntilSuccessOrMaxRetries() throws Exception {
        // With two 500s queued and maxRetries 3, the third attempt gets 200, so three requests
        // arrive and the task succeeds.
        statuses.addAll(List.of(500, 500));
        Recorder run = Recorder.run(Map.of(), http("get", "/r", 3));
        assertTrue(run.succeeded(), run.events.toString());
        assertEquals(3, received.size());

        received.clear();
        statuses.addAll(List.of(500, 500));
        // With maxRetries 2, both attempts get 500, so only two requests arrive and the task
        // fails.
        run = Recorder.run(Map.of(), http("get", "/r", 2));
        assertEquals(List.of("workflow start", "start get", "failure get", "workflow failure"), run.events);
        assertEquals(2, received.size());
    }

    @Test
    void unreachableServerFailsTheTask() throws Exception {
        int port;
        // Binds port 0 to learn a free port, then closes the socket so the request finds no
        // listener there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpTaskDefinition get = http("get", "", 1);
        get.setUri("http://127.0.0.1:" + port + "/");
        Recorder run = Recorder.run(Map.of(), get);
        assertEquals(List.of("workflow start", "start get", "failure get", "workflow failure"), run.events);
    }

    private HttpTaskDefinition http(String id, String path, int maxRetries) {
        HttpTaskDefinition task = new HttpTaskDefinition();
        task.setId(id);
        task.setName(id);
        // The method is the id upper-cased, so "post" sends POST and "get" sends GET.
        task.setMethod(id.toUpperCase());
        // The path is appended to the live server's port; with "/items/${inputs.NAME}" the
        // placeholder stays in the URI until the task runs.
        task.setUri("http://127.0.0.1:" + server.getAddress().getPort() + path);
        task.setMaxRetries(maxRetries);
        return task;
    }
}
