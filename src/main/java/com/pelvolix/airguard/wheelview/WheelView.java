/*
 * Draws and scrolls a vertical picker over a WheelAdapter. onDraw paints the centre band, then the
 * current item in the middle and up to visibleItems/2+1 neighbours on each side, all shifted by
 * scrollingOffset. onTouchEvent turns finger movement into that offset and, each time it passes
 * half an item, into setCurrentItem calls. setCurrentItem wraps or clamps the index and tells the
 * changing listeners. Scrolling listeners hear when a touch starts and ends. Without an adapter
 * only the band is drawn.
 */
package com.pelvolix.airguard.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pelvolix.airguard.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker. The current item sits in the middle on the R.drawable.wheel_val band, with
 * its neighbours above and below. Dragging a finger down brings earlier items to the middle,
 * dragging up later ones, one item per item height; a cyclic wheel wraps past either end.
 */
public class WheelView extends View {
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Twice the 20sp text size, fixed at construction. For example, at 2 px per sp the text is 40
	 * px and each row is 80 px. Measuring, drawing and touch steps all use it.
	 */
	private final int itemHeight;
	private final Drawable centerBand;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private WheelAdapter adapter;
	private int currentItem;
	/**
	 * Rows counted into the measured height. An odd count puts the current item in the middle with
	 * the same number of neighbours on each side.
	 */
	private int visibleItems = 5;
	private boolean cyclic;
	private float lastTouchY;
	// How far the items are drawn off their places while a finger drags them, under half an item.
	private int scrollingOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		itemHeight = (int) (paint.getTextSize() * 2);
		centerBand = context.getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to the item at index: a cyclic wheel wraps it into range, any other stops at its ends.
	 * The changing listeners hear of each real change.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		// Java's % keeps the sign of the dividend, so a cyclic wheel needs the second % to wrap.
		// With 5 items, -1 wraps to 4 and 7 wraps to 2. A non-cyclic wheel clamps them to 0 and 4.
		index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
		// An unchanged index, such as a drag past either end of a non-cyclic wheel, notifies no
		// listener.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is estimated as character count times text size, then doubled below. For example,
		// a longest item of 4 characters at 40 px asks for 320 px. An exact measure spec overrides
		// this through resolveSize.
		int textWidth = adapter == null ? 0
				: (int) (adapter.getMaximumLength() * paint.getTextSize());
		setMeasuredDimension(resolveSize(textWidth * 2, widthMeasureSpec),
				resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getHeight() / 2;
		centerBand.setBounds(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2);
		centerBand.draw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		// ascent() is negative, so subtracting half of ascent plus descent centres the glyphs
		// vertically on the middle row before the drag offset is added.
		float baseline = center + scrollingOffset - (paint.ascent() + paint.descent()) / 2;
		// Draws one row beyond visibleItems/2 on each side, so a row sliding in during a drag
		// already has text. With 5 visible items, i runs from -3 to 3.
		for (int i = -(visibleItems / 2 + 1); i <= visibleItems / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				// Past either end of a non-cyclic wheel the row stays empty.
				continue;
			}
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, baseline + i * itemHeight,
					paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// For example, with 80 px rows, a 50 px drag down makes the offset 50.
			// Math.round(0.625) gives 1 step, so the current item drops by one and the offset
			// becomes -30, and the new item keeps following the finger.
			scrollingOffset += (int) (event.getY() - lastTouchY);
			lastTouchY = event.getY();
			int steps = Math.round((float) scrollingOffset / itemHeight);
			scrollingOffset -= steps * itemHeight;
			setCurrentItem(currentItem - steps);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The leftover offset is dropped on release, so the current item jumps back to the
			// centre with no animation.
			scrollingOffset = 0;
			invalidate();
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		}
		// Returns true for every event, so the view keeps receiving the MOVE and UP events of a
		// gesture it started.
		return true;
	}
}
