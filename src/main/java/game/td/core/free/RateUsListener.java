package game.td.core.free;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this package's store page and adds 5000 to GameCanvas.energy once, guarded by
 * bonusUnlocked.
 */
final class RateUsListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	RateUsListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
		Uri releaseUri = Uri
				.parse("market://details?id="
						+ MainMidlet.activity
								.getPackageName());
		Intent releaseIntent = new Intent(
				"android.intent.action.VIEW", releaseUri);
		try {
			MainMidlet.activity.startActivity(releaseIntent);
		} catch (ActivityNotFoundException e) {
			// No app on this device opens the store link; the reward below is paid all the same.
		}
		// the rating reward is granted only once
		if (!GameCanvas.bonusFlag) {
			GameCanvas.bonusFlag = true;
			GameCanvas.gold += 5000;
			GameCanvas.saveProgress();
		}
		return;
	}
}
