/*
 * Plays a playlist of audio clips taken from stored articles and paragraphs, with a one-second
 * pause after each clip, through one MediaPlayer, and shows one seek bar and one clock for the
 * whole list. The play button, the 100 ms tick task, the completion callback and the seek handler
 * share the current entry index, the offset saved for a restart, the summed length of finished
 * entries, and the prepared and pause flags. onCreate makes the player; onCreateView finds the
 * views and only then builds the playlist. The player does not play pause entries; the tick task
 * times them by counting ticks.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.cyrito.model.Paragraph;
import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AudioPlayerFragment extends Fragment implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

	private ImageButton btnPlay;
	private SeekBar progressBar; 
	private TextView totalTimeTextView;
	private TextView currentTimeTextView;
	private Handler mHandler = new Handler();
	private MediaPlayer mp;
	private RelativeLayout volumeControl;
	private ImageButton btnVolumn;
	private VerticalSeekBar volumeBar;
	private AudioManager audioManager;
	/**
	 * True from the moment playSong starts a clip or pause until a stop, a seek or a paused pause
	 * clears it. While it is false, the next play tap goes to playSong.
	 */
	private Boolean playerPrepared;
	/**
	 * Each entry maps path to a file path or to the pause marker, and maps duration to a length in
	 * milliseconds, stored as a string.
	 */
	private ArrayList<HashMap<String, String>> playList = new ArrayList<HashMap<String, String>>();
	private int timerPosition = 0;
	// pause between clips, in ms; also used as the playlist path marker for a pause
	final String interval = "1000";
	private Boolean inIntervalState;
	private int totalDuration = 0;
	/**
	 * Sum of the durations of the entries before the current one; adding the offset within the
	 * current entry gives the position in the whole list.
	 */
	private int totalFinishedDuration = 0;
	private int currentSongIndex = 0;
	private int currentPosition = 0;
	
	private static final String AUDIO_RESOURCE = "type";
	private static final String AUDIO_RESOURCE_ID = "id";
	private String mType;
	private long mId;
	
    public static AudioPlayerFragment newInstance(String audioType, long id) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putLong(AUDIO_RESOURCE_ID, id);
        args.putString(AUDIO_RESOURCE, audioType);
        fragment.setArguments(args);
        return fragment;
    }
    public AudioPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Appends one entry and adds its duration to the total. A clip's length is read from the
     * file's metadata, and the pause marker is its own duration. If reading throws, the error is
     * logged and the entry is skipped, so it counts neither in the list nor in the total.
     */
    private void addAudio(String audioPath) {
    	try {
    		String duration;
    		if (audioPath.equals(interval)) {
    			duration = interval;
    		}else{
        		FileInputStream fis = new FileInputStream(audioPath);    		
        		MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        		metadata.setDataSource(fis.getFD());
        		duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);    		    			
        		metadata.release();
        		fis.close();
    		}
    		long durationMs = Long.parseLong(duration);    		
    		HashMap<String, String> map = new HashMap<String, String>();
    		map.put("path",audioPath);
    		map.put("duration", duration);
    		playList.add(map);
    		totalDuration = (int) (totalDuration + durationMs);    		
    	}catch (IllegalArgumentException e) {
    		Log.d("chinesestory","IllegalArgument : " +e.getLocalizedMessage());
    		e.printStackTrace();
    	}catch (IllegalStateException e) {
    		Log.d("chinesestory","IllegalState : " +e.getLocalizedMessage());
    		e.printStackTrace();
    	} catch (IOException e) {
    		Log.d("chinesestory","IOException : " +e.getLocalizedMessage());
    		e.printStackTrace();
    	}
    }
    
    private void preparePlaylist() {
    	Log.d("chinesestory", "mType = "+mType);
    	playList.clear();
    	totalDuration = 0;
    	// Type article gives the title clip and then each paragraph clip. Type paragraph gives one
    	// clip. Any other type, such as the book type sent from the article list, gives every
    	// article of the book in turn. A pause entry follows each clip.
    	if (mType.equals("article")){
    		Article mArticle = Article.findById(Article.class, mId);
    		List<Paragraph> paragraphs = Paragraph.find(Paragraph.class, "article=?", mArticle.getId()+"");    		
    		paragraphs = Lists.reverse(paragraphs);    		
    		String titlePath = ContentManager.AUDIO_DIR + "/" + mArticle.audio_name;
    		addAudio(titlePath);
    		addAudio(interval);
    		for (int i = 0; i < paragraphs.size(); i++) {
    			Paragraph p = paragraphs.get(i);
    			String audioPath = ContentManager.AUDIO_DIR + "/" + p.audio_name;
    			addAudio(audioPath);
    			addAudio(interval);
    		}    		
    	}
    	else if(mType.equals("paragraph")){
    		Paragraph p = Paragraph.findById(Paragraph.class, mId);
			String audioPath = ContentManager.AUDIO_DIR + "/" + p.audio_name;
			addAudio(audioPath);
			addAudio(interval);    		
    	}
    	else{
    		Book book = Book.findById(Book.class, mId);
    		List<Article> articles = Article.find(Article.class, "book=?", mId+"");
    		articles = Lists.reverse(articles);    		
    		for (int j = 0; j < articles.size(); j++) {
    			Article mArticle = articles.get(j);
    			List<Paragraph> paragraphs = Paragraph.find(Paragraph.class, "article=?", mArticle.getId()+"");    		
    			paragraphs = Lists.reverse(paragraphs);    		
    			String titlePath = ContentManager.AUDIO_DIR + "/" + mArticle.audio_name;
    			addAudio(titlePath);
    			addAudio(interval);
    			for (int i = 0; i < paragraphs.size(); i++) {
    				Paragraph p = paragraphs.get(i);
    				String audioPath = ContentManager.AUDIO_DIR + "/" + p.audio_name;
    				addAudio(audioPath);
    				addAudio(interval);
    			}    		    			
    		}
    	}
    	// Shows whole minutes and the remaining seconds: 125,000 ms reads 02:05, and minutes do
    	// not wrap at 60.
    	totalTimeTextView.setText(String.format("%02d:%02d", totalDuration/(1000*60), (totalDuration/1000)%60));    	    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	mId = getArguments().getLong(AUDIO_RESOURCE_ID);
        	mType = getArguments().getString(AUDIO_RESOURCE);
        }
        playerPrepared = false;
    	// Registering this fragment makes the end of each clip call onCompletion.
    	mp = new MediaPlayer();
    	mp.setOnCompletionListener(this);    	
    }
    
    /**
     * The player made in onCreate is released, and no tick outlives the views. Showing the fragment
     * again runs onCreate, which makes a new one.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	mp.release();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_player, container, false);
        btnPlay = (ImageButton)view.findViewById(R.id.btnPlay);
        
        progressBar = (SeekBar)view.findViewById(R.id.seekBar);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        
        currentTimeTextView = (TextView)view.findViewById(R.id.currentTimeTextView);
        
        totalTimeTextView = (TextView)view.findViewById(R.id.totalTimeTextView);

        audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                
    	btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mp.isPlaying()) {
					if (mp != null) {
						mp.pause();
						btnPlay.setImageResource(R.drawable.btn_plays);		
					}
				}
				else{
					if (mp != null) {
						// inIntervalState is read only when playerPrepared is true, and playSong
						// sets it before it sets playerPrepared, so this unboxing never meets
						// null.
						if (playerPrepared && inIntervalState) {
							// A tap in a running pause between clips pauses it: no clip plays there, so
							// its ticks stop, and the next tap runs it on from the same count.
							mHandler.removeCallbacks(mUpdateTimeTask);
							playerPrepared = false;
							currentPosition = timerPosition;
							btnPlay.setImageResource(R.drawable.btn_plays);
						}
						else if (playerPrepared) {
							mp.start();		
							btnPlay.setImageResource(R.drawable.btn_pauses);		
						}
						else{
							// Nothing is prepared on the first tap, after a stop, after a seek or after
							// a pause between clips was paused.
							// Playback then starts from the saved entry and offset.
							playSong(currentSongIndex, currentPosition);
						}
					}
				}
			}
		});
    	
    	// This runs last because it writes totalTimeTextView, which is found above.
    	preparePlaylist();    	    	
        return view;
    }
    
    /**
     * Starts entry songIndex at an offset of position ms and records that entry as current. A clip
     * is loaded from its file, sought and started; a pause entry has no audio and only sets the
     * tick count. On an error the exception is printed, and the prepared flag and the icon are
     * left as they were.
     */
    public void playSong(int songIndex, int position){
    	try {
        	currentSongIndex = songIndex;
        	String audioPath = playList.get(songIndex).get("path");
        	if (audioPath.equals(interval)) {
        		inIntervalState = true;
        		// A seek may land here while a clip plays: it stops, so only the ticks end the pause.
        		mp.reset();
        		// Rounding down to a multiple of 100 keeps the tick's equality test with the pause
        		// length reachable. An offset of 450 starts at 400 and ends after six ticks, at
        		// 1000.
        		timerPosition = (position/100) * 100;
        	}
        	else{
        		inIntervalState = false;
        		FileInputStream fis = new FileInputStream(audioPath);
        		mp.reset();  
        		mp.setLooping(false);	
        		mp.setDataSource(fis.getFD());  
        		fis.close();
        		mp.prepare();
        		mp.seekTo(position);
        		mp.start(); 
        	}            		    
    		playerPrepared = true;
    		btnPlay.setImageResource(R.drawable.btn_pauses);		    		
    		updateProgressBar();
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch (IllegalStateException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    public void updateProgressBar() {  
        mHandler.postDelayed(mUpdateTimeTask, 100);          
    }      
    
    public void stopPlayer(){
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	// stop() throws on a player holding no clip (never prepared, or reset by a stop or a pause
    	// between clips); reset() alone returns any player to idle.
    	if (mp.isPlaying())
    		mp.stop();
    	mp.reset();
    	playerPrepared = false;
    	currentSongIndex = 0;
    	currentPosition = 0;
    	totalFinishedDuration = 0;
    	progressBar.setProgress(0);
		btnPlay.setImageResource(R.drawable.btn_play);
    }
    
    private Runnable mUpdateTimeTask = new Runnable() {  
        public void run() {  
        	int currentDuration;        	
    		if (inIntervalState) {
    			// Nothing plays during a pause, so each 100 ms tick adds 100 to the pause count
    			// instead of reading the player.
    			timerPosition = timerPosition +100;
    			currentDuration = timerPosition + totalFinishedDuration;
    		}else{
    			currentDuration = mp.getCurrentPosition() + totalFinishedDuration;
    		}    		
            int progress = getProgressPercentage(currentDuration, totalDuration);
            progressBar.setProgress(progress);    
            currentTimeTextView.setText(String.format("%02d:%02d", currentDuration/(1000*60), (currentDuration/1000)%60));
                                    
            // Pending copies of this task are dropped before deciding whether to repost, so at
            // most one tick stays queued even if a tick was posted twice.
            mHandler.removeCallbacks(this);
            
            // The pause ends on the tick that reaches 1000 ms and advances to the next entry, just
            // as a finished clip does.
            if (inIntervalState && timerPosition == Integer.parseInt(interval)) {
            	onCompletion(mp);
            }
            else{
                mHandler.postDelayed(this, 100);            	
            }           
        }  
    };      
    
    /**
     * Called by the player when a clip ends and by the tick task when a pause ends. The finished
     * entry's duration joins the finished sum before the next entry starts at offset 0. After the
     * last entry, the player stops and rewinds.
     */
    public void onCompletion(MediaPlayer mp) {  
        if(currentSongIndex < playList.size()-1) {
        	totalFinishedDuration = (int) (totalFinishedDuration + Long.parseLong(playList.get(currentSongIndex).get("duration")));
            playSong(currentSongIndex + 1, 0);  
        }else{  
            stopPlayer();
        }  
    }  
    
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
		
	}    

	public void onStartTrackingTouch(SeekBar seekBar) { 
		
        mHandler.removeCallbacks(mUpdateTimeTask);  
        
	}    

	public void onStopTrackingTouch(SeekBar seekBar) { 
		// A running pause between clips plays on as a clip does.
		boolean playing = mp.isPlaying() || (playerPrepared && inIntervalState);
		playerPrepared = false;
		mHandler.removeCallbacks(mUpdateTimeTask);  
		// Maps the bar's percentage to a time in ms within the list, then walks the entries
		// summing durations until the sum passes that time. With entries of 3000, 1000, 5000 and
		// 1000 ms and the bar at 50, the target is 5000: the sums 3000 and 4000 stay within it and
		// 9000 passes it, so entry 2 starts 1000 ms in.
		int currentDuration = (int) ((seekBar.getProgress()/100.0) * totalDuration);
		totalFinishedDuration = 0;
		int tempSongIndex = 0;
		int tempFinishedDuration = 0;
		for (int i = 0; i < playList.size(); i++) {
			HashMap<String, String> map = playList.get(i);
			tempFinishedDuration = (int) (tempFinishedDuration + Long.parseLong(map.get("duration")));
			if (tempFinishedDuration > currentDuration) {
				break;
			}
			tempSongIndex++;
			totalFinishedDuration = tempFinishedDuration;
		}
		// Only a target at or past the total, such as progress 100, leaves every sum within it.
		// Playback then stops and rewinds.
		if (tempSongIndex == playList.size()) {
			stopPlayer();
		}
		else{
			currentPosition = currentDuration - totalFinishedDuration;
			currentSongIndex = tempSongIndex;			
			if (playing) { 
	    		playSong(currentSongIndex, currentPosition);
	    		updateProgressBar();   		
			}
		}
	}
  
    /**
     * Whole seconds are divided, so progress moves in one-second steps: 59,999 of 120,000 ms gives
     * 59 of 120 seconds, which truncates to 49.
     */
    private int getProgressPercentage(int currentDuration, int totalDuration){  
        Double percentage = (double) 0;  
  
        int currentSeconds = currentDuration / 1000;
        int totalSeconds = totalDuration / 1000;  
  
        percentage =(((double)currentSeconds)/totalSeconds)*100;  
  
        return percentage.intValue();  
    }  	
}
