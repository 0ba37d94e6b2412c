attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform vec3 u_sample_offset;
varying vec2 v_tap0;
varying vec2 v_tap1;
varying vec2 v_tap2;
varying vec2 v_tap3;
varying vec2 v_tap4;
void main()
{
	gl_Position = u_mtx_modelviewproj * a_position;
	v_tap0 = a_texcoord_0 - 2.0 * u_sample_offset.xy;
	v_tap1 = a_texcoord_0 - u_sample_offset.xy;
	v_tap2 = a_texcoord_0;
	v_tap3 = a_texcoord_0 + u_sample_offset.xy;
	v_tap4 = a_texcoord_0 + 2.0 * u_sample_offset.xy;
}
