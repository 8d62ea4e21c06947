/*
 * Stand-in for the app's closed native engine (JNI), which is not rebuilt here.
 * Each callback from the Java layer prints one line to Java's System.out, for example
 * "engine: NativeOnResult 7 /path/a.3gp audio/3gpp 0", so runs show what the engine got;
 * NativeFake, the probe that CaptureActivity calls, prints none.
 * The work the engine does itself lives in the files beside this one.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#include "engine.h"

void engine_print(JNIEnv *env, const char *format, ...)
{
	char text[4096];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);

	char line[4200];
	snprintf(line, sizeof line, "engine: %s", text);
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jclass streamClass = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, streamClass, "println", "(Ljava/lang/String;)V");
	jstring message = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, message);
	(*env)->DeleteLocalRef(env, message);
}

const char *engine_chars(JNIEnv *env, jstring value)
{
	return value ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
}

void engine_release(JNIEnv *env, jstring value, const char *chars)
{
	if (value)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

static const char *flag(jboolean value)
{
	return value ? "true" : "false";
}

/* CaptureActivity */

JNIEXPORT jobject JNICALL Java_com_e1c_mobile_CaptureActivity_NativeGetStream(JNIEnv *env, jclass cls, jlong handle)
{
	const char *dir = getenv("TMPDIR");
	char path[1024];
	snprintf(path, sizeof path, "%s/engine-stream-XXXXXX", dir ? dir : "/tmp");
	int fd = mkstemp(path);
	if (fd < 0)
		return NULL;
	close(fd);
	engine_print(env, "NativeGetStream %lld %s", (long long)handle, path);
	jclass streamClass = (*env)->FindClass(env, "com/e1c/mobile/NativeFileOutputStream");
	jmethodID init = (*env)->GetMethodID(env, streamClass, "<init>", "(Ljava/lang/String;)V");
	return (*env)->NewObject(env, streamClass, init, (*env)->NewStringUTF(env, path));
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_CaptureActivity_NativeOnResult(JNIEnv *env, jclass cls, jlong handle,
	jstring path, jstring mimeType, jint resultCode)
{
	const char *p = engine_chars(env, path), *m = engine_chars(env, mimeType);
	engine_print(env, "NativeOnResult %lld %s %s %d", (long long)handle, p, m, resultCode);
	engine_release(env, path, p);
	engine_release(env, mimeType, m);
}

/* HTTPConnectionImpl */

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeError(JNIEnv *env, jclass cls, jlong ptr,
	jstring description, jint code)
{
	const char *d = engine_chars(env, description);
	engine_print(env, "NativeError %lld %d %s", (long long)ptr, code, d);
	engine_release(env, description, d);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeResultStatus(JNIEnv *env, jclass cls, jlong ptr, jint status)
{
	engine_print(env, "NativeResultStatus %lld %d", (long long)ptr, status);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeAddResponseHeader(JNIEnv *env, jclass cls, jlong ptr,
	jstring value)
{
	const char *v = engine_chars(env, value);
	engine_print(env, "NativeAddResponseHeader %lld %s", (long long)ptr, v);
	engine_release(env, value, v);
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeWriteResult(JNIEnv *env, jclass cls, jlong ptr,
	jbyteArray buffer, jint count)
{
	char *text = malloc(count + 1);
	(*env)->GetByteArrayRegion(env, buffer, 0, count, (jbyte *)text);
	text[count] = 0;
	engine_print(env, "NativeWriteResult %lld %d %s", (long long)ptr, count, text);
	free(text);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeSetEffectiveAuth(JNIEnv *env, jclass cls, jlong ptr, jint auth)
{
	engine_print(env, "NativeSetEffectiveAuth %lld %d", (long long)ptr, auth);
}

/* InAppPurchaseManagerImpl */

JNIEXPORT void JNICALL Java_com_e1c_mobile_InAppPurchaseManagerImpl_NativeTaskFinish(JNIEnv *env, jclass cls, jlong handle)
{
	engine_print(env, "NativeTaskFinish %lld", (long long)handle);
}

static jobject call_object(JNIEnv *env, jobject object, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, object);
	return (*env)->CallObjectMethod(env, object, (*env)->GetMethodID(env, c, name, "()Ljava/lang/String;"));
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_InAppPurchaseManagerImpl_NativeQueryPurchases(JNIEnv *env, jclass cls, jlong handle,
	jobjectArray skuDetails)
{
	jsize count = skuDetails ? (*env)->GetArrayLength(env, skuDetails) : 0;
	engine_print(env, "NativeQueryPurchases %lld %d", (long long)handle, count);
	for (jsize i = 0; i < count; i++)
	{
		jobject details = (*env)->GetObjectArrayElement(env, skuDetails, i);
		jclass c = (*env)->GetObjectClass(env, details);
		jdouble price = (*env)->CallDoubleMethod(env, details, (*env)->GetMethodID(env, c, "getCurrency", "()D"));
		jstring sku = call_object(env, details, "getSku"), title = call_object(env, details, "getTitle");
		jstring description = call_object(env, details, "getDescription"), code = call_object(env, details, "getCurrencyCode");
		const char *s = engine_chars(env, sku), *t = engine_chars(env, title);
		const char *d = engine_chars(env, description), *k = engine_chars(env, code);
		engine_print(env, "NativeQueryPurchases product %s \"%s\" \"%s\" %.2f %s", s, t, d, price, k);
		engine_release(env, sku, s);
		engine_release(env, title, t);
		engine_release(env, description, d);
		engine_release(env, code, k);
	}
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_InAppPurchaseManagerImpl_NativeFinishPurchase(JNIEnv *env, jclass cls, jlong handle,
	jboolean result, jstring postData, jstring signature)
{
	const char *p = engine_chars(env, postData), *s = engine_chars(env, signature);
	engine_print(env, "NativeFinishPurchase %lld %s %s %s", (long long)handle, flag(result), p, s);
	engine_release(env, postData, p);
	engine_release(env, signature, s);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_InAppPurchaseManagerImpl_NativeFinishConsume(JNIEnv *env, jclass cls, jlong handle,
	jboolean result)
{
	engine_print(env, "NativeFinishConsume %lld %s", (long long)handle, flag(result));
}

/* PushNotificationService */

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeStoreNotification(JNIEnv *env, jclass cls,
	jstring base, jstring text, jstring data, jboolean local)
{
	const char *b = engine_chars(env, base), *t = engine_chars(env, text), *d = engine_chars(env, data);
	engine_print(env, "NativeStoreNotification %s %s %s %s", b, t, d, flag(local));
	engine_release(env, base, b);
	engine_release(env, text, t);
	engine_release(env, data, d);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeProcessNotification(JNIEnv *env, jclass cls,
	jstring base, jstring text, jstring data, jboolean showDialog, jboolean store)
{
	const char *b = engine_chars(env, base), *t = engine_chars(env, text), *d = engine_chars(env, data);
	engine_print(env, "NativeProcessNotification %s %s %s %s %s", b, t, d, flag(showDialog), flag(store));
	engine_release(env, base, b);
	engine_release(env, text, t);
	engine_release(env, data, d);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeFake(JNIEnv *env, jclass cls)
{
}
