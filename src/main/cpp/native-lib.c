/*
 * NV12 conversions for YUVFrame and RGBAFrame. The input is read from its current position,
 * at most its remaining bytes, whether the ByteBuffer is direct or not; the outputs are direct
 * buffers written from index 0.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* The input's bytes from its position on. *copy is set when they were copied off the Java heap
 * and must be freed. */
static const unsigned char *inputBytes(JNIEnv *env, jobject input, jlong *length, unsigned char **copy)
{
    jclass cls = (*env)->GetObjectClass(env, input);
    jint position = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, cls, "position", "()I"));
    jint remaining = (*env)->CallIntMethod(env, input, (*env)->GetMethodID(env, cls, "remaining", "()I"));
    unsigned char *address = (*env)->GetDirectBufferAddress(env, input);

    *length = remaining;
    *copy = NULL;
    if (address != NULL)
        return address + position;

    /* A heap buffer, perhaps read-only: read it through a duplicate so its position stays put. */
    jbyteArray array = (*env)->NewByteArray(env, remaining);
    jobject duplicate = (*env)->CallObjectMethod(env, input,
            (*env)->GetMethodID(env, cls, "duplicate", "()Ljava/nio/ByteBuffer;"));
    (*env)->CallObjectMethod(env, duplicate,
            (*env)->GetMethodID(env, cls, "get", "([B)Ljava/nio/ByteBuffer;"), array);
    *copy = malloc(remaining > 0 ? remaining : 1);
    (*env)->GetByteArrayRegion(env, array, 0, remaining, (jbyte *)*copy);
    return *copy;
}

static unsigned char clampToByte(double value)
{
    if (value < 0.0)
        value = 0.0;
    else if (value > 1.0)
        value = 1.0;
    return (unsigned char)(value * 255.0 + 0.5);
}

/* Y plane copied; the interleaved UV plane after it split into U and V. */
JNIEXPORT void JNICALL
Java_com_quabera_onvu360_model_YUVFrame_NV12TOYUVP(JNIEnv *env, jclass cls, jobject input,
        jobject y, jobject u, jobject v, jint width, jint height)
{
    jlong length;
    unsigned char *copy;
    const unsigned char *in = inputBytes(env, input, &length, &copy);
    unsigned char *yOut = (*env)->GetDirectBufferAddress(env, y);
    unsigned char *uOut = (*env)->GetDirectBufferAddress(env, u);
    unsigned char *vOut = (*env)->GetDirectBufferAddress(env, v);
    jlong ySize = (jlong)width * height;
    jlong uvSize = ySize / 4;
    jlong i;

    memcpy(yOut, in, length < ySize ? length : ySize);
    for (i = 0; i < uvSize && ySize + 2 * i + 1 < length; i++)
    {
        uOut[i] = in[ySize + 2 * i];
        vOut[i] = in[ySize + 2 * i + 1];
    }
    free(copy);
}

/* NV12 to RGBA 8888 with the fragment shader's BT.601 coefficients. */
JNIEXPORT void JNICALL
Java_com_quabera_onvu360_model_RGBAFrame_NV12TORGB(JNIEnv *env, jclass cls, jobject input,
        jobject output, jint width, jint height)
{
    jlong length;
    unsigned char *copy;
    const unsigned char *in = inputBytes(env, input, &length, &copy);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, output);
    jlong ySize = (jlong)width * height;
    int row, column;

    if (length >= ySize + ySize / 2)
    {
        for (row = 0; row < height; row++)
        {
            for (column = 0; column < width; column++)
            {
                const unsigned char *uv = in + ySize + (jlong)(row / 2) * width + (column / 2) * 2;
                double luma = 1.1643 * (in[(jlong)row * width + column] / 255.0 - 0.0625);
                double cb = uv[0] / 255.0 - 0.5;
                double cr = uv[1] / 255.0 - 0.5;
                unsigned char *pixel = out + ((jlong)row * width + column) * 4;

                pixel[0] = clampToByte(luma + 1.5958 * cr);
                pixel[1] = clampToByte(luma - 0.39173 * cb - 0.81290 * cr);
                pixel[2] = clampToByte(luma + 2.017 * cb);
                pixel[3] = 255;
            }
        }
    }
    free(copy);
}
