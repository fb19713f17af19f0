package jp.gr.java_conf.pepperretas.apaper;

import java.util.ArrayList;

/**
 * Holds other draw objects, such as a pasted DrawObjectPack.
 */
interface DrawObjectSource {
	int count();

	ArrayList<DrawObject> getObjects();

	DrawObject getObject(int index);
}
