/*
 * Marker interface that declares no members of its own, only extending InnerObject.
 */
package jp.gr.java_conf.pepperretas.apaper;

interface CanvasGestureSink extends InnerObject {
}
