// A stand-in for the medici server, which can't be had here; it is not part of the service.
// It serves the images of one folder as previews, publishes one index-image message per image to
// the medici exchange on the RabbitMQ broker at localhost, and prints the features that the
// Receiver posts back. It runs until stopped (Ctrl+C).
//
//   java -cp target/image-descriptors-1.0.jar stubs/MediciStub.java <folder of images>

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MediciStub {

    public static void main(String[] argv) throws Exception {
        File folder = new File(argv[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        server.createContext("/api/previews/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/api/previews/".length());
            File file = new File(folder, id);
            if (!file.isFile()) {
                reply(exchange, 404, "{\"error\": \"unknown id\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        });

        server.createContext("/api/indexes/features", exchange -> {
            JSONObject body = (JSONObject) JSONValue.parse(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            Object sectionId = body.get("section_id");
            System.out.println(" [x] Features for section " + sectionId);
            for (Object feature : (JSONArray) body.get("features")) {
                JSONObject way = (JSONObject) feature;
                JSONArray descriptor = (JSONArray) way.get("descriptor");
                System.out.println("     " + way.get("representation") + ": " + descriptor.size() + " values");
            }
            JSONObject ack = new JSONObject();
            ack.put("stored", sectionId);
            reply(exchange, 200, ack.toJSONString().getBytes(StandardCharsets.UTF_8));
        });

        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println(" [*] Serving " + folder + " at " + host);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.exchangeDeclare("medici", "topic", true);
            File[] files = folder.listFiles();
            Arrays.sort(files);
            int section = 0;
            for (File file : files) {
                String name = file.getName();
                String suffix = name.substring(name.lastIndexOf('.') + 1);
                if (!file.isFile() || !ImageIO.getImageReadersBySuffix(suffix).hasNext()) {
                    continue;
                }
                JSONObject message = new JSONObject();
                message.put("host", host);
                message.put("id", name);
                message.put("section_id", "section-" + (++section));
                channel.basicPublish("medici", "medici.index.image", null,
                        message.toJSONString().getBytes(StandardCharsets.UTF_8));
                System.out.println(" [x] Sent '" + message + "'");
            }
        }
        System.out.println(" [*] Waiting for features. To exit press CTRL+C");
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
