/*
 * Draws a mono image as four horizontally shifted views in a 2x2 grid, with every pixel drawn as a
 * point. The constructor builds two GL programs on the caller's current context. One is a
 * full-screen pass-through program. The other is a points program whose shader sources come from
 * raw resources, with placeholder markers replaced by GLSL text. Each render first paints the
 * primary view over the whole target, then draws the points program once per quadrant with a
 * different output viewpoint. release deletes both programs and needs the same context.
 */
package com.welterex.androidsdk.video.mono;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES32;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;
import com.welterex.rectification.util.GlUtils;

public class MonoVideoForwardMappingRenderer {
    /**
     * Points program built from the patched forward-mapping sources; render makes it current for
     * the quadrant passes and release deletes it.
     */
    private int programHandle;
    /**
     * Pass-through program that paints the primary view across the whole target first, so any
     * pixel that no point covers shows that image.
     */
    private FullScreenRenderer fullScreenRenderer;

    /**
     * Every call here issues GL commands, so the constructor must run on a thread whose GL context
     * is current, and both programs exist only on that context.
     */
    public MonoVideoForwardMappingRenderer(Context context) {

        fullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.passthru_fragment);

        // Set the background clear color to blue.
        GLES20.glClearColor(0f, 0f, 1.0f, 1.0f);

        // Disable back-face culling.
        GLES32.glDisable(GLES32.GL_CULL_FACE);

