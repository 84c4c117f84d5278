/*
 * Lists MAC address strings as rows and tracks at most one highlighted row. getView inflates each
 * row, shows its address and wires the row's chbox to the listener given to the constructor.
 * setSelection toggles the highlight: the chosen row shows chbox, tinted text and a shadow
 * background, and the row chosen before it goes back to white text on a transparent background.
 */
package kr.dravevel.pengateway.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kr.dravevel.pengateway.R;

public class Setting1PenRegisterAdapter extends ArrayAdapter<String> {

	private final String TAG = "[Set/PenRegiADT]";

	/**
	 * -1 means no row is selected. Choosing the selected position again sets it back to -1.
	 */
	private int mSelectedPosition = -1;
	/**
	 * The row view highlighted last, kept so that its look can be reset when another row is
	 * chosen.
	 */
	private View mLastSelectedItemView = null;
	private View.OnClickListener mRegisterClickListener = null;

	public Setting1PenRegisterAdapter(Context context, View.OnClickListener onClickListener) {
		// Resource id 0 is passed because getView inflates its own row layout instead.
		super(context, 0);

		mRegisterClickListener = onClickListener;
	}

	public void setSelection(int position, View view) {

		if (position < 0 || view == null)
			return;

		View v = null;

		// Choosing the same position twice clears the selection. The old view is reset, and
		// because view is set to null nothing is highlighted. Example: setSelection(2, a) followed
		// by setSelection(2, a) leaves the position at -1 and a unhighlighted.
		if (mSelectedPosition == position) {
			mSelectedPosition = -1;
			v = mLastSelectedItemView;
			mLastSelectedItemView = null;
			view = null;
		} else {
			mSelectedPosition = position;
			v = mLastSelectedItemView;
			mLastSelectedItemView = view;
		}

		if (view != null) {
			view.findViewById(R.id.chbox).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.mac_address)).setTextColor(getContext().getResources().getColor(R.color.txt_registered_mac_text_selecrted));
			view.setBackgroundResource(R.color.shadow_txt);
		}

		if (v != null) {
			v.findViewById(R.id.chbox).setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.mac_address)).setTextColor(Color.WHITE);
			v.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_penregister_device, parent, false);
			// The listener is attached only when a row is inflated, so recycled rows keep the one
			// they already have.
			convertView.findViewById(R.id.chbox).setOnClickListener(mRegisterClickListener);
		}

		String mac_address = getItem(position);
		((TextView) convertView.findViewById(R.id.mac_address)).setText(mac_address);

		return convertView;
	}
}
