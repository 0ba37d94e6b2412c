package valrarix.storm_free;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.BaseWallpaperTestActivity;

/**
 * Runs the storm renderer in an activity, with buttons standing in for home-screen swipes.
 */
public class WallpaperTestActivity extends BaseWallpaperTestActivity
{
	@Override
	protected BaseRenderer createRenderer()
	{
		// The same renderer as the wallpaper service, so the activity shows what the home screen
		// would.
		return new IsolatedRenderer(this);
	}

	@Override
	protected Class<?> getSettingsClass()
	{
		return WallpaperSettings.class;
	}
}
