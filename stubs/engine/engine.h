/*
 * Stand-in for the app's closed native engine (JNI): shared helpers of the stand-in's files.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>

/* Prints one line, "engine: " and the formatted text, to Java's System.out. */
void engine_print(JNIEnv *env, const char *format, ...);

/* A Java string as UTF-8 for printing ("null" for null); free it with engine_release. */
const char *engine_chars(JNIEnv *env, jstring value);
void engine_release(JNIEnv *env, jstring value, const char *chars);

#endif
