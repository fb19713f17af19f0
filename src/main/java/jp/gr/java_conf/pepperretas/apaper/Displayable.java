/*
 * A Toggleable item that can also report its Visible setting.
 */
package jp.gr.java_conf.pepperretas.apaper;

import jp.gr.java_conf.pepperretas.apaper.DrawObject.Visible;

interface Displayable extends Toggleable {
	public Visible getVisible();
}
