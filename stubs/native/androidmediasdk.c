/*
 * Stand-in for libandroidmediasdk.so, the media SDK's native library (not to be had here).
 * Plain C behind the same JNI entry points: pixels go through Bitmap.getPixels/setPixels and the
 * SDK's objects through their Java methods. Disparity maps are grey images: 128 is no disparity,
 * and a grey step of 1 is 1/1280 of the image width (so 0 and 255 are about -/+10% of the width).
 * A disparity is a point's x in the right view less its x in the left view, so nearer is lower, and
 * a positive convergence has the right view's content lie to the right of the left view's.
 */
#include <jni.h>
#include <math.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>

#define DISPARITY_SCALE 1280.0f

typedef struct { int w, h; jint *px; } Image;

/* ---- bitmaps ---- */

static Image get_image(JNIEnv *env, jobject bitmap) {
    Image im = {0, 0, NULL};
    if (bitmap == NULL) return im;
    jclass c = (*env)->GetObjectClass(env, bitmap);
    im.w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    im.h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    jintArray a = (*env)->NewIntArray(env, im.w * im.h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"), a, 0, im.w, 0, 0, im.w, im.h);
    im.px = malloc(sizeof(jint) * (size_t) im.w * im.h + 1);
    (*env)->GetIntArrayRegion(env, a, 0, im.w * im.h, im.px);
    (*env)->DeleteLocalRef(env, a);
    return im;
}

static void put_image(JNIEnv *env, jobject bitmap, const Image *im) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jintArray a = (*env)->NewIntArray(env, im->w * im->h);
    (*env)->SetIntArrayRegion(env, a, 0, im->w * im->h, im->px);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"), a, 0, im->w, 0, 0, im->w, im->h);
    (*env)->DeleteLocalRef(env, a);
}

static jobject new_bitmap(JNIEnv *env, const Image *im) {
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, cc, (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject b = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), im->w, im->h, argb);
    put_image(env, b, im);
    return b;
}

static Image new_image(int w, int h) {
    Image im = {w, h, calloc((size_t) w * h + 1, sizeof(jint))};
    return im;
}

static int ch(jint p, int shift) { return (p >> shift) & 0xff; }
static int grey_of(jint p) { return ch(p, 16); }
static float luma(jint p) { return 0.299f * ch(p, 16) + 0.587f * ch(p, 8) + 0.114f * ch(p, 0); }
static int clamp255(float v) { return v < 0 ? 0 : v > 255 ? 255 : (int) lroundf(v); }
static jint grey_pixel(int g) { return (jint) (0xff000000u | (unsigned) g << 16 | (unsigned) g << 8 | (unsigned) g); }
static float disparity_at(jint p) { return (grey_of(p) - 128) / DISPARITY_SCALE; }
static int disparity_grey(float fraction) { return clamp255(128 + fraction * DISPARITY_SCALE); }

/* Samples an image at another size (nearest pixel). */
static jint sample(const Image *im, int x, int y, int w, int h) {
    int sx = (int) ((long) x * im->w / w), sy = (int) ((long) y * im->h / h);
    return im->px[sy * im->w + sx];
}

/* ---- the SDK's objects ---- */

static jobject views_of(JNIEnv *env, jobject image) {
    jclass c = (*env)->GetObjectClass(env, image);
    return (*env)->CallObjectMethod(env, image, (*env)->GetMethodID(env, c, "getViewPoints", "()Ljava/util/List;"));
}

static int list_size(JNIEnv *env, jobject list) {
    return (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "size", "()I"));
}

static jobject list_get(JNIEnv *env, jobject list, int i) {
    return (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "get", "(I)Ljava/lang/Object;"), i);
}

static void list_add(JNIEnv *env, jobject list, jobject item) {
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z"), item);
}

static jobject view_bitmap(JNIEnv *env, jobject view, const char *getter) {
    jclass c = (*env)->GetObjectClass(env, view);
    return (*env)->CallObjectMethod(env, view, (*env)->GetMethodID(env, c, getter, "()Landroid/graphics/Bitmap;"));
}

