/*
 * Declines the code 2 dialog but still queues GameCanvas action 4 with actionPending set, where
 * accepting queues 3. It also unpauses and clears messagePending.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class RetryDeclineListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	RetryDeclineListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		GameCanvas.actionPending = true;
		GameCanvas.pendingAction = 4;
		MainMidlet.messagePending = false;
	}
}
