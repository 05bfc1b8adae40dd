/*
 * Stand-in for the fingerprint reader's driver library (libbio_nitgen.so), which can't be had here:
 * the JNI natives that BioApplet calls. The finger on the reader is the file named by the
 * environment variable BIO_FINGER; a capture hands back its bytes in base64.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int authType = 1;

/* The finger on the reader in base64, or NULL with no finger; the caller frees it. */
static char *capture(void)
{
    static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    const char *path = getenv("BIO_FINGER");
    FILE *file = path ? fopen(path, "rb") : NULL;
    if (!file)
        return NULL;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    rewind(file);
    unsigned char *data = malloc(size + 1);
    char *text = malloc((size + 2) / 3 * 4 + 1);
    size = (long) fread(data, 1, size, file);
    fclose(file);
    char *out = text;
    for (long i = 0; i < size; i += 3) {
        unsigned long triple = (unsigned long) data[i] << 16;
        if (i + 1 < size) triple |= (unsigned long) data[i + 1] << 8;
        if (i + 2 < size) triple |= data[i + 2];
        *out++ = digits[triple >> 18 & 63];
        *out++ = digits[triple >> 12 & 63];
        *out++ = i + 1 < size ? digits[triple >> 6 & 63] : '=';
        *out++ = i + 2 < size ? digits[triple & 63] : '=';
    }
    *out = 0;
    free(data);
    return text;
}

static jstring captured(JNIEnv *env)
{
    char *text = capture();
    if (!text)
        return NULL;
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_renronor_BioApplet_FK_1Capture(JNIEnv *env, jclass cls)
{
    return captured(env);
}

JNIEXPORT jstring JNICALL Java_com_renronor_BioApplet_FK_1VerifyServer(JNIEnv *env, jclass cls)
{
    return captured(env);
}

JNIEXPORT jstring JNICALL Java_com_renronor_BioApplet_FK_1VerifyMatch(JNIEnv *env, jclass cls,
        jstring first, jstring second, jstring third, jstring fourth)
{
    char *text = capture();
    if (!text)
        return NULL;
    jstring candidates[] = { first, second, third, fourth };
    char position[] = "0";
    for (int i = 0; i < 4 && position[0] == '0'; i++) {
        const char *candidate = candidates[i] ? (*env)->GetStringUTFChars(env, candidates[i], NULL) : NULL;
        if (candidate && strcmp(candidate, text) == 0)
            position[0] = (char) ('1' + i);
        if (candidate)
            (*env)->ReleaseStringUTFChars(env, candidates[i], candidate);
    }
    free(text);
    return (*env)->NewStringUTF(env, position);
}

JNIEXPORT void JNICALL Java_com_renronor_BioApplet_FK_1SetAuthType(JNIEnv *env, jclass cls, jint type)
{
    authType = type;
}
