package jp.gr.java_conf.pepperretas.apaper;

class InkStrokeEraser extends InkStroke implements Eraser  {
	protected static final long serialVersionUID = 7339344541109924430L;

	/**
	 * This only narrows the return type; all copying happens in InkStroke.clone.
	 */
	@Override
	public InkStrokeEraser  clone() {
		return (InkStrokeEraser) super.clone();
	}

	protected InkStrokeEraser() {
		// an eraser has no drawing, location, color or width
		super(null, null, 0, 0);
	}
}
