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
 */
#include <jni.h>

#include <atomic>
#include <fstream>
#include <sstream>
#include <string>
#include <utility>
#include <vector>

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
struct Table : Object {
  int message = -1;
  std::vector<std::vector<std::string>> segments;
};

// A configuration: its name, delimiters (0 segment, 1 field, 2 component, 3 subcomponent) and
// escape and repeat characters. A config is never freed: Config.release is called again by
// finalize, and that may come after its engine is gone, so a config outlives both.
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

Config* currentConfig(Engine* engine) { return engine->configs[checkIndex(engine->current, engine->configs.size())]; }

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
  return guard<jstring>(env, [&] {
    Engine* engine = from<Engine>(handle);
    return jtext(env, engine->configs[checkIndex(index, engine->configs.size())]->name);
  });
}

NATIVE(jlong, Engine, CHMengineConfigHandle)(JNIEnv* env, jobject, jlong engine) {
  return guard<jlong>(env, [&] { return handleOf(currentConfig(from<Engine>(engine))); });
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
  return guard<jstring>(env, [&] {
    Engine* engine = from<Engine>(handle);
    return jtext(env, engine->messages[checkIndex(index, engine->messages.size())].name);
  });
}

NATIVE(jint, Engine, CHMengineCountOfMessageIdentifier)(JNIEnv* env, jobject, jlong handle, jint index) {
  return guard<jint>(env, [&] {
    Engine* engine = from<Engine>(handle);
    return (jint)engine->messages[checkIndex(index, engine->messages.size())].identifiers.size();
  });
}

NATIVE(jstring, Engine, CHMengineMessageIdentifier)(JNIEnv* env, jobject, jlong handle, jint index, jint identity) {
  return guard<jstring>(env, [&] {
    Engine* engine = from<Engine>(handle);
    auto& identifiers = engine->messages[checkIndex(index, engine->messages.size())].identifiers;
    return jtext(env, identifiers[checkIndex(identity, identifiers.size())]);
  });
}

NATIVE(jint, Engine, CHMengineAckMessageIndex)(JNIEnv*, jobject, jlong engine) { return from<Engine>(engine)->ack; }

NATIVE(jint, Engine, CHMengineIgnoreMessageIndex)(JNIEnv*, jobject, jlong engine) { return from<Engine>(engine)->ignore; }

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
