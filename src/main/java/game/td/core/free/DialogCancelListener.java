/*
 * Runs when a message dialog is dismissed without pressing a button. It unpauses the game and
 * clears the pending-message and pending-purchase flags together.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final MessageDialogHandler handler;

	DialogCancelListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onCancel(DialogInterface arg0) {
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
		GameScreen.purchasePending = false;
	}
}
