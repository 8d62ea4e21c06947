/*
 * Stand-in for the app's closed native engine (JNI): the MD4 digest (RFC 1320) that the
 * Java layer asks the engine for when it builds the NT hash of an NTLM password.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "engine.h"

#define ROTL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))
#define F(x, y, z) (((x) & (y)) | (~(x) & (z)))
#define G(x, y, z) (((x) & (y)) | ((x) & (z)) | ((y) & (z)))
#define H(x, y, z) ((x) ^ (y) ^ (z))

/* Processes one 64-byte block into the state. */
static void md4_block(uint32_t state[4], const unsigned char *block)
{
	static const int order2[16] = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
	static const int order3[16] = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
	static const int shift1[4] = { 3, 7, 11, 19 }, shift2[4] = { 3, 5, 9, 13 }, shift3[4] = { 3, 9, 11, 15 };
	uint32_t x[16], v[4], t;
	int i;
	for (i = 0; i < 16; i++)
		x[i] = block[i * 4] | (block[i * 4 + 1] << 8) | (block[i * 4 + 2] << 16) | ((uint32_t)block[i * 4 + 3] << 24);
	memcpy(v, state, sizeof v);
	/* each step updates a, d, c, b in turn: v[(4 - i) & 3] */
	for (i = 0; i < 16; i++)
	{
		uint32_t *a = &v[(4 - i % 4) & 3], b = v[(5 - i % 4) & 3], c = v[(6 - i % 4) & 3], d = v[(7 - i % 4) & 3];
		t = *a + F(b, c, d) + x[i];
		*a = ROTL(t, shift1[i % 4]);
	}
	for (i = 0; i < 16; i++)
	{
		uint32_t *a = &v[(4 - i % 4) & 3], b = v[(5 - i % 4) & 3], c = v[(6 - i % 4) & 3], d = v[(7 - i % 4) & 3];
		t = *a + G(b, c, d) + x[order2[i]] + 0x5a827999;
		*a = ROTL(t, shift2[i % 4]);
	}
	for (i = 0; i < 16; i++)
	{
		uint32_t *a = &v[(4 - i % 4) & 3], b = v[(5 - i % 4) & 3], c = v[(6 - i % 4) & 3], d = v[(7 - i % 4) & 3];
		t = *a + H(b, c, d) + x[order3[i]] + 0x6ed9eba1;
		*a = ROTL(t, shift3[i % 4]);
	}
	for (i = 0; i < 4; i++)
		state[i] += v[i];
}

/* MD4 of the data, 16 bytes into digest. */
static void md4(const unsigned char *data, size_t len, unsigned char digest[16])
{
	uint32_t state[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
	unsigned char tail[128];
	size_t done = len - len % 64, rest = len % 64, tailLen = rest < 56 ? 64 : 128, i;
	uint64_t bits = (uint64_t)len * 8;
	for (i = 0; i < done; i += 64)
		md4_block(state, data + i);
	memset(tail, 0, sizeof tail);
	memcpy(tail, data + done, rest);
	tail[rest] = 0x80;
	for (i = 0; i < 8; i++)
		tail[tailLen - 8 + i] = (unsigned char)(bits >> (8 * i));
	for (i = 0; i < tailLen; i += 64)
		md4_block(state, tail + i);
	for (i = 0; i < 16; i++)
		digest[i] = (unsigned char)(state[i / 4] >> (8 * (i % 4)));
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeCalcMD4(JNIEnv *env, jclass cls, jbyteArray data,
	jbyteArray out)
{
	jsize len = (*env)->GetArrayLength(env, data);
	unsigned char *bytes = malloc(len + 1), digest[16];
	char hex[33];
	int i;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)bytes);
	md4(bytes, len, digest);
	free(bytes);
	(*env)->SetByteArrayRegion(env, out, 0, 16, (const jbyte *)digest);
	for (i = 0; i < 16; i++)
		snprintf(hex + i * 2, 3, "%02x", digest[i]);
	engine_print(env, "NativeCalcMD4 %d %s", (int)len, hex);
}
