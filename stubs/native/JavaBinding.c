/*
 * Stand-in for the native client bindings (libTcMemJavaBinding for TcMEMRequest,
 * libTcServerJavaBinding for TcServerRequest): a thin JNI layer that hands each native method on
 * to the PipeRequestClient held in the CLIENT field of a Java class in stubs/
 * (com.teamcenter.fms.pipes.TcMemBinding, TcServerBinding), which speaks the pipe protocol. Built
 * once per binding; the build defines BINDING_CLASS, the request class's JNI prefix (REQUEST) and
 * its methods' prefix (METHOD).
 */
#include <jni.h>

#define STR(x) #x
#define XSTR(x) STR(x)
#define BINDING "com/teamcenter/fms/pipes/" XSTR(BINDING_CLASS)
#define CLIENT "com/teamcenter/fms/pipes/PipeRequestClient"

#define JOIN(a, b, c) a##_##b##c
#define EXPAND(a, b, c) JOIN(a, b, c)
#define NATIVE(name) EXPAND(REQUEST, METHOD, name)

/* Calls the int method of the binding's client with up to two arguments (a, b may be NULL). */
static jint call(JNIEnv *env, const char *method, const char *sig, jobject a, jobject b)
{
    jclass binding = (*env)->FindClass(env, BINDING);
    jclass client = (*env)->FindClass(env, CLIENT);
    if (binding == NULL || client == NULL) {
        return -3001;
    }
    jfieldID field = (*env)->GetStaticFieldID(env, binding, "CLIENT", "L" CLIENT ";");
    jmethodID mid = (*env)->GetMethodID(env, client, method, sig);
    if (field == NULL || mid == NULL) {
        return -3001;
    }
    jobject target = (*env)->GetStaticObjectField(env, binding, field);
    return b == NULL ? (*env)->CallIntMethod(env, target, mid, a) : (*env)->CallIntMethod(env, target, mid, a, b);
}

JNIEXPORT jint JNICALL NATIVE(Init)(JNIEnv *env, jclass cls)
{
    return call(env, "init", "()I", NULL, NULL);
}

JNIEXPORT jint JNICALL NATIVE(Term)(JNIEnv *env, jobject self)
{
    return call(env, "complete", "(Ljava/lang/Object;)I", self, NULL);
}

JNIEXPORT jint JNICALL NATIVE(Complete)(JNIEnv *env, jobject self)
{
    return call(env, "complete", "(Ljava/lang/Object;)I", self, NULL);
}

JNIEXPORT jint JNICALL NATIVE(Send)(JNIEnv *env, jobject self, jbyteArray message)
{
    return call(env, "send", "(Ljava/lang/Object;[B)I", self, message);
}

JNIEXPORT jint JNICALL NATIVE(SendNoAck)(JNIEnv *env, jobject self, jbyteArray message)
{
    return call(env, "send", "(Ljava/lang/Object;[B)I", self, message);
}

JNIEXPORT jint JNICALL NATIVE(SendEOF)(JNIEnv *env, jobject self)
{
    return call(env, "sendEOF", "(Ljava/lang/Object;)I", self, NULL);
}

JNIEXPORT jint JNICALL NATIVE(Receive)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    return call(env, "receive", "(Ljava/lang/Object;[B)I", self, buffer);
}

JNIEXPORT jint JNICALL NATIVE(GetLastError)(JNIEnv *env, jclass cls, jobjectArray lastError)
{
    return call(env, "getLastError", "([[B)I", lastError, NULL);
}
