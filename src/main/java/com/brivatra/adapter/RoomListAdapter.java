/*
 * Lists the rooms from the main activity's shared room list that start on one chosen calendar day,
 * holding only their positions in that list. initAvaialbeRoomList rebuilds those positions
 * whenever the day, the pending/ended toggle or the room data changes, and each of those setters
 * then calls notifyDataSetChanged. When the chosen day is today, rooms are split by whether they
 * have ended and the two toggle buttons show their counts; on other days every room of that day is
 * listed. Each row's button either replays a recording or enters the room, judged by the end time
 * at the moment of the click.
 */
package com.brivatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivatra.KidoMainActivity;
import com.brivatra.items.RoomInfo;
import com.kidoabc.edu.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RoomListAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater mInflater;
	/**
	 * Positions into KidoMainActivity.Instance.roomList, not copies, so getItem and getView read
	 * the shared list at call time; that list must keep its order until the next rebuild, or rows
	 * point at other rooms.
	 */
	ArrayList<Integer> availabeRoomIndexes;
	RelativeLayout emptyLayout;
	ToggleButton tgl_pending;
	ToggleButton tgl_ended;

	/**
	 * The chosen day, starting at today; mMonth is zero-based, as Calendar.MONTH returns it.
	 */
	int mYear, mMonth, mDay;
	/**
	 * True lists today's rooms that have not ended, false those that have; it matters only when
	 * the chosen day is today.
	 */
	boolean isPending = true;

	public RoomListAdapter(Context context, RelativeLayout empty, ToggleButton pending, ToggleButton ended){
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		emptyLayout = empty;
		tgl_pending = pending;
		tgl_ended = ended;
		
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		initAvaialbeRoomList();
	}

	public void setRoomList(){
		initAvaialbeRoomList();
		notifyDataSetChanged();
	}
	
	public void setDate(Calendar calendar){
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		initAvaialbeRoomList();
		notifyDataSetChanged();
	}

	public void togglePending(boolean flag){
		isPending = flag;
		
		initAvaialbeRoomList();
		notifyDataSetChanged();
	}
	
	private void initAvaialbeRoomList(){
		// Recreated before the null check, so a missing room list yields an empty adapter rather
		// than stale positions.
		availabeRoomIndexes = new ArrayList<Integer>();
		if(KidoMainActivity.Instance.roomList == null) return;

		// The current time is read once, so every room in one rebuild is judged against the same
		// instant.
		Calendar currentCal = Calendar.getInstance();
		long currentTime = currentCal.getTimeInMillis();

		int nPending = 0;
		int nEnded = 0;

		for (int i = 0; i < KidoMainActivity.Instance.roomList.size(); i++) {
			RoomInfo roomInfo = KidoMainActivity.Instance.roomList.get(i);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(roomInfo.startTime);

			// The day match uses the start time in the default time zone, so a room running past
			// midnight belongs to the day it starts.
			if (cal.get(Calendar.YEAR) == mYear && cal.get(Calendar.MONTH) == mMonth && cal.get(Calendar.DAY_OF_MONTH) == mDay) {
				// Only today's rooms are split into pending and ended
				if (currentCal.get(Calendar.YEAR) == mYear && currentCal.get(Calendar.MONTH) == mMonth && currentCal.get(Calendar.DAY_OF_MONTH) == mDay) {
					// A room ending exactly now counts as ended, since only endTime > currentTime
					// is pending; e.g. a room ending at 10:00 is pending at 09:59 and ended at
					// 10:00.
					if(roomInfo.endTime > currentTime)
						nPending++;
					else 
						nEnded++;

					if(isPending && roomInfo.endTime > currentTime)
						availabeRoomIndexes.add(i);
					else if (!isPending && roomInfo.endTime <= currentTime)
						availabeRoomIndexes.add(i);
				} else {
					// On past or future days the toggle is ignored and every room of that day is
					// listed.
					availabeRoomIndexes.add(i);
				}
			}
		}
		
		// Labels change only when the chosen day is today; text, textOn and textOff all get the
		// same string, e.g. "Pending(2)", so the label reads the same whether the button is
		// checked or not.
		if (currentCal.get(Calendar.YEAR) == mYear && currentCal.get(Calendar.MONTH) == mMonth && currentCal.get(Calendar.DAY_OF_MONTH) == mDay) {
			String pending = mContext.getResources().getString(R.string.pending) + "(" + nPending + ")";
			String ended = mContext.getResources().getString(R.string.ended) + "(" + nEnded + ")";
			
			tgl_pending.setText(pending);
			tgl_pending.setTextOff(pending);
			tgl_pending.setTextOn(pending);
			
			tgl_ended.setText(ended);
			tgl_ended.setTextOff(ended);
			tgl_ended.setTextOn(ended);
		}
	}

	public int getCount() {		
		// Runs on each count, showing the empty layout when nothing matched and hiding it
		// otherwise.
		if (availabeRoomIndexes.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else 
			emptyLayout.setVisibility(View.GONE);

		return availabeRoomIndexes.size();
	}

	public Object getItem(int i) {
		// Maps a list position to a room through the stored index; e.g. if only rooms 3 and 7
		// matched, position 1 returns room 7.
		return KidoMainActivity.Instance.roomList.get(availabeRoomIndexes.get(i));
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int i, View view, ViewGroup viewgroup) {		

		View rowView;  
		rowView = mInflater.inflate(R.layout.item_room, null, false);		

		RoomInfo roomInfo = KidoMainActivity.Instance.roomList.get(availabeRoomIndexes.get(i));

		TextView tvClassName = (TextView) rowView.findViewById(R.id.tvClassName);
		tvClassName.setText(roomInfo.name);

		TextView tvTeacherName = (TextView) rowView.findViewById(R.id.tvTeacherName);
		tvTeacherName.setText(roomInfo.teacherName);

		Date startDate = new Date(roomInfo.startTime);
		Date endDate = new Date(roomInfo.endTime);

		DateFormat startFormat, endFormat;
		// Together the formats read like "Mon,14:00-14:45": start weekday and time, then end time.
		startFormat = new SimpleDateFormat("EEE,HH:mm");
		endFormat = new SimpleDateFormat("HH:mm");

		String classTime = String.format("%s-%s", startFormat.format(startDate), endFormat.format(endDate));

		TextView tvTime = (TextView) rowView.findViewById(R.id.tvTime);
		tvTime.setText(classTime);		

		TextView tvLevel = (TextView) rowView.findViewById(R.id.tvLevel);
		// The level comes from the activity's group title, so every row shows the same level.
		String levelText = "Level " + KidoMainActivity.Instance.getGroupTitle();
		tvLevel.setText(levelText);

		Button btnEnterRoom = (Button)rowView.findViewById(R.id.btnEnterRoom);

		Calendar curDate = Calendar.getInstance();
		// A room whose end time is before now offers replay and gets the gray level background;
		// otherwise the button leads into the classroom.
		if(roomInfo.endTime < curDate.getTimeInMillis()){
			btnEnterRoom.setText(R.string.replay_recording);
			tvLevel.setBackgroundColor(mContext.getResources().getColor(R.color.level_gray));
		} else {
			btnEnterRoom.setText(R.string.goto_classroom);
		}

		curDate.add(Calendar.DAY_OF_MONTH, 1);
		curDate.set(Calendar.AM_PM, Calendar.AM);
		curDate.set(Calendar.HOUR, 0);
		curDate.set(Calendar.MINUTE, 0);
		curDate.set(Calendar.SECOND, 0);

		// The row position is stored as the tag and read back on click; onClick checks the end
		// time again, so a row drawn before the class ended replays if it is tapped afterwards.
		btnEnterRoom.setTag(i);
		btnEnterRoom.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				int index = (Integer)view.getTag();
				Calendar curDate = Calendar.getInstance();
				RoomInfo roomInfo = KidoMainActivity.Instance.roomList.get(availabeRoomIndexes.get(index));

				if(roomInfo.endTime < curDate.getTimeInMillis())
					KidoMainActivity.Instance.replayRecording(KidoMainActivity.Instance.roomList.get(availabeRoomIndexes.get(index)));
				else
					KidoMainActivity.Instance.enterRoom(KidoMainActivity.Instance.roomList.get(availabeRoomIndexes.get(index)));
			}
		});

		return rowView;
	}

}
