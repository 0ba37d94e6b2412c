/*
 * Fills in the package and the upsell description and five bullet strings from resources, then
 * hands off to the base upsell screen. All fields are assigned before super.onCreate, so they are
 * set when the base class's onCreate runs.
 */
package valrarix.storm_free;

import android.os.Bundle;

import valrarix._engine30.BaseUpsellActivity;

public class UpsellActivity extends BaseUpsellActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		FULL_VERSION_PACKAGE = VersionDefinition.FULL_VERSION_PACKAGE;

		// strings
		description = getBaseContext().getString(R.string.upsell_text1);
		bullet1 = getBaseContext().getString(R.string.upsell_text2);
		bullet2 = getBaseContext().getString(R.string.upsell_text3);
		bullet3 = getBaseContext().getString(R.string.upsell_text4);
		bullet4 = getBaseContext().getString(R.string.upsell_text5);
		bullet5 = getBaseContext().getString(R.string.upsell_text6);
		
		// call superclass
		super.onCreate(savedInstanceState);
	}
}
