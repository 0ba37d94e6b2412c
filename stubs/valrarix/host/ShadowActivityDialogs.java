/*
 * Stand-in for the system's part under Robolectric: Android's Activity.showDialog(id, args) builds
 * a dialog through onCreateDialog(id, args), but Robolectric's ShadowActivity calls only
 * onCreateDialog(id), so a dialog that needs its arguments never appears. This shadow does what
 * Android does: the dialog is built once with its arguments, kept until removeDialog(id), prepared
 * and shown. Registered with shadows= in robolectric.properties.
 */
package valrarix.host;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(Activity.class)
public class ShadowActivityDialogs extends ShadowActivity
{
	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		Dialog dialog = dialogs.get(id);
		if (dialog == null)
		{
			dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", from(int.class, id), from(Bundle.class, args));
			if (dialog == null)
				return false;
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", from(int.class, id), from(Dialog.class, dialog),
				from(Bundle.class, args));
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		// Android's removeDialog also dismisses a showing dialog; nothing here calls dismiss.
		dialogs.remove(id);
		super.removeDialog(id);
	}
}
