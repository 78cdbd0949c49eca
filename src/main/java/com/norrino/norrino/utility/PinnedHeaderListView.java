/*
 * After the list draws its rows, draws one extra header view over the top for the section of the
 * first visible row, obtained from the SectionedBaseAdapter. The header is fetched again only when
 * that section changes. When the next row is the following section's header, the pinned one is
 * shifted up so that the incoming header pushes it off.
 */
package com.norrino.norrino.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView of a SectionedBaseAdapter that keeps the header of the top
 * section pinned at its top, pushed up by the next section's header.
 */
public class PinnedHeaderListView extends ListView {
	private View mHeader;
	/**
	 * Starting at -1 makes the first draw always build a header.
	 */
	private int mHeaderSection = -1;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!(getAdapter() instanceof SectionedBaseAdapter) || getChildCount() == 0)
			return;
		SectionedBaseAdapter adapter = (SectionedBaseAdapter) getAdapter();
		int first = getFirstVisiblePosition();
		int section = adapter.getSectionForPosition(first);
		if (mHeader == null || section != mHeaderSection) {
			// The previous header is passed as convertView so the adapter can reuse it.
			mHeader = adapter.getSectionHeaderView(section, mHeader, this);
			mHeaderSection = section;
			mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeader.layout(0, 0, getWidth(), mHeader.getMeasuredHeight());
		}
		int offset = 0;
		if (getChildCount() > 1 && adapter.isSectionHeader(first + 1)) {
			// Child 1 is the row after the first visible one. The offset goes negative once that
			// row's top rises above the pinned header's bottom: a header 40 high with the row's
			// top at 25 gives -15. The offset is capped at 0, so the header never moves down.
			offset = Math.min(0, getChildAt(1).getTop() - mHeader.getHeight());
		}
		canvas.save();
		canvas.translate(0, offset);
		mHeader.draw(canvas);
		canvas.restore();
	}
}
