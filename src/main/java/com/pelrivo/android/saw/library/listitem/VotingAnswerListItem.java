/*
 * Shows one voting answer as a list row whose box colour reflects the answer's selected flag.
 * getView binds the row and marks its holder as owned by this item. setSelected changes the
 * answer's flag and repaints through updateView only while that holder is still owned by this
 * item, so a view recycled for another answer is left alone.
 */
package com.pelrivo.android.saw.library.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.data.VotingDataObject.VotingAnswer;

@SuppressWarnings("unused")
public class VotingAnswerListItem implements IListItem {

	@SuppressWarnings("unused")
	private static final String TAG = VotingAnswerListItem.class.getSimpleName();

	private final LayoutInflater inflater;

	/**
	 * Holds the holder of the view most recently bound by this item. setSelected dereferences it,
	 * so getView must have run first.
	 */
	private VotingAnswerListItemViewHolder viewHolder;
	private VotingAnswer answer;

	public VotingAnswerListItem(LayoutInflater inflater, VotingAnswer answer) {
		super();
		this.inflater = inflater;
		this.answer = answer;
	}

	private void updateView() {
		// A selected answer gets a light_grey box and an unselected one a very_light_grey box; the
		// text stays dark_grey either way.
		if (answer.selected) {
			viewHolder.box.setBackgroundColor(inflater.getContext().getResources().getColor(ResourceIds.color.light_grey));
			viewHolder.text.setTextColor(inflater.getContext().getResources().getColor(ResourceIds.color.dark_grey));
		} else {
			viewHolder.box.setBackgroundColor(inflater.getContext().getResources().getColor(ResourceIds.color.very_light_grey));
			viewHolder.text.setTextColor(inflater.getContext().getResources().getColor(ResourceIds.color.dark_grey));
		}
	}

	public VotingAnswer getAnswer() {
		return answer;
	}

	@Override
	public View getView(View reusableView, int position) {
		// Reuses the recycled view only when its tag's class is exactly this holder class.
		if (reusableView != null && reusableView.getTag().getClass() == VotingAnswerListItemViewHolder.class) {
			viewHolder = (VotingAnswerListItemViewHolder) reusableView.getTag();
		} else {
			reusableView = inflater.inflate(ResourceIds.layout.listitem_voting_answer, null);

			viewHolder = new VotingAnswerListItemViewHolder();

			viewHolder.box = (LinearLayout) reusableView.findViewById(ResourceIds.id.fragment_voting_answer_box);
			viewHolder.text = (TextView) reusableView.findViewById(ResourceIds.id.fragment_voting_answer_text);

			reusableView.setTag(viewHolder);
		}

		// Claims the holder, so a previous item bound to this recycled view stops repainting it in
		// setSelected.
		viewHolder.owner = this;
		viewHolder.text.setText(answer.text);
		updateView();

		return reusableView;
	}

	@Override
	public int getViewType() {
		return ListItemType.VOTING_ANSWER_LIST.VOTING_ANSWER_ITEM.ordinal();
	}

	/*
	 * selection handling
	 */
	public boolean isSelected() {
		return answer.selected;
	}

	public void setSelected(boolean selected) {
		// The flag lives on the VotingAnswer object, so getAnswer and later binds see the change
		// even when no repaint happens.
		this.answer.selected = selected;
		if (viewHolder.owner == this) {
			updateView();
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public static class VotingAnswerListItemViewHolder {
		public LinearLayout box;
		public TextView text;
		public VotingAnswerListItem owner;
	}

}
