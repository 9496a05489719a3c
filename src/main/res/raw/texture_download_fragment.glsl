#version 300 es
// Lays the two halves of a side-by-side frame next to each other at the download size. When the
// previous disparity is bound (unit 4), the right view is pre-warped by it, so that the network
// only has the change since that frame left to find.
precision highp float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D cameraTex;
uniform sampler2D disparityTex;
uniform int uDisparityTexIsBound;

void main() {
    vec2 uv = vTextureCoord;
    if (uDisparityTexIsBound == 1 && uv.x >= 0.5) {
        float disparity = texture(disparityTex, vec2((uv.x - 0.5) * 2.0, uv.y)).r - 0.5;
        uv.x = clamp(uv.x + disparity * 0.5, 0.5, 1.0);
    }
    fragColor = texture(cameraTex, uv);
}
