/*
 * Stand-in for the maker's native library libMCrypt.so, which can't be had: a small JNI
 * library binding the five native methods of m.client.android.library.core.utils.MCrypt
 * so the app can run under Robolectric on a plain JVM.
 *
 * Algorithm: AES-ECB with PKCS#7 padding; the key is the password bytes as they are when
 * they are 16, 24 or 32 bytes long (so output matches javax.crypto "AES/ECB/PKCS5Padding",
 * as AesCipher.decryptToBytes uses), otherwise SHA-256(password) as an AES-256 key.
 * Deterministic on purpose: the app encrypts a storage key and looks the result up.
 * Decryption failures (bad length or padding) return null; encryptFromFile throws.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---------- AES (FIPS-197), byte-oriented ---------- */
static uint8_t sbox[256], inv_sbox[256];

static uint8_t xt(uint8_t a) { return (uint8_t)((a << 1) ^ ((a & 0x80) ? 0x1b : 0)); }
static uint8_t gmul(uint8_t a, uint8_t b) {
    uint8_t r = 0;
    while (b) { if (b & 1) r ^= a; a = xt(a); b >>= 1; }
    return r;
}

/* runs once when the library is loaded, before any thread can use the tables */
__attribute__((constructor)) static void init_sbox(void) {
    uint8_t p = 1, q = 1;
    do {  /* p runs over all non-zero elements (generator 3), q = p^-1 */
        p = p ^ xt(p);
        q ^= q << 1; q ^= q << 2; q ^= q << 4;
        if (q & 0x80) q ^= 0x09;
        uint8_t x = q ^ (uint8_t)((q << 1) | (q >> 7)) ^ (uint8_t)((q << 2) | (q >> 6))
                      ^ (uint8_t)((q << 3) | (q >> 5)) ^ (uint8_t)((q << 4) | (q >> 4));
        sbox[p] = x ^ 0x63;
    } while (p != 1);
    sbox[0] = 0x63;
    for (int i = 0; i < 256; i++) inv_sbox[sbox[i]] = (uint8_t)i;
}

typedef struct { int nr; uint8_t rk[240]; } aes_ctx;

static void aes_setkey(aes_ctx *c, const uint8_t *key, int klen) {
    int nk = klen / 4, total = 4 * ((c->nr = nk + 6) + 1);
    uint8_t rcon = 1;
    memcpy(c->rk, key, klen);
    for (int i = nk; i < total; i++) {
        uint8_t t[4];
        memcpy(t, c->rk + 4 * (i - 1), 4);
        if (i % nk == 0) {
            uint8_t u = t[0];
            t[0] = sbox[t[1]] ^ rcon; t[1] = sbox[t[2]]; t[2] = sbox[t[3]]; t[3] = sbox[u];
            rcon = xt(rcon);
        } else if (nk > 6 && i % nk == 4) {
            for (int j = 0; j < 4; j++) t[j] = sbox[t[j]];
        }
        for (int j = 0; j < 4; j++) c->rk[4 * i + j] = c->rk[4 * (i - nk) + j] ^ t[j];
    }
}

static void add_rk(uint8_t *s, const uint8_t *rk) { for (int i = 0; i < 16; i++) s[i] ^= rk[i]; }

static void aes_enc_block(const aes_ctx *c, uint8_t *s) {
    add_rk(s, c->rk);
    for (int r = 1; r <= c->nr; r++) {
        uint8_t t[16];
        for (int i = 0; i < 16; i++) t[i] = sbox[s[(i + 4 * (i % 4)) % 16]]; /* SubBytes+ShiftRows */
        if (r < c->nr)
            for (int col = 0; col < 4; col++) {
                uint8_t *a = t + 4 * col, a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3];
                a[0] = xt(a0) ^ xt(a1) ^ a1 ^ a2 ^ a3;
                a[1] = a0 ^ xt(a1) ^ xt(a2) ^ a2 ^ a3;
                a[2] = a0 ^ a1 ^ xt(a2) ^ xt(a3) ^ a3;
                a[3] = xt(a0) ^ a0 ^ a1 ^ a2 ^ xt(a3);
            }
        memcpy(s, t, 16);
        add_rk(s, c->rk + 16 * r);
    }
}

static void aes_dec_block(const aes_ctx *c, uint8_t *s) {
    add_rk(s, c->rk + 16 * c->nr);
    for (int r = c->nr - 1; r >= 0; r--) {
        uint8_t t[16];
        for (int i = 0; i < 16; i++) t[(i + 4 * (i % 4)) % 16] = inv_sbox[s[i]]; /* inverse */
        memcpy(s, t, 16);
        add_rk(s, c->rk + 16 * r);
        if (r > 0)
            for (int col = 0; col < 4; col++) {
                uint8_t *a = s + 4 * col, a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3];
                a[0] = gmul(a0, 14) ^ gmul(a1, 11) ^ gmul(a2, 13) ^ gmul(a3, 9);
                a[1] = gmul(a0, 9) ^ gmul(a1, 14) ^ gmul(a2, 11) ^ gmul(a3, 13);
                a[2] = gmul(a0, 13) ^ gmul(a1, 9) ^ gmul(a2, 14) ^ gmul(a3, 11);
                a[3] = gmul(a0, 11) ^ gmul(a1, 13) ^ gmul(a2, 9) ^ gmul(a3, 14);
            }
    }
}

