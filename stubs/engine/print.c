/*
 * Stand-in for the app's closed native engine (JNI): the printing work it does itself, the PCL
 * raster rows (colour planes compressed with TIFF PackBits) and the ZPL graphic, and the callback
 * through which the printer search hands each device to the engine.
 */
#include <stdlib.h>

#include "engine.h"

/* TIFF PackBits: runs of 2..128 equal bytes as (1 - n, byte), other bytes as (n - 1, n bytes); at most 4 bytes
 * for 3 (a lone byte between two-byte runs takes two). */
static int packbits(const unsigned char *in, int length, unsigned char *out)
{
	int i = 0, size = 0;
	while (i < length)
	{
		int run = 1;
		while (i + run < length && run < 128 && in[i + run] == in[i])
			run++;
		if (run >= 2)
		{
			out[size++] = (unsigned char)(1 - run);
			out[size++] = in[i];
			i += run;
			continue;
		}
		int start = i, count = 0;
		while (i < length && count < 128 && (i + 1 >= length || in[i + 1] != in[i]))
		{
			i++;
			count++;
		}
		out[size++] = (unsigned char)(count - 1);
		for (int k = 0; k < count; k++)
			out[size++] = in[start + k];
	}
	return size;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, int length)
{
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *)data);
	return array;
}

/* Three entries a row: the red, green and blue planes, a bit set where the channel is >= 128. */
JNIEXPORT jobjectArray JNICALL Java_com_e1c_mobile_PrinterDriverPCL3_coloredTIFFEncoding(JNIEnv *env, jclass cls,
	jintArray pix, jint rows, jint cols)
{
	int width = (cols + 7) / 8;
	jclass bytesClass = (*env)->FindClass(env, "[B");
	jobjectArray result = (*env)->NewObjectArray(env, rows * 3, bytesClass, NULL);
	unsigned char *plane = malloc(width + 1);
	unsigned char *packed = malloc(width + (width + 2) / 3);
	jint *pixels = (*env)->GetIntArrayElements(env, pix, NULL);
	for (int row = 0; row < rows; row++)
	{
		for (int channel = 0; channel < 3; channel++)
		{
			int shift = 16 - channel * 8;
			for (int i = 0; i < width; i++)
				plane[i] = 0;
			for (int col = 0; col < cols; col++)
				if ((((unsigned int)pixels[row * cols + col] >> shift) & 0xFF) >= 128)
					plane[col / 8] |= 0x80 >> (col % 8);
			jbyteArray entry = new_bytes(env, packed, packbits(plane, width, packed));
			(*env)->SetObjectArrayElement(env, result, row * 3 + channel, entry);
			(*env)->DeleteLocalRef(env, entry);
		}
	}
	(*env)->ReleaseIntArrayElements(env, pix, pixels, JNI_ABORT);
	free(plane);
	free(packed);
	return result;
}

/* One bit a pixel, set for a dark (luminance < 128) opaque (alpha >= 128) pixel, rows padded to bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_e1c_mobile_PrinterDriverZPL_encodeBitmapToGRF(JNIEnv *env, jclass cls,
	jintArray pix, jint rows, jint cols)
{
	int width = (cols + 7) / 8;
	unsigned char *graphic = calloc((size_t)rows * width + 1, 1);
	jint *pixels = (*env)->GetIntArrayElements(env, pix, NULL);
	for (int row = 0; row < rows; row++)
		for (int col = 0; col < cols; col++)
		{
			unsigned int p = (unsigned int)pixels[row * cols + col];
			unsigned int luminance = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
			if ((p >> 24) >= 128 && luminance < 128)
				graphic[row * width + col / 8] |= 0x80 >> (col % 8);
		}
	(*env)->ReleaseIntArrayElements(env, pix, pixels, JNI_ABORT);
	jbyteArray result = new_bytes(env, graphic, rows * width);
	free(graphic);
	return result;
}

/* PrinterConnection */

JNIEXPORT void JNICALL Java_com_e1c_mobile_PrinterConnection_NativeOnPrinterFound(JNIEnv *env, jclass cls,
	jstring name, jstring address)
{
	const char *n = engine_chars(env, name), *a = engine_chars(env, address);
	engine_print(env, "NativeOnPrinterFound %s %s", n, a);
	engine_release(env, name, n);
	engine_release(env, address, a);
}
