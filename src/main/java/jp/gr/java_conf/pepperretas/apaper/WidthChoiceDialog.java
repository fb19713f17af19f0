/*
 * Width choice dialog for a PenBrush. withIndex records an index, and choosing an item hands that
 * index to selectIndex on the brush before closing its dialog.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;

class WidthChoiceDialog extends PenBrush.IndexedChoiceDialog {
    final PenBrush penBrush;
    private int index;

    WidthChoiceDialog(PenBrush penBrush, Context context, int theme) {
        penBrush.super(context, theme);
        this.penBrush = penBrush;
    }

    @Override
    protected void onItemChosen() {
        super.onItemChosen();
        penBrush.selectIndex(index);
        penBrush.dialog.dismiss();
    }

    /**
     * Returns this for chaining; set it before the choice is made, since index otherwise stays 0.
     */
    public PenBrush.IndexedChoiceDialog withIndex(int index) {
        this.index = index;
        return this;
    }
}
