/*
 * Declines the code 4 dialog but still queues an action: pendingAction 6 with actionPending set,
 * where accepting queues 5. It also unpauses and clears messagePending.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class ResumeDeclineListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	ResumeDeclineListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		GameCanvas.actionPending = true;
		GameCanvas.pendingAction = 6;
		MainMidlet.messagePending = false;
	}
}
