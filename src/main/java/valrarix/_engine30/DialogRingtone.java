package valrarix._engine30;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user preview a raw sound resource and install it as the phone's default ringtone.
 * Playback stops when the dialog goes away.
 */
public class DialogRingtone extends Dialog
{
	private final Context context;
	private final String internalFileName;
	private final int toneResourceID, toneDisplayNameID, toneSetMessageID;
	private final Button previewButton;
	/**
	 * This is non-null only while a tone is playing. The preview button toggles on it.
	 */
	private MediaPlayer player;

	/**
	 * internalFileName is the file the tone is copied to; the ids are the raw sound, the string
	 * with its display name (also the dialog title) and the string toasted once it is set.
	 */
	public DialogRingtone(Context context, String internalFileName, int toneResourceID,
			int toneDisplayNameID, int toneSetMessageID)
	{
		super(context);
		this.context = context;
		this.internalFileName = internalFileName;
		this.toneResourceID = toneResourceID;
		this.toneDisplayNameID = toneDisplayNameID;
		this.toneSetMessageID = toneSetMessageID;

		setContentView(R.layout.ringtone_preview_dialog);
		setTitle(toneDisplayNameID);

		previewButton = (Button) findViewById(R.id.ringtone_preview_btn);
		previewButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (player != null) { stopPlayback(); }
				else { startPlayback(); }
			}
		});

		findViewById(R.id.ringtone_install_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				install();
			}
		});

		findViewById(R.id.ringtone_done_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				stopPlayback();
				dismiss();
			}
		});
	}

	private void startPlayback()
	{
		player = MediaPlayer.create(context, toneResourceID);
		// MediaPlayer.create returns null when it cannot prepare the sound. The button then keeps
		// its preview text.
		if (player == null)
		{
			SysLog.writeD("DialogRingtone couldn't play tone " + toneResourceID);
			return;
		}
		// At the end of the sound the player is released and the button reset, just as when Stop
		// is pressed.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				stopPlayback();
			}
		});
		player.start();
		previewButton.setText(R.string.ringtone_stop);
	}

	private void stopPlayback()
	{
		// With no player, this only resets the button text.
		if (player != null)
		{
			player.stop();
			player.release();
			player = null;
		}
		previewButton.setText(R.string.ringtone_preview);
	}

	/**
	 * Copies the tone to the app's ringtones folder (the files folder when there is no external
	 * storage), adds it to the media store and makes it the default ringtone. Setting the default
	 * needs the WRITE_SETTINGS permission; any failure is only logged.
	 */
	private void install()
	{
		try
		{
			// getExternalFilesDir returns null when external storage is unavailable.
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
			if (dir == null) { dir = context.getFilesDir(); }
			// FileOutputStream truncates any earlier copy with the same name.
			File file = new File(dir, internalFileName);

			InputStream in = context.getResources().openRawResource(toneResourceID);
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); }
			}
			finally
			{
				in.close();
				out.close();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, context.getString(toneDisplayNameID));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null uri is turned into an exception, so it reaches the same log as other
			// failures.
			if (uri == null) { throw new IOException("media store insert failed"); }

			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
			// The toast appears only when every step has succeeded. On failure the user sees
			// nothing.
			Toast.makeText(context, toneSetMessageID, Toast.LENGTH_LONG).show();
			SysLog.writeV("Ringtone set: " + uri);
		}
		catch (Exception e)
		{
			SysLog.writeD("ERROR: couldn't install ringtone " + internalFileName + ": " + e);
		}
	}

	@Override
	protected void onStop()
	{
		// This releases the player however the dialog goes away, including the back key.
		stopPlayback();
		super.onStop();
	}
}
