/*
 * Accepts the code 5 dialog. It sets pendingAction 7 and actionPending on GameCanvas, then
 * unpauses and clears messagePending.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class RestartListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	RestartListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.pendingAction = 7;
		GameCanvas.actionPending = true;
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
