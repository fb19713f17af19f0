/*
 * Confirm dialog for ShapeBrushSettings: it runs the inherited action, then dismisses the
 * settings' dialog.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;

class ConfirmDismissDialog extends ShapeBrushSettings.ConfirmDialogBase {
    final ShapeBrushSettings shapeBrushSettings;

    ConfirmDismissDialog(ShapeBrushSettings shapeBrushSettings, Context context, int theme) {
        // ConfirmDialogBase is an inner class, so the super call needs the settings object as
        // enclosing instance.
        shapeBrushSettings.super(context, theme);
        this.shapeBrushSettings = shapeBrushSettings;
    }

    @Override
    protected void onAction() {
        super.onAction();
        shapeBrushSettings.dialog.dismiss();
    }
}
