/*
 * Accepts the code 4 dialog. It queues GameCanvas action 5 with actionPending set, then unpauses
 * and clears messagePending for the game.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class ResumeListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	ResumeListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.pendingAction = 5;
		GameCanvas.actionPending = true;
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
