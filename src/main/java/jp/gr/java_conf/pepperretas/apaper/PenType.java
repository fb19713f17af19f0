package jp.gr.java_conf.pepperretas.apaper;

/**
 * Pen kinds, one constant per choice.
 */
enum PenType
{
	INKPEN,
	MAKERPEN, // マーカー
	BALLPEN // ボールペン
}
