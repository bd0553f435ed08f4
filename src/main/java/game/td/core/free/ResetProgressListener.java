/*
 * Accepts the code 8 dialog. It queues GameCanvas action 10 and raises actionPending, then
 * unpauses the game and clears messagePending.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class ResetProgressListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	ResetProgressListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.pendingAction = 10;
		GameCanvas.actionPending = true;
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
