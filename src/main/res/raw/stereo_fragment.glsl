#version 300 es
// The stereo pair without synthesis in the 2x2 view layout: views 0 and 1 show the left camera,
// views 2 and 3 the right one.
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D cameraTex;
uniform float reconvergence;

void main() {
    vec2 tile = floor(vTextureCoord * 2.0);
    vec2 uv = fract(vTextureCoord * 2.0);
    float half_ = tile.y;
    float shift = half_ > 0.5 ? -reconvergence : reconvergence;
    fragColor = texture(cameraTex, vec2((clamp(uv.x + shift, 0.0, 1.0) + half_) * 0.5, uv.y));
}
