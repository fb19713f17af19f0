package jp.gr.java_conf.pepperretas.apaper;

/**
 * A modifier that applies while checked; undo unchecks it and redo checks it again.
 */
interface Toggleable {
	boolean isChecked();

	void setChecked(boolean b);
}
