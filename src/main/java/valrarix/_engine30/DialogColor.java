package valrarix._engine30;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

/**
 * HSV colour picker with an optional alpha bar. The OK button hands the ARGB colour and the tag
 * (the preference key) to the listener, then dismisses.
 */
public class DialogColor extends Dialog implements SeekBar.OnSeekBarChangeListener
{
	public interface OnClickListener
	{
		void onClick(Object tag, int color);
	}

	private final SeekBar hue, saturation, value, alpha;
	private final View preview;

	/**
	 * A null title shows R.string.color_dialog_title. With showAlpha false the alpha row is hidden
	 * and the starting colour's alpha is handed back unchanged. theme is the dialog theme resource,
	 * 0 for the default.
	 */
	public DialogColor(Context context, String title, boolean showAlpha, final Object tag, int color,
			final OnClickListener listener, int theme)
	{
		super(context, theme);
		setContentView(R.layout.color_picker);
		// A null title shows R.string.color_dialog_title.
		if (title != null) { setTitle(title); }
		else { setTitle(R.string.color_dialog_title); }

		hue = (SeekBar) findViewById(R.id.hue);
		saturation = (SeekBar) findViewById(R.id.saturation);
		value = (SeekBar) findViewById(R.id.value);
		alpha = (SeekBar) findViewById(R.id.alpha);
		preview = findViewById(R.id.preview);

		// Saturation and value run 0 to 100, alpha 0 to 255 (bar ranges are set in the layout).
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Hue is stored in whole degrees and saturation and value in whole percent. OK can return
		// a colour slightly off the starting one even if no bar moved.
		hue.setProgress(Math.round(hsv[0]));
		saturation.setProgress(Math.round(hsv[1] * 100));
		value.setProgress(Math.round(hsv[2] * 100));
		// Alpha is loaded even when its row is hidden, so getColor returns it unchanged.
		alpha.setProgress(Color.alpha(color));
		// The alpha bar shares a row with its label, so the whole row is hidden.
		if (!showAlpha) { ((View) alpha.getParent()).setVisibility(View.GONE); }

		hue.setOnSeekBarChangeListener(this);
		saturation.setOnSeekBarChangeListener(this);
		value.setOnSeekBarChangeListener(this);
		alpha.setOnSeekBarChangeListener(this);
		// The progress was set before any listener was attached, so no callback has drawn the
		// preview yet.
		updatePreview();

		// The listener is called only from this button. Closing the dialog any other way reports
		// nothing.
		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				listener.onClick(tag, getColor());
				dismiss();
			}
		});
	}

	/** The colour the bars show, as ARGB. */
	public int getColor()
	{
		// Example: saturation 50 becomes 0.5. Hue goes in as degrees.
		float[] hsv = { hue.getProgress(), saturation.getProgress() / 100.0f, value.getProgress() / 100.0f };
		return Color.HSVToColor(alpha.getProgress(), hsv);
	}

	private void updatePreview()
	{
		preview.setBackgroundColor(getColor());
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		updatePreview();
	}

	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	public void onStopTrackingTouch(SeekBar bar)
	{
	}
}
