/*
 * Adapts a list of TicketScanEntry objects to list and spinner views, using each list index as
 * both position and item id. getView builds a row on every call and picks a status icon from
 * whether the entry was sent, was ever offline and is invalid. It then fills in the date, title,
 * info and ticket number texts.
 */
package at.norrador.capticket;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TicketScanAdapter extends BaseAdapter implements SpinnerAdapter {
	/**
	 * SimpleDateFormat keeps mutable state, and this static instance is shared by every adapter
	 * and every getView call.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy / HH:mm:ss");
	private final List<TicketScanEntry> ticketscanList;
	private final Activity act;

	public TicketScanAdapter(List<TicketScanEntry> mTicketscan, Activity act) {
		this.ticketscanList = mTicketscan;
		this.act = act;
	}

	@Override
	public int getCount() {
		return ticketscanList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public TicketScanEntry getItem(int value) {
		return this.ticketscanList.get(value);
	}

	/**
	 * Returns -1 when the entry is absent. TicketScanEntry does not override equals, so only the
	 * same instance matches.
	 */
	public int getPosition(TicketScanEntry value) {
		return this.ticketscanList.indexOf(value);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The passed-in view is not reused; a fresh row is inflated without a parent each time.
		View rowView = act.getLayoutInflater().inflate(R.layout.ticketscan_list_item, null);
		ImageView iv = rowView.findViewById(R.id.iv_status);
		TextView tv_datetime = rowView.findViewById(R.id.tv_datetime);
		TextView tv_titel = rowView.findViewById(R.id.tv_titel);
		TextView tv_info = rowView.findViewById(R.id.tv_info);
		TextView tv_ticketnr = rowView.findViewById(R.id.tv_ticketnr);

		TicketScanEntry t = ticketscanList.get(position);

		// For a null entry the row keeps its layout defaults.
		if (t != null) {
			int resBild = R.drawable.flash;
			// Sent entries show c_ok or c_nok when never offline and q_ok or q_nok otherwise.
			// Unsent entries show q_nok only for the offline double-use code, else flash.
			if (t.getSendDate() != null) {
				if (!t.wasOfflineOnce()) {
					resBild = (t.getStatus() == SCANSTATUS.INVALID) ? R.drawable.c_nok : R.drawable.c_ok;
				} else {
					resBild = (t.getStatus() != SCANSTATUS.INVALID) ? R.drawable.q_ok : R.drawable.q_nok;
				}
			} else {
				resBild = (t.wasOfflineDoppelverwendung()) ? R.drawable.q_nok : R.drawable.flash;
			}
			iv.setImageResource(resBild);

			tv_datetime.setText(t.getCreationDate() != null ? dateTimeFormat.format(t.getCreationDate()) : "- / -");
			// With no title, an unsent entry shows the offline-mode label and a sent one shows the
			// transmission-failure label.
			tv_titel.setText(StringUtils.defaultString(t.getTitel(), t.getSendDate() == null ? act
					.getString(R.string.lbl_listitem_fail_offline_mode) : act
					.getString(R.string.lbl_listitem_fail_transmission_failure)));
			tv_info.setText(t.getInfo());
			tv_ticketnr.setText(t.getTicketNumber());
		}
		
		return rowView;
	}
}
