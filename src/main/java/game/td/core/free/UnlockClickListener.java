/*
 * Dialog button handler that queues GameCanvas action 1 through pendingAction and actionPending.
 * It then unpauses the game and clears messagePending so showMessage can post again.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class UnlockClickListener implements DialogInterface.OnClickListener {
    final MessageDialogHandler owner;

    UnlockClickListener(MessageDialogHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.pendingAction = 1;
        GameCanvas.actionPending = true;
        GameCanvas.paused = false;
        MainMidlet.messagePending = false;
    }
}
