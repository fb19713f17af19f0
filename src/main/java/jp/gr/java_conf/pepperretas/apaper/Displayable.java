package jp.gr.java_conf.pepperretas.apaper;

/**
 * A Toggleable that also exposes its Visible through getVisible().
 */
interface Displayable extends Toggleable {
	public Visible getVisible();
}
