/*
 * STAND-IN for libBarcodeLibrary.so, the native barcode reader behind pl.elnevia.barcode.BarcodeNative.
 * It is not the original library: ReadPhoto/ReadCamera hand the luminance (Y) plane of the NV21/YUV420
 * image to the zxing core Java library (com.google.zxing, called through JNI) to decode it. The vehicle
 * registration document decoders are not implemented: they answer "UNSUPPORTED".
 * The reader state is one global state (profile, symbology, image, last results), not thread-safe.
 * Built for the running machine by tools/native-build.sh into target/native/libBarcodeLibrary.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* zxing BarcodeFormat names by SymbologyEnum value; NULL (ALL) lets zxing try every format. */
static const char *FORMATS[] = { NULL, "QR_CODE", "DATA_MATRIX", "AZTEC", "PDF_417", "CODE_128",
        "CODE_39", "EAN_13", "EAN_8", "ITF" };
#define N_FORMATS ((int) (sizeof FORMATS / sizeof *FORMATS))

static char profile_dir[4096];
static int symbology;
static unsigned char *image;    /* copy of the last NV21/YUV420 image */
static int img_width, img_height;
static jobjectArray results;    /* global ref: String[] of the last decoded texts */
static char status[512] = "NO_IMAGE";

#define TRY(stmt) stmt; if ((*env)->ExceptionCheck(env)) return NULL

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", sig) : NULL;
    va_list args;
    jobject o;
    if (!m) return NULL;
    va_start(args, sig);
    o = (*env)->NewObjectV(env, c, m, args);
    va_end(args);
    return o;
}

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    va_list args;
    jobject o;
    if (!m) return NULL;
    va_start(args, sig);
    o = (*env)->CallObjectMethodV(env, obj, m, args);
    va_end(args);
    return o;
}

static jobject static_field(JNIEnv *env, const char *cls, const char *name, const char *sig)
{
    jclass c = (*env)->FindClass(env, cls);
    jfieldID f = c ? (*env)->GetStaticFieldID(env, c, name, sig) : NULL;
    return f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
}

