precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_texcoord_0;
varying vec3 v_light;
void main()
{
	gl_FragColor = vec4(texture2D(s_diffuse, v_texcoord_0).rgb * v_light, 1.0);
}
