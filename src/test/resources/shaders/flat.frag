#version 140
${in} vec2 v_Offset;
${out} vec4 out_Color;
void main() {
    out_Color = vec4(v_Offset, 0.0, 1.0);
}
