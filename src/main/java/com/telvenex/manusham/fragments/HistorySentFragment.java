/*
 * Lists the sent requests that HistoryFileWriterService returns and lets a pending one be
 * canceled. SentHistoryAdapter shows each stored JSON request's blood group, place and formatted
 * time, and sets two buttons from its status. A pending request gets a working cancel button and a
 * grey "Pending" label; any other status removes the cancel action and shows the status in red
 * capitals. Canceling passes the request id and "canceled" to updateRequestStatus.
 */
package com.telvenex.manusham.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenex.manusham.R;
import com.telvenex.manusham.service.HistoryFileWriterService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistorySentFragment extends ApplicationFragment {
	private static HistorySentFragment fragmentInstance = null;
	private View Root;
	protected ListView lvSentItem;
	protected SentHistoryAdapter sentHistoryAdapter;

	public static HistorySentFragment newInstance() {
		return new HistorySentFragment();
	}

	/**
	 * Creates one instance the first time and returns the same object on every later call.
	 */
	public static HistorySentFragment getInstance() {
		if (fragmentInstance == null) {
			fragmentInstance = newInstance();
		}
		return fragmentInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Root = inflater.inflate(R.layout.fragment_history_sent, container,
				false);

		setTitle("Sent");
		HistoryFileWriterService historyFileWriterService = HistoryFileWriterService
				.getInstance();
		// Read once each time the view is created.
		ArrayList<JSONObject> sent = historyFileWriterService.readSend();

		Log.d("Sent Fragment", "sent fragment added");
		Log.d("SentItemList", sent.toString());
		lvSentItem = (ListView) Root.findViewById(R.id.lvSentItem);
		sentHistoryAdapter = new SentHistoryAdapter(getActivity()
				.getApplicationContext(), R.layout.history_sent_item, sent);
		lvSentItem.setAdapter(sentHistoryAdapter);
		addListenerOnListViewItem();
		return Root;

	}

	protected void addListenerOnListViewItem() {

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("HistorySentFrag", "onResume");
	}

	public class SentHistoryAdapter extends ArrayAdapter<JSONObject> {

		/**
		 * These shared fields are overwritten on each getView call and only hold the row being
		 * bound at that moment.
		 */
		protected JSONObject stat;
		protected ItemViewHolder viewHolder;
		protected View row;

		public SentHistoryAdapter(Context context, int resourceID,
				List<JSONObject> items) {
			super(context, resourceID, items);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			this.stat = this.getItem(position);
			row = convertView;
			String timestamp = "";
			String Bloodgroup = "";
			String Location = "";
			// Defaults to pending, so a request whose parsing stops early is shown as pending.
			String status = "pending";

			// Only inflation happens inside this branch; a recycled convertView is bound below again.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.history_sent_item, parent,
						false);
				viewHolder = new ItemViewHolder();
				viewHolder.tvDate = (TextView) row.findViewById(R.id.tvDate);
				viewHolder.tvBloodgroup = ((TextView) row
						.findViewById(R.id.tvBloodgroup));
				viewHolder.tvReqDate = ((TextView) row
						.findViewById(R.id.tvReqDate));
				viewHolder.tvReqLocation = ((TextView) row
						.findViewById(R.id.tvReqLocation));
				viewHolder.btnCanceled = (Button) row
						.findViewById(R.id.btn_canceled);
				viewHolder.btnAccepted = (Button) row
						.findViewById(R.id.btn_accept);
				row.setTag(viewHolder);
			} else {
				viewHolder = (ItemViewHolder) row.getTag();
			}

			// The first missing key among time, bloodgroup, place, message and status stops
			// parsing; donor_mobile uses optString and never throws. Status comes last, so a
			// request without place, for example, keeps "pending" and shows the cancel button.
			try {

				timestamp = stat.get("time").toString();
				Bloodgroup = "Request sent for " + stat.get("bloodgroup").toString()
						+ "blood";
				Location = stat.get("place").toString();

				// The value is discarded, but a missing message still throws and leaves the status
				// at pending.
				stat.get("message").toString();

				String mobileno = stat.optString("donor_mobile");

				status = stat.getString("status");
				Log.d("mobileno", mobileno);
			} catch (JSONException e) {
			}
			viewHolder.tvBloodgroup.setText(Bloodgroup);
			viewHolder.tvReqDate.setText(dateFromTimeStamp(timestamp)
					.toString());
			viewHolder.tvReqLocation.setText(Location);

			// Both branches set the same four button properties, because a recycled row may still
			// carry the other branch's colour, text or listener.
			if (status.equals("pending")) {
				viewHolder.btnCanceled.setBackgroundResource(android.R.drawable.btn_default);
				viewHolder.btnAccepted.setText("Pending");
				viewHolder.btnCanceled.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// position is captured when the row is bound. The item is
							// looked up at click time.
							JSONObject requestObj = SentHistoryAdapter.this
									.getItem(position);
							// Without an id the JSONException is caught and the tap does nothing.
							updateRequestStatus(requestObj.getString("id"),
									"canceled");

						} catch (JSONException e) {
						}

					}
				});
				viewHolder.btnAccepted.setBackgroundColor(Color
						.parseColor("#6a6a6a"));

			} else {
				// Clears a cancel listener left from an earlier pending item bound to this
				// recycled row.
				viewHolder.btnCanceled.setOnClickListener(null);
				viewHolder.btnCanceled.setBackgroundColor(Color
						.parseColor("#6a6a6a"));

				viewHolder.btnAccepted.setBackgroundColor(Color
						.parseColor("#c11320"));
				// For example, "accepted" shows as "ACCEPTED"; toUpperCase uses the default
				// locale.
				viewHolder.btnAccepted.setText(status.toUpperCase());

			}

			return row;
		}

		public class ItemViewHolder {

			TextView tvDate;
			TextView tvReqLocation;
			TextView tvBloodgroup;
			TextView tvReqDate;
			Button btnAccepted;
			Button btnCanceled;

		}

	}

}
