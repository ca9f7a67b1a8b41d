/*
 * Stores the tapped card's adapter position in the adapter's selectedPosition. It then asks the
 * activity whether it may go on under request 466, and opens the detail for that selection only if
 * so.
 */
package app.core.common;

import android.view.View;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;
import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity.SharedBlocksAdapter;

/** A block card: selects its row and opens its detail once the storage permission is held (466). */
public class CardClickListener implements View.OnClickListener {
	private final SharedBlocksAdapter.BlockViewHolder holder;
	private final SharedBlocksAdapter adapter;

	public CardClickListener(SharedBlocksAdapter.BlockViewHolder holder, SharedBlocksAdapter adapter) {
		this.holder = holder;
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		// The view's context must be the SharedBlocksListActivity itself, or this cast throws.
		SharedBlocksListActivity activity = (SharedBlocksListActivity) v.getContext();
		// The position is read at tap time, so it matches rows that moved since binding. It is set
		// before the check, so the selection is kept even when no detail opens.
		adapter.selectedPosition = holder.getAdapterPosition();
		if (activity.canStartActivity(466)) SharedBlocksListActivity.openBlockDetailFor(activity);
	}
}
