#version 300 es
// The disparity map as grey in every view of the 2x2 layout.
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D disparityTex;

void main() {
    float d = texture(disparityTex, fract(vTextureCoord * 2.0)).r;
    fragColor = vec4(d, d, d, 1.0);
}
