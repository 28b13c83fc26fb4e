/*
 * Native part of kr.co.obriria.smartashley.reference.Encryption: getSha1Key returns the SHA-1
 * digest (20 bytes) of the given bytes. SHA-1 is written out here (FIPS 180-4).
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define ROTL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))

typedef struct {
    uint32_t h[5];
    uint64_t length;      /* bytes hashed so far */
    uint8_t block[64];
    size_t used;          /* bytes waiting in block */
} sha1_ctx;

static void sha1_block(sha1_ctx *ctx, const uint8_t *p) {
    uint32_t w[80];
    uint32_t a, b, c, d, e, f, k, t;
    int i;

    for (i = 0; i < 16; i++) {
        w[i] = ((uint32_t) p[i * 4] << 24) | ((uint32_t) p[i * 4 + 1] << 16)
               | ((uint32_t) p[i * 4 + 2] << 8) | (uint32_t) p[i * 4 + 3];
    }
    for (i = 16; i < 80; i++) {
        w[i] = ROTL(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    }

    a = ctx->h[0]; b = ctx->h[1]; c = ctx->h[2]; d = ctx->h[3]; e = ctx->h[4];
    for (i = 0; i < 80; i++) {
        if (i < 20) {
            f = (b & c) | (~b & d);
            k = 0x5A827999;
        } else if (i < 40) {
            f = b ^ c ^ d;
            k = 0x6ED9EBA1;
        } else if (i < 60) {
            f = (b & c) | (b & d) | (c & d);
            k = 0x8F1BBCDC;
        } else {
            f = b ^ c ^ d;
            k = 0xCA62C1D6;
        }
        t = ROTL(a, 5) + f + e + k + w[i];
        e = d; d = c; c = ROTL(b, 30); b = a; a = t;
    }
    ctx->h[0] += a; ctx->h[1] += b; ctx->h[2] += c; ctx->h[3] += d; ctx->h[4] += e;
}

static void sha1_init(sha1_ctx *ctx) {
    ctx->h[0] = 0x67452301;
    ctx->h[1] = 0xEFCDAB89;
    ctx->h[2] = 0x98BADCFE;
    ctx->h[3] = 0x10325476;
    ctx->h[4] = 0xC3D2E1F0;
    ctx->length = 0;
    ctx->used = 0;
}

static void sha1_update(sha1_ctx *ctx, const uint8_t *data, size_t len) {
    ctx->length += len;
    while (len > 0) {
        size_t n = 64 - ctx->used;
        if (n > len) {
            n = len;
        }
        memcpy(ctx->block + ctx->used, data, n);
        ctx->used += n;
        data += n;
        len -= n;
        if (ctx->used == 64) {
            sha1_block(ctx, ctx->block);
            ctx->used = 0;
        }
    }
}

/* Pads with 0x80, zeros and the bit length (big-endian), then writes the digest big-endian. */
static void sha1_final(sha1_ctx *ctx, uint8_t out[20]) {
    uint64_t bits = ctx->length * 8;
    uint8_t pad = 0x80;
    uint8_t len[8];
    int i;

    sha1_update(ctx, &pad, 1);
    pad = 0;
    while (ctx->used != 56) {
        sha1_update(ctx, &pad, 1);
    }
    for (i = 0; i < 8; i++) {
        len[i] = (uint8_t) (bits >> (56 - i * 8));
    }
    sha1_update(ctx, len, 8);
    for (i = 0; i < 20; i++) {
        out[i] = (uint8_t) (ctx->h[i / 4] >> (24 - (i % 4) * 8));
    }
}

JNIEXPORT jbyteArray JNICALL
Java_kr_co_obriria_smartashley_reference_Encryption_getSha1Key(JNIEnv *env, jobject thiz, jbyteArray randomVal) {
    sha1_ctx ctx;
    uint8_t digest[20];
    jsize len = (*env)->GetArrayLength(env, randomVal);
    jbyte *bytes = (*env)->GetByteArrayElements(env, randomVal, NULL);
    jbyteArray result;

    if (bytes == NULL) {
        return NULL;
    }
    sha1_init(&ctx);
    sha1_update(&ctx, (const uint8_t *) bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, randomVal, bytes, JNI_ABORT);
    sha1_final(&ctx, digest);

    result = (*env)->NewByteArray(env, 20);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, 20, (const jbyte *) digest);
    }
    return result;
}
