/*
 * Wraps AlertDialog.Builder: callers set the message, buttons, cancelability and listener, then
 * call showAlertBox, and may later close it with closeAlertBox. Both buttons send their clicks
 * through one private method, which passes 1 or 0 to the listener if one is set. The builder keeps
 * its settings, so a second showAlertBox opens a second dialog with the same content.
 */
package com.view;

import android.app.AlertDialog;
import android.content.Context;

/** An alert with a message and up to two buttons; the positive button reports 1, the negative 0. */
public class GenerateAlertBox {

    /**
     * Receives 1 for the positive button and 0 for the negative one.
     */
    public interface HandleAlertBtnClick {
        void handleBtnClick(int btn_id);
    }

    AlertDialog.Builder builder;
    /**
     * Set by showAlertBox; closeAlertBox needs it and does nothing while it is null.
     */
    AlertDialog alertDialog;
    /**
     * Read at click time, so a listener set after the buttons still gets their clicks.
     */
    HandleAlertBtnClick listener;

    public GenerateAlertBox(Context mContext) {
        builder = new AlertDialog.Builder(mContext);
    }

    public void setContentMessage(String title, String message) {
        builder.setTitle(title);
        builder.setMessage(message);
    }

    public void setPositiveBtn(String text) {
        // The lambda ignores which and passes a fixed 1, so the listener learns which button was
        // pressed without knowing the platform's button constants.
        builder.setPositiveButton(text, (dialog, which) -> onClick(1));
    }

    public void setNegativeBtn(String text) {
        builder.setNegativeButton(text, (dialog, which) -> onClick(0));
    }

    private void onClick(int btn_id) {
        // With no listener the click only closes the dialog, as AlertDialog buttons do by default.
        if (listener != null) {
            listener.handleBtnClick(btn_id);
        }
    }

    public void setBtnClickList(HandleAlertBtnClick listener) {
        this.listener = listener;
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void showAlertBox() {
        // builder.show() creates and shows a new dialog; a second call overwrites this reference,
        // so closeAlertBox then closes only the latest dialog.
        alertDialog = builder.show();
    }

    public void closeAlertBox() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
