#version 300 es
// Depth of field: each pixel of the main image is averaged over a disc whose radius grows with
// how far its disparity (the mask: grey 128 is zero and a step is 1/1280 of the width) lies from
// the disparity in focus (uDof, a fraction of the width), scaled by the gain (uAlpha) and the
// depth-of-field multiplier (uSharpenLevel). Taps from a nearer-focused neighbour count less, so
// sharp edges don't bleed into the blur.
precision highp float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D uMainTex;
uniform sampler2D uMaskTex;
uniform vec2 uInputSize;
uniform float uSharpenLevel;
uniform float uDof;
uniform float uAlpha;

float blurRadius(vec2 uv) {
    float disparity = (texture(uMaskTex, uv).r * 255.0 - 128.0) / 1280.0;
    return clamp(abs(disparity - uDof) * uAlpha * uSharpenLevel * 64.0, 0.0, 12.0);
}

void main() {
    vec2 uv = vTextureCoord;
    float radius = blurRadius(uv);
    vec2 texel = 1.0 / uInputSize;
    vec4 sum = texture(uMainTex, uv);
    float weights = 1.0;
    for (int ring = 1; ring <= 3; ring++) {
        float r = radius * float(ring) / 3.0;
        for (int i = 0; i < 8; i++) {
            float a = 6.2831853 * (float(i) + 0.5 * float(ring)) / 8.0;
            vec2 tap = uv + vec2(cos(a), sin(a)) * r * texel;
            float w = clamp(blurRadius(tap) / max(radius, 0.001), 0.0, 1.0);
            sum += w * texture(uMainTex, tap);
            weights += w;
        }
    }
    fragColor = vec4((sum / weights).rgb, 1.0);
}
