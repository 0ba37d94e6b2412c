precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_secondary;
uniform vec4 u_color_0;
uniform vec4 u_color_1;
varying vec2 v_texcoord_0;
void main()
{
	// Glow (unit 0) and core (unit 1), each faded by its colour's alpha; blended additively.
	vec4 glow = texture2D(s_diffuse, v_texcoord_0) * u_color_0;
	vec4 core = texture2D(s_secondary, v_texcoord_0) * u_color_1;
	gl_FragColor = vec4(glow.rgb * glow.a + core.rgb * core.a, 1.0);
}
