#version 300 es
// Forward mapping by ray casting, four views tiled 2x2: for each output pixel of view i the row is
// searched for the source pixel that its disparity (times the gain, plus the convergence) moves
// onto it; the nearest such pixel wins (largest disparity), and holes take the pixel in place.
precision highp float;
in vec2 vTextureCoord;
out vec4 fragColor;

uniform sampler2D cameraTex;
uniform sampler2D disparityTex;
uniform float uGain;
uniform float uConvergence;

const int STEPS = 48;

void main() {
    vec2 tile = floor(vTextureCoord * 2.0);
    vec2 uv = fract(vTextureCoord * 2.0);
    float viewpoint = (tile.y * 2.0 + tile.x - 1.5) / 1.5;
    float reach = 0.5 * abs(viewpoint) * uGain + abs(uConvergence) + 0.001;
    float step = 2.0 * reach / float(STEPS);
    vec2 best = uv;
    float bestDisparity = -1.0e9;
    for (int i = 0; i <= STEPS; i++) {
        float x = uv.x - reach + float(i) * step;
        float disparity = texture(disparityTex, vec2(x, uv.y)).r - 0.5;
        float landing = x + viewpoint * disparity * uGain + uConvergence;
        if (abs(landing - uv.x) <= step && disparity > bestDisparity) {
            bestDisparity = disparity;
            best = vec2(x, uv.y);
        }
    }
    fragColor = texture(cameraTex, clamp(best, 0.0, 1.0));
}
