/*
 * Declines the code 8 dialog. It unpauses and clears messagePending, and it queues no GameCanvas
 * action, unlike the accept choice.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class ResetProgressDeclineListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	ResetProgressDeclineListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		MainMidlet.messagePending = false;
	}
}
