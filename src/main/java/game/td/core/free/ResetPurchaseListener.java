/*
 * Declines the purchase dialog. It unpauses and clears GameScreen.purchasePending and
 * messagePending, the same flags a cancel clears, and queues no action.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class ResetPurchaseListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	ResetPurchaseListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		GameScreen.purchasePending = false;
		MainMidlet.messagePending = false;
	}
}
