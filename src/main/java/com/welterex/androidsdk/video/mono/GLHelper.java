/*
 * Static helpers for OpenGL ES 3.2 work: building shader programs from source, creating textures
 * with immutable storage, uploading Bitmap pixels, blitting between framebuffers and wrapping
 * arrays in direct buffers. They keep no state; the GL ones act on whatever context is current on
 * the calling thread, and several leave bindings changed. Errors surface through checkGlError as a
 * RuntimeException, and link failures as an IllegalStateException. The pixel packers put red in
 * the lowest byte of each int, so a native-order upload read as GL_RGBA bytes sees red first on a
 * little-endian device.
 */
package com.welterex.androidsdk.video.mono;

import static android.opengl.GLES32.*;

import android.graphics.Bitmap;
import android.opengl.GLES32;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class GLHelper {

    /**
     * msg prefixes every error text, so a failure reads like "blur: attach vertex shader: glError
     * 1281". Shader compile status is never queried here; a shader that fails to compile only
     * shows up as a failed link below.
     */
    public static int buildShaderProgram(String msg, String vertexSrc, String fragmentSrc) {
        // Load vertex shader.
        int vertexShaderHandle = loadShader(GL_VERTEX_SHADER, vertexSrc);
        checkGlError(msg + ": load vertex shader");

        // Load fragment shader.
        int fragmentShaderHandle = loadShader(GL_FRAGMENT_SHADER, fragmentSrc);
        checkGlError(msg + ": load fragment shader");

        // Create program.
        int programHandle = GLES32.glCreateProgram();
        GLES32.glAttachShader(programHandle, vertexShaderHandle);
        checkGlError(msg + ": attach vertex shader");
        GLES32.glAttachShader(programHandle, fragmentShaderHandle);
        checkGlError(msg + ": attach fragment shader");
        GLES32.glLinkProgram(programHandle);
        checkGlError(msg + ": link program");
        // Flagged for deletion, the shaders go with the program.
        GLES32.glDeleteShader(vertexShaderHandle);
        GLES32.glDeleteShader(fragmentShaderHandle);

        // Check that program built correctly.
        final int[] linkStatus = new int[1];
        glGetProgramiv(programHandle, GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            String err = glGetProgramInfoLog(programHandle);
            // The program is deleted before throwing, so a failed link leaves no program object
            // behind.
            GLES32.glDeleteProgram(programHandle);
            throw new IllegalStateException("Error linking GLSL program: " + err);
        }

        return programHandle;
    }

    /**
     * A stage that fails to compile or link sets no GL error; the link status reports it, as an
     * IllegalStateException with the program log.
     */
    public static int buildShaderProgram(String msg, String vertexSrc, String geomSrc, String fragSrc) {
        // Load vertex shader.
        int vertexShaderHandle = loadShader(GL_VERTEX_SHADER, vertexSrc);
        checkGlError(msg + ": load vertex shader");

        // Load geometry shader.
        int geomShaderHandle = loadShader(GL_GEOMETRY_SHADER, geomSrc);
        checkGlError(msg + ": load geometry shader");

        // Load fragment shader.
        int fragmentShaderHandle = loadShader(GL_FRAGMENT_SHADER, fragSrc);
        checkGlError(msg + ": load fragment shader");

        // Create program.
        int programHandle = GLES32.glCreateProgram();
        GLES32.glAttachShader(programHandle, vertexShaderHandle);
        checkGlError(msg + ": attach vertex shader");
        GLES32.glAttachShader(programHandle, geomShaderHandle);
        checkGlError(msg + ": attach geometry shader");
        GLES32.glAttachShader(programHandle, fragmentShaderHandle);
        checkGlError(msg + ": attach fragment shader");
        GLES32.glLinkProgram(programHandle);
        checkGlError(msg + ": link program");
        GLES32.glDeleteShader(vertexShaderHandle);
        GLES32.glDeleteShader(geomShaderHandle);
        GLES32.glDeleteShader(fragmentShaderHandle);

        final int[] linkStatus = new int[1];
        glGetProgramiv(programHandle, GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            String err = glGetProgramInfoLog(programHandle);
            GLES32.glDeleteProgram(programHandle);
            throw new IllegalStateException("Error linking GLSL program: " + err);
        }

        return programHandle;
    }

    /**
     * Returns the handle whether or not compilation succeeded; callers learn of a bad source only
     * when the program fails to link.
     */
    public static int loadShader(int type, String shaderCode){
        int shader = GLES32.glCreateShader(type);
        GLES32.glShaderSource(shader, shaderCode);
        GLES32.glCompileShader(shader);
        return shader;
    }

    public static void checkGlError(String glOperation) {
        int error;
        // The first error found throws, so the loop body runs at most once, and any further queued
        // error flags stay for the next check.
        while ((error = GLES32.glGetError()) != GLES32.GL_NO_ERROR) {
            Log.e("GLHelper", glOperation + ": glError " + error);
            throw new RuntimeException(glOperation + ": glError " + error);
        }
    }

    public static void clear(boolean color, boolean depth, float r, float g, float b, float a) {
        GLES32.glClearColor(r, g, b, a);
        // color true and depth false gives only GL_COLOR_BUFFER_BIT; with both false glClear(0)
        // clears nothing, though the clear color is still changed.
        int mask = (color ? GLES32.GL_COLOR_BUFFER_BIT : 0) | (depth ? GLES32.GL_DEPTH_BUFFER_BIT : 0);
        GLES32.glClear(mask);
    }

    public static int genFramebuffer() {
        int[] framebuffers = new int[1];
        GLES32.glGenFramebuffers(1, framebuffers, 0);
        return framebuffers[0];
    }

    public static void deleteTexture(int texture) {
        // A negative id becomes 0, which glDeleteTextures ignores, so failed or unset handles can
        // be passed without effect.
        GLES32.glDeleteTextures(1, new int[]{ Math.max(0, texture) }, 0);
    }

    public static void deleteTextures(int[] textures) {
        // Makes one delete call per entry; an empty array makes none.
        for (int i = 0; i < textures.length; i++) {
            deleteTexture(textures[i]);
        }
    }

    public static void deleteFramebuffer(int framebuffer) {
        GLES32.glDeleteFramebuffers(1, new int[]{Math.max(0, framebuffer)}, 0);
    }

    public static void generateMipmap(int texture) {
        // Leaves the minification filter set to trilinear and GL_TEXTURE_2D bound to 0 on the
        // active unit, whatever was bound before.
        GLES32.glBindTexture(GL_TEXTURE_2D, texture);
        GLES32.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        GLES32.glGenerateMipmap(GL_TEXTURE_2D);
        GLES32.glBindTexture(GL_TEXTURE_2D, 0);
    }

    public static int createTextureRGBD(Bitmap albedo, Bitmap disparity) {
        // Width comes from the albedo; toRGBD has already checked that both bitmaps share its size
        // and config.
        return createTexture2D(toRGBD(albedo, disparity), albedo.getWidth(), GL_LINEAR, GL_LINEAR, GL_MIRRORED_REPEAT, GL_MIRRORED_REPEAT, true);
    }

    public static int createTexture2D(int[] data, int width, int minFilter, int magFilter, int wrapS, int wrapT, boolean mip) {
        // Height is derived from the array length: 2073600 ints at width 1920 give 1080 rows.
        // Integer division drops a trailing partial row, and width 0 throws ArithmeticException.
        int height = data.length / width;
        // 31 minus the leading zeros is floor(log2) of the larger side: 1920x1080 gives 31 - 21 =
        // 10 levels. With mip on, the larger side must be at least 2, since 1 gives zero levels.
        int levels = (mip ? (31 - Integer.numberOfLeadingZeros(Math.max(width, height))) : 1);
        int[] textures = new int[1];

        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_2D, textures[0]);
        // Storage is immutable: size, format and level count cannot be changed later, only
        // overwritten with glTexSubImage2D.
        glTexStorage2D(GL_TEXTURE_2D, levels, GL_RGBA8, width, height);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrapS);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrapT);
        // Only level 0 is uploaded; any further levels hold no data from this call.
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, toIntBuffer(data));
        // The check runs while the texture is still bound, so on a throw the texture stays
        // generated and bound.
        checkGlError("GLHelper.createTexture2D: end");
        glBindTexture(GL_TEXTURE_2D, 0);

        return textures[0];
    }

    public static void texSubImage2D(Bitmap bitmap, int texture) {
        // Swap red and blue and flip the rows vertically before upload.
        int[] rgba = getPixels(bitmap, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] rgba_flip = new int[rgba.length];
        for (int j = 0; j < bitmap.getHeight(); j++) {
            for (int i = 0; i < bitmap.getWidth(); i++) {
                int idx = j * bitmap.getWidth() + i;
                int r = (rgba[idx] >> 16) & 0xFF;
                int g = (rgba[idx] >> 8) & 0xFF;
                int b = (rgba[idx]) & 0xFF;
                int a = (rgba[idx] >> 24) & 0xFF;
                int flip_idx = (bitmap.getHeight() - 1 - j) * bitmap.getWidth() + i;
                rgba_flip[flip_idx] = (a << 24) | (r) | (g <<  8) | (b << 16);
            }
        }
        IntBuffer intBuffer = toIntBuffer(rgba_flip);
        glBindTexture(GL_TEXTURE_2D, texture);
        // The texture must already have storage at least as large as the bitmap; it stays bound to
        // GL_TEXTURE_2D afterward.
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(), GL_RGBA, GL_UNSIGNED_BYTE, intBuffer);
    }

    public static int createTexture2DArray(int width, int height, int depth, int internalFormat, int minFilter, int magFilter, int wrapS, int wrapT) {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_2D_ARRAY, textures[0]);
        // A single mip level is allocated, with depth layers of width by height each.
        glTexStorage3D(GL_TEXTURE_2D_ARRAY, 1, internalFormat, width, height, depth);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, minFilter);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, magFilter);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_S, wrapS);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_T, wrapT);
        // For GL_DEPTH_COMPONENT24 only, compare mode is turned off so samplers return stored
        // depth values instead of comparison results.
        if (internalFormat == GL_DEPTH_COMPONENT24) {
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_COMPARE_MODE, GL_NONE);
        }
        glBindTexture(GL_TEXTURE_2D_ARRAY, 0);
        return textures[0];
    }

    public static int createTexture2D(int width, int height, int internalFormat, int minFilter, int magFilter, int wrapS, int wrapT, boolean mip) {
        // Same level count as the array-based overload: floor(log2) of the larger side when mip is
        // on, otherwise 1.
        int levels = (mip ? (31 - Integer.numberOfLeadingZeros(Math.max(width, height))) : 1);
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        glBindTexture(GL_TEXTURE_2D, textures[0]);
        glTexStorage2D(GL_TEXTURE_2D, levels, internalFormat, width, height);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrapS);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrapT);
        if (internalFormat == GL_DEPTH_COMPONENT24) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, GL_NONE);
        }
        glBindTexture(GL_TEXTURE_2D, 0);

        return textures[0];
    }

    public static void copyTexture(int srcTexture, int dstTexture, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int dstW, int dstH, boolean linear) {
        // Two temporary framebuffers attach the source and destination textures at level 0; the
        // blit scales from the source rectangle to the destination rectangle, filtered linearly or
        // by nearest sample.
        int fb0 = genFramebuffer();
        glBindFramebuffer(GL_READ_FRAMEBUFFER, fb0);
        glFramebufferTexture(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, srcTexture, 0);
        glReadBuffer(GL_COLOR_ATTACHMENT0);

        int fb1 = genFramebuffer();
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, fb1);
        glFramebufferTexture(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, dstTexture, 0);
        glBlitFramebuffer(srcX, srcY, srcX + srcW, srcY + srcH, dstX, dstY, dstX + dstW, dstY + dstH, GL_COLOR_BUFFER_BIT, linear ? GL_LINEAR : GL_NEAREST);

        // Deleting the framebuffers while they are bound returns both read and draw bindings to
        // the default framebuffer rather than to what the caller had bound.
        glDeleteFramebuffers(2, new int[]{ fb0, fb1 }, 0);
    }

    public static void copyFramebufferTexture(int fbo0, int src_width, int src_height, int fbo1, int dst_width, int dst_height, boolean upscale, float scale) {
        // fbo0 is read and fbo1 written; both stay bound after the blit. upscale only picks the
        // filter.
        glBindFramebuffer(GL_READ_FRAMEBUFFER, fbo0);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, fbo1);

        int src_x0 = 0, src_y0 = 0, src_x1 = src_width, src_y1 = src_height;
        int dst_x0 = 0, dst_y0 = 0, dst_x1 = dst_width, dst_y1 = dst_height;
        if (scale < 0) {
            // Shrink the destination rectangle and center it within the original one.
            scale = 1.0f + 2 * scale;
            dst_width = (int)(dst_width * scale);
            dst_height = (int)(dst_height * scale);
            dst_x0 = (dst_x1 - dst_width) / 2;
            dst_y0 = (dst_y1 - dst_height) / 2;
            dst_x1 = dst_x0 + dst_width;
            dst_y1 = dst_y0 + dst_height;
        } else {
            // Shrink the source rectangle and center it within the original one.
            scale = 1.0f - 2 * scale;
            src_width = (int)(src_width * scale);
            src_height = (int)(src_height * scale);
            src_x0 = (src_x1 - src_width) / 2;
            src_y0 = (src_y1 - src_height) / 2;
            src_x1 = src_x0 + src_width;
            src_y1 = src_y0 + src_height;
        }
        glBlitFramebuffer(
                src_x0, src_y0, src_x1, src_y1,
                dst_x0, dst_y0, dst_x1, dst_y1,
                GL_COLOR_BUFFER_BIT,
                upscale ? GL_LINEAR : GL_NEAREST);
    }

    public static int[] toRGBD(Bitmap albedo, Bitmap disparity) {
        int w = albedo.getWidth();
        int h = albedo.getHeight();

        if (disparity.getWidth() != w || disparity.getHeight() != h) {
            throw new IllegalArgumentException("Albedo and disparity must be the same size.");
        }

        if (albedo.getConfig() != Bitmap.Config.ARGB_8888 || disparity.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Albedo and disparity must be of type Config.ARGB_8888");
        }

        int[] rgbd = getPixels(albedo, 0, w, 0, 0, w, h);
        int[] d = getPixels(disparity, 0, w, 0, 0, w, h);
        for (int i = 0; i < w*h; i++) {
            // Red goes to the lowest byte, then green and blue, and the disparity's blue channel
            // becomes the top byte in place of alpha: albedo 0xFF112233 with disparity 0xFF404040
            // gives 0x40332211.
            rgbd[i] = ((rgbd[i] >> 16) & 0xff) | (((rgbd[i] >> 8) & 0xff) << 8) | ((rgbd[i] & 0xff) << 16) | ((d[i] & 0xff) << 24);
        }
        return rgbd;
    }

    public static int[] getPixels(Bitmap bmp, int offset, int stride, int x, int y, int width, int height) {
        // The array holds exactly width*height ints, so stride must be at least width and offset
        // must leave room for the rows.
        int[] pixels = new int[width*height];
        bmp.getPixels(pixels, offset, stride, x, y, width, height);
        return pixels;
    }

    public static IntBuffer toIntBuffer(int[] data) {
        // A direct buffer in native order lets GL read the ints straight from memory.
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length*4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer ib = bb.asIntBuffer();
        ib.put(data);
        ((Buffer) ib).position(0);
        return ib;
    }

    public static ByteBuffer toByteBuffer(byte[] data) {
        // Unlike toIntBuffer, the returned buffer is not rewound: its position sits at
        // data.length.
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length*1);
        bb.order(ByteOrder.nativeOrder());
        bb.put(data);
        return bb;
    }
}
