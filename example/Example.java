/*
 * Uses the library as a caller would: loads a config, parses a message file, prints its XML, the
 * message made back from that XML and its ack, and, given HOST and PORT, sends the message to an
 * LLP receiver and prints what comes back. Run it after `mvn -B test`:
 *   java -cp target/classes -Djava.library.path=target/native example/Example.java \
 *     example/adt.cfg example/adt_a01.hl7 [HOST PORT]
 */
import com.velrovex.chameleon.ChameleonException;
import com.velrovex.chameleon.DynamicEngine;
import com.velrovex.chameleon.LlpClient;
import com.velrovex.chameleon.LlpClientListener;
import com.velrovex.chameleon.Log;
import com.velrovex.chameleon.Table;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Example {

  public static void main(String[] args) throws Exception {
    DynamicEngine engine = new DynamicEngine();
    engine.addLog(new Log());
    engine.load(args[0]);
    for (int i = 0; i < engine.countOfConfig(); i++) {
      System.out.println("config " + i + ": " + engine.configName(i));
    }
    for (int i = 0; i < engine.countOfMessage(); i++) {
      StringBuilder identifiers = new StringBuilder();
      for (int j = 0; j < engine.countOfMessageIdentifier(i); j++) {
        identifiers.append(' ').append(engine.messageIdentity(i, j));
      }
      System.out.println("message " + i + ": " + engine.messageName(i) + identifiers);
    }

    // One segment a line: the line ends become the config's segment delimiter.
    String segmentDelimiter = String.valueOf((char) engine.config().getDelimiterChar(0));
    String message = String.join(segmentDelimiter, Files.readAllLines(Path.of(args[1]))) + segmentDelimiter;
    Table table = new Table();
    System.out.println("parsed: " + engine.messageName(engine.parseMessageDynamically(message, table)));
    String xml = engine.translateMessageToXml(message);
    System.out.println("xml: " + xml);
    System.out.println("from xml: " + engine.makeMessagePrintable(engine.translateXmlToMessage(xml)));
    System.out.println("ack: " + engine.makeMessagePrintable(engine.generateAckFromMessage(message)));
    if (args.length >= 4) {
      send(message, args[2], Integer.parseInt(args[3]));
    }
    table.release();
    engine.release();
  }

  static void send(String message, String host, int port) throws Exception {
    LlpClient client = new LlpClient();
    CountDownLatch replied = new CountDownLatch(1);
    client.addListener(new LlpClientListener() {
      public void connected() {
        System.out.println("llp: connected");
      }

      public void closed() {
        System.out.println("llp: closed");
      }

      public void messageReceived(String reply) {
        System.out.println("llp: received " + reply.replace("\r", "<CR>"));
        replied.countDown();
      }

      public void dataIgnored(String data) {
        System.out.println("llp: ignored " + data);
      }

      public void errorReceived(String errorText, int recommendation) {
        System.out.println("llp: error " + errorText + " (recommendation " + recommendation + ")");
      }
    });
    Thread loop = new Thread(() -> {
      try {
        LlpClient.runMessageLoop();
      } catch (ChameleonException e) {
        System.out.println("llp: " + e.getMessage());
      }
    });
    loop.start();
    try {
      client.connect(host, port);
      client.transmitMessage(message);
      replied.await(5, TimeUnit.SECONDS);
    } catch (ChameleonException e) {
      System.out.println("llp: " + e.getMessage());
      for (int i = 0; i < e.countOfParameter(); i++) {
        System.out.println("  " + e.getParameterKey(i) + ": " + e.getParameter(e.getParameterKey(i)));
      }
    }
    client.stopMessageLoop();
    loop.join();
    client.disconnect();
    client.release();
  }
}
