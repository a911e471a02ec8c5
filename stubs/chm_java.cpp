/*
 * Stand-in for the native library chm_java, which cannot be had. It is this project's own small
 * C++17 code against the JDK's jni.h, not the real engine, and implements only the natives that
 * the Java classes call. Handles are pointers to the objects below, passed as jlong: Create makes
 * an object with no reference, AddRef and Release count references, and an object is freed when
 * its count falls to 0. A failure is thrown inside as an Error and reaches Java as a
 * ChameleonException built on that error object.
 *
 * The engine reads config files in a plain-text format of its own, one entry a line (blank lines
 * and lines that start with # are skipped, words are split on spaces):
 *   config NAME                          a configuration with the default delimiters
 *   message NAME IDENTIFIER SEGMENT...   a message, identified by MSH-9, with its grammar
 *   ack NAME / ignore NAME               the ack and ignore messages, defined above
 *
 * The LLP client does its work over real TCP sockets. LlpClient.makeMessagePrintable gives the
 * engine's printable text: the stand-in does not use its narrow and format arguments.
 */
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <cctype>
#include <cerrno>
#include <cstdio>
#include <cmath>
#include <cstdlib>
#include <cstring>
#include <ctime>
#include <filesystem>
#include <fstream>
#include <map>
#include <mutex>
#include <set>
#include <sstream>
#include <string>
#include <utility>
#include <vector>

#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

namespace {

struct Object {
  std::atomic<int> refs{0};
  virtual ~Object() {}
};

// An error: a message plus named parameters, in the order they were given.
struct Error : Object {
  std::string message;
  std::vector<std::pair<std::string, std::string>> parameters;
};

// A message table: the index of the message it holds (-1 for none) and its segments, each a list
// of field texts in which element 0 is the segment's name and element n is field n.
using Segments = std::vector<std::vector<std::string>>;

struct Table : Object {
  int message = -1;
  Segments segments;
};

// A configuration: its name, delimiters (0 segment, 1 field, 2 component, 3 subcomponent) and
// escape and repeat characters. A config is never freed: its Config's release may come from
// finalize after its engine is gone, so a config outlives both.
struct Config : Object {
  std::string name;
  int delimiters[4] = {'\r', '|', '^', '&'};
  int escape = '\\';
  int repeat = '~';
};

// A message definition: its name, its identifier (MSH-9) and that identifier's components, and
// its grammar, the segment names in order.
struct Message {
  std::string name, identifier;
  std::vector<std::string> identifiers, grammar;
};

// What a config file holds.
struct Definitions {
  std::vector<Config*> configs;
  std::vector<Message> messages;
  int ack = -1, ignore = -1;
};

struct Engine : Object, Definitions {
  jobject listener = nullptr;
  int current = 0, in = 0, out = 0;
  bool rejectBadSegmentGrammar = false;
  // Kept for the Python filters, which the stand-in does not run.
  std::map<std::string, std::string> pythonPairs;
};

// A date-time: a value in DblDate's form (days since 1899-12-30, the fraction the time of day),
// a zone kept as given, and whether it is null.
struct DateTime : Object {
  double value = 0;
  short zone = 0;
  bool isNull = true;
};

// The licence: it stands for a licence server that can't be had, and always refuses.
struct License : Object {
  std::string proxy;
};

// The stand-in's own translation locales; the current one is an index into them.
const std::vector<std::string> translationLocales = {"en_US", "de_DE", "fr_FR"};
std::atomic<int> currentTranslationLocale{0};

// An LLP client: its socket (-1 when not connected), its blocks, what it has received that is not
// yet delivered, and the global reference to its LlpClient, to which events go. Every client is in
// the set that the message loop waits on; clientsLock guards them all.
struct Client;
std::recursive_mutex clientsLock;
using Lock = std::lock_guard<std::recursive_mutex>;
std::set<Client*> clients;
std::atomic<bool> stopRequested{false};

struct Client : Object {
  int socket = -1;
  std::string header = "\x0b", trailer = "\x1c\r", received;
  jobject listener = nullptr;

