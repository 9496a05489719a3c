#version 300 es
// Full-screen quad of the depth-of-field pass (V = 0 at the top, as the bitmap's first row).
in vec4 aPosition;
in vec2 aTextureCoord;
out vec2 vTextureCoord;

void main() {
    gl_Position = vec4(aPosition.xy, 0.0, 1.0);
    vTextureCoord = aTextureCoord;
}
