#version 300 es
// Full-screen quad whose texture coordinate is mirrored on request.
in vec4 aPosition;
in vec2 aTextureCoord;
out vec2 vTextureCoord;

uniform float mirrorHorizontal;
uniform float mirrorVertical;

void main() {
    gl_Position = vec4(aPosition.xy, 0.0, 1.0);
    vTextureCoord = vec2(mirrorHorizontal > 0.5 ? 1.0 - aTextureCoord.x : aTextureCoord.x,
                         mirrorVertical > 0.5 ? 1.0 - aTextureCoord.y : aTextureCoord.y);
}
