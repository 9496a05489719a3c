#version 100
#extension GL_OES_EGL_image_external : require
// Interlaces the tiled input views for the panel: each display pixel belongs to one of the
// panel's uNumViews views, which advance by one per pixel along x and y, shifted by the
// translation of uInterlaceMatrix. That display view is mapped to an input view
// (uViewOffset + view / uDisplayViewsPerInputViews * uViewSkip), whose tile of the input grid
// (2 rows; 2 columns when uTexVsize is 2, else 4) is sampled. In 2D a single view shows.
precision highp float;
varying vec2 vTexCoord;

uniform samplerExternalOES uViewMxn;
uniform float uNumViews;
uniform vec2 uDisplayResolution;
uniform mat4 uInterlaceMatrix;
uniform vec4 uInterlaceVector;
uniform int uViewOffset;
uniform int uViewSkip;
uniform float uTexVsize;
uniform int uDisplayViewsPerInputViews;

void main() {
    vec2 pixel = floor(min(gl_FragCoord.xy, uDisplayResolution - 1.0));
    vec4 phase = vec4(pixel, 0.0, 1.0) * uInterlaceMatrix + uInterlaceVector;
    float displayView = mod(floor(phase.x) + floor(phase.y) + floor(phase.z * uNumViews), uNumViews);
    float columns = 4.0 / uTexVsize;
    float view = float(uViewOffset) + floor(displayView / float(uDisplayViewsPerInputViews)) * float(uViewSkip);
    view = clamp(view, 0.0, columns * 2.0 - 1.0);
    vec2 tile = vec2(mod(view, columns), floor(view / columns));
    vec2 uv = (tile + clamp(vTexCoord, 0.0, 1.0)) / vec2(columns, 2.0);
    gl_FragColor = texture2D(uViewMxn, uv);
}
