/*
 * Stand-in for the app's native library libapp-native (it holds the app's hidden keys and can't be
 * had). It reveals none of them: each getter a job reads here (the app cipher key, the card payment
 * service's publishable key, the avatar database password) answers a value of its own, made at
 * random the first time and kept for this install in a file under the temp folder. The other
 * getters are not provided, as no job that runs here calls them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define KEY_LENGTH 32

static void key_path(char *path, size_t size, const char *name) {
    const char *dir = getenv("TMPDIR");
    snprintf(path, size, "%s/app-native-%d%s.key", dir && *dir ? dir : "/tmp", (int) getuid(), name);
}

static int read_key(const char *path, char *key) {
    FILE *file = fopen(path, "r");
    if (!file) return 0;
    size_t n = fread(key, 1, KEY_LENGTH, file);
    fclose(file);
    return n == KEY_LENGTH;
}

static int make_key(const char *path, char *key) {
    static const char digits[] = "0123456789abcdef";
    unsigned char random[KEY_LENGTH];
    FILE *source = fopen("/dev/urandom", "r");
    if (!source) return 0;
    size_t n = fread(random, 1, KEY_LENGTH, source);
    fclose(source);
    if (n != KEY_LENGTH) return 0;
    for (int i = 0; i < KEY_LENGTH; i++) key[i] = digits[random[i] & 15];
    FILE *file = fopen(path, "w");
    if (file) {
        fwrite(key, 1, KEY_LENGTH, file);
        fclose(file);
    }
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_talrato_placey_AppNativeLib_getAppCipherKey(JNIEnv *env, jclass cls) {
    char path[512], key[KEY_LENGTH];
    key_path(path, sizeof path, "");
    if (!read_key(path, key) && !make_key(path, key)) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, KEY_LENGTH);
    (*env)->SetByteArrayRegion(env, result, 0, KEY_LENGTH, (const jbyte *) key);
    return result;
}

/* The install's own value under that name, as a string. */
static jstring own_string(JNIEnv *env, const char *name) {
    char path[512], key[KEY_LENGTH + 1];
    key_path(path, sizeof path, name);
    if (!read_key(path, key) && !make_key(path, key)) return NULL;
    key[KEY_LENGTH] = 0;
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jstring JNICALL Java_com_talrato_placey_AppNativeLib_getTestPublishableKey(JNIEnv *env, jclass cls) {
    return own_string(env, "-publishable");
}

JNIEXPORT jstring JNICALL Java_com_talrato_placey_AppNativeLib_getAppDatabasePassword(JNIEnv *env, jclass cls) {
    return own_string(env, "-database");
}
