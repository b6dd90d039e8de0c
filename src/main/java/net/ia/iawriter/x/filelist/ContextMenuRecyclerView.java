package net.ia.iawriter.x.filelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its context menu which row was long-pressed, as ListView does, so a
 * fragment registered with registerForContextMenu gets the row's position in the menu info.
 */
public class ContextMenuRecyclerView extends RecyclerView {

	private RecyclerViewContextMenuInfo mContextMenuInfo;

	public ContextMenuRecyclerView(Context context) {
		super(context);
	}

	public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return mContextMenuInfo;
	}

	/**
	 * A long-pressed row asks its parent for the menu; the row's adapter position is recorded
	 * first. A view that is no longer bound to a row gets no menu. The variant with touch
	 * coordinates comes through here too.
	 */
	@Override
	public boolean showContextMenuForChild(View originalView) {
		int position = getChildAdapterPosition(originalView);
		if (position == NO_POSITION) {
			return false;
		}
		mContextMenuInfo = new RecyclerViewContextMenuInfo(position);
		return super.showContextMenuForChild(originalView);
	}

	public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
		/**
		 * Adapter position of the long-pressed row.
		 */
		public final int position;

		public RecyclerViewContextMenuInfo(int position) {
			this.position = position;
		}
	}
}
