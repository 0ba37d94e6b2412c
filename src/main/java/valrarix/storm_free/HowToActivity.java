/*
 * Sets the fields for the free edition, then hands off to the engine's how-to screen setup.
 */
package valrarix.storm_free;

import android.os.Bundle;

public class HowToActivity extends valrarix._engine30.HowToActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FULL_VERSION_PACKAGE = "valrarix.storm";
        IS_FREE_VERSION = true;

        // Always true here, so app_name is picked.
        if (IS_FREE_VERSION) {
            APP_NAME = R.string.app_name;
        } else {
            APP_NAME = R.string.app_name_paid;
        }

        // Runs last so the fields are already set.
        super.onCreate(savedInstanceState);
    }
}
