package game.td.core.free;

import android.content.DialogInterface;

/**
 * Positive choice of code 7: queues action 9 for GameCanvas, then resumes play.
 */
final class Option9Listener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	Option9Listener(MessageDialogHandler handler) {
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
