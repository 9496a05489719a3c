#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
// Rectifies the camera frame per fragment (the inverse map of OpenCV's initUndistortRectifyMap):
// the output point goes back through P, the inverse rectification rotation, the lens distortion
// and the camera matrix to the point of the input frame that is sampled.
precision highp float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform samplerExternalOES sImageTexture;
uniform float uConvergence;
uniform mat3 uCameraMatrix;      // M transposed (row-major data): [0] = (fx, 0, cx)
uniform mat4 uPMatrix;           // P transposed: [0] = first row of P, [1] = second row
uniform mat3 uRTransInvMatrix;   // rectified frame -> camera frame
uniform float uDistCoeffs[5];    // k1, k2, p1, p2, k3
uniform mat4 uPreRectificationTransform;
uniform mat4 uPostRectificationTransform;
uniform float uPassthrough;

void main() {
    vec2 uv = (uPostRectificationTransform * vec4(vTextureCoord, 0.0, 1.0)).xy;
    uv.x += uConvergence;
    vec2 src = uv;
    if (uPassthrough < 0.5) {
        vec3 ray = uRTransInvMatrix * vec3((uv.x - uPMatrix[0].z) / uPMatrix[0].x,
                                           (uv.y - uPMatrix[1].z) / uPMatrix[1].y, 1.0);
        vec2 p = ray.xy / ray.z;
        float r2 = dot(p, p);
        float radial = 1.0 + r2 * (uDistCoeffs[0] + r2 * (uDistCoeffs[1] + r2 * uDistCoeffs[4]));
        vec2 d = p * radial + vec2(2.0 * uDistCoeffs[2] * p.x * p.y + uDistCoeffs[3] * (r2 + 2.0 * p.x * p.x),
                                   uDistCoeffs[2] * (r2 + 2.0 * p.y * p.y) + 2.0 * uDistCoeffs[3] * p.x * p.y);
        src = (vec3(d, 1.0) * uCameraMatrix).xy;
    }
    src = (uPreRectificationTransform * vec4(src, 0.0, 1.0)).xy;
    if (any(lessThan(src, vec2(0.0))) || any(greaterThan(src, vec2(1.0)))) {
        fragColor = vec4(0.0, 0.0, 0.0, 1.0);
    } else {
        fragColor = texture(sImageTexture, src);
    }
}
