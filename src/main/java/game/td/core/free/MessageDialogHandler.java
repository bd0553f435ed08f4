/*
 * Turns a Message code into an AlertDialog or a Toast, on the thread that owns this Handler. Each
 * dialog takes its title from midlet.messages, with messages[5] and messages[6] as the positive
 * and negative labels. Each button gets its own listener, which writes shared static flags on
 * GameCanvas, MainMidlet and GameScreen rather than calling back into this class. Every built
 * dialog also gets a DialogCancelListener, so backing out unpauses and clears the pending flags.
 */
package game.td.core.free;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class MessageDialogHandler extends Handler {
	final MainMidlet midlet;

	MessageDialogHandler(MainMidlet midlet) {
		super();
		this.midlet = midlet;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Dialogs are built on MainMidlet.activity. The midlet field is read only for text.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainMidlet.activity);
		builder.setOnCancelListener(new DialogCancelListener(this));
		// Code 3 has no case, so it and any code outside 0–12 reach default and show nothing,
		// leaving every flag as it was.
		switch (msg.what) {
		case 0:
			builder.setTitle(this.midlet.messages[1])
					.setPositiveButton(
							this.midlet.messages[5],
							new ActivateClickListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new ResetFlagListener(this)).create().show();
			return;
		case 1:
			builder.setTitle(this.midlet.messages[0])
					.setPositiveButton(
							this.midlet.messages[5],
							new UnlockClickListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new CloseClickListener(this)).create().show();
			return;
		case 2:
			builder.setTitle(this.midlet.messages[2])
					.setPositiveButton(
							this.midlet.messages[5],
							new RetryListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new RetryDeclineListener(this)).create().show();
			return;
		case 4:
			builder.setTitle(this.midlet.messages[3])
					.setPositiveButton(
							this.midlet.messages[5],
							new ResumeListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new ResumeDeclineListener(this)).create().show();
			return;
		case 5:
			builder.setTitle(this.midlet.messages[4])
					.setPositiveButton(
							this.midlet.messages[5],
							new RestartListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new RestartDeclineListener(this)).create().show();
			return;
		case 6:
			// The title is messages[7] with the current GameScreen.goldCost and a full-width full
			// stop appended, so a cost of 300 yields messages[7] + "300。".
			builder.setTitle(this.midlet.messages[7] + GameScreen.goldCost + "。")
					.setPositiveButton(
							this.midlet.messages[5],
							new PurchaseListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new ResetPurchaseListener(this)).create().show();
			return;
		case 7:
			builder.setTitle(this.midlet.messages[8])
					.setPositiveButton(
							this.midlet.messages[5],
							new TutorialListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new TutorialDeclineListener(this)).create().show();
			return;
		case 8:
			builder.setTitle(this.midlet.messages[9])
					.setPositiveButton(
							this.midlet.messages[5],
							new ResetProgressListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new ResetProgressDeclineListener(this)).create().show();
			return;
		case 9:
			builder.setTitle(this.midlet.messages[10])
					.setPositiveButton(this.midlet.messages[5],
							new HelpClickListener(this))
					.setNegativeButton(
							this.midlet.messages[6],
							new DismissClickListener(this)).create().show();
			return;
		// A toast has no buttons or listeners, so messagePending is cleared right here, and
		// pendingText is read when the message is handled, not when it was posted.
		case 10:
			Toast.makeText(MainMidlet.activity, this.midlet.pendingText,
					Toast.LENGTH_LONG).show();
			MainMidlet.messagePending = false;
			return;
		// Single-button dialog: besides cancelling, its OK listener is the only way to close it.
		case 11:
			builder.setTitle(
					"Gold inadequate .")
					.setPositiveButton("OK",
							new CancelClickListener(this)).create().show();
			return;
		// Uses setMessage instead of setTitle, so this text shows in the dialog body with no
		// title.
		case 12:
			builder.setMessage(
					"Do you like this game? Please rank us a five star. You can get 5000 gold!")
					.setPositiveButton("Yes", new RateUsListener(this))
					.setNegativeButton("Later",
							new RateLaterListener(this)).create().show();
			return;
		default:
			return;
		}
	}
}