static jobject put_hint(JNIEnv *env, jobject hints, const char *name, jobject value)
{
    TRY(jobject key = static_field(env, "com/google/zxing/DecodeHintType", name,
            "Lcom/google/zxing/DecodeHintType;"));
    return call(env, hints, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", key, value);
}

/* Runs zxing on a w x h luminance plane; returns its Result[], or NULL with the Java exception pending. */
static jobject zxing_decode(JNIEnv *env, const unsigned char *y, int w, int h, int camera)
{
    TRY(jbyteArray data = (*env)->NewByteArray(env, w * h));
    (*env)->SetByteArrayRegion(env, data, 0, w * h, (const jbyte *) y);
    TRY(jobject source = new_object(env, "com/google/zxing/PlanarYUVLuminanceSource", "([BIIIIIIZ)V",
            data, w, h, 0, 0, w, h, JNI_FALSE));
    TRY(jobject binarizer = new_object(env, "com/google/zxing/common/HybridBinarizer",
            "(Lcom/google/zxing/LuminanceSource;)V", source));
    TRY(jobject bitmap = new_object(env, "com/google/zxing/BinaryBitmap", "(Lcom/google/zxing/Binarizer;)V",
            binarizer));
    TRY(jobject hints = new_object(env, "java/util/HashMap", "()V"));
    if (FORMATS[symbology]) {
        TRY(jobject format = static_field(env, "com/google/zxing/BarcodeFormat", FORMATS[symbology],
                "Lcom/google/zxing/BarcodeFormat;"));
        TRY(jclass collections = (*env)->FindClass(env, "java/util/Collections"));
        TRY(jmethodID singleton = (*env)->GetStaticMethodID(env, collections, "singletonList",
                "(Ljava/lang/Object;)Ljava/util/List;"));
        TRY(jobject list = (*env)->CallStaticObjectMethod(env, collections, singleton, format));
        TRY(put_hint(env, hints, "POSSIBLE_FORMATS", list));
    }
    if (camera) {
        TRY(jobject yes = static_field(env, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;"));
        TRY(put_hint(env, hints, "TRY_HARDER", yes));
    }
    TRY(jobject reader = new_object(env, "com/google/zxing/MultiFormatReader", "()V"));
    TRY(jobject multi = new_object(env, "com/google/zxing/multi/GenericMultipleBarcodeReader",
            "(Lcom/google/zxing/Reader;)V", reader));
    return call(env, multi, "decodeMultiple",
            "(Lcom/google/zxing/BinaryBitmap;Ljava/util/Map;)[Lcom/google/zxing/Result;", bitmap, hints);
}

/* The w x h luminance plane turned by 90 degrees clockwise (h x w), or NULL without memory. */
static unsigned char *rotate(const unsigned char *y, int w, int h)
{
    unsigned char *out = malloc((size_t) w * h);
    int r, c;
    for (r = 0; out && r < h; r++)
        for (c = 0; c < w; c++)
            out[c * h + (h - 1 - r)] = y[r * w + c];
    return out;
}

/* Clears the pending Java exception into an "ERROR: <message>" status; returns -2. */
static jint fail(JNIEnv *env)
{
    jthrowable ex = (*env)->ExceptionOccurred(env);
    jstring msg = NULL;
    const char *text = NULL;
    (*env)->ExceptionClear(env);
    if (ex) msg = call(env, ex, "getMessage", "()Ljava/lang/String;");
    (*env)->ExceptionClear(env);
    if (ex && !msg) msg = call(env, ex, "toString", "()Ljava/lang/String;");
    (*env)->ExceptionClear(env);
    if (msg) text = (*env)->GetStringUTFChars(env, msg, NULL);
    snprintf(status, sizeof status, "ERROR: %s", text ? text : "out of memory");
    if (text) (*env)->ReleaseStringUTFChars(env, msg, text);
    return -2;
}

/* Keeps the texts of zxing's Result[] as the last results; returns their count. */
static jint keep_texts(JNIEnv *env, jobjectArray found)
{
    jint n = (*env)->GetArrayLength(env, found), i;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray texts = string ? (*env)->NewObjectArray(env, n, string, NULL) : NULL;
    for (i = 0; texts && i < n; i++) {
        jobject text = call(env, (*env)->GetObjectArrayElement(env, found, i), "getText", "()Ljava/lang/String;");
        if ((*env)->ExceptionCheck(env)) break;
        (*env)->SetObjectArrayElement(env, texts, i, text);
    }
    if (!texts || (*env)->ExceptionCheck(env)) return fail(env);
    results = (*env)->NewGlobalRef(env, texts);
    strcpy(status, "OK");
    return n;
}

/* Decodes the stored image (a camera frame also turned by 90 degrees), keeps the texts, returns their count. */
static jint read_image(JNIEnv *env, int camera)
{
    jint n = 0;
    int turn;
    if (results) (*env)->DeleteGlobalRef(env, results);
    results = NULL;
    if (!image) {
        strcpy(status, "NO_IMAGE");
        return -1;
    }
    if (symbology < 0 || symbology >= N_FORMATS) {
        snprintf(status, sizeof status, "ERROR: unknown symbology %d", symbology);
        return -2;
    }
    if ((*env)->PushLocalFrame(env, 64) < 0) return fail(env);
    for (turn = 0; turn <= camera && n == 0; turn++) {
        unsigned char *plane = turn ? rotate(image, img_width, img_height) : image;
        jobjectArray found = plane ? zxing_decode(env, plane, turn ? img_height : img_width,
                turn ? img_width : img_height, camera) : NULL;
        jthrowable ex = (*env)->ExceptionOccurred(env);
        jclass notFound;
        if (turn) free(plane);
        if (found) {
            n = keep_texts(env, found);
        } else if (!ex) {
            n = fail(env);
        } else {
            (*env)->ExceptionClear(env);
            notFound = (*env)->FindClass(env, "com/google/zxing/ReaderException");
            if (!notFound || !(*env)->IsInstanceOf(env, ex, notFound)) {
                (*env)->ExceptionClear(env);
                (*env)->Throw(env, ex);
                n = fail(env);
            }
        }
    }
    if (n == 0) strcpy(status, "NO_CODE");
    (*env)->PopLocalFrame(env, NULL);
    return n;
}

JNIEXPORT jint JNICALL Java_pl_elnevia_barcode_BarcodeNative_InitLib(JNIEnv *env, jobject self, jstring dir)
{
    const char *text;
    if (!dir || !(text = (*env)->GetStringUTFChars(env, dir, NULL))) return -1;
    snprintf(profile_dir, sizeof profile_dir, "%s", text);
    (*env)->ReleaseStringUTFChars(env, dir, text);
    return 0;
}

JNIEXPORT void JNICALL Java_pl_elnevia_barcode_BarcodeNative_SelectSymbology(JNIEnv *env, jobject self, jint val)
{
    symbology = val;
}

JNIEXPORT void JNICALL Java_pl_elnevia_barcode_BarcodeNative_SetImageYUV(JNIEnv *env, jobject self,
        jobject buf, jint width, jint height)
{
    jlong size = (jlong) width * height * 3 / 2;
    unsigned char *data = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    unsigned char *copy;
    if (!data || width <= 0 || height <= 0 || (*env)->GetDirectBufferCapacity(env, buf) < size) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (iae) (*env)->ThrowNew(env, iae, "the image must be a direct buffer of width*height*3/2 bytes");
        return;
    }
    if (!(copy = malloc((size_t) size))) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom) (*env)->ThrowNew(env, oom, "no memory for the image");
        return;
    }
    memcpy(copy, data, (size_t) size);
    free(image);
    image = copy;
    img_width = width;
    img_height = height;
}

JNIEXPORT jint JNICALL Java_pl_elnevia_barcode_BarcodeNative_ReadCamera(JNIEnv *env, jobject self)
{
    return read_image(env, 1);
}

JNIEXPORT jint JNICALL Java_pl_elnevia_barcode_BarcodeNative_ReadPhoto(JNIEnv *env, jobject self)
{
    return read_image(env, 0);
}

JNIEXPORT jobjectArray JNICALL Java_pl_elnevia_barcode_BarcodeNative_GetData(JNIEnv *env, jobject self)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if (results) return (*env)->NewLocalRef(env, results);
    return string ? (*env)->NewObjectArray(env, 0, string, NULL) : NULL;
}

JNIEXPORT jstring JNICALL Java_pl_elnevia_barcode_BarcodeNative_GetStatus(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, status);
}

/* Not implemented by the stand-in: the decoders of the vehicle registration document code say so. */
JNIEXPORT jstring JNICALL Java_pl_elnevia_barcode_BarcodeNative_DecodeVehicleRegistrationDocumentXML(
        JNIEnv *env, jobject self, jstring input)
{
    strcpy(status, "UNSUPPORTED");
    return (*env)->NewStringUTF(env, "UNSUPPORTED");
}

JNIEXPORT jstring JNICALL Java_pl_elnevia_barcode_BarcodeNative_DecodeVehicleRegistrationDocumentJSON(
        JNIEnv *env, jobject self, jstring input)
{
    strcpy(status, "UNSUPPORTED");
    return (*env)->NewStringUTF(env, "UNSUPPORTED");
}
