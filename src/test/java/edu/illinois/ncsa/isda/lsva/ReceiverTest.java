/*
 * Runs the Receiver against a RabbitMQ broker and a local HTTP server that serves the test PNG as
 * a preview and captures the posted features. The two futures carry the preview path and the
 * posted body from the server's handler threads to the test thread. That thread declares the
 * queue, starts the Receiver, publishes one index message and then waits for the post.
 */
package edu.illinois.ncsa.isda.lsva;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the RabbitMQ broker on localhost, which .ci/run starts. */
class ReceiverTest {

    @TempDir
    Path dir;

    @Test
    void indexesTheImageOfAMessageAndPostsItsFeatures() throws Exception {
        byte[] image = Files.readAllBytes(Path.of(TestImages.redBlue(dir)));
        CompletableFuture<String> asked = new CompletableFuture<>();
        CompletableFuture<String> posted = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, which is read back when the message's host is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context covers every path under /api/previews/, so any id is answered with the same
        // image.
        server.createContext("/api/previews/", exchange -> {
            asked.complete(exchange.getRequestURI().getPath());
            reply(exchange, image);
        });
        server.createContext("/api/indexes/features", exchange -> {
            posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Declared as the Receiver declares them, so the message waits in the queue until it
            // consumes; messages left from earlier runs are dropped.
            channel.exchangeDeclare("medici", "topic", true);
            channel.queueDeclare("lsva", true, false, false, null);
            channel.queueBind("lsva", "medici", "*.index.image.#");
            channel.queuePurge("lsva");

            Thread receiver = new Thread(() -> {
                try {
                    Receiver.main(new String[0]);
                } catch (Exception e) {
                    // An exception from the receiver fails the future, so the wait below ends at
                    // once instead of after 60 seconds.
                    posted.completeExceptionally(e);
                }
            });
            // The thread is never joined or stopped; as a daemon it cannot keep the JVM running.
            receiver.setDaemon(true);
            receiver.start();

            JSONObject message = new JSONObject();
            message.put("host", "http://127.0.0.1:" + server.getAddress().getPort());
            message.put("id", "img-42");
            message.put("section_id", "section-7");
            // The key test.index.image.png fits the binding *.index.image.#: * takes the one word
            // test and # the trailing png.
            channel.basicPublish("medici", "test.index.image.png", null,
                    message.toJSONString().getBytes(StandardCharsets.UTF_8));

            JSONObject body = (JSONObject) JSONValue.parse(posted.get(60, TimeUnit.SECONDS));
            // The preview is expected to be fetched before the features are posted, so one second
            // is enough here.
            assertEquals("/api/previews/img-42", asked.get(1, TimeUnit.SECONDS));
            assertEquals("section-7", body.get("section_id"));
            List<?> features = (JSONArray) body.get("features");
            assertEquals(ImageDescriptorsTest.LENGTHS.length, features.size());
            for (int i = 0; i < features.size(); i++) {
                JSONObject feature = (JSONObject) features.get(i);
                // Each feature is named by its enum constant and arrives in enum order.
                assertEquals(ImageDescriptors.FeatureType.values()[i].name(), feature.get("representation"));
                assertEquals(ImageDescriptorsTest.LENGTHS[i], ((JSONArray) feature.get("descriptor")).size());
            }
        } finally {
            server.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
