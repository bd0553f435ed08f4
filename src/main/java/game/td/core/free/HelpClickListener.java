/*
 * Dialog button handler that sets the first help flag still at 0. extraValues[0] becomes 1, or
 * extraValues[1] does if the first is already set, so at most one flag changes per click. It then
 * saves progress, unpauses the game and clears messagePending.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class HelpClickListener implements DialogInterface.OnClickListener {
    final MessageDialogHandler owner;

    HelpClickListener(MessageDialogHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (GameCanvas.extraValues[0] == 0) {
            GameCanvas.extraValues[0] = 1;
        } else if (GameCanvas.extraValues[1] == 0) {
            GameCanvas.extraValues[1] = 1;
        }
        GameCanvas.saveProgress();
        GameCanvas.paused = false;
        MainMidlet.messagePending = false;
    }
}
