/*
 * Draw object shown only while editing, with no state of its own; its clone returns the base
 * class's copy cast to this type.
 */
package jp.gr.java_conf.pepperretas.apaper;

import jp.gr.java_conf.pepperretas.android.util.Point;

class SelectArea extends DrawObject
{
	protected static final long serialVersionUID = 1L;
	
	public SelectArea( DrawObject owner, Point point, int colorID, float thickness_width )
	{
		super( owner, point, colorID, thickness_width );
		setVisibility( DrawObject.Visible.EDITING_ONLY );
	}
	
	@Override
	public SelectArea clone()
	{
		return ( SelectArea ) super.clone();
	}
}