static void view_set_bitmap(JNIEnv *env, jobject view, const char *setter, jobject bitmap) {
    jclass c = (*env)->GetObjectClass(env, view);
    (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, c, setter, "(Landroid/graphics/Bitmap;)V"), bitmap);
}

static float view_x(JNIEnv *env, jobject view) {
    jclass c = (*env)->GetObjectClass(env, view);
    jobject location = (*env)->CallObjectMethod(env, view, (*env)->GetMethodID(env, c, "getLocation", "()Landroid/graphics/PointF;"));
    return (*env)->GetFloatField(env, location, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, location), "x", "F"));
}

static float get_float(JNIEnv *env, jobject image, const char *getter, float fallback) {
    jclass c = (*env)->GetObjectClass(env, image);
    jobject boxed = (*env)->CallObjectMethod(env, image, (*env)->GetMethodID(env, c, getter, "()Ljava/lang/Float;"));
    if (boxed == NULL) return fallback;
    return (*env)->CallFloatMethod(env, boxed, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Float"), "floatValue", "()F"));
}

static void set_float(JNIEnv *env, jobject image, const char *setter, float value) {
    jclass fc = (*env)->FindClass(env, "java/lang/Float");
    jobject boxed = (*env)->CallStaticObjectMethod(env, fc, (*env)->GetStaticMethodID(env, fc, "valueOf", "(F)Ljava/lang/Float;"), value);
    jclass c = (*env)->GetObjectClass(env, image);
    (*env)->CallVoidMethod(env, image, (*env)->GetMethodID(env, c, setter, "(Ljava/lang/Float;)V"), boxed);
}

/* ---- disparity ---- */

/*
 * Block matching on luminance: for each pixel of `from`, the shift d in [-maxd, maxd] (pixels,
 * positive when the point lies further left in `to`) with the least sum of absolute differences
 * over a (2r+1)^2 window. Costs per shift are box-filtered with an integral image.
 */
static void block_match(const float *from, const float *to, int w, int h, int maxd, int r, float *out) {
    float *best = malloc(sizeof(float) * w * h);
    double *integral = malloc(sizeof(double) * (w + 1) * (h + 1));
    for (int i = 0; i < w * h; i++) { best[i] = INFINITY; out[i] = 0; }
    for (int d = -maxd; d <= maxd; d++) {
        memset(integral, 0, sizeof(double) * (w + 1));
        for (int y = 0; y < h; y++) {
            double row = 0;
            integral[(y + 1) * (w + 1)] = 0;
            for (int x = 0; x < w; x++) {
                int sx = x - d;
                sx = sx < 0 ? 0 : sx >= w ? w - 1 : sx;
                row += fabsf(from[y * w + x] - to[y * w + sx]);
                integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + row;
            }
        }
        for (int y = 0; y < h; y++) {
            int y0 = y - r < 0 ? 0 : y - r, y1 = y + r >= h ? h - 1 : y + r;
            for (int x = 0; x < w; x++) {
                int x0 = x - r < 0 ? 0 : x - r, x1 = x + r >= w ? w - 1 : x + r;
                double cost = integral[(y1 + 1) * (w + 1) + x1 + 1] - integral[y0 * (w + 1) + x1 + 1]
                            - integral[(y1 + 1) * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
                cost /= (double) (x1 - x0 + 1) * (y1 - y0 + 1);
                cost += 0.01 * abs(d); /* ties go to the smaller shift */
                if (cost < best[y * w + x]) { best[y * w + x] = (float) cost; out[y * w + x] = (float) d; }
            }
        }
    }
    free(best);
    free(integral);
}

/* Luminance of an image scaled to w x h. */
static float *luma_at(const Image *im, int w, int h) {
    float *l = malloc(sizeof(float) * w * h);
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) l[y * w + x] = luma(sample(im, x, y, w, h));
    return l;
}

static void mean_min_max(const Image *disparity, float *mean, float *min, float *max) {
    double sum = 0;
    *min = INFINITY; *max = -INFINITY;
    for (int i = 0; i < disparity->w * disparity->h; i++) {
        float d = disparity_at(disparity->px[i]);
        sum += d;
        if (d < *min) *min = d;
        if (d > *max) *max = d;
    }
    *mean = (float) (sum / (disparity->w * disparity->h));
}

/* Convergence puts the mean disparity on the screen plane; gain spreads the rest over +/-5%. */
static void set_gain_convergence(JNIEnv *env, jobject image, const Image *disparity) {
    float mean, min, max;
    mean_min_max(disparity, &mean, &min, &max);
    float spread = fmaxf(max - mean, mean - min);
    float gain = spread > 1e-4f ? 0.05f / spread : 4.0f;
    set_float(env, image, "setConvergence", mean);
    set_float(env, image, "setGain", fminf(fmaxf(gain, 0.25f), 4.0f));
}

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_populateDisparityInfo(
        JNIEnv *env, jobject self, jobject image, jboolean useNeuralDisparity) {
    jobject views = views_of(env, image);
    jobject first = list_get(env, views, 0);
    if (!useNeuralDisparity && list_size(env, views) >= 2) {
        jobject second = list_get(env, views, 1);
        Image left = get_image(env, view_bitmap(env, first, "getAlbedo"));
        Image right = get_image(env, view_bitmap(env, second, "getAlbedo"));
        int w = left.w > 320 ? 320 : left.w, h = (int) ((long) left.h * w / left.w);
        float *l = luma_at(&left, w, h), *r = luma_at(&right, w, h);
        float *dl = malloc(sizeof(float) * w * h), *dr = malloc(sizeof(float) * w * h);
        int maxd = w / 10 < 1 ? 1 : w / 10;
        block_match(l, r, w, h, maxd, 3, dl);
        block_match(r, l, w, h, maxd, 3, dr);
        Image ml = new_image(w, h), mr = new_image(w, h);
        for (int i = 0; i < w * h; i++) {
            ml.px[i] = grey_pixel(disparity_grey(-dl[i] / w));
            mr.px[i] = grey_pixel(disparity_grey(dr[i] / w));
        }
        view_set_bitmap(env, first, "setDisparity", new_bitmap(env, &ml));
        view_set_bitmap(env, second, "setDisparity", new_bitmap(env, &mr));
        free(l); free(r); free(dl); free(dr); free(left.px); free(right.px); free(mr.px);
        set_gain_convergence(env, image, &ml);
        free(ml.px);
        return;
    }
    Image disparity = get_image(env, view_bitmap(env, first, "getDisparity"));
    if (disparity.px == NULL) return;
    set_gain_convergence(env, image, &disparity);
    free(disparity.px);
}

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_nativePopulateMonoDisparityInfo(
        JNIEnv *env, jobject self, jobject image) {
    jobject view = list_get(env, views_of(env, image), 0);
    jobject mono = view_bitmap(env, view, "getMonoDisparity");
    if (mono == NULL) mono = view_bitmap(env, view, "getDisparity");
    if (mono == NULL) return;
    /* mono depth (bright = near) becomes disparity, from +5% (far) to -5% (near) of the width */
    Image depth = get_image(env, mono);
    Image disparity = new_image(depth.w, depth.h);
    for (int i = 0; i < depth.w * depth.h; i++)
        disparity.px[i] = grey_pixel(disparity_grey((127.5f - grey_of(depth.px[i])) / 255.0f * 0.1f));
    view_set_bitmap(env, view, "setDisparity", new_bitmap(env, &disparity));
    set_gain_convergence(env, image, &disparity);
    free(depth.px); free(disparity.px);
}

/* Views a third of a baseline apart whatever their number, centred between the two cameras. */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_getEvenlySpacedViewpointPatternFixedFov(
        JNIEnv *env, jobject self, jfloatArray pattern) {
    int n = (*env)->GetArrayLength(env, pattern);
    jfloat *p = (*env)->GetFloatArrayElements(env, pattern, NULL);
    for (int i = 0; i < n; i++) p[i] = 0.5f + (i - (n - 1) / 2.0f) / 3.0f;
    (*env)->ReleaseFloatArrayElements(env, pattern, p, 0);
}

JNIEXPORT jfloatArray JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_getDisparityMinMax(
        JNIEnv *env, jobject self, jobject image) {
    jobject views = views_of(env, image);
    float range[2] = {INFINITY, -INFINITY};
    for (int v = 0; v < list_size(env, views); v++) {
        Image disparity = get_image(env, view_bitmap(env, list_get(env, views, v), "getDisparity"));
        if (disparity.px == NULL) continue;
        float mean, min, max;
        mean_min_max(&disparity, &mean, &min, &max);
        range[0] = fminf(range[0], min);
        range[1] = fmaxf(range[1], max);
        free(disparity.px);
    }
    if (range[0] > range[1]) range[0] = range[1] = 0;
    jfloatArray out = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, out, 0, 2, range);
    return out;
}

