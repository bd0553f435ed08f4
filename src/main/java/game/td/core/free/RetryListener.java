/*
 * Accepts the code 2 dialog. It queues GameCanvas action 3 with actionPending set, then unpauses
 * the game and clears messagePending.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class RetryListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	RetryListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.pendingAction = 3;
		GameCanvas.actionPending = true;
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
