package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.dynamixsofthui.printhandhui.R;

import java.util.GregorianCalendar;

/**
 * The call log and calendar sources: a range of whole days, from the first picked day to the end
 * of the second; print opens the source's preview with the range in "start" and "end".
 */
public class DateRangeFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment_details_date_range, container, false);
		final DatePicker from = (DatePicker) rootView.findViewById(R.id.date_from);
		final DatePicker to = (DatePicker) rootView.findViewById(R.id.date_to);
		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long start = new GregorianCalendar(from.getYear(), from.getMonth(), from.getDayOfMonth()).getTimeInMillis();
				long end = new GregorianCalendar(to.getYear(), to.getMonth(), to.getDayOfMonth() + 1).getTimeInMillis();
				boolean callLog = "call_log".equals(getType());
				if (callLog && !ActivityPreviewCallLog.hasCallsBetween(start, end)) {
					Toast.makeText(getActivity(), R.string.toast_no_calls, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(getActivity(), callLog ? ActivityPreviewCallLog.class : ActivityPreviewCalendar.class);
				intent.putExtra("type", getType());
				intent.putExtra("start", start);
				intent.putExtra("end", end);
				startActivity(intent);
			}
		});
		return rootView;
	}
}