/*
 * Forward-warps the nearest input view to each position of the pattern: a pixel moves right by
 * (position - its view's x) * (disparity - convergence) * gain * width; nearer pixels (lower
 * disparity) win, and holes take the pixel dragged from the left (or stay black).
 */
JNIEXPORT jobject JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_synthesizeViews(
        JNIEnv *env, jobject self, jobject image, jfloatArray pattern, jfloat orientation, jboolean useDragPixel) {
    jobject views = views_of(env, image);
    int inputs = list_size(env, views);
    float gain = get_float(env, image, "getGain", 1.0f), convergence = get_float(env, image, "getConvergence", 0.0f);
    Image albedo[2], disparity[2];
    float xs[2];
    for (int v = 0; v < inputs && v < 2; v++) {
        jobject view = list_get(env, views, v);
        albedo[v] = get_image(env, view_bitmap(env, view, "getAlbedo"));
        disparity[v] = get_image(env, view_bitmap(env, view, "getDisparity"));
        xs[v] = view_x(env, view);
    }
    jclass imageClass = (*env)->GetObjectClass(env, image);
    jobject result = (*env)->NewObject(env, imageClass, (*env)->GetMethodID(env, imageClass, "<init>", "()V"));
    jobject resultViews = views_of(env, result);
    jclass viewClass = (*env)->FindClass(env, "com/welterex/androidsdk/photoformat/ViewPoint");
    jmethodID viewInit = (*env)->GetMethodID(env, viewClass, "<init>", "(Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;FF)V");
    int n = (*env)->GetArrayLength(env, pattern);
    jfloat *p = (*env)->GetFloatArrayElements(env, pattern, NULL);
    int w = albedo[0].w, h = albedo[0].h;
    float *depth = malloc(sizeof(float) * w);
    for (int i = 0; i < n; i++) {
        int s = inputs > 1 && fabsf(p[i] - xs[1]) < fabsf(p[i] - xs[0]) ? 1 : 0;
        Image out = new_image(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) depth[x] = INFINITY;
            for (int x = 0; x < w; x++) {
                float d = disparity_at(sample(&disparity[s], x, y, w, h));
                int tx = (int) lroundf(x + (p[i] - xs[s]) * (d - convergence) * gain * w);
                if (tx < 0 || tx >= w || d >= depth[tx]) continue;
                depth[tx] = d;
                out.px[y * w + tx] = albedo[s].px[y * w + x];
            }
            for (int x = 0; x < w; x++) {
                if (depth[x] != INFINITY) continue;
                if (useDragPixel) out.px[y * w + x] = x > 0 ? out.px[y * w + x - 1] : albedo[s].px[y * w];
                else out.px[y * w + x] = (jint) 0xff000000u;
            }
        }
        jobject view = (*env)->NewObject(env, viewClass, viewInit, new_bitmap(env, &out), NULL, p[i], 0.0f);
        list_add(env, resultViews, view);
        (*env)->DeleteLocalRef(env, view);
        free(out.px);
    }
    (*env)->ReleaseFloatArrayElements(env, pattern, p, JNI_ABORT);
    for (int v = 0; v < inputs && v < 2; v++) { free(albedo[v].px); free(disparity[v].px); }
    free(depth);
    return result;
}

