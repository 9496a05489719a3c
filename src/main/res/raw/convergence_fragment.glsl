#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
// Copies a side-by-side camera frame, shifting its left half right and its right half left by
// uConvergence (a fraction of the whole width), each half kept within its own bounds.
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform samplerExternalOES sTexture;
uniform float uConvergence;

void main() {
    vec2 uv = vTextureCoord;
    if (uv.x < 0.5) {
        uv.x = clamp(uv.x - uConvergence, 0.0, 0.5);
    } else {
        uv.x = clamp(uv.x + uConvergence, 0.5, 1.0);
    }
    fragColor = texture(sTexture, uv);
}
