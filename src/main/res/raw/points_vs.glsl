attribute vec4 a_position;
uniform mat4 u_mtx_modelviewproj;
uniform float u_point_size;
void main()
{
	gl_Position = u_mtx_modelviewproj * a_position;
	gl_PointSize = u_point_size;
}
