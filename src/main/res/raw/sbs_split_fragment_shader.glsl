#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
// One half of a side-by-side frame stretched to the whole output: side 0 (MAIN) is the right
// half, side 1 (AUX) the left half.
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform samplerExternalOES sTexture;
uniform float side;

void main() {
    float offset = side < 0.5 ? 0.5 : 0.0;
    fragColor = texture(sTexture, vec2(vTextureCoord.x * 0.5 + offset, vTextureCoord.y));
}
