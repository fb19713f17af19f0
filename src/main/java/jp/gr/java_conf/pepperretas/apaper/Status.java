/*
 * Two editor states: neutral, or multi-selecting several objects.
 */
package jp.gr.java_conf.pepperretas.apaper;

enum Status
{
	NEWTRAL,
	MULTI_SELECTING
}