/* Views in a grid of two rows (one row for a single view or a pair), left to right, top first. */
JNIEXPORT jobject JNICALL Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_toTiledBitmap(
        JNIEnv *env, jobject self, jobject image) {
    jobject views = views_of(env, image);
    int n = list_size(env, views);
    int cols = n <= 2 ? n : (n + 1) / 2, rows = (n + cols - 1) / cols;
    Image first = get_image(env, view_bitmap(env, list_get(env, views, 0), "getAlbedo"));
    Image tiled = new_image(first.w * cols, first.h * rows);
    for (int v = 0; v < n; v++) {
        Image view = v == 0 ? first : get_image(env, view_bitmap(env, list_get(env, views, v), "getAlbedo"));
        int ox = (v % cols) * first.w, oy = (v / cols) * first.h;
        for (int y = 0; y < first.h; y++)
            memcpy(&tiled.px[(oy + y) * tiled.w + ox], &view.px[y * view.w], sizeof(jint) * first.w);
        if (v > 0) free(view.px);
    }
    jobject out = new_bitmap(env, &tiled);
    free(first.px); free(tiled.px);
    return out;
}

/* ---- neural network input and output ---- */

/* RGB as floats 0..1, interleaved, in a frame of pad pixels that repeats the edges. */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_NNDisparityEstimatorJni_convertBitmapToFloatArray(
        JNIEnv *env, jclass cls, jobject bitmap, jfloatArray buffer, jint pad) {
    Image im = get_image(env, bitmap);
    int pw = im.w + 2 * pad, ph = im.h + 2 * pad;
    jfloat *b = (*env)->GetFloatArrayElements(env, buffer, NULL);
    for (int y = 0; y < ph; y++) {
        int sy = y - pad < 0 ? 0 : y - pad >= im.h ? im.h - 1 : y - pad;
        for (int x = 0; x < pw; x++) {
            int sx = x - pad < 0 ? 0 : x - pad >= im.w ? im.w - 1 : x - pad;
            jint p = im.px[sy * im.w + sx];
            float *o = &b[(y * pw + x) * 3];
            o[0] = ch(p, 16) / 255.0f; o[1] = ch(p, 8) / 255.0f; o[2] = ch(p, 0) / 255.0f;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, buffer, b, 0);
    free(im.px);
}

/* Disparity in pixels of the network's input, without its frame, as a grey image of the output size. */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_NNDisparityEstimatorJni_convertDisparitytoBitmap(
        JNIEnv *env, jclass cls, jfloatArray disparity, jint padW, jint padH, jint width, jint height, jint pad,
        jobject image, jobject depthImage) {
    int w = padW - 2 * pad, h = padH - 2 * pad;
    jfloat *d = (*env)->GetFloatArrayElements(env, disparity, NULL);
    Image out = new_image(width, height);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            int sx = (int) ((long) x * w / width) + pad, sy = (int) ((long) y * h / height) + pad;
            out.px[y * width + x] = grey_pixel(disparity_grey(d[sy * padW + sx] / w));
        }
    (*env)->ReleaseFloatArrayElements(env, disparity, d, JNI_ABORT);
    put_image(env, depthImage, &out);
    free(out.px);
}

