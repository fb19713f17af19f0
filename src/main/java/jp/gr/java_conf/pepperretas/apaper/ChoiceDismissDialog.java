/*
 * Choice dialog tied to one PenBrush that runs the inherited action and then closes the dialog
 * held by that brush.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;

class ChoiceDismissDialog extends PenBrush.ChoiceDialog {
    final PenBrush penBrush;

    ChoiceDismissDialog(PenBrush penBrush, Context context, int theme) {
        // ChoiceDialog is an inner class of PenBrush, so its constructor needs the brush as
        // enclosing instance.
        penBrush.super(context, theme);
        this.penBrush = penBrush;
    }

    @Override
    protected void onAction() {
        super.onAction();
        penBrush.dialog.dismiss();
    }
}
