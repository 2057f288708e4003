/*
 * Wraps Beacon setup for a host: builds Beacon with an id and logging on, registers a lifecycle
 * listener on the application, tags the session with a player id, and opens the default Beacon
 * screen on demand.
 */
package quarorio.fun.melvinia;

import android.app.Application;
import android.content.Context;

import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.model.BeaconScreens;
import com.melvinia.beacon.ui.BeaconActivity;
import com.melvinia.beacon.ui.BeaconEventLifecycleHandler;
import com.melvinia.beacon.ui.BeaconOnClosedListener;
import com.melvinia.beacon.ui.BeaconOnOpenedListener;

import java.util.ArrayList;

public class MelviniaBridge {
	public void InitBeacon(Context context, String beaconId, String playerId) {
		new Beacon.Builder()
				.withBeaconId(beaconId)
				.withLogsEnabled(true)
				.build();

		InitBeaconListener(context);
		Beacon.addAttributeWithKey("player_id", playerId);
	}

	/**
	 * Requires an Application context; any other Context fails the cast below with
	 * ClassCastException.
	 */
	private void InitBeaconListener(Context context) {
		BeaconEventLifecycleHandler lifecycleHandler = new BeaconEventLifecycleHandler(
				new BeaconOnOpenedListener() {
					@Override
					public void onOpened() {
					}
				}, new BeaconOnClosedListener() {
			@Override
			public void onClosed() {
			}
		});

		((Application) context).registerActivityLifecycleCallbacks(lifecycleHandler);
	}

	public void OpenBeacon(Context context) {
		// Opens the default screen with an empty list argument.
		BeaconActivity.open(context, BeaconScreens.DEFAULT, new ArrayList<>());
	}
}
