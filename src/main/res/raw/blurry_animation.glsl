#version 300 es
// The captured frame, blurred more as the transition goes on: a 5x5 tap grid whose spacing and
// mip level grow with uBlurTimeSec. Taps past the edges read mirrored content (MIRRORED_REPEAT).
precision highp float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D blurTex;
uniform float uBlurTimeSec;
uniform float uSurfaceWidth;
uniform float uSurfaceHeight;

void main() {
    float strength = clamp(uBlurTimeSec * 4.0, 0.0, 1.0);
    vec2 step = strength * 6.0 / vec2(uSurfaceWidth, uSurfaceHeight);
    float lod = strength * 4.0;
    vec4 sum = vec4(0.0);
    float weights = 0.0;
    for (int y = -2; y <= 2; y++) {
        for (int x = -2; x <= 2; x++) {
            float w = 1.0 / (1.0 + float(x * x + y * y));
            sum += w * textureLod(blurTex, vTextureCoord + vec2(float(x), float(y)) * step, lod);
            weights += w;
        }
    }
    fragColor = sum / weights;
}
