/*
 * JNI side of FlutterVitasyncProtocolPlugin (library vitasync_protocol_native).
 * Frame: tag1 (u8), tag2 (u8), value length (u32, big-endian), value bytes.
 * Each function returns null for input it can't handle.
 */
#include <jni.h>

#define HEADER 6

JNIEXPORT jbyteArray JNICALL
Java_com_example_flutter_1vitasync_1protocol_FlutterVitasyncProtocolPlugin_encodeNative(
        JNIEnv *env, jobject self, jint tag1, jint tag2, jbyteArray value) {
    if (tag1 < 0 || tag1 > 0xFF || tag2 < 0 || tag2 > 0xFF) {
        return NULL;
    }
    jsize len = value == NULL ? 0 : (*env)->GetArrayLength(env, value);
    if (len > 0x7FFFFFFF - HEADER) {
        return NULL;
    }
    jbyte header[HEADER] = {
        (jbyte) tag1, (jbyte) tag2,
        (jbyte) (len >> 24), (jbyte) (len >> 16), (jbyte) (len >> 8), (jbyte) len
    };
    jbyteArray frame = (*env)->NewByteArray(env, HEADER + len);
    if (frame == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, frame, 0, HEADER, header);
    if (len > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
        (*env)->SetByteArrayRegion(env, frame, HEADER, len, bytes);
        (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    }
    return frame;
}

static void put(JNIEnv *env, jobject map, jmethodID method, const char *key, jobject value) {
    jstring name = (*env)->NewStringUTF(env, key);
    (*env)->CallObjectMethod(env, map, method, name, value);
    (*env)->DeleteLocalRef(env, name);
}

JNIEXPORT jobject JNICALL
Java_com_example_flutter_1vitasync_1protocol_FlutterVitasyncProtocolPlugin_decodeNative(
        JNIEnv *env, jobject self, jbyteArray input) {
    jsize size = (*env)->GetArrayLength(env, input);
    if (size < HEADER) {
        return NULL;
    }
    unsigned char h[HEADER];
    (*env)->GetByteArrayRegion(env, input, 0, HEADER, (jbyte *) h);
    unsigned long len = (unsigned long) h[2] << 24 | (unsigned long) h[3] << 16 | h[4] << 8 | h[5];
    if (len != (unsigned long) (size - HEADER)) {
        return NULL;
    }
    jbyteArray value = (*env)->NewByteArray(env, (jsize) len);
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    (*env)->SetByteArrayRegion(env, value, 0, (jsize) len, bytes + HEADER);
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);

    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    jclass hashMap = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, hashMap, (*env)->GetMethodID(env, hashMap, "<init>", "()V"));
    jmethodID putMethod = (*env)->GetMethodID(env, hashMap, "put",
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    put(env, map, putMethod, "tag1", (*env)->CallStaticObjectMethod(env, integer, valueOf, (jint) h[0]));
    put(env, map, putMethod, "tag2", (*env)->CallStaticObjectMethod(env, integer, valueOf, (jint) h[1]));
    put(env, map, putMethod, "value", value);
    return map;
}
