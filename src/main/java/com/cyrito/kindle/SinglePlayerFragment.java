/*
 * Plays one article as a playlist of audio clips on a single MediaPlayer, with a 1000 ms silent
 * gap after the title clip and after each paragraph clip. A gap has no audio: a Handler task
 * ticking every 100 ms counts it down and calls onCompletion at its end, while clips end through
 * the MediaPlayer's completion listener. The same task adds the durations of finished entries to
 * the position in the current one, which drives the seek bar and time text for the whole article.
 * At the end of the playlist the "type" argument decides whether to stop, move to the next
 * article, or wrap the book around to its first article.
 */
package com.cyrito.kindle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.cyrito.model.Paragraph;
import com.google.common.collect.Lists;
import com.pritebex.cocoasupport.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

public class SinglePlayerFragment extends BaseFragment implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener{

	private SAutoBgButton backwardButton, forwardButton;
	private ImageButton playButton, stopButton, pauseButton;
	private TextView chTitleView, enTitleView, currentTimeTextView, totalTimeTextView;
	private ImageView coverImageView;
	private SeekBar progressBar;
	
	private AudioManager audioManager;
	/**
	 * Set only by playSong; a tick and the play and pause handlers read them to tell a timed gap
	 * from a MediaPlayer clip.
	 */
	private Boolean inIntervalState, playerPrepared;
    private Handler mHandler = new Handler();
	private MediaPlayer mp;
	/**
	 * One map per entry: "path" is a file path or the gap marker, and "duration" is its length in
	 * milliseconds as text.
	 */
	private ArrayList<HashMap<String, String>> playList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Milliseconds elapsed in the current gap, advanced by 100 per tick.
	 */
	private int timerPosition = 0;
	/**
	 * Sum in milliseconds of all playlist durations.
	 */
	private int totalDuration = 0;
	/**
	 * Sum of the durations of the entries before the current one.
	 */
	private int totalFinishedDuration = 0;
	private int currentSongIndex = 0;
	/**
	 * Offset in milliseconds where playSong resumes when the player is not prepared.
	 */
	private int currentPosition = 0;
	
    private long mId;
    private String mType;
    /**
     * Serves both as the path marker of a gap entry and, parsed, as its length in milliseconds.
     */
    final String interval = "1000";
    private Book mBook;
    private List<Article> articles;
    /**
     * Index into the reversed article list, moved by the forward and backward buttons.
     */
    private int mIndex;
    
    public static SinglePlayerFragment newInstance(String type, long bookId, int articleIndex) {
    	
    	SinglePlayerFragment fragment = new SinglePlayerFragment();
        Bundle args = new Bundle();
        args.putLong("id", bookId);
        args.putString("type", type);
        args.putInt("articleIndex", articleIndex);
        fragment.setArguments(args);
        return fragment;
    }
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (getArguments() != null) {
    		
    		mId = getArguments().getLong("id");
    		mType = getArguments().getString("type");
    		mIndex = getArguments().getInt("articleIndex");
    	}
    	
    	playerPrepared = false;
    	mp = new MediaPlayer();
    	mp.setOnCompletionListener(this);
    	mBook = Book.findById(Book.class,mId);
    	// The list is reversed, so mIndex counts in the opposite order to the query result.
    	articles = Article.find(Article.class, "book=?",""+mId);
		articles = Lists.reverse(articles);

    	this.setTitle(mBook.title_ch);
    	
