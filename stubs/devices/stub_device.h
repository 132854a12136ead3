/*
 * Shared by the stand-in native libraries libtriger_key.so and libextrgb_led.so: the "device" they
 * drive is a plain file, and every call is appended to it as one text line so that it can be seen.
 * The file's path comes from a Java system property (or the environment variable of the same
 * name with dots as underscores, upper case), else a default under target/.
 */
#ifndef STUB_DEVICE_H
#define STUB_DEVICE_H

#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Path from System.getProperty(property), else getenv(envName), else fallback. */
static void stub_device_path(JNIEnv *env, const char *property, const char *envName,
                             const char *fallback, char *out, size_t size)
{
    const char *path = fallback;
    const char *envValue = getenv(envName);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, property));
    if (envValue != NULL && envValue[0] != '\0') {
        path = envValue;
    }
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        return;
    }
    snprintf(out, size, "%s", path);
}

/* Opens the device file for appending; returns a java.io.FileDescriptor, or NULL on failure. */
static jobject stub_device_open(JNIEnv *env, const char *path)
{
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd < 0) {
        return NULL;
    }
    dprintf(fd, "open\n");
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject result = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return result;
}

/* The descriptor held in the object's mFd field, or -1. */
static int stub_device_fd(JNIEnv *env, jobject thiz)
{
    jfieldID mFd = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mFd", "Ljava/io/FileDescriptor;");
    jobject fdObject = (*env)->GetObjectField(env, thiz, mFd);
    if (fdObject == NULL) {
        return -1;
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    return (*env)->GetIntField(env, fdObject, (*env)->GetFieldID(env, fdClass, "fd", "I"));
}

static void stub_device_close(JNIEnv *env, jobject thiz)
{
    int fd = stub_device_fd(env, thiz);
    if (fd >= 0) {
        dprintf(fd, "close\n");
        close(fd);
    }
}

#endif
