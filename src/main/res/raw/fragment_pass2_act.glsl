#version 100
// Anti-crosstalk: in linear light (gamma), each pixel is sharpened against its neighbours one
// and two pixels away, horizontally and vertically, with the panel's weights, then gamma is put
// back.
precision highp float;
varying vec2 vTexCoord;

uniform sampler2D uViewMxn;
uniform float uSharpeningX[2];
uniform float uSharpeningY[2];
uniform float uSharpeningCenter;
uniform float uGamma;
uniform vec2 uDisplayResolution;

vec3 linear(vec2 uv) {
    return pow(texture2D(uViewMxn, uv).rgb, vec3(uGamma));
}

void main() {
    vec2 onePixel = 1.0 / uDisplayResolution;
    vec3 sum = uSharpeningCenter * linear(vTexCoord);
    for (int i = 0; i < 2; i++) {
        vec2 dx = vec2(float(i + 1) * onePixel.x, 0.0);
        vec2 dy = vec2(0.0, float(i + 1) * onePixel.y);
        sum -= uSharpeningX[i] * (linear(vTexCoord - dx) + linear(vTexCoord + dx));
        sum -= uSharpeningY[i] * (linear(vTexCoord - dy) + linear(vTexCoord + dy));
    }
    gl_FragColor = vec4(pow(clamp(sum, 0.0, 1.0), vec3(1.0 / uGamma)), 1.0);
}
