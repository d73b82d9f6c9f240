/*
 * Shows the user's scores as a line of monthly averages in a header plot, with a list below it
 * holding the individual entries of one month. onCreate groups the scores by month through
 * sortedScore and builds two parallel lists, scoreList and dateList, in which plot x = 0 is a
 * blank slot and month group i sits at x = i + 1. onTouch pans the plot when there are enough
 * months and, when a touch is released inside the grid, stores a month index in plotSelectIndex,
 * which the adapter and the item click handler both read to pick their group. A tapped row goes to
 * mCallback when one is set; otherwise a ScoreFragment is pushed through the parent fragment's
 * navigation.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.pritebex.cocoasupport.BaseFragment;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFragment extends BaseFragment implements View.OnTouchListener {


	private ListView listView;
	private ReportListAdapter adapter;
	/**
	 * Month groups from sortedScore: an array of arrays of score objects, oldest month first.
	 */
	private JSONArray userScores;
	private ArrayList<Float> scoreList;
	private ArrayList<String> dateList;
	private XYPlot plot;
	/**
	 * Index into userScores of the selected month; null means the first month, and readers clamp
	 * it to the last group.
	 */
	private Long plotSelectIndex;
	private ReportFragmentCallback mCallback;
	
	/**
	 * Size of dateList before padding, which is the month count plus the blank slot; scroll does
	 * nothing while this is five or less.
	 */
	private int avaliableScoreCount = 0;
	
	/**
	 * minXY and maxXY hold the visible x window that scroll shifts and onTouch applies to the
	 * plot.
	 */
	private PointF minXY;
	private PointF maxXY;
	private ImageView bgImageView;

	
	public void setReportFragmentCallback(ReportFragmentCallback callback){
		mCallback = callback;
	}
	
	public ListView getListView(){
		return listView;
	}

	// groups the user's valid scores by month, oldest first
	private JSONArray sortedScore(){
		JSONArray array = new  JSONArray();
		JSONArray scores = ContentManager.getInstance(getActivity()).getUser().scores;

		// Returned early because the grouping below seeds its first group with element 0 of the
		// sorted array.
		if(scores.length() == 0){
			return array;
		}
		for(int i = 0 ; i < scores.length() ;i++){
			
			JSONArray sArray = scores.optJSONObject(i).optJSONArray("score");
			for(int j = 0 ; j < sArray.length() ; j++){
				// Entries whose "scores" equals -1 are left out of both the chart and the list.
				if(sArray.optJSONObject(j).optInt("scores") != -1){
					array.put(sArray.optJSONObject(j));
				}
			}
		}
		
		array = JSONUtil.sort(array, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				int result = 0;
				try{
					Date date1 = format.parse(o1.optString("create_time"));
					Date date2 = format.parse(o2.optString("create_time"));
					result = date1.compareTo(date2);
				}catch(ParseException e){
					e.printStackTrace();
				}
				return result;
			}
		});
		
		// The array is sorted, so each run of entries sharing the first seven characters of
		// create_time ("2014-03") forms one group.
		JSONArray result = new JSONArray();
		JSONArray a1 = new JSONArray();
		a1.put(array.optJSONObject(0));
		result.put(a1);
		int index = 0;
		for(int i = 1;i < array.length(); i++){
			JSONArray a = result.optJSONArray(index);
			JSONObject o = array.optJSONObject(i);
			// Each entry is compared with the first entry of the current group, and create_time
			// must hold at least seven characters or substring throws.
			String s1 = a.optJSONObject(0).optString("create_time").substring(0,7);
			String s2 = o.optString("create_time").substring(0,7);
			if(s1.equals(s2)){
				a.put(o);
			}else{
				JSONArray newArray = new JSONArray();
				newArray.put(o);
				result.put(newArray);
				index++;
			}
		}
		Log.d("chinesestory", result.toString());
		return result;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateList = new ArrayList<String>();
		userScores = sortedScore();
		scoreList = new ArrayList<Float>();
		// Slot 0 is a blank label with a 0 score, so the first month is drawn at x = 1 rather than
		// on the axis.
		dateList.add(" ");
		scoreList.add(0f);
		for(int i = 0 ; i < userScores.length() ;i++){
			JSONArray array = userScores.optJSONArray(i);
			float sum = 0;
			float total = 0;
			for(int j = 0; j < array.length(); j++){
				JSONObject obj = array.optJSONObject(j);
				total++;
				sum += obj.optInt("scores");
			}
			// Plain mean of the month's scores; entries of 80 and 60 give 70.
			scoreList.add(sum/total);
			
			String[] s = array.optJSONObject(0).optString("create_time").split("-");
			// A create_time of "2014-03-05 10:00:00" becomes the label "2014/03".
			dateList.add(s[0] + "/" + s[1]);
		}
		avaliableScoreCount = dateList.size();
		int n = scoreList.size();

		// Pads both lists to six entries when shorter: with two months n is 3, the loop runs for i
		// = 0..2 and adds three slots. The null scores carry no value, and with six or more
		// entries nothing is added.
		for(int i = 0 ; i <= 5-n; i++){
			scoreList.add(null);
			dateList.add(" ");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report, container,
				false);

		listView = (ListView) view.findViewById(R.id.reportListView);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView textView = (TextView) view
						.findViewById(R.id.titleTextView);
				// Position 0 is the list header, so the data row is position - 1 in the selected
				// month's group.
				int index = plotSelectIndex == null ? 0 : plotSelectIndex.intValue();
				if (index > userScores.length() - 1) {
					index = userScores.length() - 1;
				}
				JSONObject book = userScores.optJSONArray(index).optJSONObject(position - 1);
				if(mCallback != null){
					mCallback.onItemSelected(book.optString("books_id"), textView.getText()
							.toString());
				}else{
					ScoreFragment scoreFragment = ScoreFragment.newInstance(
							book.optString("books_id"), textView.getText().toString());

					scoreFragment.setHideNavigationBar(true);
					BaseFragment f = (BaseFragment) ReportFragment.this.getParentFragment();
					f.getNavigationFragment().pushToFragment(scoreFragment);
				}


			}
		};
		listView.setOnItemClickListener(listener);
		
		View header = inflater.inflate(R.layout.report_header, (ViewGroup)view.findViewById(R.id.report_header_layout_root));
		bgImageView = (ImageView) header.findViewById(R.id.bgImageView);
		
		// Transparent paint hides the plot and grid backgrounds and the grid lines.
		int color = getActivity().getResources().getColor(android.R.color.transparent);
		
		// setup the score plot:
		plot = (XYPlot) header.findViewById(R.id.mySimpleXYPlot);
		plot.setOnTouchListener(this);

		plot.getGraphWidget().getBackgroundPaint().setColor(color);
		plot.getGraphWidget().getGridBackgroundPaint().setColor(color);

		plot.getGraphWidget().getDomainGridLinePaint().setColor(color);

		plot.getGraphWidget().getRangeGridLinePaint().setColor(color);
		
		plot.setRangeValueFormat(new DecimalFormat("###"));
	    // The range rises in steps of 20 across the fixed 0..100 span below, and the domain in
	    // steps of 1 so that each month slot gets one tick.
	    plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 20); 
	    plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
        plot.setDomainValueFormat(new Format(){

			@Override
			public StringBuffer format(Object object, StringBuffer buffer,
					FieldPosition field) {
				int parsedInt = Math.round(Float.parseFloat(object.toString()));
                String labelString = dateList.get(parsedInt);
                buffer.append("");
                return buffer;
			}

			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}});
        plot.setBackgroundColor(color);
        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
		plot.getLayoutManager().remove(plot.getLegendWidget());


		// Turn the score list into an XYSeries:
		XYSeries series1 = new SimpleXYSeries(
				scoreList, // SimpleXYSeries takes a List
				SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, // Y_VALS_ONLY means use the element
				// index as the x value
				"Series1"); // Set the display title of the series


		// Create a formatter to use for drawing a series using
		// LineAndPointRenderer
		// and configure it from xml:
		LineAndPointFormatter series1Format = new LineAndPointFormatter();

		series1Format.setPointLabelFormatter(new PointLabelFormatter(getResources().getColor(android.R.color.black)));
		// Each point is labelled with dateList at the same index, so the blank slot 0 gets an
		// empty label.
		series1Format.setPointLabeler(new PointLabeler() {

			@Override
			public String getLabel(XYSeries series, int index) {
				return dateList.get(index);
			}
		});
		series1Format.configure(getActivity().getApplicationContext(),R.xml.line_point_formatter_with_plf1);
		series1Format.setVertexPaint(null);

		// add a new series' to the xyplot:
		plot.addSeries(series1, series1Format);

		// A fixed domain of 0..4 shows five slots at once; scroll later moves this window.
		plot.setDomainBoundaries(0, 4, BoundaryMode.FIXED);
		plot.setRangeBoundaries(0, 100, BoundaryMode.FIXED);

		plot.calculateMinMaxVals();
		minXY=new PointF(plot.getCalculatedMinX().floatValue(),plot.getCalculatedMinY().floatValue());
		maxXY=new PointF(plot.getCalculatedMaxX().floatValue(),plot.getCalculatedMaxY().floatValue());
		
		listView.addHeaderView(header);
		
		adapter = new ReportListAdapter();
		listView.setAdapter(adapter);
		// Posted instead of run inline, so the image view's width and height are read later, after
		// this method has returned, and the plot is then resized to match and redrawn.
		bgImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				bgImageView.invalidate();
		    	ViewGroup.LayoutParams params = plot.getLayoutParams();
		    	params.width = bgImageView.getWidth();
		    	params.height = bgImageView.getHeight();
		    	plot.setLayoutParams(params);
		    	plot.redraw();
			}
		}, 1);
		return view;
	}
	

	/**
	 * Rows come from the month group at plotSelectIndex, clamped to the last group, and from the
	 * first group while nothing is selected.
	 */
	private class ReportListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int index = plotSelectIndex == null ? 0 : plotSelectIndex.intValue();
			if (index > userScores.length() - 1) {
				index = userScores.length() - 1;
			}
			// No rows at all when there are no valid scores, which also keeps optJSONArray from
			// being called with index -1.
			return userScores.length() == 0 ? 0 : userScores.optJSONArray(index)
					.length();

		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int index = plotSelectIndex == null ? 0 : plotSelectIndex.intValue();
			if (index > userScores.length() - 1) {
				index = userScores.length() - 1;
			}
			JSONArray array = userScores.optJSONArray(index);

			JSONObject b = array.optJSONObject(position);
			if (convertView == null) {
				LayoutInflater layoutInflator = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflator.inflate(R.layout.score_list_item,
						parent, false);
			}
			TextView titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			TextView detailTextView = (TextView) convertView
					.findViewById(R.id.detailTextView);
			TextView scoreTextView = (TextView) convertView
					.findViewById(R.id.scoreTextView);
			titleTextView.setText(b.optString("chinese_names"));
			detailTextView.setText(b.optString("english_names"));
			scoreTextView.setText(b.optString("scores"));
			return convertView;
		}
	}
	
	/**
	 * Lets a host take the chosen book's id and title instead of this fragment pushing a
	 * ScoreFragment itself.
	 */
	public interface ReportFragmentCallback {
		public void onItemSelected(String bookId, String bookName);
	}
	@Override
	public void onResume() {
		super.onResume();
		// With a callback set and at least one month present, row position 1 (the first row after
		// the header) is clicked in code, so the host receives the first book straight away.
		if(mCallback != null && userScores.length() > 0){
			listView.performItemClick(listView.getAdapter().getView(1, null, null), 1, 1);
			listView.setSelection(1);
		}
	}
	
	static final int NONE = 0;
    static final int ONE_FINGER_DRAG = 1;
    // indicates the state the application is in as a result of user's touch:
    int mode = NONE;
    // used in pan logic:
    PointF firstFinger;
    float lastScrolling;
	@Override
  public boolean onTouch(View v, MotionEvent event) {
    // The return at the end consumes every event, so the plot's own touch handling never sees
    // these gestures.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_DOWN:
        firstFinger = new PointF(event.getX(), event.getY());
        mode = ONE_FINGER_DRAG;
        break;
    case MotionEvent.ACTION_MOVE:
        if (mode == ONE_FINGER_DRAG) {
            PointF oldFirstFinger = firstFinger;
            firstFinger = new PointF(event.getX(), event.getY());
            // The pan is the previous x minus the current x, so dragging left gives a positive
            // value and moves the window towards later months.
            lastScrolling = oldFirstFinger.x - firstFinger.x;
            scroll(lastScrolling);

            plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
            plot.redraw();

        } 

        break;
    case MotionEvent.ACTION_UP:
        float x = event.getX();
        float y = event.getY();
        XYGraphWidget widget = plot.getGraphWidget();
        RectF gridRect = widget.getGridRect();
        // A release inside the grid selects a month even when it ends a drag.
        if(gridRect.contains(x, y)){
            // select the last data point left of the touched position
            XYSeries s1 = plot.getSeriesSet().iterator().next();
            double scaleX = widget.getXVal(x);
            // With the tap rounding to x = 2, the loop keeps the last x below it, which is 1, and
            // that selects group 1, the month drawn at x = 2. A tap that rounds to 0 leaves
            // previous null, which falls back to the first month.
            Long click = Math.round(scaleX);
            Long previous = null;
            for(int i = 0; i < s1.size(); i++){
                Long next = s1.getX(i).longValue();
                if(next < click){
                	previous = next;
                }else{
                	break;

                }

            }

    		plotSelectIndex = previous;
    		adapter.notifyDataSetChanged();
        }else{
        	Log.d("chinesestory", "Touched outside the plot grid");
        }        
        break;
    }
    
    return true;
  }
	/**
	 * Converts a pixel pan into domain units: a span of 4 across a plot 400 px wide gives 0.01 per
	 * pixel, so a pan of 50 px shifts the window by 0.5. Clamping to the range 0 through
	 * dateList.size() - 1 keeps the width of the span unchanged.
	 */
	private void scroll(float pan) {
		if(avaliableScoreCount > 5){
		    float domainSpan = maxXY.x - minXY.x;
		    float step = domainSpan / plot.getWidth();
		    float offset = pan * step;
		    minXY.x += offset;
		    maxXY.x += offset;
		    if (minXY.x < 0) {
		        minXY.x = 0;
		        maxXY.x = domainSpan;
		    }
		    if (maxXY.x > dateList.size() - 1) {
		        maxXY.x = dateList.size() - 1;
		        minXY.x = maxXY.x - domainSpan;
		    }
		}

	}
	
	private String dateFromPublishedDate(String date){
		String[] numbers = date.split("-");
		return numbers[1]+"/"+numbers[0];
	}
}
