/*
 * Dialog button handler that queues GameCanvas action 2 through pendingAction and actionPending.
 * It then unpauses the game and clears messagePending so that MainMidlet.showMessage accepts the
 * next message.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class ActivateClickListener implements DialogInterface.OnClickListener {
    final MessageDialogHandler owner;

    ActivateClickListener(MessageDialogHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.pendingAction = 2;
        GameCanvas.actionPending = true;
        GameCanvas.paused = false;
        MainMidlet.messagePending = false;
    }
}
