precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_texcoord_0;
varying vec3 v_light;
void main()
{
	// Textures are uploaded premultiplied, so the output stays premultiplied.
	vec4 t = texture2D(s_diffuse, v_texcoord_0);
	gl_FragColor = vec4(t.rgb * v_light, t.a);
}
