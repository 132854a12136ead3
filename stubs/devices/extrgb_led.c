/*
 * Stand-in for the device's native library libextrgb_led.so behind sellefen.ExtrgbLed (the scanner's
 * RGB LED). The "LED device" is a plain file: property extrgb_led.device (environment
 * EXTRGB_LED_DEVICE), default target/extrgb_led.dev. open appends "open", set(v) appends "set v"
 * (5 scanning, 7 scan complete, 8 off), close appends "close".
 */
#include "stub_device.h"

JNIEXPORT jobject JNICALL Java_sellefen_ExtrgbLed_open(JNIEnv *env, jclass cls)
{
    char path[4096];
    stub_device_path(env, "extrgb_led.device", "EXTRGB_LED_DEVICE", "target/extrgb_led.dev", path, sizeof path);
    return stub_device_open(env, path);
}

JNIEXPORT void JNICALL Java_sellefen_ExtrgbLed_set(JNIEnv *env, jobject thiz, jint value)
{
    int fd = stub_device_fd(env, thiz);
    if (fd >= 0) {
        dprintf(fd, "set %d\n", (int) value);
    }
}

JNIEXPORT void JNICALL Java_sellefen_ExtrgbLed_close(JNIEnv *env, jobject thiz)
{
    stub_device_close(env, thiz);
}
