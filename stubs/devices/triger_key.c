/*
 * Stand-in for the device's native library libtriger_key.so behind jalleria.TrigerKey (the scanner's
 * trigger key). The "trigger device" is a plain file: property triger_key.device (environment
 * TRIGER_KEY_DEVICE), default target/triger_key.dev. open appends "open", triger(v) appends
 * "triger v" (1 start, 2 stop, 5 down, 6 up), close appends "close".
 */
#include "stub_device.h"

JNIEXPORT jobject JNICALL Java_jalleria_TrigerKey_open(JNIEnv *env, jclass cls)
{
    char path[4096];
    stub_device_path(env, "triger_key.device", "TRIGER_KEY_DEVICE", "target/triger_key.dev", path, sizeof path);
    return stub_device_open(env, path);
}

JNIEXPORT void JNICALL Java_jalleria_TrigerKey_triger(JNIEnv *env, jobject thiz, jint value)
{
    int fd = stub_device_fd(env, thiz);
    if (fd >= 0) {
        dprintf(fd, "triger %d\n", (int) value);
    }
}

JNIEXPORT void JNICALL Java_jalleria_TrigerKey_close(JNIEnv *env, jobject thiz)
{
    stub_device_close(env, thiz);
}
