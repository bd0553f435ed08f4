package game.td.core.free;

import android.content.DialogInterface;

/**
 * Negative choice of code 7: resumes play and fades to scene 16.
 */
final class TutorialDeclineListener implements DialogInterface.OnClickListener {
	final MessageDialogHandler handler;

	TutorialDeclineListener(MessageDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameCanvas.paused = false;
		GameCanvas.fadeToScene(16);
		MainMidlet.messagePending = false;
	}
}
