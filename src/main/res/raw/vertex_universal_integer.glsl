#version 100
// The input quad placed by the scale type's matrix.
attribute vec2 position;
attribute vec2 texCoord;
uniform mat4 uMVP;
varying vec2 vTexCoord;

void main() {
    gl_Position = uMVP * vec4(position, 0.0, 1.0);
    vTexCoord = texCoord;
}
