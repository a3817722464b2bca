/*
 * Lists the received requests that HistoryFileWriterService returns; they are read once each time
 * the view is created. RecievedHistoryAdapter turns each stored JSON request into a row showing
 * the blood group, time elapsed since creation, message, requester name and mobile, place, and
 * formatted time. A call icon on each row dials the mobile number found in that row's request. The
 * list is not read again while the view stays up.
 */
package com.telvenex.manusham.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenex.manusham.R;
import com.telvenex.manusham.service.HistoryFileWriterService;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryRecievedFragment extends ApplicationFragment {
	private static HistoryRecievedFragment fragmentInstance = null;
	private View donorRoot;
	protected RecievedHistoryAdapter recievedHistoryAdapter;
	protected ListView lvRecievedItem;

	public static HistoryRecievedFragment newInstance() {
		return new HistoryRecievedFragment();
	}

	public static HistoryRecievedFragment getInstance() {
		// Creates one instance the first time and returns the same object on every later call.
		if (fragmentInstance == null) {
			fragmentInstance = newInstance();
		}
		return fragmentInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("HistoryRecievedFragment", "onCreateView");
		donorRoot = inflater.inflate(R.layout.fragment_history_recieved,
				container, false);

		setTitle("Recieved");
		HistoryFileWriterService historyFileWriterService = HistoryFileWriterService
				.getInstance();
		// Read once here; entries written later appear only when the view is created again.
		ArrayList<JSONObject> received = historyFileWriterService.readReceived();
		Log.d("received", received.toString());
		lvRecievedItem = (ListView) donorRoot.findViewById(R.id.lvRecievedItem);
		// The list passed in becomes the adapter's data, in the order the service returned it.
		recievedHistoryAdapter = new RecievedHistoryAdapter(getActivity()
				.getApplicationContext(), R.layout.history_sent_item, received);
		lvRecievedItem.setAdapter(recievedHistoryAdapter);

		return donorRoot;

	}

	/**
	 * str must be epoch milliseconds or empty, which gives ""; a non-numeric value throws
	 * NumberFormatException.
	 * The output is day, short month, four-digit year, two spaces, then 24-hour time, in the
	 * device time zone.
	 */
	@Override
	protected String dateFromTimeStamp(String str) {
		if (str.equals("")) {
			return "";
		}
		Date date = new Date(Long.parseLong(str));
		Format format = new SimpleDateFormat("dd MMM yyyy  HH:mm");
		return format.format(date).toString();
	}

	/**
	 * All hours and the minutes within an hour are shown. Example: 26 h 5 min ago gives
	 * "26hr 5min ago". An empty stamp gives "".
	 */
	protected String getTimeDifference(String tmpstamp) {
		if (tmpstamp.equals("")) {
			return "";
		}
		Date sendDate = new Date(Long.parseLong(tmpstamp));
		Date currentDate = new Date();

		// A stamp later than now gives a negative difference. Division truncates toward zero, so a
		// stamp 90 minutes ahead gives "-1hr -30min ago".
		long diff = currentDate.getTime() - sendDate.getTime();
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000);
		return String.valueOf(diffHours)+"hr "+String.valueOf(diffMinutes)+"min ago";
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d("HistoryRecFrag", "onResume");
	}
	/*
	 * get data into List View
	 */
	public class RecievedHistoryAdapter extends ArrayAdapter<JSONObject> {

		/**
		 * These shared fields are overwritten on each getView call, so they only hold the row
		 * being bound at that moment.
		 */
		protected JSONObject stat;
		protected ItemViewHolder viewHolder;
		protected View row;

		public RecievedHistoryAdapter(Context context, int resourceID,
				List<JSONObject> items) {
			super(context, resourceID, items);

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			this.stat = this.getItem(position);
			Log.d("getItemRecieved", stat.toString());
			row = convertView;

			String datetimestamp = "";
			String createdTimestamp = "";
			String Bloodgroup = "";
			String message = "";
			String reqName = "";
			String reqLocation = "";
			String mobileNo = "";
			// Defaults kept when a key is missing: every text stays empty and the status stays
			// pending.
			String status = "pending";

			// A fresh row gets its views looked up and its call listener attached once. A recycled
			// row reuses both through the holder in its tag.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.history_recieved_item, parent,
						false);
				viewHolder = new ItemViewHolder();
				viewHolder.tvBlood = ((TextView) row.findViewById(R.id.tvBlood));
				viewHolder.tvMinutes = ((TextView) row
						.findViewById(R.id.tvMinutes));
				viewHolder.tvReqName = ((TextView) row
						.findViewById(R.id.tvReqName));
				viewHolder.tvReqDate = ((TextView) row
						.findViewById(R.id.tvReqDate));
				viewHolder.tvreqLocation = ((TextView) row
						.findViewById(R.id.tvreqLocation));
				viewHolder.tvMobileno = ((TextView) row
						.findViewById(R.id.tvMobileno));
				viewHolder.tvMessage = ((TextView) row
						.findViewById(R.id.tvMessage));
				viewHolder.ivPhoneCall=(ImageView) row.findViewById(R.id.ivPhonecall);
				
				viewHolder.ivPhoneCall.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject selectDonor=(JSONObject) v.getTag();
						Log.d("SelectedDonorForCall",	selectDonor.toString());
						// A request without from_donor.mobile throws here, and the empty catch
						// makes the tap do nothing.
						try {
							Log.d("onClickPosition", selectDonor.getJSONObject("from_donor").getString("mobile"));
							addDialerCallIntent(selectDonor.getJSONObject(
									"from_donor").getString("mobile"));
						} catch (JSONException e) {
						}
					}
				});
				
				row.setTag(viewHolder);
			} else {
				viewHolder = (ItemViewHolder) row.getTag();
			}
			// the call button reads its request from the tag, so it follows recycled rows
			viewHolder.ivPhoneCall.setTag(this.getItem(position));
			// Keys are read in order, and the first missing one jumps to the catch, leaving it and
			// every later value at its default. Status is read first in the log call, so a request
			// without status shows none of its data.
			try {
				Log.d("getItemRecieved", stat.get("status").toString());
				message = stat.get("message").toString();
				datetimestamp = stat.get("time").toString();
				createdTimestamp = stat.get("createdAt").toString();
				Bloodgroup = "Request for " + stat.get("bloodgroup").toString()
						+ "blood";

				reqLocation = stat.get("place").toString();
				// This replaces the prefixed text above with the bare group. The sentence is built
				// when tvBlood is set, so "A+" gives "Request for A+blood".
				Bloodgroup = stat.get("bloodgroup").toString();

				JSONObject donor = stat.getJSONObject("from_donor");

				mobileNo = donor.get("mobile").toString();
				reqName = donor.get("fullname").toString();
				status = stat.get("status").toString();
				Log.d("Time difference",
						getTimeDifference(createdTimestamp));
			} catch (JSONException e) {
			}
			viewHolder.tvBlood.setText("Request for " + Bloodgroup + "blood");
			// createdAt and time must be numeric millisecond strings. A missing key leaves an
			// empty string, which shows as an empty text.
			viewHolder.tvMinutes.setText(getTimeDifference(createdTimestamp));
			viewHolder.tvMessage.setText(message);
			viewHolder.tvReqName.setText(reqName);
			viewHolder.tvReqDate.setText(dateFromTimeStamp(datetimestamp));
			viewHolder.tvreqLocation.setText(reqLocation);
			viewHolder.tvMobileno.setText(mobileNo);

			Log.d("CurrentStatus", status);

			return row;
		}// end of getView()

		/**
		 * Views found once per inflated row and kept in the row's tag.
		 */
		public class ItemViewHolder {

			TextView tvBlood;
			TextView tvMinutes;
			TextView tvReqName;
			TextView tvReqDate;
			TextView tvreqLocation;
			TextView tvMessage;
			TextView tvMobileno;
			Button btnAccept;
			Button btnCanceled;
			ImageView ivPhoneCall;

		}

	}

}
