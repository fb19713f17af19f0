package jp.gr.java_conf.pepperretas.apaper;

/**
 * Marks a stroke that clears what lies under it instead of painting.
 */
interface Eraser {
}
