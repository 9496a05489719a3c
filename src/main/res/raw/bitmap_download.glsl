#version 300 es
// The input texture at the download size, flipped vertically on request.
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D cameraTex;
uniform float flipY;

void main() {
    vec2 uv = vTextureCoord;
    if (flipY > 0.5) uv.y = 1.0 - uv.y;
    fragColor = texture(cameraTex, uv);
}
