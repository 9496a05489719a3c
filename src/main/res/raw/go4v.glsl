#version 300 es
// Backward-mapped 2D-to-3D: four views tiled 2x2, view i at (i - 1.5) / 1.5 of the baseline; each
// output pixel samples the camera where the estimated disparity (bright = near) moves it from,
// nearer points moving left in the views to the right. The camera comes from a framebuffer (bottom
// row first), the disparity from a bitmap (top row first).
precision highp float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D cameraTex;
uniform sampler2D disparityTex;
uniform float mirrorHorizontal;
uniform float mirrorVertical;
uniform float uGain;

void main() {
    vec2 tile = floor(vTextureCoord * 2.0);
    vec2 uv = fract(vTextureCoord * 2.0);
    if (mirrorHorizontal > 0.5) uv.x = 1.0 - uv.x;
    if (mirrorVertical > 0.5) uv.y = 1.0 - uv.y;
    float viewpoint = (tile.y * 2.0 + tile.x - 1.5) / 1.5;
    float disparity = (texture(disparityTex, uv).r - 0.5) * uGain;
    fragColor = texture(cameraTex, vec2(clamp(uv.x + viewpoint * disparity, 0.0, 1.0), 1.0 - uv.y));
}
