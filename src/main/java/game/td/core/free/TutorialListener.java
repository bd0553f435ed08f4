/*
 * Accepts the code 7 dialog. It queues GameCanvas action 9 and sets actionPending, then unpauses
 * and clears messagePending, where declining instead fades to scene 16.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class TutorialListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	TutorialListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.pendingAction = 9;
		GameCanvas.actionPending = true;
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
