/*
 * Hands the base wallpaper service its renderer: an IsolatedRenderer built on this service.
 */
package valrarix.storm_free;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.BaseWallpaperService;

public class StormWallpaperService extends BaseWallpaperService
{
	@Override
	protected BaseRenderer createRenderer()
	{
		return new IsolatedRenderer(this);
	}
}