/* TF8: bytes q with value = step * (q - stepExactly0); the input is RGB (or grey) over 0..1. */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_video_SNPEModelTf8_quantize(
        JNIEnv *env, jobject self, jobject src, jbyteArray dst, jboolean mono, jobject layout) {
    Image im = get_image(env, src);
    int n = (*env)->GetArrayLength(env, dst);
    jbyte *q = (*env)->GetByteArrayElements(env, dst, NULL);
    int channels = n / (im.w * im.h) >= 3 ? 3 : 1;
    for (int i = 0; i < im.w * im.h && (i + 1) * channels <= n; i++) {
        if (channels == 3) {
            q[i * 3] = (jbyte) ch(im.px[i], 16); q[i * 3 + 1] = (jbyte) ch(im.px[i], 8); q[i * 3 + 2] = (jbyte) ch(im.px[i], 0);
        } else {
            q[i] = (jbyte) clamp255(luma(im.px[i]));
        }
    }
    (*env)->ReleaseByteArrayElements(env, dst, q, 0);
    jclass lc = (*env)->GetObjectClass(env, layout);
    (*env)->SetIntField(env, layout, (*env)->GetFieldID(env, lc, "stepExactly0", "I"), 0);
    (*env)->SetFloatField(env, layout, (*env)->GetFieldID(env, lc, "stepSize", "F"), 1.0f / 255.0f);
    free(im.px);
}

