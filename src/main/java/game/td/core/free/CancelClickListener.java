/*
 * Dialog button handler that takes no action. It unpauses the game, clears messagePending so
 * showMessage can post again, and clears GameScreen.purchasePending.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final MessageDialogHandler owner;

    CancelClickListener(MessageDialogHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
        MainMidlet.messagePending = false;
        GameScreen.purchasePending = false;
    }
}