  Client() {
    Lock lock(clientsLock);
    clients.insert(this);
  }
  ~Client() {
    Lock lock(clientsLock);
    clients.erase(this);
  }
};

// An event for a private method of LlpClient; collected under the lock, delivered after it.
struct Kind {
  const char *method, *signature;
};
const Kind Connected{"connected", "()V"}, Closed{"closed", "()V"},
    MessageReceived{"messageReceived", "(Ljava/lang/String;)V"}, DataIgnored{"dataIgnored", "(Ljava/lang/String;)V"},
    ErrorReceived{"errorReceived", "(Ljava/lang/String;I)V"};
struct Event {
  jobject client;
  Kind kind;
  std::string text;
  int recommendation;
};

template <class T> T* from(jlong handle) { return reinterpret_cast<T*>(handle); }
jlong handleOf(Object* object) { return reinterpret_cast<jlong>(object); }
void addRef(jlong handle) { from<Object>(handle)->refs++; }
void release(jlong handle) {
  Object* object = from<Object>(handle);
  if (--object->refs <= 0) delete object;
}

[[noreturn]] void fail(const std::string& message,
                       std::vector<std::pair<std::string, std::string>> parameters = {}) {
  Error* error = new Error;
  error->message = message;
  error->parameters = std::move(parameters);
  throw error;
}

// Java strings travel as UTF-8 bytes, converted by java.lang.String itself.
std::string text(JNIEnv* env, jstring value) {
  if (!value) return "";
  jclass stringClass = env->FindClass("java/lang/String");
  jmethodID getBytes = env->GetMethodID(stringClass, "getBytes", "(Ljava/lang/String;)[B");
  jbyteArray bytes = (jbyteArray)env->CallObjectMethod(value, getBytes, env->NewStringUTF("UTF-8"));
  std::string result(env->GetArrayLength(bytes), '\0');
  env->GetByteArrayRegion(bytes, 0, (jsize)result.size(), reinterpret_cast<jbyte*>(&result[0]));
  return result;
}

jstring jtext(JNIEnv* env, const std::string& value) {
  jbyteArray bytes = env->NewByteArray((jsize)value.size());
  env->SetByteArrayRegion(bytes, 0, (jsize)value.size(), reinterpret_cast<const jbyte*>(value.data()));
  jclass stringClass = env->FindClass("java/lang/String");
  jmethodID init = env->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
  return (jstring)env->NewObject(stringClass, init, bytes, env->NewStringUTF("UTF-8"));
}

// Runs a native's body; an Error thrown in it becomes a ChameleonException thrown in Java.
template <class R, class F> R guard(JNIEnv* env, F body) {
  try {
    return body();
  } catch (Error* error) {
    jclass exceptionClass = env->FindClass("com/velrovex/chameleon/ChameleonException");
    jmethodID init = env->GetMethodID(exceptionClass, "<init>", "(J)V");
    jobject exception = env->NewObject(exceptionClass, init, handleOf(error));
    if (exception) env->Throw((jthrowable)exception);
    return R();
  }
}

// Throws an Error with parameter Index unless 0 <= index < count.
int checkIndex(jint index, size_t count) {
  if (index < 0 || index >= (jint)count)
    fail("Index " + std::to_string(index) + " is out of range", {{"Index", std::to_string(index)}});
  return index;
}

std::vector<std::string> split(const std::string& value, char delimiter) {
  std::vector<std::string> parts;
  size_t start = 0, end;
  while ((end = value.find(delimiter, start)) != std::string::npos) {
    parts.push_back(value.substr(start, end - start));
    start = end + 1;
  }
  parts.push_back(value.substr(start));
  return parts;
}

int messageNamed(const Definitions& definitions, const std::string& name) {
  for (size_t i = 0; i < definitions.messages.size(); i++)
    if (definitions.messages[i].name == name) return (int)i;
  return -1;
}

// Reads a config file in the stand-in's own format (see the README): one entry a line,
// "config NAME", "message NAME IDENTIFIER SEGMENT...", "ack NAME" or "ignore NAME".
Definitions readConfigFile(const std::string& file) {
  std::ifstream in(file);
  if (!in) fail("Cannot read the config file " + file, {{"File", file}});
  Definitions definitions;
  std::string line;
  for (int number = 1; std::getline(in, line); number++) {
    std::istringstream words(line);
    std::vector<std::string> word;
    for (std::string w; words >> w;) word.push_back(w);
    if (word.empty() || word[0][0] == '#') continue;
    if (word[0] == "config" && word.size() == 2) {
      Config* config = new Config;
      config->name = word[1];
      definitions.configs.push_back(config);
    } else if (word[0] == "message" && word.size() >= 3) {
      definitions.messages.push_back({word[1], word[2], split(word[2], '^'), {word.begin() + 3, word.end()}});
    } else if ((word[0] == "ack" || word[0] == "ignore") && word.size() == 2 &&
               messageNamed(definitions, word[1]) >= 0) {
      (word[0] == "ack" ? definitions.ack : definitions.ignore) = messageNamed(definitions, word[1]);
    } else {
      fail("Bad line " + std::to_string(number) + " in the config file " + file + ": " + line,
           {{"File", file}, {"Line", std::to_string(number)}});
    }
  }
  return definitions;
}

Config& configAt(Engine* engine, int index) { return *engine->configs[checkIndex(index, engine->configs.size())]; }

Config& currentConfig(Engine* engine) { return configAt(engine, engine->current); }

const Message& messageAt(Engine* engine, int index) { return engine->messages[checkIndex(index, engine->messages.size())]; }

// Splits a message on the config's segment and field delimiters, dropping an empty last segment.
// In MSH, field 1 is the field delimiter itself, so the encoding characters are field 2.
Segments segmentsOf(const std::string& message, const Config& config) {
  std::vector<std::string> lines = split(message, (char)config.delimiters[0]);
  if (lines.back().empty()) lines.pop_back();
  Segments segments;
  for (auto& line : lines) {
    segments.push_back(split(line, (char)config.delimiters[1]));
    if (segments.back()[0] == "MSH") segments.back().insert(segments.back().begin() + 1, line.substr(3, 1));
  }
  return segments;
}

const std::vector<std::string>* mshOf(const Segments& segments) {
  for (auto& segment : segments)
    if (segment[0] == "MSH") return &segment;
  return nullptr;
}

std::string field(const std::vector<std::string>& segment, size_t number) {
  return number < segment.size() ? segment[number] : "";
}

std::string encodingCharacters(const Config& config) {
  return {(char)config.delimiters[2], (char)config.repeat, (char)config.escape, (char)config.delimiters[3]};
}

// Writes segments with the config's delimiters, MSH-1 and MSH-2 taken from the config.
std::string write(const Segments& segments, const Config& config) {
  std::string message;
  char delimiter = (char)config.delimiters[1];
  for (auto& segment : segments) {
    message += segment[0];
    size_t number = 1;
    if (segment[0] == "MSH") {
      message += delimiter + encodingCharacters(config);
      number = 3;
    }
    for (; number < segment.size(); number++) message += delimiter + segment[number];
    message += (char)config.delimiters[0];
  }
  return message;
}

// Fills the table with the message and returns the index of its definition: the first whose
// identifiers equal the first components of MSH-9.
int parse(Engine* engine, const Config& config, const std::string& message, Table& table) {
  Segments segments = segmentsOf(message, config);
  const std::vector<std::string>* msh = mshOf(segments);
  std::string identifier = msh ? field(*msh, 9) : "";
  std::vector<std::string> components = split(identifier, (char)config.delimiters[2]);
  for (size_t index = 0; msh && index < engine->messages.size(); index++) {
    const Message& definition = engine->messages[index];
    if (definition.identifiers.size() > components.size() ||
        !std::equal(definition.identifiers.begin(), definition.identifiers.end(), components.begin()))
      continue;
    for (auto& segment : segments)
      if (engine->rejectBadSegmentGrammar &&
          std::find(definition.grammar.begin(), definition.grammar.end(), segment[0]) == definition.grammar.end())
        fail("Segment " + segment[0] + " is not in the grammar of " + definition.name,
             {{"Segment", segment[0]}, {"Message", definition.name}});
    table.message = (int)index;
    table.segments = segments;
    return (int)index;
  }
  fail("No message definition matches the message type '" + identifier + "'", {{"Identifier", identifier}});
}

std::string generate(Engine* engine, const Config& config, int index, const Table& table) {
  const Message& definition = messageAt(engine, index);
  if (table.message != index)
    fail("The table does not hold a " + definition.name + " message", {{"Message", definition.name}});
  return write(table.segments, config);
}

std::string escapeXml(const std::string& value) {
  std::string escaped;
  for (char c : value) escaped += c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : std::string(1, c);
  return escaped;
}

std::string unescapeXml(std::string value) {
  for (auto [entity, c] : {std::pair{"&lt;", '<'}, {"&gt;", '>'}, {"&amp;", '&'}})
    for (size_t at = 0; (at = value.find(entity, at)) != std::string::npos; at++)
      value.replace(at, std::char_traits<char>::length(entity), 1, c);
  return value;
}

// <MESSAGE><SEG><SEG.n>field</SEG.n>...</SEG>...</MESSAGE>, with the non-empty fields only.
std::string messageToXml(Engine* engine, const std::string& message) {
  Table table;
  parse(engine, currentConfig(engine), message, table);
  const std::string& name = engine->messages[table.message].name;
  std::string xml = "<" + name + ">";
  for (auto& segment : table.segments) {
    xml += "<" + segment[0] + ">";
    for (size_t number = 1; number < segment.size(); number++) {
      std::string tag = segment[0] + "." + std::to_string(number);
      if (!segment[number].empty()) xml += "<" + tag + ">" + escapeXml(segment[number]) + "</" + tag + ">";
    }
    xml += "</" + segment[0] + ">";
  }
  return xml + "</" + name + ">";
}

// Reads the XML that messageToXml writes; white space between elements is skipped.
struct XmlReader {
  const std::string& xml;
  size_t at = 0;

