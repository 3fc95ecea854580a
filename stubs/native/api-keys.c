/*
 * Stand-in for the native library "api-keys" that MainActivity loads
 * (System.loadLibrary("api-keys")). The real library holds the analytics and
 * places API keys, which are not this project's to have: both getters return
 * an empty string, and no key is made up. Built by build/android-prepare.sh.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_garrorel_app_MainActivity_getAmplitudeAPIKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_garrorel_app_MainActivity_getPlacesAPIKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}