        programHandle = GLHelper.buildShaderProgram("", readVertexShaderSource(context), readFragmentShaderSource(context));
        GlUtils.checkGlError();

    }

    /**
     * Loads the fragment source and fills two markers: #HEADER with the version and precision
     * lines, and #UINT_TO_VEC4_FUNC with a helper. A GLSL ES #version directive must come first,
     * so the header marker has to open the resource.
     */
    private String readFragmentShaderSource(Context context) {
        if (context == null) {
            return "";
        }

        String source = FileUtil.readTextFileFromRawResource(context, R.raw.forward_mapping_fragment);
        // replaceAll reads its replacement as a pattern in which $ and backslash are special; the
        // inserted texts contain neither, and each \n is a real newline character.
        source = source.replaceAll("#HEADER", "#version 320 es\n" +
                "precision highp float;" +
                "precision highp int;");

        // Unpacks bits 24-31 to alpha, and bits 16-23, 8-15 and 0-7 to red, green and blue, each
        // scaled from 0..255 to 0..1. It inverts vec4ToUint, e.g. 0xFFFF0000 unpacks to (1, 0, 0,
        // 1).
        String uintToVec4Func = "vec4 uintToVec4(uint u) {\n" +
                "  vec4 v;";
        uintToVec4Func += "  v.r = float((u >> uint(16)) & uint(0xFF)) / 255.0;";
        uintToVec4Func += "  v.g = float((u >> uint(8)) & uint(0xFF)) / 255.0;";
        uintToVec4Func += "  v.b = float((u >> uint(0)) & uint(0xFF)) / 255.0;";
        uintToVec4Func += "  v.a = float((u >> uint(24)) & uint(0xFF)) / 255.0;";
        uintToVec4Func += "  return v;";
        uintToVec4Func += "}\n";
        source = source.replaceAll("#UINT_TO_VEC4_FUNC", uintToVec4Func);
        return source;
    }

    /**
     * Loads the vertex source and fills three markers: the same header, a helper mapping an 8-bit
     * gray level to a disparity, and vec4ToUint.
     */
    private String readVertexShaderSource(Context context) {
        if (context == null) {
            return "";
        }
        String source = FileUtil.readTextFileFromRawResource(context, R.raw.forward_mapping_vertex);
        source = source.replaceAll("#HEADER", "#version 320 es\n" +
                "precision highp float;" +
                "precision highp int;");

        // Gray 128 maps to zero and other levels go through a log-ratio curve scaled by
        // longDimension. At gray 0 the ratio is exactly 513 and coeff * log(513) is exactly 0.1,
        // so the result is 0.1 * longDimension; gray 255 gives about -0.082 * longDimension.
        String grayToDisparityFunc = "float convertGrayToDisparity(uint gray) {\n" +
                "    const float clamp = 0.1;";
        grayToDisparityFunc += "    const float resolution = 256.0;";
        grayToDisparityFunc += "    const float density = ((resolution + 1.0) / (2.0 * resolution)) * log(2.0 * resolution + 1.0);";
        // Widening the clamp by 1/256 keeps the log finite at gray 0, where an undilated
        // denominator would be 0.1 - 0.1 = 0.
        grayToDisparityFunc += "    const float dilatedClamp = clamp * (1.0 + 1.0 / resolution);";
        grayToDisparityFunc += "    const float coeff = dilatedClamp / (2.0 * density);";

        grayToDisparityFunc += "    float sigmoidDisparity = (float(gray) - 128.0) * (-clamp / 128.0);";
        grayToDisparityFunc += "    float disparity = coeff * log((dilatedClamp + sigmoidDisparity) / (dilatedClamp - sigmoidDisparity));";
        grayToDisparityFunc += "    return disparity * longDimension;";
        grayToDisparityFunc += "}";
        source = source.replaceAll("#GRAY_TO_DISPARITY_FUNC", grayToDisparityFunc);

        // Clamps each channel to 0..1, scales it by 255 with truncation (0.5 becomes 127) and
        // packs alpha, red, green and blue from the high byte down, the layout uintToVec4 reads.
        String vec4ToUintFunc = "uint vec4ToUint(vec4 v) {\n" +
                "  uvec4 uv = uvec4(255.0 * clamp(v, 0.0, 1.0));";
        vec4ToUintFunc += "  uint u = uv.a << uint(24);";
        vec4ToUintFunc += "  u |= uv.r << uint(16);";
        vec4ToUintFunc += "  u |= uv.g << uint(8);";
        vec4ToUintFunc += "  u |= uv.b << uint(0);";
        vec4ToUintFunc += "  return u;";
        vec4ToUintFunc += "}\n";
        source = source.replaceAll("#VEC4_TO_UINT_FUNC", vec4ToUintFunc);


        return source;
    }

    /**
     * Needs the creating context to be current.
     */
    public void release() {

        //------------------------------------------------------------
        // Teardown the GL resources we initialized.
        GLES32.glDeleteProgram(programHandle);
        fullScreenRenderer.release();

    }

    /**
     * Expects the context to be current and the target framebuffer bound. The clear and the first
     * pass cover the full width by height, and the point passes then write into the quadrants.
     */
    public void render(int primaryViewTextureHandle, int disparityTextureHandle, float longDimension, float convergence,
                       boolean mirrorVertical, boolean mirrorHorizontal,
                       int width, int height) {
        // Clear color to red.
        GLES32.glClearColor(1.0f, 0f, 0f, 1.0f);

        // Redraw background color.
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);

        GLES20.glViewport(0, 0, width, height);
        fullScreenRenderer.prerender();
        GlUtils.checkGlError();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtils.checkGlError();
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, primaryViewTextureHandle);
        // glUniform writes to the program in use, so these two lines rely on prerender having made
        // the full-screen program current.
        GLES32.glUniform1f(GLES32.glGetUniformLocation(fullScreenRenderer.getProgram(), "mirrorHorizontal"), mirrorHorizontal ? 1.0f : 0.0f);
        GLES32.glUniform1f(GLES32.glGetUniformLocation(fullScreenRenderer.getProgram(), "mirrorVertical"), mirrorVertical ? 1.0f : 0.0f);
        fullScreenRenderer.render();
        GlUtils.checkGlError();

        GLES32.glUseProgram(programHandle);
        GlUtils.checkGlError();

        int primaryViewTextureLocation = GLES32.glGetUniformLocation(programHandle, "uPrimaryViewTex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtils.checkGlError();
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, primaryViewTextureHandle);
        GlUtils.checkGlError();
        // A sampler uniform takes the texture unit index, not the handle: 0 here for GL_TEXTURE0,
        // and 1 below for GL_TEXTURE1.
        GLES32.glUniform1i(primaryViewTextureLocation, 0);
        GlUtils.checkGlError();

        int widthLocation = GLES32.glGetUniformLocation(programHandle, "uViewWidth");
        GLES32.glUniform1i(widthLocation, width);

        int heightLocation = GLES32.glGetUniformLocation(programHandle, "uViewHeight");
        GLES32.glUniform1i(heightLocation, height);

        int disparityTextureLocation = GLES32.glGetUniformLocation(programHandle, "disparityTex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GlUtils.checkGlError();
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, disparityTextureHandle);
        GlUtils.checkGlError();
        GLES32.glUniform1i(disparityTextureLocation, 1);
        GlUtils.checkGlError();

        int convergenceLocation = GLES32.glGetUniformLocation(programHandle, "uConvergence");
        GLES32.glUniform1f(convergenceLocation, convergence);

        int mirrorHorizontalLocation = GLES32.glGetUniformLocation(programHandle, "mirrorHorizontal");
        GLES32.glUniform1f(mirrorHorizontalLocation, mirrorHorizontal ? 1.0f : 0.0f);
        int mirrorVerticalLocation = GLES32.glGetUniformLocation(programHandle, "mirrorVertical");
        GLES32.glUniform1f(mirrorVerticalLocation, mirrorVertical ? 1.0f : 0.0f);

        // Render the four views into the four quadrants of the output.
        for (int i = 0; i < 4; i++) {
            int uOutputViewpoint = GLES32.glGetUniformLocation(programHandle, "uOutputViewpoint");
            // Viewpoint x is 3 * longDimension * (i - 0.5); with longDimension 0.1 the four passes
            // use -0.15, 0.15, 0.45 and 0.75.
            GLES32.glUniform2f(uOutputViewpoint, 3.0f * longDimension * (i - 0.5f), 0.0f);
            int viewIdUniformLocation = GLES32.glGetUniformLocation(programHandle, "viewId");
            GLES32.glUniform1i(viewIdUniformLocation, i);

            // Viewports start at the bottom-left, so views 0 and 1 fill the top half and views 2
            // and 3 the bottom half. Odd sizes lose a column or row: width 1001 gives two
            // 500-pixel halves, leaving the last column with the first pass's image.
            switch (i) {
                case 0:
                    GLES32.glViewport(0, height / 2, width / 2, height / 2);
                    break;
                case 1:
                    GLES32.glViewport(width / 2, height / 2, width / 2, height / 2);
                    break;
                case 2:
                    GLES32.glViewport(0, 0, width / 2, height / 2);
                    break;
                case 3:
                    GLES32.glViewport(width / 2, 0, width / 2, height / 2);
                    break;
            }

            // Draws width * height points per pass, one per pixel of the whole target rather than
            // of the quadrant, e.g. 1,000,000 per pass at 1000x1000.
            GLES32.glDrawArrays(GLES32.GL_POINTS, 0, width * height);
            GlUtils.checkGlError();
        }
    }

}