  [[noreturn]] void bad() {
    fail("The XML is not in the form of a message (at offset " + std::to_string(at) + ")");
  }
  bool closing() {
    while (at < xml.size() && std::isspace((unsigned char)xml[at])) at++;
    return xml.compare(at, 2, "</") == 0;
  }
  std::string open() {
    if (closing() || at >= xml.size() || xml[at] != '<') bad();
    size_t end = xml.find('>', at);
    if (end == std::string::npos) bad();
    std::string name = xml.substr(at + 1, end - at - 1);
    at = end + 1;
    return name;
  }
  void close(const std::string& name) {
    std::string tag = "</" + name + ">";
    if (!closing() || xml.compare(at, tag.size(), tag) != 0) bad();
    at += tag.size();
  }
  std::string content() {
    size_t end = xml.find('<', at);
    if (end == std::string::npos) bad();
    std::string value = xml.substr(at, end - at);
    at = end;
    return unescapeXml(value);
  }
};

std::string xmlToMessage(Engine* engine, const std::string& xml) {
  XmlReader reader{xml};
  std::string root = reader.open();
  Table table;
  table.message = messageNamed(*engine, root);
  if (table.message < 0) fail("No loaded message is named " + root, {{"Message", root}});
  while (!reader.closing()) {
    std::vector<std::string> fields{reader.open()};
    std::string prefix = fields[0] + ".";
    while (!reader.closing()) {
      std::string tag = reader.open();
      int number = tag.compare(0, prefix.size(), prefix) == 0 ? std::atoi(tag.c_str() + prefix.size()) : 0;
      if (number < 1) reader.bad();
      if (fields.size() <= (size_t)number) fields.resize(number + 1);
      fields[number] = reader.content();
      reader.close(tag);
    }
    reader.close(fields[0]);
    table.segments.push_back(fields);
  }
  reader.close(root);
  if (reader.closing() || reader.at != xml.size()) reader.bad();
  return generate(engine, currentConfig(engine), table.message, table);
}

// Runs a translation: its text and true, or the error's text and false.
template <class F> std::pair<std::string, bool> attempt(F translation) {
  try {
    return {translation(), true};
  } catch (Error* error) {
    std::string message = error->message;
    delete error;
    return {message, false};
  }
}

std::string ackOf(Engine* engine, const std::string& message) {
  const Config& config = currentConfig(engine);
  Segments segments = segmentsOf(message, config);
  const std::vector<std::string>* msh = mshOf(segments);
  if (!msh) fail("The message has no MSH segment");
  auto f = [&](size_t number) { return field(*msh, number); };
  char now[16];
  std::time_t time = std::time(nullptr);
  std::tm local;
  std::strftime(now, sizeof now, "%Y%m%d%H%M%S", localtime_r(&time, &local));
  std::string ack = engine->ack >= 0 ? engine->messages[engine->ack].identifier : "ACK";
  return write({{"MSH", "", "", f(5), f(6), f(3), f(4), now, "", ack, f(10), f(11), f(12)}, {"MSA", "AA", f(10)}}, config);
}

// Writes NAME.xsd for each message: its root holds its grammar's segments in order, each optional
// and repeatable, with open content.
void writeSchemas(Engine* engine, const std::string& directory) {
  if (!std::filesystem::is_directory(directory))
    fail("There is no directory " + directory, {{"Directory", directory}});
  for (auto& message : engine->messages) {
    std::ofstream out(std::filesystem::path(directory) / (message.name + ".xsd"));
    out << "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        << "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
        << "  <xs:complexType name=\"segment\"><xs:sequence>"
        << "<xs:any processContents=\"skip\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
        << "</xs:sequence></xs:complexType>\n"
        << "  <xs:element name=\"" << message.name << "\"><xs:complexType><xs:sequence>\n";
    for (auto& segment : message.grammar)
      out << "    <xs:element name=\"" << segment << "\" type=\"segment\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n";
    out << "  </xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n";
    if (!out) fail("Cannot write " + message.name + ".xsd in " + directory, {{"Directory", directory}});
  }
}

// Control characters as <CR>, <LF>, <TAB>, <VT>, <FS> or two hex digits.
std::string printable(const std::string& message) {
  std::string result;
  for (unsigned char c : message) {
    char hex[8];
    std::snprintf(hex, sizeof hex, "<%02X>", c);
    result += c >= 0x20 ? std::string(1, (char)c)
              : c == '\r' ? "<CR>" : c == '\n' ? "<LF>" : c == '\t' ? "<TAB>" : c == 0x0b ? "<VT>" : c == 0x1c ? "<FS>" : hex;
  }
  return result;
}

// Writes the value with the pattern letters yyyy, yy, MM, dd, HH, mm and ss; every other
// character stays as it is.
std::string formatDate(double value, const std::string& pattern) {
  long long days = (long long)value;
  long long seconds = std::llround(std::fabs(value - days) * 86400.);
  if (seconds >= 86400) {
    seconds -= 86400;
    days += value < 0 ? -1 : 1;
  }
  // The civil date of a day count (from 1970-01-01 after the shift), in 400-year eras.
  long long z = days - 25569 + 719468;
  long long era = (z >= 0 ? z : z - 146096) / 146097;
  long long dayOfEra = z - era * 146097;
  long long yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
  long long dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
  long long shiftedMonth = (5 * dayOfYear + 2) / 153;
  long long day = dayOfYear - (153 * shiftedMonth + 2) / 5 + 1;
  long long month = shiftedMonth < 10 ? shiftedMonth + 3 : shiftedMonth - 9;
  long long year = yearOfEra + era * 400 + (month <= 2);
  const std::pair<const char*, long long> fields[] = {{"yyyy", year}, {"yy", year % 100}, {"MM", month}, {"dd", day},
                                                      {"HH", seconds / 3600}, {"mm", seconds / 60 % 60}, {"ss", seconds % 60}};
  std::string result;
  for (size_t at = 0; at < pattern.size();) {
    size_t before = at;
    for (auto [letters, number] : fields) {
      size_t length = std::strlen(letters);
      if (pattern.compare(at, length, letters) == 0) {
        char digits[24];
        std::snprintf(digits, sizeof digits, "%0*lld", (int)length, number);
        result += digits;
        at += length;
        break;
      }
    }
    if (at == before) result += pattern[at++];
  }
  return result;
}

void push(JNIEnv* env, std::vector<Event>& events, Client* client, Kind kind, const std::string& text = "",
          int recommendation = 0) {
  if (client->listener) events.push_back({env->NewLocalRef(client->listener), kind, text, recommendation});
}

// Calls each event's method; a Java exception stops the delivery of the rest.
void deliver(JNIEnv* env, std::vector<Event>& events) {
  jclass type = env->FindClass("com/velrovex/chameleon/LlpClient");
  for (auto& event : events) {
    if (!env->ExceptionCheck() && env->PushLocalFrame(8) == 0) {
      env->CallVoidMethod(event.client, env->GetMethodID(type, event.kind.method, event.kind.signature),
                          jtext(env, event.text), (jint)event.recommendation);
      env->PopLocalFrame(nullptr);
    }
    env->DeleteLocalRef(event.client);
  }
  env->DeleteLocalRef(type);
}

void closeSocket(Client* client, bool hard) {
  linger reset{1, 0};
  if (hard) setsockopt(client->socket, SOL_SOCKET, SO_LINGER, &reset, sizeof reset);
  else shutdown(client->socket, SHUT_RDWR);
  close(client->socket);
  client->socket = -1;
  client->received.clear();
}

// Takes each complete message between a header and a trailer block out of what was received, and
// the bytes that stand outside a frame.
void takeFrames(JNIEnv* env, Client* client, std::vector<Event>& events) {
  std::string& received = client->received;
  while (!received.empty()) {
    size_t start = received.find(client->header);
    if (start != 0) {
      start = std::min(start, received.size());
      push(env, events, client, DataIgnored, received.substr(0, start));
      received.erase(0, start);
      continue;
    }
    size_t end = received.find(client->trailer, client->header.size());
    if (end == std::string::npos) return;
    push(env, events, client, MessageReceived, received.substr(client->header.size(), end - client->header.size()));
    received.erase(0, end + client->trailer.size());
  }
}

void disconnect(JNIEnv* env, jlong handle, bool hard) {
  std::vector<Event> events;
  {
    Lock lock(clientsLock);
    Client* client = from<Client>(handle);
    if (client->socket < 0) return;
    closeSocket(client, hard);
    push(env, events, client, Closed);
  }
  deliver(env, events);
}

}  // namespace

