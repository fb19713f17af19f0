package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.gr.java_conf.pepperretas.android.util.Box;
import jp.gr.java_conf.pepperretas.android.util.Point;
import jp.gr.java_conf.pepperretas.android.util.PopupMenuWindow;
import jp.gr.java_conf.pepperretas.android.util.TextInputDialogBuilder;

/**
 * One paper being edited: its background, the history of what is drawn on it, the pens and shape
 * tools, and the views that show it. Touches on the views reach it through CanvasGestureListener,
 * in paper coordinates.
 */
class PaperEditor implements CanvasGestureListener {
	/**
	 * Paper units per screen pixel at zoom 1, so the default rule period of 300 shows as 40 dp.
	 */
	static float baseScale = 7.5f / aPaperApplication.toPixels(1.0f);

	/** Text is drawn this many pen widths high. */
	private static final float TEXT_SIZE_PER_WIDTH = 12.0f;

	final PaperActivity activity;
	String title;
	String fileName = null;
	boolean modified = false;
	RuleSettings background;
	History history;
	final Tools tools;
	final State state;

	/** The object a drag is drawing, shown on top until the drag ends. */
	private DrawObject current;
	private Point dragStart;
	private ArrayList<Point> dragPoints;
	private DrawObject polyline;
	private ArrayList<Point> polylinePoints;
	SelectArea lasso;
	private Translator translator;
	private final ArrayList<DrawObject> selection = new ArrayList<DrawObject>();
	private final ArrayList<DrawObject> clipboard = new ArrayList<DrawObject>();

	PaperEditor(PaperActivity activity, PaperActivity.PaperName paperName) {
		this.activity = activity;
		this.title = paperName.getText();
		background = new RuleSettings(PaperActivity.settings.penSettings);
		history = new History();
		tools = new Tools(PaperActivity.settings.shapeSettings);
		state = new State();
	}

	// ------------------------------------------------------------------------------------------
	// background

	class RuleSettings {
		int color;
		int gridSpacing;
		private RuleMode ruleMode;
		private int ruleColor;
		private float ruleWidth, period;
		/** The fifth byte of the layout, whose meaning nothing shows: written back as it came. */
		private byte reserved;

		/**
		 * The 20-byte layout: colour (int), a reserved byte, the rule mode's ordinal (byte), the grid
		 * spacing (short), the rule colour (int), the rule width and period (floats).
		 */
		RuleSettings(byte[] bytes) {
			ByteBuffer b = ByteBuffer.wrap(bytes);
			color = b.getInt();
			reserved = b.get();
			ruleMode = RuleMode.values()[b.get()];
			gridSpacing = b.getShort();
			ruleColor = b.getInt();
			ruleWidth = b.getFloat();
			period = b.getFloat();
		}

		RuleSettings(PaperData data) {
			this(PaperActivity.settings.penSettings);
			color = data.background_color;
			ruleMode = data.background_rule_mode;
			ruleColor = data.background_rule_color;
			period = data.background_rule_period;
			ruleWidth = data.background_rule_width;
		}

		byte[] toBytes() {
			return ByteBuffer.allocate(20).putInt(color).put(reserved).put((byte) ruleMode.ordinal())
					.putShort((short) gridSpacing).putInt(ruleColor).putFloat(ruleWidth).putFloat(period)
					.array();
		}

		RuleMode getRuleMode() {
			return ruleMode;
		}

		void setRuleMode(RuleMode mode) {
			ruleMode = mode;
		}

		void setColor(int color) {
			this.color = color;
		}

		Paint getPaint(float scale) {
			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			p.setColor(color);
			return p;
		}

		Paint getRulePaint(float scale) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(ruleColor);
			p.setStrokeWidth(ruleWidth * scale);
			return p;
		}

		float getPeriod() {
			return period;
		}

		float getRuleWidth() {
			return ruleWidth;
		}

