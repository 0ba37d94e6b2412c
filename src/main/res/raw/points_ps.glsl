precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color_0;
void main()
{
	gl_FragColor = u_color_0 * texture2D(s_diffuse, gl_PointCoord);
}