#define NATIVE(R, CLASS, NAME) extern "C" JNIEXPORT R JNICALL Java_com_velrovex_chameleon_##CLASS##_##NAME

// ChameleonException

NATIVE(jlong, ChameleonException, CHMchameleonExceptionCreate)(JNIEnv* env, jobject, jstring message) {
  Error* error = new Error;
  error->message = text(env, message);
  return handleOf(error);
}

NATIVE(jstring, ChameleonException, CHMchameleonExceptionGetMessage)(JNIEnv* env, jobject, jlong error) {
  return jtext(env, from<Error>(error)->message);
}

NATIVE(void, ChameleonException, CHMchameleonExceptionAddRef)(JNIEnv*, jobject, jlong error) { addRef(error); }

NATIVE(void, ChameleonException, CHMchameleonExceptionRelease)(JNIEnv*, jobject, jlong error) { release(error); }

NATIVE(jstring, ChameleonException, CHMchameleonExceptionGetParameter)(JNIEnv* env, jobject, jlong error, jstring name) {
  std::string key = text(env, name);
  for (auto& parameter : from<Error>(error)->parameters)
    if (parameter.first == key) return jtext(env, parameter.second);
  return nullptr;
}

NATIVE(jint, ChameleonException, CHMchameleonExceptionGetCountOfParameter)(JNIEnv*, jobject, jlong error) {
  return (jint)from<Error>(error)->parameters.size();
}

