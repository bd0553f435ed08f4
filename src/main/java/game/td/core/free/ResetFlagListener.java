/*
 * Declines the code 0 dialog. It only unpauses the game and clears messagePending, and it queues
 * no GameCanvas action.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class ResetFlagListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	ResetFlagListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
