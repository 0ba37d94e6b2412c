package valrarix._engine30;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog with one slider from min to max. The centre label shows the title and the current value;
 * the OK button hands the value and the tag (the preference key) to the listener, then dismisses.
 */
public class DialogSlider extends Dialog implements SeekBar.OnSeekBarChangeListener
{
	public interface OnClickListener
	{
		void onClick(Object tag, int value);
	}

	private final SeekBar bar;
	private final TextView labelCenter;
	private final String title;
	private final int minValue;

	/** The bar runs 0 to max - min, so min may be negative. */
	public DialogSlider(Context context, final Object tag, String labelTitle, String labelLeft,
			String labelRight, int min, int max, int start, final OnClickListener listener)
	{
		super(context);
		// The title is in the centre label, so the window has none.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.value_slider);

		title = labelTitle;
		minValue = min;
		((TextView) findViewById(R.id.SliderLabelLeft)).setText(labelLeft);
		((TextView) findViewById(R.id.SliderLabelRight)).setText(labelRight);
		labelCenter = (TextView) findViewById(R.id.SliderLabelCenter);

		bar = (SeekBar) findViewById(R.id.SliderBar);
		bar.setMax(max - min);
		// SeekBar clamps progress to 0..max, so a start outside min..max shows as the nearer end.
		bar.setProgress(start - min);
		bar.setOnSeekBarChangeListener(this);
		// The listener was attached after setProgress, so the label has to be filled in here.
		updateLabel();

		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The listener is called only on OK, never when the dialog is cancelled.
				listener.onClick(tag, getValue());
				dismiss();
			}
		});
	}

	/** The slider's value, from min to max. */
	public int getValue()
	{
		return minValue + bar.getProgress();
	}

	private void updateLabel()
	{
		labelCenter.setText(title + ": " + getValue());
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		updateLabel();
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