		/**
		 * Fills the region (paper coordinates) with the paper colour and draws the rules that fall
		 * in it. A music staff is five lines an eighth of a period apart, one staff per period.
		 */
		void draw(Canvas canvas, Box region) {
			canvas.drawRect(region.getLeft(), region.getTop(), region.getRight(), region.getBottom(), getPaint(1.0f));
			if (period <= 0 || Math.max(region.getWidth(), region.getHeight()) / period > 2000) return;
			Paint rule = getRulePaint(1.0f);
			boolean horizontal = ruleMode == RuleMode.HORIZON || ruleMode == RuleMode.CROSS;
			boolean vertical = ruleMode == RuleMode.VERTICAL || ruleMode == RuleMode.CROSS;
			float first = (float) Math.floor(region.getTop() / period) * period;
			for (float y = first; y <= region.getBottom(); y += period) {
				if (horizontal)
					canvas.drawLine(region.getLeft(), y, region.getRight(), y, rule);
				else if (ruleMode == RuleMode.MUSIC)
					for (int i = 0; i < 5; i++)
						canvas.drawLine(region.getLeft(), y + period * (2 + i) / 8, region.getRight(), y + period * (2 + i) / 8, rule);
			}
			if (vertical) {
				first = (float) Math.floor(region.getLeft() / period) * period;
				for (float x = first; x <= region.getRight(); x += period)
					canvas.drawLine(x, region.getTop(), x, region.getBottom(), rule);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// history

	class History {
		final Stack stack;

		History() {
			stack = new Stack(new ArrayList<DrawObject>(), -1);
		}

		History(PaperData data) {
			stack = new Stack(data.drawn_objs, data.drawn_step);
		}

		/**
		 * Objects 0 to drawn_step are in force; those after it can be redone. A Toggleable is
		 * checked while it is in force.
		 */
		class Stack {
			ArrayList<DrawObject> drawn_objs;
			int drawn_step;

			Stack(ArrayList<DrawObject> objs, int step) {
				drawn_objs = objs;
				drawn_step = step;
			}

			DrawObject get(int i) {
				return drawn_objs.get(i);
			}

			boolean canUndo() {
				return drawn_step >= 0;
			}

			boolean canRedo() {
				return drawn_step < drawn_objs.size() - 1;
			}

			/** Drops what could have been redone, then adds the object in force. */
			void push(DrawObject d) {
				while (drawn_objs.size() > drawn_step + 1)
					drawn_objs.remove(drawn_objs.size() - 1).cleanup();
				drawn_objs.add(d);
				drawn_step = drawn_objs.size() - 1;
			}

			void undo() {
				DrawObject d = get(drawn_step--);
				if (d instanceof Toggleable) ((Toggleable) d).setChecked(false);
			}

			void redo() {
				DrawObject d = get(++drawn_step);
				if (d instanceof Toggleable) ((Toggleable) d).setChecked(true);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// tools

	class Tools {
		final Pens pens;
		final Shapes shapes;
		/** The first byte of the layout, whose meaning nothing shows: written back as it came. */
		private final byte reserved;

		/** The layout: a reserved byte, the pens, then the shape tools' settings. */
		Tools(byte[] bytes) {
			ByteBuffer b = ByteBuffer.wrap(bytes);
			reserved = b.get();
			pens = new Pens(b);
			shapes = new Shapes(b);
		}

		byte[] save() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(reserved);
			for (Pen pen : pens.entries) pen.write(out);
			shapes.write(out);
			return out.toByteArray();
		}

		class Pens {
			final StyledPen[] entries;
			Pen current;

			Pens(ByteBuffer b) {
				ArrayList<StyledPen> list = new ArrayList<StyledPen>();
				while (b.hasRemaining() && b.get(b.position()) == Pen.MARKER) list.add(new StyledPen(b));
				entries = list.toArray(new StyledPen[0]);
				current = entries[0];
			}

			/** Makes entry i the current tool. */
			void selectAt(int i) {
				current = entries[i];
				shapes.current = null;
			}
		}

		/**
		 * A pen block: a marker byte (1), the pen type's ordinal + 1, a reserved byte, the chosen
		 * colour's index, the colour count and colours (ints), two reserved bytes, the width count
		 * and widths (floats), then the chosen width (float).
		 */
		class Pen {
			static final byte MARKER = 1;

			interface PaperStyle {
				float getWidth();

				int getColor();
			}

			final PenType penType;
			StyleValues values;
			final PenBrush panel;
			private final byte reserved;
			private final short reserved2;

			Pen(ByteBuffer b) {
				b.get();
				penType = PenType.values()[b.get() - 1];
				reserved = b.get();
				int colorIndex = b.get();
				int[] colors = new int[b.get()];
				for (int i = 0; i < colors.length; i++) colors[i] = b.getInt();
				reserved2 = b.getShort();
				float[] widths = new float[b.get()];
				for (int i = 0; i < widths.length; i++) widths[i] = b.getFloat();
				values = new StyleValues(widths[0], widths[widths.length - 1], widths, colors);
				values.setColorIndex(colorIndex);
				values.setWidth(b.getFloat());
				panel = new PenBrush(activity, this);
			}

			void write(ByteArrayOutputStream out) {
				int[] colors = values.getColorButtons();
				float[] widths = values.getWidthButtons();
				ByteBuffer b = ByteBuffer.allocate(10 + colors.length * 4 + widths.length * 4 + 4);
				b.put(MARKER).put((byte) (penType.ordinal() + 1)).put(reserved).put((byte) values.colorIndex)
						.put((byte) colors.length);
				for (int c : colors) b.putInt(c);
				b.putShort(reserved2).put((byte) widths.length);
				for (float w : widths) b.putFloat(w);
				b.putFloat(values.width);
				out.write(b.array(), 0, b.position());
			}

			public float getWidth() {
				return values.width;
			}

			public int getColor() {
				return values.getColorButtons()[values.colorIndex];
			}

			class StyleValues {
				float width;
				int colorIndex;
				private final float widthMin, widthMax;
				private final float[] widthButtons;
				private final int[] colorButtons;

				StyleValues(float min, float max, float[] widthButtons, int[] colorButtons) {
					this.widthMin = min;
					this.widthMax = max;
					this.widthButtons = widthButtons;
					this.colorButtons = colorButtons;
					this.width = widthButtons[0];
				}

				/** Kept between the minimum and the maximum width. */
				void setWidth(float w) {
					width = Math.max(widthMin, Math.min(widthMax, w));
				}

				void setColorIndex(int i) {
					colorIndex = i;
				}

				float getWidthMin() {
					return widthMin;
				}

				float getWidthMax() {
					return widthMax;
				}

				float[] getWidthButtons() {
					return widthButtons;
				}

				int[] getColorButtons() {
					return colorButtons;
				}
			}
		}

		/**
		 * A pen as its buttons show it. (A class cannot implement a type nested in itself.)
		 */
		class StyledPen extends Pen implements Pen.PaperStyle {
			StyledPen(ByteBuffer b) {
				super(b);
			}
		}

		/**
		 * The shape tools' settings: ERASER_OFFSET reserved bytes, one more reserved byte, the
		 * eraser's width count and widths (floats), its chosen width (float), then reserved bytes
		 * to the end. Reserved bytes are written back as they came.
		 */
		class Shapes {
			private static final int ERASER_OFFSET = 17;
			final ShapeMode[] modes = ShapeMode.values();
			final ShapeBrushSettings shapeTool;
			ShapeMode current = null;
			private final byte[] head;
			private final byte reserved;
			final float[] eraserWidths;
			float eraserWidth;
			private final byte[] tail;

			Shapes(ByteBuffer b) {
				head = new byte[ERASER_OFFSET];
				b.get(head);
				reserved = b.get();
				eraserWidths = new float[b.get()];
				for (int i = 0; i < eraserWidths.length; i++) eraserWidths[i] = b.getFloat();
				eraserWidth = b.getFloat();
				tail = new byte[b.remaining()];
				b.get(tail);
				shapeTool = new ShapeBrushSettings(activity, this);
			}

			void write(ByteArrayOutputStream out) {
				ByteBuffer b = ByteBuffer.allocate(head.length + 2 + eraserWidths.length * 4 + 4 + tail.length);
				b.put(head).put(reserved).put((byte) eraserWidths.length);
				for (float w : eraserWidths) b.putFloat(w);
				b.putFloat(eraserWidth).put(tail);
				out.write(b.array(), 0, b.capacity());
			}

			/** Makes mode i the current tool. */
			void selectAt(int i) {
				current = modes[i];
				selection.clear();
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// views

	static class Attitude {
		private Point center = new Point();
		private float scale = 1.0f, rotation = 0.0f;

		Point getCenter() { return new Point(center); }
		void setCenter(Point p) { center = new Point(p); }
		float getScale() { return scale; }
		void setScale(float s) { scale = s; }
		float getRotation() { return rotation; }
		void setRotation(float r) { rotation = r; }
	}

	static class ViewState {
		final Attitude attitude = new Attitude();
	}

	class State {
		final PaperView paperView;
		final ZoomView toolView;
		final ViewState view = new ViewState();
		Status status = Status.NEWTRAL;

		State() {
			paperView = new PaperView(activity);
			toolView = new ZoomView(activity);
		}

		void refresh() {
			paperView.invalidate();
			toolView.invalidate();
		}
	}

	/**
	 * Paper to screen: scaled by attitude.scale / baseScale, rotated by attitude.rotation (degrees)
	 * and moved by attitude.center.
	 */
	Matrix getViewMatrix() {
		Attitude a = state.view.attitude;
		Matrix m = new Matrix();
		m.postScale(a.getScale() / baseScale, a.getScale() / baseScale);
		m.postRotate(a.getRotation());
		m.postTranslate(a.getCenter().getX(), a.getCenter().getY());
		return m;
	}

	/** The paper region under a rectangle of the paper view. */
	private Box toPaperBox(float left, float top, float right, float bottom) {
		Matrix inverse = new Matrix();
		getViewMatrix().invert(inverse);
		RectF r = new RectF(left, top, right, bottom);
		inverse.mapRect(r);
		return new Box(r.left, r.right, r.top, r.bottom);
	}

	/**
	 * The writing view. Writing mode hands drags to the current tool; viewing mode pans with one
	 * finger and zooms with two.
	 */
	class PaperView extends View {
		boolean writing = true;
		private float lastX, lastY, lastSpan;

		PaperView(Context context) {
			super(context);
		}

		private Point toPaper(float x, float y) {
			Matrix inverse = new Matrix();
			getViewMatrix().invert(inverse);
			float[] p = new float[] { x, y };
			inverse.mapPoints(p);
			return new Point(p[0], p[1]);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			canvas.concat(getViewMatrix());
			drawPaper(canvas, toPaperBox(0, 0, getWidth(), getHeight()), true);
			if (activity.toolsExpanded) {
				Paint p = new Paint();
				p.setStyle(Paint.Style.STROKE);
				p.setColor(0xFF1E88E5);
				p.setStrokeWidth(2 * baseScale);
				Box box = state.toolView.bounds.box;
				canvas.drawRect(box.getLeft(), box.getTop(), box.getRight(), box.getBottom(), p);
			}
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (writing) {
				Point p = toPaper(e.getX(), e.getY());
				switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN: return onDrawStart(p);
					case MotionEvent.ACTION_MOVE: return onDrawMove(p);
					case MotionEvent.ACTION_UP: return onDrawEnd(p);
					case MotionEvent.ACTION_CANCEL: return onTouchCancel(p);
					default: return true;
				}
			}
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					lastX = e.getX();
					lastY = e.getY();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					lastSpan = span(e);
					break;
				case MotionEvent.ACTION_MOVE:
					if (e.getPointerCount() >= 2) {
						float s = span(e);
						if (lastSpan > 0 && s > 0) onZoomScale(s / lastSpan);
						lastSpan = s;
					} else {
						onPanRange(new Point(lastX, lastY), new Point(e.getX(), e.getY()));
					}
					lastX = e.getX();
					lastY = e.getY();
					break;
				default:
					break;
			}
			return true;
		}

		private float span(MotionEvent e) {
			return new Point(e.getX(0), e.getY(0)).distanceTo(new Point(e.getX(1), e.getY(1)));
		}

		void toggleMode() {
			applySelection();
			writing = !writing;
		}

		void clearPage() {
			PaperEditor.this.clearPage();
		}

		void copySelection() {
			PaperEditor.this.copySelection();
		}

		void pasteSelection() {
			PaperEditor.this.pasteSelection();
		}

		/** The paper's actions; those that cannot apply now are disabled. */
		void showMenu() {
			PopupMenuWindow menu = new PopupMenuWindow(activity);
			int clear = menu.addItem(activity.getString(R.string.clear), new Runnable() {
				@Override public void run() { clearPage(); }
			});
			int copy = menu.addItem(activity.getString(R.string.copy_paper), new Runnable() {
				@Override public void run() { copySelection(); }
			});
			int paste = menu.addItem(activity.getString(R.string.paste), new Runnable() {
				@Override public void run() { pasteSelection(); }
			});
			menu.setItemEnabled(clear, !shownObjects().isEmpty());
			menu.setItemEnabled(copy, state.status == Status.MULTI_SELECTING);
			menu.setItemEnabled(paste, !clipboard.isEmpty());
			menu.showAsDropDown(this, 0, -getHeight());
		}
	}

	/**
	 * The zoom writing view: shows the paper inside bounds.box magnified to its own size, and
	 * what is written in it lands on the paper inside the box. A swipe to the left with two
	 * fingers returns the box.
	 */
	class ZoomView extends View {
		final BoxBounds bounds = new BoxBounds();
		private Point swipeStart = null;

		ZoomView(Context context) {
			super(context);
			bounds.box.set(0, 1200, 0, 400);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (w <= 0 || h <= 0) return;
			bounds.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
			Box box = bounds.box;
			box.set(box.getLeft(), box.getRight(), box.getTop(), box.getTop() + box.getWidth() * h / w);
		}

		Point toPaper(float x, float y) {
			return new Point(bounds.box.getLeft() + x * bounds.getScale(), bounds.box.getTop() + y * bounds.getScale());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bounds.bitmap == null) return;
			canvas.save();
			canvas.scale(1 / bounds.getScale(), 1 / bounds.getScale());
			canvas.translate(-bounds.box.getLeft(), -bounds.box.getTop());
			drawPaper(canvas, bounds.box, true);
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (bounds.bitmap == null) return false;
			Point p = toPaper(e.getX(), e.getY());
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					swipeStart = null;
					return onDrawStart(p);
				case MotionEvent.ACTION_POINTER_DOWN:
					if (swipeStart == null) {
						onTouchCancel(p);
						swipeStart = p;
					}
					return true;
				case MotionEvent.ACTION_MOVE: return swipeStart != null || onDrawMove(p);
				case MotionEvent.ACTION_UP: return (swipeStart != null) ? onSwipe(swipeStart, p) : onDrawEnd(p);
				case MotionEvent.ACTION_CANCEL: return onTouchCancel(p);
				default: return true;
			}
		}
	}

	/**
	 * Moves the zoom box back to the left edge of what the paper view shows and down by the
	 * return height: AUTO is one rule line on horizontally ruled paper, else 80% of the box.
	 */
	void returnZoomBox() {
		Box box = state.toolView.bounds.box;
		float down;
		switch (PaperActivity.settings.returnHeight) {
			case ZOOM_VIEW_HEIGHT_80: down = box.getHeight() * 0.8f; break;
			case ZOOM_VIEW_HEIGHT_100: down = box.getHeight(); break;
			case RULE_LINE_HEIGHT_100: down = background.getPeriod(); break;
			default:
				down = (background.getRuleMode() == RuleMode.HORIZON || background.getRuleMode() == RuleMode.CROSS)
						? background.getPeriod() : box.getHeight() * 0.8f;
				break;
		}
		float left = toPaperBox(0, 0, state.paperView.getWidth(), state.paperView.getHeight()).getLeft();
		box.set(left, left + box.getWidth(), box.getTop() + down, box.getBottom() + down);
		state.refresh();
	}

	// ------------------------------------------------------------------------------------------
	// rendering

	private static boolean isShown(DrawObject d) {
		DrawObject.Visible v = d.getVisibility();
		return v == DrawObject.Visible.TRUE || (v == DrawObject.Visible.EDITING_ONLY && d.isEditing());
	}

	/** The objects in force that show, pasted packs opened up, erasers left out. */
	ArrayList<DrawObject> shownObjects() {
		ArrayList<DrawObject> list = new ArrayList<DrawObject>();
		for (int i = 0; i <= history.stack.drawn_step; i++) {
			DrawObject d = history.stack.get(i);
			if (d instanceof DrawObjectSource) {
				for (DrawObject m : ((DrawObjectSource) d).getObjects())
					if (isShown(m)) list.add(m);
			} else if (isShown(d) && !(d instanceof Eraser)) {
				list.add(d);
			}
		}
		return list;
	}

	/**
	 * The paper in the region: its background (or the given colour), then the objects in force on
	 * a layer of their own so that erasers clear only them, then what is being drawn.
	 */
	void drawPaper(Canvas canvas, Box region, boolean withEditing) {
		background.draw(canvas, region);
		drawObjects(canvas, withEditing);
	}

	private void drawObjects(Canvas canvas, boolean withEditing) {
		canvas.saveLayer(null, null);
		for (int i = 0; i <= history.stack.drawn_step; i++)
			drawObject(canvas, history.stack.get(i));
		if (withEditing) {
			if (current != null) drawObject(canvas, current);
			if (lasso != null) drawObject(canvas, lasso);
		}
		canvas.restore();
	}

	private void drawObject(Canvas canvas, DrawObject d) {
		if (d instanceof DrawObjectSource) {
			for (DrawObject m : ((DrawObjectSource) d).getObjects()) drawObject(canvas, m);
			return;
		}
		if (!isShown(d) || d.getVertexCount() == 0) return;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(d.getColor());
		if (d instanceof Eraser) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		Path path = new Path();
		if (d.getText() != null) {
			paint.setTextSize(d.getWidth() * TEXT_SIZE_PER_WIDTH);
			Point p = d.getVertex(0);
			canvas.drawText(d.getText(), p.getX(), p.getY(), paint);
		} else if (d instanceof InkStroke) {
			InkStroke ink = (InkStroke) d;
			for (int i = 0; i < ink.getEnvelopeSize(); i++) {
				Point p = ink.getOffsetPoint(i);
				if (i == 0) path.moveTo(p.getX(), p.getY());
				else path.lineTo(p.getX(), p.getY());
			}
			path.close();
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, paint);
		} else {
			for (int i = 0; i < d.getVertexCount(); i++) {
				Point p = d.getVertex(i);
				if (i == 0) path.moveTo(p.getX(), p.getY());
				else path.lineTo(p.getX(), p.getY());
			}
			if (d.getVertexCount() == 1) path.lineTo(d.getVertex(0).getX(), d.getVertex(0).getY());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(d.getScaledWidth(1.0f));
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			if (d instanceof SelectArea)
				paint.setPathEffect(new DashPathEffect(new float[] { 10 * baseScale, 6 * baseScale }, 0));
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Draws the paper into a bitmap at most maxSize wide: PAPER frames everything written, VIEW
	 * what the paper view shows, SCREEN the paper view as it is on screen. A null background keeps
	 * the paper's own background and rules.
	 */
	Bitmap renderBitmap(Integer backgroundColor, int maxSize, ImageBase base) {
		PaperView view = state.paperView;
		int viewWidth = Math.max(view.getWidth(), 1), viewHeight = Math.max(view.getHeight(), 1);
		Box region;
		Matrix matrix = new Matrix();
		if (base == ImageBase.SCREEN) {
			region = toPaperBox(0, 0, viewWidth, viewHeight);
			matrix.set(getViewMatrix());
			float k = Math.min(1.0f, (float) maxSize / viewWidth);
			matrix.postScale(k, k);
			return render(Bitmap.createBitmap(Math.max(1, (int) (viewWidth * k)), Math.max(1, (int) (viewHeight * k)),
					Bitmap.Config.ARGB_8888), matrix, region, backgroundColor);
		}
		if (base == ImageBase.PAPER) {
			region = null;
			for (DrawObject d : shownObjects()) {
				if (region == null) region = d.getTransformedBox();
				else region.union(d.getTransformedBox());
			}
			if (region == null) region = toPaperBox(0, 0, viewWidth, viewHeight);
			region.inflate(background.getPeriod() / 4);
		} else {
			region = toPaperBox(0, 0, viewWidth, viewHeight);
		}
		float k = Math.min((float) maxSize / region.getWidth(), 1.0f / baseScale);
		matrix.postTranslate(-region.getLeft(), -region.getTop());
		matrix.postScale(k, k);
		return render(Bitmap.createBitmap(Math.max(1, (int) (region.getWidth() * k)),
				Math.max(1, (int) (region.getHeight() * k)), Bitmap.Config.ARGB_8888), matrix, region, backgroundColor);
	}

	private Bitmap render(Bitmap bitmap, Matrix matrix, Box region, Integer backgroundColor) {
		Canvas canvas = new Canvas(bitmap);
		if (backgroundColor != null) canvas.drawColor(backgroundColor);
		canvas.concat(matrix);
		if (backgroundColor == null) background.draw(canvas, region);
		drawObjects(canvas, false);
		return bitmap;
	}

	// ------------------------------------------------------------------------------------------
	// editing

	private void changed() {
		modified = true;
		state.refresh();
		activity.updateHistoryButtons(history.stack.canUndo(), history.stack.canRedo());
	}

	private void push(DrawObject d) {
		history.stack.push(d);
		changed();
	}

	void undo() {
		clearSelection();
		if (!history.stack.canUndo()) return;
		history.stack.undo();
		changed();
	}

	void redo() {
		clearSelection();
		if (!history.stack.canRedo()) return;
		history.stack.redo();
		changed();
	}

	/**
	 * Ends the selecting state and the polyline being built, and goes back to NEWTRAL. The
	 * selected objects are kept for a copy right after it.
	 */
	void applySelection() {
		polyline = null;
		polylinePoints = null;
		lasso = null;
		translator = null;
		state.status = Status.NEWTRAL;
		state.refresh();
	}

	/** Applies the selection and forgets the selected objects. */
	private void clearSelection() {
		applySelection();
		selection.clear();
	}

	void release() {
		applySelection();
		for (Tools.Pen pen : tools.pens.entries)
			if (pen.panel.popup.isShowing()) pen.panel.popup.dismiss();
		if (tools.shapes.shapeTool.popup.isShowing()) tools.shapes.shapeTool.popup.dismiss();
	}

	void clearPage() {
		clearSelection();
		Deleter deleter = new Deleter(null);
		ArrayList<DrawObject> shown = shownObjects();
		if (shown.isEmpty()) return;
		for (DrawObject d : shown) deleter.addTarget(d);
		push(deleter);
	}

	void copySelection() {
		if (selection.isEmpty()) return;
		clipboard.clear();
		for (DrawObject d : selection) clipboard.add(d.clone());
	}

	/** Puts clones of what was copied back, moved down and right, as the new selection. */
	void pasteSelection() {
		if (clipboard.isEmpty()) return;
		clearSelection();
		DrawObjectPack pack = new DrawObjectPack(null, new Point(), 0, 0);
		Translator offset = new Translator(pack);
		offset.setTranslation(new Point(background.getPeriod() / 3, background.getPeriod() / 3));
		for (DrawObject d : clipboard) {
			DrawObject copy = d.clone();
			offset.addTarget(copy);
			pack.addMember(copy);
		}
		push(pack);
		selection.addAll(pack.getObjects());
		state.status = Status.MULTI_SELECTING;
	}

	/** Recolours the selection through a ColorChanger; false when nothing is selected. */
	boolean recolorSelection(int color) {
		if (state.status != Status.MULTI_SELECTING) return false;
		ColorChanger changer = new ColorChanger(null, color);
		for (DrawObject d : selection) changer.addTarget(d);
		push(changer);
		return true;
	}

	private Box selectionBox() {
		Box box = null;
		for (DrawObject d : selection) {
			if (box == null) box = d.getTransformedBox();
			else box.union(d.getTransformedBox());
		}
		return box.inflate(background.getPeriod() / 6);
	}

	private void addText(final Point p, final int color, final float width) {
		new TextInputDialogBuilder(activity, R.style.DialogBaseTheme, InputType.TYPE_CLASS_TEXT,
				activity.getString(R.string.text_input), "", activity.getString(R.string.confirm),
				activity.getString(R.string.negative)) {
			@Override public void onCancelInput(String text) {
				dismissDialog();
			}

			@Override public void onConfirmInput(String text) {
				dismissDialog();
				if (text.equals("")) return;
				DrawObject d = new DrawObject(null, p, color, width, text);
				d.addVertex(p);
				d.setVisibility(DrawObject.Visible.TRUE);
				push(d);
			}
		}.showAndFocus();
	}

	private Point[] rectangle(Point a, Point b) {
		return new Point[] { a, new Point(b.getX(), a.getY()), b, new Point(a.getX(), b.getY()), a };
	}

	@Override public boolean isDrawing() {
		return current != null;
	}

	@Override public boolean onDrawStart(Point p) {
		Tools.Pen pen = tools.pens.current;
		ShapeMode mode = tools.shapes.current;
		dragStart = p;
		dragPoints = new ArrayList<Point>();
		dragPoints.add(p);
		if (mode == null) {
			current = (pen.penType == PenType.INKPEN)
					? new InkStroke(null, p, pen.getColor(), pen.getWidth())
					: new Stroke(null, p, pen.getColor(), pen.getWidth());
		} else {
			switch (mode) {
				case ERASER:
					InkStrokeEraser eraser = new InkStrokeEraser();
					eraser.setWidth(tools.shapes.eraserWidth);
					current = eraser;
					break;
				case STRONG_ERASER:
					current = new StrongEraser(null, p, tools.shapes.eraserWidth);
					break;
				case SELECT:
					if (state.status == Status.MULTI_SELECTING && selectionBox().contains(p)) {
						translator = new Translator(null);
						for (DrawObject d : selection) translator.addTarget(d);
						// The outline moves with the objects; the move in the history holds only them.
						if (lasso != null) {
							if (lasso.modified_history == null) lasso.modified_history = new ArrayList<Toggleable>();
							lasso.modified_history.add(translator);
						}
						push(translator);
						return true;
					}
					clearSelection();
					current = new SelectArea(null, p, 0xFF1E88E5, 2 * baseScale);
					break;
				case TEXT:
				case LINES:
					return true;
				default:
					current = new DrawObject(null, p, pen.getColor(), pen.getWidth());
					break;
			}
		}
		if (current instanceof StrongEraser)
			current.setVisibility(DrawObject.Visible.EDITING_ONLY);
		else if (!(current instanceof SelectArea))
			current.setVisibility(DrawObject.Visible.TRUE);
		current.startEditing();
		current.addVertex(p);
		state.refresh();
		return true;
	}

	@Override public boolean onDrawMove(Point p) {
		if (translator != null) {
			translator.setTranslation(p.difference(dragStart));
			state.refresh();
			return true;
		}
		if (current == null) return true;
		dragPoints.add(p);
		ShapeMode mode = tools.shapes.current;
		if (mode == ShapeMode.LINE) {
			current.buildLine(dragStart, p);
		} else if (mode == ShapeMode.RECTANGLE) {
			current.buildPolyline(rectangle(dragStart, p), 5);
		} else if (mode == ShapeMode.ELLIPSE) {
			Box box = new Box(dragStart, p);
			Point center = box.getCenter();
			if (box.getWidth() > 0)
				current.buildArc(center, new Point(box.getRight(), center.getY()), box.getHeight() / box.getWidth(), false);
		} else if (mode == ShapeMode.FREEHAND) {
			current.setVertexes(dragPoints.toArray(new Point[0]));
		} else {
			current.addVertex(p);
		}
		state.refresh();
		return true;
	}

	@Override public boolean onDrawEnd(Point p) {
		if (translator != null) {
			onDrawMove(p);
			translator = null;
			changed();
			return true;
		}
		ShapeMode mode = tools.shapes.current;
		if (mode == ShapeMode.TEXT || mode == ShapeMode.LINES) return onTap(p);
		if (current == null) return true;
		onDrawMove(p);
		DrawObject d = current;
		current = null;
		d.stopEditing();
		if (d instanceof SelectArea) {
			d.startEditing();
			lasso = d.getVertexCount() > 2 ? (SelectArea) d : null;
			if (lasso != null)
				for (DrawObject o : shownObjects())
					for (int i = 0; i < o.getVertexCount(); i++)
						if (lasso.containsPoint(o.getVertex(i))) {
							selection.add(o);
							break;
						}
			if (selection.isEmpty()) lasso = null;
			else state.status = Status.MULTI_SELECTING;
			state.refresh();
		} else if (d instanceof StrongEraser) {
			StrongEraser eraser = (StrongEraser) d;
			for (DrawObject o : shownObjects())
				if (o.intersects(eraser) || eraser.getTransformedBox().contains(o.getVertex(0)))
					eraser.addTarget(o);
			if (eraser.hasTargets()) push(eraser);
			else state.refresh();
		} else {
			push(d);
		}
		return true;
	}

	@Override public boolean onTap(Point p) {
		Tools.Pen pen = tools.pens.current;
		if (tools.shapes.current == ShapeMode.TEXT) {
			addText(p, pen.getColor(), pen.getWidth());
		} else if (tools.shapes.current == ShapeMode.LINES) {
			if (polyline == null) {
				polylinePoints = new ArrayList<Point>();
				polyline = new DrawObject(null, p, pen.getColor(), pen.getWidth());
				polyline.setVisibility(DrawObject.Visible.TRUE);
			}
			polylinePoints.add(p);
			polyline.buildPolyline(polylinePoints.toArray(new Point[0]), polylinePoints.size());
			if (polylinePoints.size() == 2) push(polyline);
			else changed();
		}
		return true;
	}

	@Override public boolean onTouchCancel(Point e) {
		current = null;
		translator = null;
		state.refresh();
		return true;
	}

	@Override public boolean onPanRange(Point sd, Point ed) {
		Attitude a = state.view.attitude;
		a.setCenter(a.getCenter().add(ed.difference(sd)));
		state.refresh();
		return true;
	}

	/** Zooms about the middle of the paper view. */
	@Override public boolean onZoomScale(float scaleFactor) {
		Attitude a = state.view.attitude;
		Point middle = new Point(state.paperView.getWidth() / 2f, state.paperView.getHeight() / 2f);
		a.setCenter(middle.plus(a.getCenter().difference(middle).scale(scaleFactor)));
		a.setScale(a.getScale() * scaleFactor);
		state.refresh();
		return true;
	}

	@Override public boolean canScroll() {
		return !state.paperView.writing;
	}

	@Override public boolean canZoom() {
		return !state.paperView.writing;
	}

	@Override public boolean onRegionDrag(Point e, Point p) { return false; }
	@Override public boolean onLongPress(Point e) { return false; }
	/** A swipe to the left returns the zoom box. */
	@Override public boolean onSwipe(Point s, Point e) {
		if (e.getX() < s.getX()) returnZoomBox();
		return true;
	}

	@Override public boolean onDoubleTap(Point e) { return false; }
	@Override public boolean onHover(Point e) { return false; }
	@Override public boolean onFlingRange(Point sd, Point ed) { return false; }
	@Override public boolean onScrollTo(Point ed) { return false; }
	@Override public boolean onSelectRange(Point sd, Point ed) { return false; }
}
