package com.velrovex.chameleon;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.Test;

class LlpClientTest {

  private static LlpClientListener recorder(BlockingQueue<String> events) {
    return new LlpClientListener() {
      public void connected() {
        events.add("connected");
      }

      public void closed() {
        events.add("closed");
      }

      public void messageReceived(String message) {
        events.add("message " + message);
      }

      public void dataIgnored(String message) {
        events.add("ignored " + message);
      }

      public void errorReceived(String errorText, int recommendation) {
        events.add("error " + recommendation);
      }
    };
  }

  @Test
  void exchangesFramedMessagesWithAPeer() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      LlpClient client = new LlpClient();
      BlockingQueue<String> events = new LinkedBlockingQueue<>();
      client.addListener(recorder(events));
      assertFalse(client.getIsConnected());
      assertEquals("<VT>MSH<FS><CR>", client.makeMessagePrintable(client.getHeaderBlock() + "MSH" + client.getTrailerBlock(), "", 0));
      Thread loop = new Thread(() -> {
        try {
          LlpClient.runMessageLoop();
        } catch (ChameleonException e) {
          events.add("loop failed");
        }
      });
      loop.start();

      client.connect("127.0.0.1", server.getLocalPort());
      assertEquals("connected", events.poll(5, SECONDS));
      assertTrue(client.getIsConnected());
      try (Socket peer = server.accept()) {
        client.transmitMessage("MSH|^~\\&|LAB");
        byte[] framed = "\u000bMSH|^~\\&|LAB\u001c\r".getBytes(US_ASCII);
        assertArrayEquals(framed, peer.getInputStream().readNBytes(framed.length));
        peer.getOutputStream().write("\u000bMSA|AA|1\u001c\rjunk".getBytes(US_ASCII));
        assertEquals("message MSA|AA|1", events.poll(5, SECONDS));
        assertEquals("ignored junk", events.poll(5, SECONDS));
      }
      assertEquals("closed", events.poll(5, SECONDS));
      assertFalse(client.getIsConnected());

      // A soft disconnect ends the stream that the peer reads.
      client.connect("127.0.0.1", server.getLocalPort());
      try (Socket peer = server.accept()) {
        client.disconnect();
        assertEquals(-1, peer.getInputStream().read());
      }
      assertEquals("[connected, closed]", List.of(events.poll(5, SECONDS), events.poll(5, SECONDS)).toString());

      client.stopMessageLoop();
      loop.join(5000);
      assertFalse(loop.isAlive());
      assertTrue(events.isEmpty(), events.toString());
      client.release();
    }
  }

  @Test
  void failsWithoutAConnection() throws Exception {
    int port;
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = server.getLocalPort();
    }
    LlpClient client = new LlpClient();
    ChameleonException e = assertThrows(ChameleonException.class, () -> client.connect("127.0.0.1", port));
    assertEquals("127.0.0.1", e.getParameter("Host"));
    assertEquals(String.valueOf(port), e.getParameter("Port"));
    assertThrows(ChameleonException.class, () -> client.transmitMessage("MSH"));
    client.hardDisconnect();

    LlpConnection connection = new LlpConnection();
    assertThrows(ChameleonException.class, () -> connection.transmitMessage("MSH"));
    assertEquals("", connection.getRemoteIpAddressAsString());
    connection.release();
  }
}