		SAutoBgButton btn = new SAutoBgButton(getActivity());
		btn.setBackgroundResource(R.drawable.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Playback and ticks are stopped before the page is popped.
				stopPlayer();
				getNavigationFragment().popFragment();
			}
		});
		
		this.setLeftNavigationButtonSize(51, 44);
		this.setLeftNavigationButton(btn);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_single_player, container, false);
		
		playButton = (ImageButton) view.findViewById(R.id.playButton);
		stopButton = (ImageButton) view.findViewById(R.id.stopButton);
		pauseButton = (ImageButton) view.findViewById(R.id.pauseButton);
		forwardButton = (SAutoBgButton) view.findViewById(R.id.forwardButton);
		backwardButton = (SAutoBgButton) view.findViewById(R.id.backwardButton);
		chTitleView = (TextView) view.findViewById(R.id.chTitleTextView);
		enTitleView = (TextView) view.findViewById(R.id.enTitleTextView);
		currentTimeTextView = (TextView) view.findViewById(R.id.currentTimeTextView);
		totalTimeTextView = (TextView) view.findViewById(R.id.totalTimeTextView);
		coverImageView = (ImageView) view.findViewById(R.id.coverImageView);
		
		progressBar = (SeekBar) view.findViewById(R.id.seekBar);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setProgress(0);
        // The bar runs 0 to 100 as a percentage of totalDuration, matching getProgressPercentage
        // and onStopTrackingTouch.
        progressBar.setMax(100);
        
		playButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		        if(!mp.isPlaying() && mp != null){
		        	resetButton();
		        	playButton.setBackgroundResource(R.drawable.bkg_btn_on);
		        	if(playerPrepared)
		        	{
		        		// In a running gap the ticks count on, and the clip before it is over.
		        		if(!inIntervalState)
		        			mp.start();
		        	}else
		        		playSong(currentSongIndex, currentPosition);
		        }
			}
		});
		
		pauseButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Only a playing clip can be paused. A running gap stops its ticks instead, and
				// play starts it again from the same count.
				if(mp.isPlaying())
					mp.pause();
				else if(playerPrepared && inIntervalState){
					// Example: paused at timerPosition 600; play then calls
					// playSong(currentSongIndex, 600), which keeps 600, and the ticks continue to
					// 1000.
					mHandler.removeCallbacks(mUpdateTimeTask);
					playerPrepared = false;
					currentPosition = timerPosition;
				}
				resetButton();
				pauseButton.setBackgroundResource(R.drawable.bkg_btn_on);
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				stopPlayer();
			}
		});
		
		forwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// stopPlayer zeroes the index, offset and finished sum, so the play click starts
				// the new article's first entry.
				stopPlayer();
				mIndex++;
				preparePlaylist();
				playButton.performClick();
			}
		});
		
		backwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopPlayer();
				mIndex--;
				preparePlaylist();
				playButton.performClick();
			}
		});
		preparePlaylist();
		return view;
	}
	
	/// play it immediately when the page appears
	public void onResume()
	{
		super.onResume();
		// A clip paused when the page left resumes here, since playerPrepared is still true.
		playButton.performClick();
	}
		
	public void onDestroy(){
		super.onDestroy();
		stopPlayer();
		// The player cannot be used after release, so stopPlayer runs first.
		mp.release();
	}
	
	private void addAudio(String audioPath){
		try {
			String duration;
			if(audioPath.equals(interval)){
				duration = interval;
			}else
			{
				// Reads the clip's duration from its file metadata.
				FileInputStream fis = new FileInputStream(audioPath);
				MediaMetadataRetriever md =  new MediaMetadataRetriever();
				md.setDataSource(fis.getFD());
				duration = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				md.release();
				fis.close();
			}
			// A missing file throws IOException, and missing duration metadata makes parseLong
			// throw NumberFormatException, an IllegalArgumentException; either way the entry is
			// logged and left out of both the playlist and the total.
			long durationMs = Long.parseLong(duration);
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("path", audioPath);
			map.put("duration", duration);
			playList.add(map);
			// totalDuration accumulates here from the zero that preparePlaylist starts it at.
			totalDuration += durationMs;
			
		} catch (IllegalArgumentException e) {
			Log.d("chinesestory", "IllegalArgument : "+e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.d("chinesestory", "IllegalState : "+e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("chinesestory", "IOException : "+e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	private void preparePlaylist(){
		playList.clear();
		totalDuration = 0;
		// generate playlist
		Article mArticle = articles.get(mIndex);
		List<Paragraph> paragraphs = Paragraph.find(Paragraph.class, "article=?", ""+mArticle.getId());
		paragraphs = Lists.reverse(paragraphs);
		
		String titlePath = ContentManager.AUDIO_DIR+"/"+mArticle.audio_name;
		addAudio(titlePath);
		addAudio(interval);
		
		for(int i=0; i<paragraphs.size(); i++)
		{
			Paragraph p = paragraphs.get(i);
			
			String audioPath = ContentManager.AUDIO_DIR+"/"+p.audio_name;
			addAudio(audioPath);
			addAudio(interval);
		}

		chTitleView.setText(mArticle.title_ch);
		enTitleView.setText(mArticle.title_en);
		totalTimeTextView.setText(String.format("%02d:%02d", 
			      totalDuration / (1000*60),
			      (totalDuration / 1000) % 60
			));
		
		// Type "article" shows the article's image and any other type the book's; if the file is
		// missing, the previous image stays.
		if(mType.equals("article")){
			File imgFile = new File(ContentManager.IMAGE_DIR+"/"+mArticle.image_name);
			   if(imgFile.exists()){
				   Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				   coverImageView.setImageBitmap(myBitmap);
			   }
		}else{
			File imgFile = new File(ContentManager.IMAGE_DIR+"/"+mBook.imageName);
			   if(imgFile.exists()){
				   Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				   coverImageView.setImageBitmap(myBitmap);
			   }
		}
		
		// Both buttons are re-enabled first, then whichever sits at an end of the list is disabled
		// and dimmed; an article list of one dims both.
		backwardButton.setClickable(true);
		forwardButton.setClickable(true);
		
		backwardButton.setAlpha(1.0f);
		forwardButton.setAlpha(1.0f);
		
		if(mIndex==0){
			backwardButton.setClickable(false);
			backwardButton.setAlpha(0.5f);
		}
		if(mIndex==articles.size()-1){
			forwardButton.setClickable(false);
			forwardButton.setAlpha(0.5f);
		}
	}
	
	/**
	 * Clears every button's highlight; callers then highlight the one that is active.
	 */
	private void resetButton(){
		playButton.setBackgroundDrawable(null);
	    stopButton.setBackgroundDrawable(null);
	    pauseButton.setBackgroundDrawable(null);
	}
	
	public void playSong(int songIndex, int position){
		try {
			currentSongIndex = songIndex;
			String audioPath = playList.get(songIndex).get("path");
			if(audioPath.equals(interval)){
				inIntervalState = true;
				// A seek may land here while a clip plays: it stops, so only the ticks end the gap.
				mp.reset();
				// Rounding down to a multiple of 100 lets ticks of 100 land exactly on 1000, e.g.
				// 650 becomes 600, then 700 … 1000.
				timerPosition = (position/100)*100;
			}else{
				inIntervalState = false;
				FileInputStream fis = new FileInputStream(audioPath);
				mp.reset();
				mp.setLooping(false);
				mp.setDataSource(fis.getFD());
				fis.close();
				mp.prepare();
				// Resumes the clip at the given offset; 0 starts it from the beginning.
				mp.seekTo(position);
				mp.start();
			}
			// Marks that a press of play may resume the current entry rather than load it again.
			playerPrepared = true;
			resetButton();
			playButton.setBackgroundResource(R.drawable.bkg_btn_on);
			updateProgressBar();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first tick runs 100 ms after this call.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);        
	} 
	
	private Runnable mUpdateTimeTask = new Runnable() {
	       public void run() {
	    	   int currentDuration;
	    	   if(inIntervalState){
	    		   timerPosition += 100;
	    		   // Example: finished entries of 4000 ms with 2500 ms into the current one give
	    		   // 6500 ms, shown as "00:06" with progress 6/16 of 100 = 37 when totalDuration
	    		   // is 16000.
	    		   currentDuration = timerPosition+totalFinishedDuration;
	    	   }else{
	    		   currentDuration = mp.getCurrentPosition()+totalFinishedDuration;
	    	   }
	    	   
	    	   int progress = getProgressPercentage(currentDuration, totalDuration);
	    	   
	    	   progressBar.setProgress(progress);
	    	   
	    	   currentTimeTextView.setText(String.format("%02d:%02d", 
	    			      currentDuration / (1000*60),
	    			      (currentDuration / 1000) % 60
	    			));

	           // Removing every pending post of this task before posting again merges extra
	           // updateProgressBar calls into one loop.
	           mHandler.removeCallbacks(this);
			   // A gap has no player completion event, so the tick that reaches 1000 ms ends it;
			   // clips keep ticking until the player's own completion.
			   if(inIntervalState && (timerPosition==Integer.parseInt(interval)))
	        	   onCompletion(mp);
	           else		
	           mHandler.postDelayed(this, 100);
	       }
	    };
	   
	    public void stopPlayer(){
	    	// Ends the tick loop and clears the playlist position state. The playlist and its
	    	// totalDuration stay, so that Play after Stop plays and seeks the same clips.
	    	mHandler.removeCallbacks(mUpdateTimeTask);

	        // stop() throws on a player holding no clip (reset by an earlier stop or by a gap);
	        // reset() alone returns any player to idle.
	        if(mp.isPlaying())
	        	mp.stop();
	        mp.reset();
	        playerPrepared = false;
	        currentSongIndex = 0;
	        currentPosition = 0;
	        totalFinishedDuration = 0;
	    	progressBar.setProgress(0);
		
			resetButton();
		    stopButton.setBackgroundResource(R.drawable.bkg_btn_on);
	    }
	    
	    //in playlist: paragraph then interval
	    public void onCompletion(MediaPlayer mp) {	    	
	    	// While entries remain, the finished entry's duration joins the sum and the next one
	    	// starts at offset 0; e.g. after the 3000 ms title the sum is 3000 and the gap begins.
	    	if(currentSongIndex < (playList.size() - 1)){
	    		totalFinishedDuration +=  (int)Long.parseLong(playList.get(currentSongIndex).get("duration"));
	    		playSong(currentSongIndex + 1, 0);
	    	}else if(mType.equals("article")){
	    		stopPlayer();
	    	}else if(mType.equals("bookOnce")){
	    		if(mIndex==articles.size()-1){
	    			stopPlayer();
	    		}else{
	    			forwardButton.performClick();
	    		}
	    	}else {
	    		// Any other type loops the book: after the last article it returns to the first.
	    		if(mIndex==articles.size()-1){
	    			mIndex = 0;
					stopPlayer();
					// stopPlayer left playerPrepared false, so the play click starts article 0
					// from its first entry.
					preparePlaylist();
					playButton.performClick();
	    		}else{
	    			forwardButton.performClick();
	    		}
	    	}
	    }
	    
	    
		/**
		 * Moves of the thumb are acted on only when the touch ends.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Ticks stop so they do not move the thumb while it is dragged.
			mHandler.removeCallbacks(mUpdateTimeTask);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// A running gap plays on as a clip does.
			boolean playing = mp.isPlaying() || (playerPrepared && inIntervalState);
			playerPrepared = false;
			mHandler.removeCallbacks(mUpdateTimeTask);
			// Example: progress 50 of a 16000 ms total gives 8000 ms.
			int currentDuration = (int) (((double)seekBar.getProgress() / 100) * totalDuration);
			totalFinishedDuration = 0;
			
			int tempSongIndex = 0;
			int tempTotalFinishedDuration = 0;
			// With durations 3000, 1000, 5000, 1000, 5000, 1000 and 8000 ms, the sums 3000 and
			// 4000 do not exceed it, and 9000 does: index 2, finished 4000, offset 4000.
			for(int i=0;i<playList.size();i++){
				HashMap<String, String> map = playList.get(i);
				tempTotalFinishedDuration += Long.parseLong(map.get("duration"));
				if(tempTotalFinishedDuration > currentDuration){
					break;
				}else{
					tempSongIndex++;
					totalFinishedDuration = tempTotalFinishedDuration;
				}
			}
			
			// Only at progress 100 does no sum exceed the target, so dragging to the end stops
			// playback.
			if(tempSongIndex == playList.size()){
				stopPlayer();
			}else{
				currentPosition = currentDuration - totalFinishedDuration;
				currentSongIndex = tempSongIndex;
				// Playback restarts only if a clip or a gap was playing. Otherwise the index and
				// offset are kept, and playerPrepared set to false makes the next press of play
				// start from them.
				if(playing){
					playSong(currentSongIndex, currentPosition);
					updateProgressBar();
				}
			}
		}
		
		private int getProgressPercentage(int currentDuration, int totalDuration) {
			Double percentage = (double) 0;
			
			// Both values are cut to whole seconds, so the bar moves in one-second steps, e.g.
			// 6500 of 16000 gives 6/16 of 100 = 37.
			int currentSeconds = currentDuration / 1000;
			int totalSeconds = totalDuration / 1000;
			
			percentage = (((double)currentSeconds)/totalSeconds)*100;
			
			return percentage.intValue();
		}
}
