#HEADER
// Writes the colour that the forward-mapping point carries.
flat in uint vColor;
out vec4 fragColor;

#UINT_TO_VEC4_FUNC

void main() {
    fragColor = uintToVec4(vColor);
}
