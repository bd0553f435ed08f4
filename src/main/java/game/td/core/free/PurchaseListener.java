/*
 * Confirms the gold purchase dialog. It queues GameCanvas action 8 with actionPending set, then
 * unpauses and clears messagePending.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class PurchaseListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	PurchaseListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.pendingAction = 8;
		GameCanvas.actionPending = true;
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
