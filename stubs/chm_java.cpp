/*
 * Stand-in for the native library chm_java, which cannot be had. It is this project's own small
 * C++17 code against the JDK's jni.h, not the real engine, and implements only the natives that
 * the Java classes call. Handles are pointers to the objects below, passed as jlong: Create makes
 * an object with no reference, AddRef and Release count references, and an object is freed when
 * its count falls to 0. A failure is thrown inside as an Error and reaches Java as a
 * ChameleonException built on that error object.
 */
#include <jni.h>

#include <atomic>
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
