/*
 * Dialog button handler with the same effect as closing: it clears GameCanvas.paused and
 * MainMidlet.messagePending, which reopens showMessage for the next message.
 */
package game.td.core.free;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final MessageDialogHandler owner;

    DismissClickListener(MessageDialogHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameCanvas.paused = false;
        MainMidlet.messagePending = false;
    }
}
