precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_tap0;
varying vec2 v_tap1;
varying vec2 v_tap2;
void main()
{
	// Binomial weights 1 2 1.
	gl_FragColor = (texture2D(s_diffuse, v_tap0) + 2.0 * texture2D(s_diffuse, v_tap1)
		+ texture2D(s_diffuse, v_tap2)) * 0.25;
}