/* ---------- SHA-256 (FIPS 180-4), only for passwords not 16/24/32 bytes long ---------- */
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))
static const uint32_t K256[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
    0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
    0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
    0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
    0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
    0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
    0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};

static void sha256_block(uint32_t h[8], const uint8_t *p) {
    uint32_t w[64], v[8];
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4*i] << 24 | (uint32_t)p[4*i+1] << 16 | (uint32_t)p[4*i+2] << 8 | p[4*i+3];
    for (int i = 16; i < 64; i++)
        w[i] = w[i-16] + w[i-7] + (ROR(w[i-15], 7) ^ ROR(w[i-15], 18) ^ (w[i-15] >> 3))
             + (ROR(w[i-2], 17) ^ ROR(w[i-2], 19) ^ (w[i-2] >> 10));
    memcpy(v, h, sizeof v);
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = v[7] + (ROR(v[4], 6) ^ ROR(v[4], 11) ^ ROR(v[4], 25))
                    + ((v[4] & v[5]) ^ (~v[4] & v[6])) + K256[i] + w[i];
        uint32_t t2 = (ROR(v[0], 2) ^ ROR(v[0], 13) ^ ROR(v[0], 22))
                    + ((v[0] & v[1]) ^ (v[0] & v[2]) ^ (v[1] & v[2]));
        memmove(v + 1, v, 7 * sizeof(uint32_t));
        v[4] += t1; v[0] = t1 + t2;
    }
    for (int i = 0; i < 8; i++) h[i] += v[i];
}

