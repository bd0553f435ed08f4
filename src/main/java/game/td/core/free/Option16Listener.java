package game.td.core.free;

import android.content.DialogInterface;

/**
 * Negative choice of code 7: resumes play and passes key code 16 to translateKey.
 */
final class Option16Listener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	Option16Listener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		GameCanvas.translateKey(16);
		MainMidlet.messagePending = false;
	}
}
