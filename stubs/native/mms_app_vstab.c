/*
 * Stand-in for libmms_app_vstab.so, a third party's video stabiliser (not to be had here). It
 * passes frames through unchanged: a session hands the output Surface back as its input Surface,
 * so the camera writes straight into the output. A session needs the configuration file that its
 * setting names (see CameraGeneralHelper.checkEISConfigFiles), as the real library does.
 */
#include <jni.h>
#include <stdio.h>

#define SESSIONS 8

typedef struct {
    int open;
    jobject output;
    long frames;
    long lastTimestamp;
} Session;

static Session sessions[SESSIONS];

static Session *session_of(JNIEnv *env, jint id) {
    if (id < 0 || id >= SESSIONS || !sessions[id].open) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "No stabiliser session");
        return NULL;
    }
    return &sessions[id];
}

static void initialize(JNIEnv *env, jint id, jstring setting) {
    if (id < 0 || id >= SESSIONS) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Bad session id");
        return;
    }
    const char *path = setting == NULL ? NULL : (*env)->GetStringUTFChars(env, setting, NULL);
    FILE *config = path == NULL ? NULL : fopen(path, "r");
    if (path != NULL) (*env)->ReleaseStringUTFChars(env, setting, path);
    if (config == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "Stabiliser configuration not found");
        return;
    }
    fclose(config);
    if (sessions[id].output != NULL) (*env)->DeleteGlobalRef(env, sessions[id].output);
    sessions[id] = (Session) {1, NULL, 0, 0};
}

JNIEXPORT void JNICALL Java_com_melnozo_vstab_NativeBridge_VStabInitialize__ILjava_lang_String_2ZFZ(
        JNIEnv *env, jclass cls, jint id, jstring setting, jboolean useStabilizer, jfloat fps, jboolean isRgbaInput) {
    initialize(env, id, setting);
}

JNIEXPORT void JNICALL Java_com_melnozo_vstab_NativeBridge_VStabInitialize__ILjava_lang_String_2ZZFIZZZ(
        JNIEnv *env, jclass cls, jint id, jstring setting, jboolean useStabilizer, jboolean useCoreFeature, jfloat fps,
        jint frameRate, jboolean useLow, jboolean useZoom, jboolean useRectification) {
    initialize(env, id, setting);
}

JNIEXPORT void JNICALL Java_com_melnozo_vstab_NativeBridge_VStabSetOutput(JNIEnv *env, jclass cls, jint id, jobject surface) {
    Session *s = session_of(env, id);
    if (s == NULL) return;
    if (s->output != NULL) (*env)->DeleteGlobalRef(env, s->output);
    s->output = surface == NULL ? NULL : (*env)->NewGlobalRef(env, surface);
}

/* Pass-through: the input is the output. */
JNIEXPORT jobject JNICALL Java_com_melnozo_vstab_NativeBridge_VStabSetInput(JNIEnv *env, jclass cls, jint id, jint width, jint height, jint format, jint usage) {
    Session *s = session_of(env, id);
    return s == NULL ? NULL : s->output;
}

JNIEXPORT void JNICALL Java_com_melnozo_vstab_NativeBridge_VStabProcessGyro(JNIEnv *env, jclass cls, jint id, jint length, jfloatArray x, jfloatArray y, jlong timestamp, jint lineDelay) {
    session_of(env, id);
}

JNIEXPORT void JNICALL Java_com_melnozo_vstab_NativeBridge_VStabProcessFrameMeta(JNIEnv *env, jclass cls, jint id, jlong timestamp, jlong frame, jlong exposure, jfloat zoom) {
    Session *s = session_of(env, id);
    if (s == NULL) return;
    s->frames++;
    s->lastTimestamp = (long) timestamp;
}

/* Pass-through: the frame comes back as it went in. */
JNIEXPORT jobject JNICALL Java_com_melnozo_vstab_NativeBridge_VStabProcessFrame(JNIEnv *env, jclass cls, jint id, jobject image) {
    return session_of(env, id) == NULL ? NULL : image;
}

JNIEXPORT void JNICALL Java_com_melnozo_vstab_NativeBridge_VStabProvideStereoParams(JNIEnv *env, jclass cls, jint id, jfloatArray k1, jfloatArray k2, jfloatArray d1, jfloatArray d2, jstring location) {
    session_of(env, id);
}

JNIEXPORT void JNICALL Java_com_melnozo_vstab_NativeBridge_VStabSetRectificationData(JNIEnv *env, jclass cls, jint id, jfloatArray f1, jfloatArray f2, jfloatArray f3,
        jfloatArray f4, jfloatArray f5, jfloatArray f6, jint width, jint height) {
    session_of(env, id);
}

JNIEXPORT void JNICALL Java_com_melnozo_vstab_NativeBridge_VStabDeinitialize(JNIEnv *env, jclass cls, jint id) {
    Session *s = session_of(env, id);
    if (s == NULL) return;
    if (s->output != NULL) (*env)->DeleteGlobalRef(env, s->output);
    s->output = NULL;
    s->open = 0;
}
