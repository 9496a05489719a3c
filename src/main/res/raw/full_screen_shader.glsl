#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
// The whole camera frame as it is.
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform samplerExternalOES sTexture;

void main() {
    fragColor = texture(sTexture, vTextureCoord);
}