NATIVE(jstring, ChameleonException, CHMchameleonExceptionGetKey)(JNIEnv* env, jobject, jlong error, jint index) {
  auto& parameters = from<Error>(error)->parameters;
  if (index < 0 || index >= (jint)parameters.size()) return nullptr;
  return jtext(env, parameters[index].first);
}

// Table

NATIVE(jlong, Table, CHMtableCreate)(JNIEnv*, jobject) { return handleOf(new Table); }

NATIVE(void, Table, CHMtableAddRef)(JNIEnv*, jobject, jlong table) { addRef(table); }

NATIVE(void, Table, CHMtableRelease)(JNIEnv*, jobject, jlong table) { release(table); }

// Engine

NATIVE(jlong, Engine, CHMengineCreate)(JNIEnv*, jobject) { return handleOf(new Engine); }

// The listener is a global reference to the Engine object, through whose private log(String) the
// engine reports; CHMengineRelease gives it up.
NATIVE(jlong, Engine, CHMengineAddListener)(JNIEnv* env, jobject self, jlong engine) {
  return reinterpret_cast<jlong>(from<Engine>(engine)->listener = env->NewGlobalRef(self));
}

NATIVE(void, Engine, CHMengineAddRef)(JNIEnv*, jobject, jlong engine) { addRef(engine); }

NATIVE(void, Engine, CHMengineRelease)(JNIEnv* env, jobject, jlong engine, jlong event) {
  if (event) {
    env->DeleteGlobalRef(reinterpret_cast<jobject>(event));
    from<Engine>(engine)->listener = nullptr;
  }
  release(engine);
}

NATIVE(void, Engine, CHMengineLoad)(JNIEnv* env, jobject, jlong handle, jstring file) {
  guard<void>(env, [&] {
    Engine* engine = from<Engine>(handle);
    std::string name = text(env, file);
    static_cast<Definitions&>(*engine) = readConfigFile(name);
    engine->current = engine->in = engine->out = 0;
    if (engine->listener) {
      jmethodID log = env->GetMethodID(env->FindClass("com/velrovex/chameleon/Engine"), "log", "(Ljava/lang/String;)V");
      env->CallVoidMethod(engine->listener, log,
                          jtext(env, "Loaded " + name + ": " + std::to_string(engine->configs.size()) + " configs, " +
                                         std::to_string(engine->messages.size()) + " messages"));
    }
  });
}

NATIVE(jint, Engine, CHMengineGetMajorVersion)(JNIEnv*, jobject, jlong) { return 1; }
NATIVE(jint, Engine, CHMengineGetMinorVersion)(JNIEnv*, jobject, jlong) { return 0; }
NATIVE(jint, Engine, CHMengineGetBuildNumber)(JNIEnv*, jobject, jlong) { return 0; }

NATIVE(void, Engine, CHMengineSetRejectBadSegmentGrammarFlag)(JNIEnv*, jobject, jlong engine, jboolean reject) {
  from<Engine>(engine)->rejectBadSegmentGrammar = reject;
}

NATIVE(jint, Engine, CHMengineGetCountOfConfig)(JNIEnv*, jobject, jlong engine) {
  return (jint)from<Engine>(engine)->configs.size();
}

NATIVE(jstring, Engine, CHMengineGetNameOfConfig)(JNIEnv* env, jobject, jlong handle, jint index) {
  return guard<jstring>(env, [&] { return jtext(env, configAt(from<Engine>(handle), index).name); });
}

NATIVE(jlong, Engine, CHMengineConfigHandle)(JNIEnv* env, jobject, jlong handle) {
  return guard<jlong>(env, [&] { return handleOf(&currentConfig(from<Engine>(handle))); });
}

// The current, in and out config indexes.
#define CONFIG_INDEX(GET, SET, FIELD)                                                         \
  NATIVE(jint, Engine, GET)(JNIEnv*, jobject, jlong engine) { return from<Engine>(engine)->FIELD; } \
  NATIVE(void, Engine, SET)(JNIEnv * env, jobject, jlong handle, jint index) {                \
    guard<void>(env, [&] {                                                                    \
      Engine* engine = from<Engine>(handle);                                                  \
      engine->FIELD = checkIndex(index, engine->configs.size());                              \
    });                                                                                       \
  }
CONFIG_INDEX(CHMengineConfigIndex, CHMengineSetConfigIndex, current)
CONFIG_INDEX(CHMengineInConfigIndex, CHMengineSetInConfigIndex, in)
CONFIG_INDEX(CHMengineOutConfigIndex, CHMengineSetOutConfigIndex, out)

NATIVE(jint, Engine, CHMengineCountOfMessage)(JNIEnv*, jobject, jlong engine) {
  return (jint)from<Engine>(engine)->messages.size();
}

NATIVE(jstring, Engine, CHMengineMessageName)(JNIEnv* env, jobject, jlong handle, jint index) {
  return guard<jstring>(env, [&] { return jtext(env, messageAt(from<Engine>(handle), index).name); });
}

NATIVE(jint, Engine, CHMengineCountOfMessageIdentifier)(JNIEnv* env, jobject, jlong handle, jint index) {
  return guard<jint>(env, [&] { return (jint)messageAt(from<Engine>(handle), index).identifiers.size(); });
}

NATIVE(jstring, Engine, CHMengineMessageIdentifier)(JNIEnv* env, jobject, jlong handle, jint index, jint identity) {
  return guard<jstring>(env, [&] {
    auto& identifiers = messageAt(from<Engine>(handle), index).identifiers;
    return jtext(env, identifiers[checkIndex(identity, identifiers.size())]);
  });
}

NATIVE(jint, Engine, CHMengineAckMessageIndex)(JNIEnv*, jobject, jlong engine) { return from<Engine>(engine)->ack; }

NATIVE(jint, Engine, CHMengineIgnoreMessageIndex)(JNIEnv*, jobject, jlong engine) { return from<Engine>(engine)->ignore; }