static void sha256(const uint8_t *m, size_t n, uint8_t out[32]) {
    uint32_t h[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    uint8_t b[64];
    size_t i = 0;
    for (; i + 64 <= n; i += 64) sha256_block(h, m + i);
    size_t r = n - i;
    memset(b, 0, 64); memcpy(b, m + i, r); b[r] = 0x80;
    if (r >= 56) { sha256_block(h, b); memset(b, 0, 64); }
    uint64_t bits = (uint64_t)n * 8;
    for (int j = 0; j < 8; j++) b[63 - j] = (uint8_t)(bits >> (8 * j));
    sha256_block(h, b);
    for (int j = 0; j < 32; j++) out[j] = (uint8_t)(h[j / 4] >> (24 - 8 * (j % 4)));
}

/* ---------- AES-ECB with PKCS#7 on whole buffers ---------- */
static void key_from_password(aes_ctx *c, const uint8_t *pw, size_t n) {
    uint8_t k[32];
    if (n == 16 || n == 24 || n == 32) { aes_setkey(c, pw, (int)n); return; }
    sha256(pw, n, k);
    aes_setkey(c, k, 32);
}

/* returns malloc'd ciphertext of length *outlen */
static uint8_t *ecb_encrypt(const aes_ctx *c, const uint8_t *in, size_t n, size_t *outlen) {
    size_t pad = 16 - n % 16, len = n + pad;
    uint8_t *out = malloc(len ? len : 1);
    if (!out) return NULL;
    if (n) memcpy(out, in, n);
    memset(out + n, (int)pad, pad);
    for (size_t i = 0; i < len; i += 16) aes_enc_block(c, out + i);
    *outlen = len;
    return out;
}

/* returns malloc'd plaintext, or NULL on bad length/padding */
static uint8_t *ecb_decrypt(const aes_ctx *c, const uint8_t *in, size_t n, size_t *outlen) {
    if (n == 0 || n % 16) return NULL;
    uint8_t *out = malloc(n);
    if (!out) return NULL;
    memcpy(out, in, n);
    for (size_t i = 0; i < n; i += 16) aes_dec_block(c, out + i);
    uint8_t pad = out[n - 1], bad = (pad == 0 || pad > 16);
    for (int i = 1; !bad && i <= pad; i++) bad = out[n - i] != pad;
    if (bad) { free(out); return NULL; }
    *outlen = n - pad;
    return out;
}

/* ---------- JNI glue ---------- */
static uint8_t *get_bytes(JNIEnv *env, jbyteArray a, size_t *n) {
    jsize len = (*env)->GetArrayLength(env, a);
    uint8_t *p = malloc(len ? (size_t)len : 1);
    if (p) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    *n = (size_t)len;
    return p;
}

static jbyteArray to_jbytes(JNIEnv *env, const uint8_t *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

/* encrypt (enc=1) or decrypt (enc=0) a Java byte[]; NULL in -> null out */
static jbyteArray crypt_array(JNIEnv *env, jbyteArray data, jbyteArray password, int enc) {
    if (data == NULL || password == NULL) return NULL;
    size_t n, pn, outlen = 0;
    uint8_t *in = get_bytes(env, data, &n), *pw = get_bytes(env, password, &pn), *out = NULL;
    jbyteArray res = NULL;
    if (in && pw) {
        aes_ctx c;
        key_from_password(&c, pw, pn);
        out = enc ? ecb_encrypt(&c, in, n, &outlen) : ecb_decrypt(&c, in, n, &outlen);
        memset(&c, 0, sizeof c);
    }
    if (out) res = to_jbytes(env, out, outlen);
    free(in); free(pw); free(out);
    return res;
}

static uint8_t *read_file(const char *path, size_t *n) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t cap = 65536, len = 0, got;
    uint8_t *buf = malloc(cap);
    while (buf && (got = fread(buf + len, 1, cap - len, f)) > 0) {
        len += got;
        if (len == cap) { uint8_t *b = realloc(buf, cap *= 2); if (!b) { free(buf); buf = NULL; } else buf = b; }
    }
    if (ferror(f)) { free(buf); buf = NULL; }
    fclose(f);
    *n = len;
    return buf;
}

static jbyteArray file_to_jbytes(JNIEnv *env, jstring path) {
    if (path == NULL) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    size_t n = 0;
    uint8_t *buf = p ? read_file(p, &n) : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    jbyteArray a = buf ? to_jbytes(env, buf, n) : NULL;
    free(buf);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_m_client_android_library_core_utils_MCrypt_encrypt
        (JNIEnv *env, jobject self, jbyteArray data, jbyteArray password) {
    return crypt_array(env, data, password, 1);
}

JNIEXPORT jbyteArray JNICALL Java_m_client_android_library_core_utils_MCrypt_decrypt___3B_3B
        (JNIEnv *env, jobject self, jbyteArray data, jbyteArray password) {
    return crypt_array(env, data, password, 0);
}

JNIEXPORT jbyteArray JNICALL Java_m_client_android_library_core_utils_MCrypt_decryptFromFile
        (JNIEnv *env, jobject self, jstring path, jbyteArray password) {
    jbyteArray data = file_to_jbytes(env, path);
    return data ? crypt_array(env, data, password, 0) : NULL;
}

JNIEXPORT void JNICALL Java_m_client_android_library_core_utils_MCrypt_encryptFromFile
        (JNIEnv *env, jobject self, jstring in, jstring out, jbyteArray password) {
    jbyteArray data = file_to_jbytes(env, in);
    jbyteArray enc = data ? crypt_array(env, data, password, 1) : NULL;
    const char *p = (enc && out) ? (*env)->GetStringUTFChars(env, out, NULL) : NULL;
    int ok = 0;
    if (p) {
        FILE *f = fopen(p, "wb");
        if (f) {
            size_t n;
            uint8_t *b = get_bytes(env, enc, &n);
            ok = b && fwrite(b, 1, n, f) == n;
            ok = (fclose(f) == 0) && ok;
            free(b);
        }
        (*env)->ReleaseStringUTFChars(env, out, p);
    }
    if (!ok && !(*env)->ExceptionCheck(env)) {
        jclass ex = (*env)->FindClass(env, "java/lang/RuntimeException");
        if (ex) (*env)->ThrowNew(env, ex, "MCrypt.encryptFromFile failed");
    }
}

/* AAssetManager isn't there off-device: read the asset through mgr.open(filename) in Java. */
JNIEXPORT jbyteArray JNICALL
Java_m_client_android_library_core_utils_MCrypt_decrypt__Landroid_content_res_AssetManager_2Ljava_lang_String_2_3B
        (JNIEnv *env, jobject self, jobject mgr, jstring filename, jbyteArray password) {
    if (mgr == NULL || filename == NULL) return NULL;
    jclass am = (*env)->GetObjectClass(env, mgr);
    jmethodID open = (*env)->GetMethodID(env, am, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    if (!open) return NULL;
    jobject is = (*env)->CallObjectMethod(env, mgr, open, filename);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    if (!is) return NULL;
    jclass isc = (*env)->FindClass(env, "java/io/InputStream");
    jmethodID readAll = (*env)->GetMethodID(env, isc, "readAllBytes", "()[B");
    jmethodID close = (*env)->GetMethodID(env, isc, "close", "()V");
    jbyteArray data = (*env)->CallObjectMethod(env, is, readAll);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); data = NULL; }
    (*env)->CallVoidMethod(env, is, close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return data ? crypt_array(env, data, password, 0) : NULL;
}
