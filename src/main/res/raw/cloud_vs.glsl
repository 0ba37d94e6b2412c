attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform mat4 u_mtx_model_inv;
uniform vec4 u_color_0;
uniform vec4 u_color_1;
uniform vec3 u_light_dir;
varying vec2 v_texcoord_0;
varying vec3 v_light;
void main()
{
	gl_Position = u_mtx_modelviewproj * a_position;
	v_texcoord_0 = a_texcoord_0;
	// World normal: the normal times the inverse transpose of the model matrix.
	vec3 n = normalize((vec4(a_normal, 0.0) * u_mtx_model_inv).xyz);
	float d = max(dot(n, u_light_dir), 0.0);
	v_light = u_color_0.rgb * (0.5 + 0.5 * d) + u_color_1.rgb * d;
}
