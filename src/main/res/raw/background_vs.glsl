attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform vec3 u_tex_offset;
uniform vec4 u_color_0;
uniform vec4 u_color_1;
uniform vec3 u_light_dir;
varying vec2 v_texcoord_0;
varying vec3 v_light;
void main()
{
	gl_Position = u_mtx_modelviewproj * a_position;
	v_texcoord_0 = a_texcoord_0 + u_tex_offset.xy;
	// The plane faces -Y, toward the camera and the light.
	float d = max(-u_light_dir.y, 0.0);
	v_light = u_color_0.rgb + u_color_1.rgb * d;
}
