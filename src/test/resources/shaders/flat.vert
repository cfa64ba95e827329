#version 140
${in} vec2 in_Position;
${out} vec2 v_Offset;
${uniform:in_InstanceID}
void main() {
    v_Offset = vec2(float(${in_InstanceID}));
    gl_Position = vec4(in_Position + v_Offset, 0.0, 1.0);
}
