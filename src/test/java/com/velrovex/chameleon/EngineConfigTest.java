/*
 * Checks DynamicEngine loading a line-based config file: what it holds, the Log line it writes,
 * the Config delimiters, and the File, Line and Index parameters that failures carry. Each test
 * writes its files into a fresh temporary directory.
 */
package com.velrovex.chameleon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineConfigTest {

  @TempDir
  Path dir;

  /**
   * Writes the text and returns the file's path as a string, ready for engine.load.
   */
  private String write(String name, String text) throws Exception {
    return Files.writeString(dir.resolve(name), text).toString();
  }

  @Test
  void loadsAConfigFileAndAnswersWhatItHolds() throws Exception {
    // Two config lines; three message lines giving a name, an identifier and segment names; and
    // ack and ignore lines that name messages.
    String file = write("adt.cfg", "# test\nconfig HL7\nconfig OUT\n\n"
        + "message ADT_A01 ADT^A01 MSH EVN PID PV1\nmessage ACK ACK MSH MSA\nmessage NUL NUL MSH\n"
        + "ack ACK\nignore NUL\n");
    List<String> lines = new ArrayList<>();
    DynamicEngine engine = new DynamicEngine();
    engine.addLog(new Log() {
      public void println(String line) {
        lines.add(line);
      }
    });
    engine.load(file);
    // A load writes exactly one log line, with the config and message counts.
    assertEquals(List.of("Loaded " + file + ": 2 configs, 3 messages"), lines);
    assertEquals(2, engine.countOfConfig());
    assertEquals("OUT", engine.configName(1));
    assertEquals(3, engine.countOfMessage());
    assertEquals("ADT_A01", engine.messageName(0));
    // The identifier ADT^A01 counts as two identities, the second being A01.
    assertEquals(2, engine.countOfMessageIdentifier(0));
    assertEquals("A01", engine.messageIdentity(0, 1));
    // ack and ignore resolve to positions in the message list: ACK is second and NUL third.
    assertEquals(1, engine.ackMessageIndex());
    assertEquals(2, engine.ignoreMessageIndex());
    assertEquals(1, engine.majorVersion());

    engine.setOutConfigIndex(1);
    assertEquals(1, engine.outConfigIndex());
    assertEquals(0, engine.currentConfigIndex());
    Config config = engine.config();
    assertEquals(4, config.countOfDelimiter());
    assertEquals('|', config.getDelimiterChar(1));
    config.setDelimiterChar(1, '#');
    config.setEscapeCharacter('!');
    // Changes made through a Config outlive its release and show in a fresh config().
    config.release();
    assertEquals('#', engine.config().getDelimiterChar(1));
    assertEquals('!', engine.config().getEscapeCharacter());

    // A new load replaces the old one and sets the config indexes back to 0.
    engine.load(write("one.cfg", "config ONE\n"));
    assertEquals(1, engine.countOfConfig());
    assertEquals(0, engine.outConfigIndex());
    assertEquals(-1, engine.ackMessageIndex());
    // The reloaded config has the '|' delimiter again, not the earlier '#'.
    assertEquals('|', engine.config().getDelimiterChar(1));
    engine.release();
  }

  @Test
  void failuresNameWhatWentWrong() throws Exception {
    DynamicEngine engine = new DynamicEngine();
    // Before any load there is no config 0.
    assertEquals("0", assertThrows(ChameleonException.class, engine::config).getParameter("Index"));

    String missing = dir.resolve("missing.cfg").toString();
    ChameleonException e = assertThrows(ChameleonException.class, () -> engine.load(missing));
    assertEquals(missing, e.getParameter("File"));
    assertTrue(e.getMessage().contains("Cannot read"), e.getMessage());

    e = assertThrows(ChameleonException.class, () -> engine.load(write("bad.cfg", "config A\nmessage X X MSH\nacks X\n")));
    assertEquals("3", e.getParameter("Line"));
    assertEquals(2, e.countOfParameter());
    e = assertThrows(ChameleonException.class, () -> engine.load(write("ack.cfg", "config A\nack NONE\n")));
    assertEquals("2", e.getParameter("Line"));
    // An ack naming an undefined message reports its Line but no Index.
    assertEquals(null, e.getParameter("Index"));

    engine.load(write("ok.cfg", "config A\nmessage X X MSH\n"));
    // Message X has one identity, so index 1 is out of range, and Index is the first parameter
    // key.
    e = assertThrows(ChameleonException.class, () -> engine.messageIdentity(0, 1));
    assertEquals("Index", e.getParameterKey(0));
    assertEquals("1", e.getParameter("Index"));
    assertEquals("-1", assertThrows(ChameleonException.class, () -> engine.setCurrentConfigIndex(-1)).getParameter("Index"));
    assertEquals("5", assertThrows(ChameleonException.class, () -> engine.config().getDelimiterChar(5)).getParameter("Index"));
  }
}