/* value = stepOffset + q * stepSize, spread over 0..255 grey (mono: a depth map). */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_video_SNPEModelTf8_dequantize(
        JNIEnv *env, jobject self, jbyteArray src, jfloat stepOffset, jfloat stepSize, jboolean mono, jobject dst) {
    Image out = get_image(env, dst);
    int n = (*env)->GetArrayLength(env, src);
    jbyte *q = (*env)->GetByteArrayElements(env, src, NULL);
    float min = INFINITY, max = -INFINITY;
    for (int i = 0; i < n; i++) {
        float v = stepOffset + (q[i] & 0xff) * stepSize;
        min = fminf(min, v); max = fmaxf(max, v);
    }
    for (int i = 0; i < out.w * out.h; i++) {
        float v = i < n ? stepOffset + (q[i] & 0xff) * stepSize : min;
        int g = mono ? clamp255((v - min) / fmaxf(max - min, 1e-6f) * 255.0f) : disparity_grey(v / out.w);
        out.px[i] = grey_pixel(g);
    }
    (*env)->ReleaseByteArrayElements(env, src, q, JNI_ABORT);
    put_image(env, dst, &out);
    free(out.px);
}

/* ---- disparity map tools ---- */

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_video_JniUtils_applySigmoidCompression(JNIEnv *env, jclass cls, jobject bitmap) {
    Image im = get_image(env, bitmap);
    float top = 2.0f / (1.0f + expf(-3.0f)) - 1.0f;
    for (int i = 0; i < im.w * im.h; i++) {
        float s = (grey_of(im.px[i]) - 128) / 128.0f;
        im.px[i] = grey_pixel(clamp255(128 + 127 * (2.0f / (1.0f + expf(-3.0f * s)) - 1.0f) / top));
    }
    put_image(env, bitmap, &im);
    free(im.px);
}

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_video_JniUtils_addDisparityMaps(JNIEnv *env, jclass cls, jobject storage, jobject other) {
    Image a = get_image(env, storage), b = get_image(env, other);
    for (int y = 0; y < a.h; y++)
        for (int x = 0; x < a.w; x++)
            a.px[y * a.w + x] = grey_pixel(clamp255(grey_of(a.px[y * a.w + x]) + grey_of(sample(&b, x, y, a.w, a.h)) - 128));
    put_image(env, storage, &a);
    free(a.px); free(b.px);
}

JNIEXPORT void JNICALL Java_com_welterex_androidsdk_video_JniUtils_decayDisparityMap(JNIEnv *env, jclass cls, jobject bitmap, jfloat ratio) {
    Image im = get_image(env, bitmap);
    for (int i = 0; i < im.w * im.h; i++) im.px[i] = grey_pixel(clamp255(128 + (grey_of(im.px[i]) - 128) * ratio));
    put_image(env, bitmap, &im);
    free(im.px);
}

/* The horizontal shift (a fraction of the width) that best lines the right view up with the left. */
JNIEXPORT jfloat JNICALL Java_com_welterex_androidsdk_video_JniUtils_calculateReconvergence(JNIEnv *env, jclass cls, jobject leftBitmap, jobject rightBitmap) {
    Image l = get_image(env, leftBitmap), r = get_image(env, rightBitmap);
    int w = l.w, h = l.h, maxd = w / 8, best = 0;
    double bestCost = INFINITY;
    for (int d = -maxd; d <= maxd; d++) {
        double cost = 0;
        int count = 0;
        for (int y = 0; y < h; y += 2)
            for (int x = maxd; x < w - maxd; x += 2) {
                cost += fabsf(luma(l.px[y * w + x]) - luma(sample(&r, x - d, y, w, h)));
                count++;
            }
        cost = cost / (count ? count : 1) + 0.01 * abs(d);
        if (cost < bestCost) { bestCost = cost; best = d; }
    }
    free(l.px); free(r.px);
    return (float) best / w;
}

JNIEXPORT jfloat JNICALL Java_com_welterex_androidsdk_video_JniUtils_calculateStdDeviation(JNIEnv *env, jclass cls, jobject bitmap) {
    Image im = get_image(env, bitmap);
    double sum = 0, squares = 0;
    int n = im.w * im.h;
    for (int i = 0; i < n; i++) { double g = grey_of(im.px[i]); sum += g; squares += g * g; }
    free(im.px);
    double mean = sum / n;
    return (jfloat) sqrt(fmax(squares / n - mean * mean, 0));
}

