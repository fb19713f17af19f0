package jp.gr.java_conf.pepperretas.apaper;

/**
 * Marks a modifier that works inside the objects it targets rather than being drawn itself.
 */
interface InnerObject {
}