NATIVE(jint, Engine, CHMengineParseMessage)(JNIEnv* env, jobject, jlong handle, jstring message, jlong table) {
  return guard<jint>(env, [&] {
    Engine* engine = from<Engine>(handle);
    return (jint)parse(engine, currentConfig(engine), text(env, message), *from<Table>(table));
  });
}

NATIVE(jstring, Engine, CHMengineGenerateMessage)(JNIEnv* env, jobject, jlong handle, jint index, jlong table) {
  return guard<jstring>(env, [&] {
    Engine* engine = from<Engine>(handle);
    return jtext(env, generate(engine, currentConfig(engine), index, *from<Table>(table)));
  });
}

// One segment per grammar entry, with its name only, but MSH with MSH-1, MSH-2 and MSH-9.
NATIVE(void, Engine, CHMengineCreateEmptyMessageTable)(JNIEnv* env, jobject, jlong handle, jint index, jlong tableHandle) {
  guard<void>(env, [&] {
    Engine* engine = from<Engine>(handle);
    const Message& message = messageAt(engine, index);
    const Config& config = currentConfig(engine);
    Table* table = from<Table>(tableHandle);
    table->message = index;
    table->segments.clear();
    for (auto& name : message.grammar)
      table->segments.push_back(name != "MSH" ? std::vector<std::string>{name}
                                              : std::vector<std::string>{name, std::string(1, (char)config.delimiters[1]),
                                                                         encodingCharacters(config), "", "", "", "", "", "",
                                                                         message.identifier});
  });
}

#define TRANSLATION(NAME, FUNCTION)                                                    \
  NATIVE(jstring, Engine, NAME)(JNIEnv * env, jobject, jlong engine, jstring document) { \
    return guard<jstring>(env, [&] { return jtext(env, FUNCTION(from<Engine>(engine), text(env, document))); }); \
  }
TRANSLATION(CHMengineTranslateMessageToXml, messageToXml)
TRANSLATION(CHMengineTranslateXmlToMessage, xmlToMessage)
TRANSLATION(CHMengineTranslateRailtrackHl7ToXmlHl7, messageToXml)
TRANSLATION(CHMengineTranslateXmlHl7ToRailtrackHl7, xmlToMessage)
TRANSLATION(CHMengineGenerateAckFromMessage, ackOf)

#define EDI_TRANSLATION(WITH_ERROR, WILL, FUNCTION)                                                     \
  NATIVE(jstring, Engine, WITH_ERROR)(JNIEnv * env, jobject, jlong engine, jstring document) {          \
    return jtext(env, attempt([&] { return FUNCTION(from<Engine>(engine), text(env, document)); }).first); \
  }                                                                                                     \
  NATIVE(jboolean, Engine, WILL)(JNIEnv * env, jobject, jlong engine, jstring document) {               \
    return attempt([&] { return FUNCTION(from<Engine>(engine), text(env, document)); }).second;         \
  }
EDI_TRANSLATION(CHMengineTranslateEdiToXmlWithErrorIfItFails, CHMengineWillEdiTranslateToXml, messageToXml)
EDI_TRANSLATION(CHMengineTranslateXmlToEdiWithErrorIfItFails, CHMengineWillXmlTranslateToEdi, xmlToMessage)

// Reads the message with the in config's delimiters and writes it with the out config's. The
// filter names a Python filter, which the stand-in does not run.
NATIVE(jstring, Engine, CHMengineTransformMessage)(JNIEnv* env, jobject, jlong handle, jstring message, jint, jint index) {
  return guard<jstring>(env, [&] {
    Engine* engine = from<Engine>(handle);
    Table table;
    parse(engine, configAt(engine, engine->in), text(env, message), table);
    return jtext(env, generate(engine, configAt(engine, engine->out), index, table));
  });
}

NATIVE(void, Engine, CHMengineSetPythonKeyValuePair)(JNIEnv* env, jobject, jlong engine, jstring key, jstring value) {
  from<Engine>(engine)->pythonPairs[text(env, key)] = text(env, value);
}

NATIVE(void, Engine, CHMengineGenerateSchema)(JNIEnv* env, jobject, jlong engine, jstring directory) {
  guard<void>(env, [&] { writeSchemas(from<Engine>(engine), text(env, directory)); });
}

NATIVE(jstring, Engine, CHMengineMakeMessagePrintable)(JNIEnv* env, jobject, jlong, jstring message) {
  return jtext(env, printable(text(env, message)));
}

// Config: its count is kept, but it is never freed (see struct Config).

NATIVE(void, Config, CHMconfigAddRef)(JNIEnv*, jobject, jlong config) { addRef(config); }

NATIVE(void, Config, CHMconfigRelease)(JNIEnv*, jobject, jlong config) { from<Config>(config)->refs--; }

NATIVE(jint, Config, CHMconfigCountOfDelimiter)(JNIEnv*, jobject, jlong) { return 4; }

NATIVE(void, Config, CHMconfigSetDelimiterChar)(JNIEnv* env, jobject, jlong config, jint index, jint value) {
  guard<void>(env, [&] { from<Config>(config)->delimiters[checkIndex(index, 4)] = value; });
}

NATIVE(jint, Config, CHMconfigGetDelimiterChar)(JNIEnv* env, jobject, jlong config, jint index) {
  return guard<jint>(env, [&] { return from<Config>(config)->delimiters[checkIndex(index, 4)]; });
}

NATIVE(void, Config, CHMconfigSetEscapeChar)(JNIEnv*, jobject, jlong config, jint value) { from<Config>(config)->escape = value; }

NATIVE(jint, Config, CHMconfigGetEscapeChar)(JNIEnv*, jobject, jlong config) { return from<Config>(config)->escape; }

NATIVE(void, Config, CHMconfigSetRepeatChar)(JNIEnv*, jobject, jlong config, jint value) { from<Config>(config)->repeat = value; }

NATIVE(jint, Config, CHMconfigGetRepeatChar)(JNIEnv*, jobject, jlong config) { return from<Config>(config)->repeat; }

