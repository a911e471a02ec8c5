package com.velrovex.chameleon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineMessageTest {

  static final String ADT = "MSH|^~\\&|LAB|HOSP|ADT|WARD|20240101||ADT^A01|MSG1|P|2.5\rPID|||123||DOE^JOHN\r";
  static final String XML = "<ADT_A01><MSH><MSH.1>|</MSH.1><MSH.2>^~\\&amp;</MSH.2><MSH.3>LAB</MSH.3>"
      + "<MSH.9>ADT^A01</MSH.9></MSH><PID><PID.3>123</PID.3><PID.5>DOE^JOHN</PID.5></PID></ADT_A01>";

  @TempDir
  Path dir;
  DynamicEngine engine;

  @BeforeEach
  void load() throws Exception {
    engine = new DynamicEngine();
    engine.load(Files.writeString(dir.resolve("adt.cfg"), "config HL7\nconfig OUT\n"
        + "message ADT_A01 ADT^A01 MSH EVN PID PV1\nmessage ACK ACK MSH MSA\nack ACK\n").toString());
  }

  @Test
  void parsesAMessageIntoATableAndGeneratesItBack() throws Exception {
    Table table = new Table();
    assertEquals(0, engine.parseMessageDynamically(ADT, table));
    assertEquals(ADT, engine.generate(table, 0));
    // A delimiter changed through config() is what the next generate writes.
    engine.config().setDelimiterChar(1, '#');
    assertEquals(ADT.replace('|', '#'), engine.generate(table, 0));
    ChameleonException e = assertThrows(ChameleonException.class, () -> engine.generate(table, 1));
    assertEquals("ACK", e.getParameter("Message"));
    assertEquals("2", assertThrows(ChameleonException.class, () -> engine.generate(table, 2)).getParameter("Index"));
    table.release();
  }

  @Test
  void createsAnEmptyMessageTable() throws Exception {
    Table table = new Table();
    engine.createEmptyMessageTable(table, 0);
    assertEquals("MSH|^~\\&|||||||ADT^A01\rEVN\rPID\rPV1\r", engine.generate(table, 0));
  }

  @Test
  void rejectsWhatNoDefinitionOrGrammarAllows() throws Exception {
    Table table = new Table();
    ChameleonException e = assertThrows(ChameleonException.class,
        () -> engine.parseMessageDynamically("MSH|^~\\&|LAB||||||ADT^A99\r", table));
    assertEquals("ADT^A99", e.getParameter("Identifier"));
    e = assertThrows(ChameleonException.class, () -> engine.parseMessageDynamically("PID|||1\r", table));
    assertEquals("", e.getParameter("Identifier"));

    String withZ = ADT + "ZZZ|1\r";
    assertEquals(0, engine.parseMessageDynamically(withZ, table));
    engine.setRejectBadSegmentGrammar(true);
    e = assertThrows(ChameleonException.class, () -> engine.parseMessageDynamically(withZ, table));
    assertEquals("ZZZ", e.getParameter("Segment"));
    assertEquals("ADT_A01", e.getParameter("Message"));
    assertEquals(0, engine.parseMessageDynamically(ADT, table));
  }

  @Test
  void translatesBetweenMessagesAndXml() throws Exception {
    String message = "MSH|^~\\&|LAB||||||ADT^A01\rPID|||123||DOE^JOHN\r";
    assertEquals(XML, engine.translateMessageToXml(message));
    assertEquals(message, engine.translateXmlToMessage(XML));
    assertEquals(XML, engine.translateRailtrackHl7ToXmlHl7(message));
    assertEquals(message, engine.translateXmlHl7ToRailtrackHl7("<ADT_A01>\n " + XML.substring(9)));
    assertThrows(ChameleonException.class, () -> engine.translateXmlToMessage("<ACK><MSH><X>1</X></MSH></ACK>"));
    ChameleonException e = assertThrows(ChameleonException.class, () -> engine.translateXmlToMessage("<ORU></ORU>"));
    assertEquals("ORU", e.getParameter("Message"));
  }

  @Test
  void ediTranslationsReturnWhetherTheySucceed() {
    StringBuffer buffer = new StringBuffer("old");
    assertTrue(engine.translateEdiToXmlWithReturnCode("MSH|^~\\&|LAB||||||ADT^A01\rPID|||123||DOE^JOHN\r", buffer));
    assertEquals(XML, buffer.toString());
    assertTrue(engine.translateXmlToEdiWithReturnCode(buffer.toString(), buffer));
    assertFalse(engine.translateEdiToXmlWithReturnCode("MSH|^~\\&|LAB||||||ORU^R01\r", buffer));
    assertTrue(buffer.toString().contains("ORU^R01"), buffer.toString());
    assertFalse(engine.translateXmlToEdiWithReturnCode("<ADT_A01>", buffer));
  }

  @Test
  void transformsBetweenTheInAndOutConfigs() throws Exception {
    Config first = engine.config();
    engine.setCurrentConfigIndex(1);
    engine.config().setDelimiterChar(1, '#');
    engine.config().setDelimiterChar(0, '\n');
    engine.setOutConfigIndex(1);
    engine.setPythonKeyValuePair("key", "value");
    assertEquals(ADT.replace('|', '#').replace('\r', '\n'), engine.transformMessage(ADT, 0, 0));
    assertEquals("Message", assertThrows(ChameleonException.class, () -> engine.transformMessage(ADT, 0, 1)).getParameterKey(0));
    assertEquals('|', first.getDelimiterChar(1));
  }

  @Test
  void acknowledgesAMessage() throws Exception {
    String ack = engine.generateAckFromMessage(ADT);
    assertTrue(ack.matches("MSH\\|\\^~\\\\&\\|ADT\\|WARD\\|LAB\\|HOSP\\|\\d{14}\\|\\|ACK\\|MSG1\\|P\\|2\\.5\rMSA\\|AA\\|MSG1\r"), ack);
    assertThrows(ChameleonException.class, () -> engine.generateAckFromMessage("PID|1\r"));
  }

  @Test
  void generatesSchemasThatTheXmlValidatesAgainst() throws Exception {
    engine.generateSchema(dir.toString());
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(dir.resolve("ADT_A01.xsd").toFile())
        .newValidator().validate(new StreamSource(new StringReader(engine.translateMessageToXml(ADT))));
    String missing = dir.resolve("none").toString();
    assertEquals(missing, assertThrows(ChameleonException.class, () -> engine.generateSchema(missing)).getParameter("Directory"));
  }

  @Test
  void makesControlCharactersPrintable() throws Exception {
    assertEquals("A<CR><LF><TAB><VT><FS><1F>é", engine.makeMessagePrintable("A\r\n\t\u000b\u001c\u001fé"));
  }
}
