precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_tap0;
varying vec2 v_tap1;
varying vec2 v_tap2;
varying vec2 v_tap3;
varying vec2 v_tap4;
void main()
{
	// Binomial weights 1 4 6 4 1.
	gl_FragColor = (texture2D(s_diffuse, v_tap0) + 4.0 * texture2D(s_diffuse, v_tap1)
		+ 6.0 * texture2D(s_diffuse, v_tap2) + 4.0 * texture2D(s_diffuse, v_tap3)
		+ texture2D(s_diffuse, v_tap4)) * 0.0625;
}