// ChameleonDateTime

NATIVE(jlong, ChameleonDateTime, CHMdateTimeCreate)(JNIEnv*, jobject) { return handleOf(new DateTime); }

NATIVE(void, ChameleonDateTime, CHMdateTimeAddRef)(JNIEnv*, jobject, jlong dateTime) { addRef(dateTime); }

NATIVE(void, ChameleonDateTime, CHMdateTimeRelease)(JNIEnv*, jobject, jlong dateTime) { release(dateTime); }

NATIVE(jdouble, ChameleonDateTime, CHMdateTimeGetDATE)(JNIEnv*, jobject, jlong dateTime) { return from<DateTime>(dateTime)->value; }

NATIVE(void, ChameleonDateTime, CHMdateTimeSetDATE)(JNIEnv*, jobject, jlong handle, jdouble value) {
  DateTime* dateTime = from<DateTime>(handle);
  dateTime->value = value;
  dateTime->isNull = false;
}

NATIVE(jshort, ChameleonDateTime, CHMdateTimeGetZone)(JNIEnv*, jobject, jlong dateTime) { return from<DateTime>(dateTime)->zone; }

NATIVE(void, ChameleonDateTime, CHMdateTimeSetZone)(JNIEnv*, jobject, jlong dateTime, jshort zone) { from<DateTime>(dateTime)->zone = zone; }

NATIVE(jboolean, ChameleonDateTime, CHMdateTimeIsNull)(JNIEnv*, jobject, jlong dateTime) { return from<DateTime>(dateTime)->isNull; }

NATIVE(jstring, ChameleonDateTime, CHMdateTimeFormat)(JNIEnv* env, jobject, jlong handle, jstring pattern) {
  DateTime* dateTime = from<DateTime>(handle);
  return jtext(env, dateTime->isNull ? "" : formatDate(dateTime->value, text(env, pattern)));
}

// ChameleonEncoding

NATIVE(jlong, ChameleonEncoding, CHMchameleonEncodingCreate)(JNIEnv*, jobject) { return handleOf(new Object); }

NATIVE(void, ChameleonEncoding, CHMchameleonEncodingAddRef)(JNIEnv*, jobject, jlong encoding) { addRef(encoding); }

NATIVE(void, ChameleonEncoding, CHMchameleonEncodingRelease)(JNIEnv*, jobject, jlong encoding, jlong) { release(encoding); }

NATIVE(jstring, ChameleonEncoding, CHMchameleonEncodingGetCurrentTranslationLocale)(JNIEnv* env, jclass) {
  return jtext(env, translationLocales[currentTranslationLocale]);
}

NATIVE(void, ChameleonEncoding, CHMchameleonEncodingSetCurrentTranslationLocale)(JNIEnv* env, jclass, jstring value) {
  guard<void>(env, [&] {
    std::string locale = text(env, value);
    auto found = std::find(translationLocales.begin(), translationLocales.end(), locale);
    if (found == translationLocales.end()) fail("Unknown translation locale " + locale, {{"Locale", locale}});
    currentTranslationLocale = (int)(found - translationLocales.begin());
  });
}

NATIVE(jint, ChameleonEncoding, CHMchameleonEncodingCountOfTranslationLocale)(JNIEnv*, jclass) {
  return (jint)translationLocales.size();
}

NATIVE(jstring, ChameleonEncoding, CHMchameleonEncodingTranslationLocale)(JNIEnv* env, jclass, jint index) {
  return guard<jstring>(env, [&] { return jtext(env, translationLocales[checkIndex(index, translationLocales.size())]); });
}

// License: unlicensed, and every registration is refused.

NATIVE(jlong, License, CHMlicenseCreate)(JNIEnv*, jobject) { return handleOf(new License); }

NATIVE(void, License, CHMlicenseAddRef)(JNIEnv*, jobject, jlong license) { addRef(license); }

NATIVE(void, License, CHMlicenseRelease)(JNIEnv*, jobject, jlong license, jlong) { release(license); }

NATIVE(jboolean, License, CHMlicenseGetIsLicensed)(JNIEnv*, jobject, jlong) { return JNI_FALSE; }

NATIVE(jstring, License, CHMlicenseGetProxy)(JNIEnv* env, jobject, jlong license) { return jtext(env, from<License>(license)->proxy); }

NATIVE(void, License, CHMlicenseSetProxy)(JNIEnv* env, jobject, jlong license, jstring proxy) {
  from<License>(license)->proxy = text(env, proxy);
}

NATIVE(jstring, License, CHMlicenseRegister)(JNIEnv* env, jobject, jlong, jstring, jstring clientName) {
  return guard<jstring>(env, [&]() -> jstring {
    std::string client = text(env, clientName);
    fail("The licence server refused the registration of " + client, {{"Client", client}});
  });
}

// LlpClient

NATIVE(jlong, LlpClient, CHMclientCreate)(JNIEnv*, jobject) { return handleOf(new Client); }

NATIVE(jlong, LlpClient, CHMclientAddListener)(JNIEnv* env, jobject self, jlong client) {
  Lock lock(clientsLock);
  return reinterpret_cast<jlong>(from<Client>(client)->listener = env->NewGlobalRef(self));
}

NATIVE(void, LlpClient, CHMclientAddRef)(JNIEnv*, jobject, jlong client) { addRef(client); }

NATIVE(void, LlpClient, CHMclientRelease)(JNIEnv* env, jobject, jlong handle, jlong event) {
  Lock lock(clientsLock);
  Client* client = from<Client>(handle);
  if (client->socket >= 0) closeSocket(client, false);
  if (event) {
    env->DeleteGlobalRef(reinterpret_cast<jobject>(event));
    client->listener = nullptr;
  }
  release(handle);
}

