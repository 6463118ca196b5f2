/*
 * Stand-in for the model event manager's native client binding (libTcMemJavaBinding): a thin JNI
 * layer that hands each native method of TcMEMRequest on to the Java class
 * com.teamcenter.fms.pipes.TcMemBinding in stubs/, which speaks the pipe protocol.
 */
#include <jni.h>

#define BINDING "com/teamcenter/fms/pipes/TcMemBinding"
#define NATIVE(name) Java_com_teamcenter_net_tcmodeleventmanager_client_TcMEMRequest_##name

static jint call(JNIEnv *env, const char *method, const char *sig, jobject a, jobject b)
{
    jclass cls = (*env)->FindClass(env, BINDING);
    if (cls == NULL) {
        return -3001;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, method, sig);
    if (mid == NULL) {
        return -3001;
    }
    if (a == NULL) {
        return (*env)->CallStaticIntMethod(env, cls, mid, b);
    }
    return b == NULL ? (*env)->CallStaticIntMethod(env, cls, mid, a)
                     : (*env)->CallStaticIntMethod(env, cls, mid, a, b);
}

JNIEXPORT jint JNICALL NATIVE(TcMemInit)(JNIEnv *env, jclass cls)
{
    jclass binding = (*env)->FindClass(env, BINDING);
    if (binding == NULL) {
        return -3001;
    }
    return (*env)->CallStaticIntMethod(env, binding, (*env)->GetStaticMethodID(env, binding, "init", "()I"));
}

JNIEXPORT jint JNICALL NATIVE(TcMemTerm)(JNIEnv *env, jobject self)
{
    return call(env, "term", "(Ljava/lang/Object;)I", self, NULL);
}

JNIEXPORT jint JNICALL NATIVE(TcMemComplete)(JNIEnv *env, jobject self)
{
    return call(env, "complete", "(Ljava/lang/Object;)I", self, NULL);
}

JNIEXPORT jint JNICALL NATIVE(TcMemSend)(JNIEnv *env, jobject self, jbyteArray message)
{
    return call(env, "send", "(Ljava/lang/Object;[B)I", self, message);
}

JNIEXPORT jint JNICALL NATIVE(TcMemSendNoAck)(JNIEnv *env, jobject self, jbyteArray message)
{
    return call(env, "send", "(Ljava/lang/Object;[B)I", self, message);
}

JNIEXPORT jint JNICALL NATIVE(TcMemSendEOF)(JNIEnv *env, jobject self)
{
    return call(env, "sendEOF", "(Ljava/lang/Object;)I", self, NULL);
}

JNIEXPORT jint JNICALL NATIVE(TcMemReceive)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    return call(env, "receive", "(Ljava/lang/Object;[B)I", self, buffer);
}

JNIEXPORT jint JNICALL NATIVE(TcMemGetLastError)(JNIEnv *env, jclass cls, jobjectArray lastError)
{
    return call(env, "getLastError", "([[B)I", NULL, lastError);
}
