package jp.gr.java_conf.pepperretas.apaper;

/**
 * A Toggleable whose count() stands for a value, such as the colour a ColorChanger gives.
 */
interface Countable extends Toggleable {
	int count();
}
