/*
 * Puts off the rating prompt. It unpauses the game and clears messagePending, without opening the
 * store or granting the reward.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class RateLaterListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	RateLaterListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