/* Mean SSIM of the luminance over 8x8 windows, into result[0]. */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_video_JniUtils_getMSSIM(JNIEnv *env, jclass cls, jobject first, jobject second, jfloatArray result) {
    Image a = get_image(env, first), b = get_image(env, second);
    const double c1 = 6.5025, c2 = 58.5225;
    double total = 0;
    int windows = 0;
    for (int wy = 0; wy + 8 <= a.h; wy += 8)
        for (int wx = 0; wx + 8 <= a.w; wx += 8) {
            double ma = 0, mb = 0, va = 0, vb = 0, cov = 0;
            for (int y = wy; y < wy + 8; y++)
                for (int x = wx; x < wx + 8; x++) {
                    double pa = luma(a.px[y * a.w + x]), pb = luma(sample(&b, x, y, a.w, a.h));
                    ma += pa; mb += pb; va += pa * pa; vb += pb * pb; cov += pa * pb;
                }
            ma /= 64; mb /= 64; va = va / 64 - ma * ma; vb = vb / 64 - mb * mb; cov = cov / 64 - ma * mb;
            total += ((2 * ma * mb + c1) * (2 * cov + c2)) / ((ma * ma + mb * mb + c1) * (va + vb + c2));
            windows++;
        }
    jfloat value = windows ? (jfloat) (total / windows) : 1.0f;
    (*env)->SetFloatArrayRegion(env, result, 0, 1, &value);
    free(a.px); free(b.px);
}

/* ---- sharpening ---- */

/* out = in + amount * (in - gaussian blur of sigma radius), per channel, in place. */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_Sharpener_nativeUnsharpMask(JNIEnv *env, jobject self, jobject bitmap, jfloat radius, jfloat amount) {
    Image im = get_image(env, bitmap);
    int k = (int) ceilf(radius * 2) < 1 ? 1 : (int) ceilf(radius * 2);
    float *kernel = malloc(sizeof(float) * (2 * k + 1)), sum = 0;
    for (int i = -k; i <= k; i++) sum += kernel[i + k] = expf(-(float) (i * i) / (2 * radius * radius));
    for (int i = 0; i <= 2 * k; i++) kernel[i] /= sum;
    float *blur = malloc(sizeof(float) * im.w * im.h * 3), *tmp = malloc(sizeof(float) * im.w * im.h * 3);
    for (int pass = 0; pass < 2; pass++) {
        for (int y = 0; y < im.h; y++)
            for (int x = 0; x < im.w; x++)
                for (int c = 0; c < 3; c++) {
                    float acc = 0;
                    for (int i = -k; i <= k; i++) {
                        int sx = pass == 0 ? x + i : x, sy = pass == 0 ? y : y + i;
                        sx = sx < 0 ? 0 : sx >= im.w ? im.w - 1 : sx;
                        sy = sy < 0 ? 0 : sy >= im.h ? im.h - 1 : sy;
                        acc += kernel[i + k] * (pass == 0 ? (float) ch(im.px[sy * im.w + sx], 16 - 8 * c) : tmp[(sy * im.w + sx) * 3 + c]);
                    }
                    (pass == 0 ? tmp : blur)[(y * im.w + x) * 3 + c] = acc;
                }
    }
    for (int i = 0; i < im.w * im.h; i++) {
        jint p = im.px[i];
        int rgb[3];
        for (int c = 0; c < 3; c++) rgb[c] = clamp255(ch(p, 16 - 8 * c) + amount * (ch(p, 16 - 8 * c) - blur[i * 3 + c]));
        im.px[i] = (jint) ((p & 0xff000000) | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
    }
    put_image(env, bitmap, &im);
    free(kernel); free(blur); free(tmp); free(im.px);
}

/* Crashes on purpose, so that crash reporting can be tried. */
JNIEXPORT void JNICALL Java_com_welterex_androidsdk_sbs_MultiviewSynthesizer2_nativeCrash(JNIEnv *env, jobject self) {
    raise(SIGSEGV);
}
