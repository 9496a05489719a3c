#HEADER
// Forward mapping by scattering: one point per pixel of the primary view (gl_VertexID), moved
// horizontally by its disparity times the view's position, drawn into the current quadrant. The
// colour travels as a flat uint, so the fragment shader writes it unfiltered.
uniform sampler2D uPrimaryViewTex;
uniform sampler2D disparityTex;
uniform int uViewWidth;
uniform int uViewHeight;
uniform float uConvergence;
uniform float mirrorHorizontal;
uniform float mirrorVertical;
uniform vec2 uOutputViewpoint;
uniform int viewId;

flat out uint vColor;

#define longDimension 1.0
#GRAY_TO_DISPARITY_FUNC
#VEC4_TO_UINT_FUNC

void main() {
    int x = gl_VertexID % uViewWidth;
    int y = gl_VertexID / uViewWidth;
    vec2 uv = (vec2(float(x), float(y)) + 0.5) / vec2(float(uViewWidth), float(uViewHeight));
    uint gray = uint(texture(disparityTex, uv).r * 255.0);
    float shifted = uv.x + convertGrayToDisparity(gray) * uOutputViewpoint.x + uConvergence;
    vec2 ndc = vec2(shifted * 2.0 - 1.0, 1.0 - uv.y * 2.0);
    if (mirrorHorizontal > 0.5) ndc.x = -ndc.x;
    if (mirrorVertical > 0.5) ndc.y = -ndc.y;
    gl_Position = vec4(ndc, 0.0, 1.0);
    gl_PointSize = 2.0;
    vColor = vec4ToUint(texture(uPrimaryViewTex, uv));
}
