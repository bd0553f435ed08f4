/*
 * Declines the code 5 dialog. It only unpauses and clears messagePending, and it queues no
 * GameCanvas action for the game to run.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class RestartDeclineListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	RestartDeclineListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
