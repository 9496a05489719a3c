#version 300 es
// Four views synthesised from a side-by-side pair and the disparity of its left view, tiled 2x2
// (view 0 top left, view 3 bottom right). View i sits at i/3 of the way from the left camera to
// the right one: the left view is warped forward by that fraction of the disparity and the right
// view back by the rest, and the two are blended by the position. A disparity is x in the right
// view less x in the left.
precision highp float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D cameraTex;     // left half: left view, right half: right view
uniform sampler2D disparityTex;  // mid-grey = no disparity
uniform float uGain;
uniform float reconvergence;

void main() {
    vec2 tile = floor(vTextureCoord * 2.0);
    vec2 uv = fract(vTextureCoord * 2.0);
    float position = (tile.y * 2.0 + tile.x) / 3.0;
    float disparity = (texture(disparityTex, uv).r - 0.5) * 0.2 * uGain + reconvergence;
    vec2 left = vec2(clamp(uv.x - position * disparity, 0.0, 1.0) * 0.5, uv.y);
    vec2 right = vec2(0.5 + clamp(uv.x + (1.0 - position) * disparity, 0.0, 1.0) * 0.5, uv.y);
    fragColor = mix(texture(cameraTex, left), texture(cameraTex, right), position);
}
