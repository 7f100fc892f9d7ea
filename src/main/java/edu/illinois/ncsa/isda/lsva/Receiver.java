/*
 * Listens on a durable RabbitMQ queue bound to a topic exchange and turns each message into a
 * feature-index upload. Each message is JSON naming a host, an image id and a section id. The
 * handler downloads that image's preview and computes descriptors with
 * ImageDescriptors.getDescriptors. It posts them as JSON to the same host and acknowledges the
 * message only after reading the POST reply, so any exception thrown earlier leaves the message
 * unacknowledged.
 */
package edu.illinois.ncsa.isda.lsva;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Receiver {

    public static void main(String[] argv) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        Connection connection = factory.newConnection();
        final Channel channel = connection.createChannel();

        // Connect to medici
        channel.exchangeDeclare("medici", "topic", true);
        channel.queueDeclare("lsva", true, false, false, null);
        // The pattern needs one word, then "index.image", then zero or more words; for example
        // "a.index.image" and "a.index.image.png" both match, "index.image" does not.
        channel.queueBind("lsva", "medici", "*.index.image.#");

        Consumer consumer = new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                    throws IOException {
                // Kept for the manual basicAck at the end, since the queue is consumed with
                // autoAck off.
                long deliveryTag = envelope.getDeliveryTag();
                // Decodes with the platform default charset.
                String message = new String(body);

                System.out.println(" [x] Received '" + message + "'");

                JSONObject messageObject = (JSONObject) JSONValue.parse(message);

                String key = "YOUR_API_KEY";
                // A missing field makes get return null, so toString throws NullPointerException
                // and the message is never acknowledged.
                String host = messageObject.get("host").toString();
                String id = messageObject.get("id").toString();
                String section_id = messageObject.get("section_id").toString();

                // Normalises the base so paths append with exactly one slash, e.g. host "h"
                // becomes "h/".
                if (!host.endsWith("/")) {
                    host += "/";
                }

                URL getURL = new URL(host + "api/previews/" + id + "?key=" + key);
                BufferedImage bImageFromConvert;
                try (InputStream is = getURL.openStream()) {
                    bImageFromConvert = ImageIO.read(is);
                }
                // ImageIO.read returns null rather than throwing when no registered reader
                // understands the stream.
                if (bImageFromConvert == null) {
                    throw new IOException("No image reader decodes preview " + id);
                }
                List<ImageDescriptors.ImageDescriptor> descriptors = ImageDescriptors.getDescriptors(bImageFromConvert);
                JSONObject fidx = new JSONObject();
                fidx.put("section_id", section_id);
                JSONArray ways = new JSONArray();
                // Builds {"section_id":..., "features":[{"representation":type,
                // "descriptor":[numbers...]}, ...]}, one entry per descriptor in list order.
                for (ImageDescriptors.ImageDescriptor descriptor : descriptors) {
                    JSONObject way = new JSONObject();
                    ways.add(way);
                    way.put("representation", descriptor.type.toString());
                    JSONArray rep = new JSONArray();
                    for (double d : descriptor.value) {
                        rep.add(d);
                    }
                    way.put("descriptor", rep);
                }
                fidx.put("features", ways);

                // Send a POST message back to medici
                URL url = new URL(host + "api/indexes/features?key=" + key);
                URLConnection postconnection = url.openConnection();
                postconnection.setDoOutput(true);
                postconnection.setDoInput(true);
                postconnection.setRequestProperty("Content-Type", "application/json");
                OutputStreamWriter wr = new OutputStreamWriter(postconnection.getOutputStream());
                wr.write(fidx.toJSONString());
                wr.flush();
                wr.close();
                // The reply body is only logged; reading it completes the request before the
                // acknowledgement below.
                BufferedReader rd = new BufferedReader(new InputStreamReader(postconnection.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    System.out.println(" [-] " + line);
                }
                rd.close();

                // Acknowledge message
                channel.basicAck(deliveryTag, false);
            }
        };
        // autoAck is false, so each delivery stays pending until handleDelivery reaches basicAck.
        channel.basicConsume("lsva", false, "myConsumerTag", consumer);
        System.out.println(" [*] Waiting for messages. To exit press CTRL+C");
        // Keeps the main thread alive; deliveries run on the client library's consumer threads.
        while (true) {
            Thread.sleep(1000);
        }
    }
}
