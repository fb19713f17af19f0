package jp.gr.java_conf.pepperretas.apaper;

/**
 * The shape tools, one button each.
 */
enum ShapeMode {
	SELECT,
	FREEHAND,
	STRONG_ERASER,
	ERASER,
	RECTANGLE,
	ELLIPSE,
	TEXT,
	LINES,
	LINE
}
