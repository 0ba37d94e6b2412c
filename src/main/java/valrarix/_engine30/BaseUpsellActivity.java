package valrarix._engine30;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Screen that advertises the full version. Subclasses set FULL_VERSION_PACKAGE, description and
 * bullet1 to bullet5 before calling onCreate, which builds the screen from them.
 */
public class BaseUpsellActivity extends Activity
{
	protected String FULL_VERSION_PACKAGE;
	protected String description;
	protected String bullet1, bullet2, bullet3, bullet4, bullet5;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The layout is picked once, from the orientation at creation. It is checked again only
		// when onCreate runs again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setContentView(R.layout.upsell_landscape);
		}
		else
		{
			setContentView(R.layout.upsell);
		}

		((TextView) findViewById(R.id.upsell_desc)).setText(description);
		((TextView) findViewById(R.id.upsell_bullet1)).setText(bullet1);
		((TextView) findViewById(R.id.upsell_bullet2)).setText(bullet2);
		((TextView) findViewById(R.id.upsell_bullet3)).setText(bullet3);
		((TextView) findViewById(R.id.upsell_bullet4)).setText(bullet4);
		((TextView) findViewById(R.id.upsell_bullet5)).setText(bullet5);

		findViewById(R.id.button_web).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A null FULL_VERSION_PACKAGE ends up in the link as the text "null".
				String uri = "http://market.android.com/details?id=" + FULL_VERSION_PACKAGE;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}
		});

		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
