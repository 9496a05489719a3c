#version 300 es
// The 2D texture on unit 0 as it is, mirrored on request.
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D cameraTex;
uniform float mirrorHorizontal;
uniform float mirrorVertical;

void main() {
    vec2 uv = vTextureCoord;
    if (mirrorHorizontal > 0.5) uv.x = 1.0 - uv.x;
    if (mirrorVertical > 0.5) uv.y = 1.0 - uv.y;
    fragColor = texture(cameraTex, uv);
}