#define CLIENT_BLOCK(GET, SET, FIELD)                                                       \
  NATIVE(jstring, LlpClient, GET)(JNIEnv * env, jobject, jlong client) {                    \
    Lock lock(clientsLock);                                \
    return jtext(env, from<Client>(client)->FIELD);                                         \
  }                                                                                         \
  NATIVE(void, LlpClient, SET)(JNIEnv * env, jobject, jlong client, jstring value) {        \
    Lock lock(clientsLock);                                \
    from<Client>(client)->FIELD = text(env, value);                                         \
  }
CLIENT_BLOCK(CHMclientGetHeaderBlock, CHMclientSetHeaderBlock, header)
CLIENT_BLOCK(CHMclientGetTrailerBlock, CHMclientSetTrailerBlock, trailer)

NATIVE(jboolean, LlpClient, CHMclientGetIsConnected)(JNIEnv*, jobject, jlong client) {
  Lock lock(clientsLock);
  return from<Client>(client)->socket >= 0;
}

NATIVE(void, LlpClient, CHMclientStopMessageLoop)(JNIEnv*, jobject, jlong) { stopRequested = true; }

// Waits on the sockets of every connected client, a short time at once so that clients connected
// later join in and a stop is seen, and delivers what arrives on this thread.
NATIVE(void, LlpClient, CHMclientRunMessageLoop)(JNIEnv* env, jclass) {
  char buffer[4096];
  while (!stopRequested.exchange(false) && !env->ExceptionCheck()) {
    std::vector<pollfd> sockets;
    std::vector<Client*> polled;
    {
      Lock lock(clientsLock);
      for (Client* client : clients)
        if (client->socket >= 0) {
          sockets.push_back({client->socket, POLLIN, 0});
          polled.push_back(client);
        }
    }
    if (poll(sockets.data(), sockets.size(), 100) <= 0) continue;
    std::vector<Event> events;
    {
      Lock lock(clientsLock);
      for (size_t i = 0; i < sockets.size(); i++) {
        Client* client = polled[i];
        if (!sockets[i].revents || !clients.count(client) || client->socket != sockets[i].fd) continue;
        ssize_t count = recv(client->socket, buffer, sizeof buffer, 0);
        if (count > 0) {
          client->received.append(buffer, count);
          takeFrames(env, client, events);
          continue;
        }
        // Recommendation 1, the stand-in's only one: the connection is lost, reconnect.
        if (count < 0) push(env, events, client, ErrorReceived, std::strerror(errno), 1);
        closeSocket(client, false);
        push(env, events, client, Closed);
      }
    }
    deliver(env, events);
  }
}

NATIVE(jstring, LlpClient, CHMclientMakePrintable)(JNIEnv* env, jobject, jlong, jstring message, jstring, jint) {
  return jtext(env, printable(text(env, message)));
}

NATIVE(void, LlpClient, CHMclientConnect)(JNIEnv* env, jobject, jlong handle, jstring host, jint port) {
  std::vector<Event> events;
  guard<void>(env, [&] {
    std::string name = text(env, host), service = std::to_string(port), reason = "no address found";
    addrinfo hints{}, *found = nullptr;
    hints.ai_socktype = SOCK_STREAM;
    int error = getaddrinfo(name.c_str(), service.c_str(), &hints, &found), socket = -1;
    if (error) reason = gai_strerror(error);
    for (addrinfo* address = found; address && socket < 0; address = address->ai_next) {
      socket = ::socket(address->ai_family, address->ai_socktype, address->ai_protocol);
      if (socket >= 0 && connect(socket, address->ai_addr, address->ai_addrlen) != 0) {
        reason = std::strerror(errno);
        close(socket);
        socket = -1;
      }
    }
    if (found) freeaddrinfo(found);
    if (socket < 0) fail("Cannot connect to " + name + ":" + service + ": " + reason, {{"Host", name}, {"Port", service}});
    Lock lock(clientsLock);
    Client* client = from<Client>(handle);
    if (client->socket >= 0) closeSocket(client, false);
    client->socket = socket;
    push(env, events, client, Connected);
  });
  deliver(env, events);
}

NATIVE(void, LlpClient, CHMclientClose)(JNIEnv* env, jobject, jlong client) { disconnect(env, client, false); }

NATIVE(void, LlpClient, CHMclientHardClose)(JNIEnv* env, jobject, jlong client) { disconnect(env, client, true); }

NATIVE(void, LlpClient, CHMclientSendMessage)(JNIEnv* env, jobject, jlong handle, jstring message) {
  guard<void>(env, [&] {
    Lock lock(clientsLock);
    Client* client = from<Client>(handle);
    if (client->socket < 0) fail("The client is not connected");
    std::string data = client->header + text(env, message) + client->trailer;
    for (size_t sent = 0; sent < data.size();) {
      ssize_t count = send(client->socket, data.data() + sent, data.size() - sent, MSG_NOSIGNAL);
      if (count < 0) fail(std::string("Sending failed: ") + std::strerror(errno));
      sent += count;
    }
  });
}

// LlpConnection: nothing in this library hands out a connected one, so it is never connected.

NATIVE(jlong, LlpConnection, CHMconnectionCreate)(JNIEnv*, jobject) { return handleOf(new Object); }

NATIVE(void, LlpConnection, CHMconnectionAddRef)(JNIEnv*, jobject, jlong connection) { addRef(connection); }

NATIVE(void, LlpConnection, CHMconnectionRelease)(JNIEnv*, jobject, jlong connection, jlong) { release(connection); }

NATIVE(jint, LlpConnection, CHMconnectionGetRemoteIpAddress)(JNIEnv*, jobject, jlong) { return 0; }

NATIVE(jstring, LlpConnection, CHMconnectionGetRemoteIpAddressAsString)(JNIEnv* env, jobject, jlong) { return jtext(env, ""); }

NATIVE(void, LlpConnection, CHMconnectionSendMessage)(JNIEnv* env, jobject, jlong, jstring) {
  guard<void>(env, [] { fail("The connection is not connected"); });
}

NATIVE(void, LlpConnection, CHMconnectionClose)(JNIEnv*, jobject, jlong) {}

NATIVE(void, LlpConnection, CHMconnectionHardClose)(JNIEnv*, jobject, jlong) {}
