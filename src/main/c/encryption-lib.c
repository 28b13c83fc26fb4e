/*
 * Native part of kr.co.obriria.smartashley.reference.Encryption: getSha1Key returns the SHA-1
 * digest (20 bytes) of the given bytes, computed by java.security.MessageDigest.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_kr_co_obriria_smartashley_reference_Encryption_getSha1Key(JNIEnv *env, jobject thiz, jbyteArray randomVal) {
    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
    jobject sha1 = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, (*env)->NewStringUTF(env, "SHA-1"));

    /* A failed lookup leaves its exception pending, and Java sees it on return. */
    if (sha1 == NULL) {
        return NULL;
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, sha1, digest, randomVal);
}
