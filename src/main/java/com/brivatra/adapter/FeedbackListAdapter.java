/*
 * Feeds a ListView with feedback rows, each showing three star ratings, the written feedback and a
 * short date, and keeps a header label showing the entry count. The list is replaced only through
 * setFeedbackList, which refreshes the header before notifying the view. Each getCount call also
 * asks ApiManager to fetch the first lesson cover not yet in the main activity's image map, so
 * covers are requested one by one across successive counts.
 */
package com.brivatra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivatra.KidoMainActivity;
import com.brivatra.api.ApiManager;
import com.brivatra.items.FeedbackInfo;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.kidoabc.edu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FeedbackListAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<FeedbackInfo> feedbackList;
	LayoutInflater mInflater;

	TextView tvHeader;
	
	public FeedbackListAdapter(Context context, ArrayList<FeedbackInfo> array, TextView header){
		mContext = context;
		feedbackList = array;
		tvHeader = header;
		
		// The header reads the feedback string followed by the count, e.g. three entries give
		// "...(3)"; the list passed in must not be null, as size() is called here.
		tvHeader.setText(mContext.getResources().getText(R.string.feedback) + "(" + String.valueOf(feedbackList.size()) + ")");
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setFeedbackList(ArrayList<FeedbackInfo> list){
		feedbackList = list;
		// The header is recomputed before notifyDataSetChanged, so the count and the redrawn rows
		// agree.
		tvHeader.setText(mContext.getResources().getText(R.string.feedback) + "(" + String.valueOf(feedbackList.size()) + ")");
		notifyDataSetChanged();
	}

	public int getCount() {
		// Start loading the first lesson cover that is not cached yet
		for(FeedbackInfo fInfo: feedbackList) {
			String imageURL = fInfo.lessoncoverUrl;
			// Entries with an empty URL are skipped, as are URLs already in the map, including
			// ones stored with a null bitmap after a failed download; break stops after the first
			// request.
			if(imageURL.compareTo("") != 0 && !KidoMainActivity.Instance.images.containsKey(imageURL)){
				ApiManager.getInstance().downloadLessonCoverImage(imageURL);
				break;
			}
		}

		return feedbackList.size();
	}

	public Object getItem(int i) {
		return feedbackList.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	@SuppressLint("ResourceAsColor") 
	public View getView(int i, View view, ViewGroup viewgroup) {
		View rowView;  
		// A fresh row is inflated on every call; the recycled view argument is not reused.
		rowView = mInflater.inflate(R.layout.item_feedback, null, false);
		
		FeedbackInfo fInfo = feedbackList.get(i);

		SimpleRatingBar rbPronunciation = (SimpleRatingBar) rowView.findViewById(R.id.rbPronunciation);
		rbPronunciation.setRating(fInfo.pronunciationRating);

		SimpleRatingBar rbParticipate = (SimpleRatingBar) rowView.findViewById(R.id.rbParticipate);
		rbParticipate.setRating(fInfo.participateRating);

		SimpleRatingBar rbSpeaking = (SimpleRatingBar) rowView.findViewById(R.id.rbSpeaking);
		rbSpeaking.setRating(fInfo.speakingRating);

		TextView tvFeedback = (TextView) rowView.findViewById(R.id.tvFeedback);
		tvFeedback.setText(fInfo.feedback);
		
		// The pattern gives weekday, day and month separated by commas, e.g. a Tuesday the 5th of
		// March shows "Tue,05,Mar" in an English locale.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE,dd,MMM");
		String classTime = String.format("%s", formatter.format(fInfo.date));

		TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);
		tvDate.setText(classTime);

		return rowView;

	}

}
