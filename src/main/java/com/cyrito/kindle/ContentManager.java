package com.cyrito.kindle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.toolbox.JsonObjectRequest;
import com.cyrito.model.Book;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Inventory;
import com.pritebex.cocoasupport.BaseActivity;

import org.json.JSONObject;

public class ContentManager {

	public static String IMAGE_DIR;
	public static String AUDIO_DIR;

	public interface DataFetchListener {
		public void onSuccess();
		public void onFailed(String message);
	}

	public interface JSONFetchListener {
		public void onSuccess(JSONObject jsonObject);
		public void onFailed(String message);
	}

	public static class DownloadItem {
		public int getProgress() {
			return 0;
		}
	}

	private static ContentManager instance;

	public ArrayList<JSONObject> rawBookLists = new ArrayList<JSONObject>();
	public HashMap<String, String> subscribeInfo;

	private IabHelper iabHelper;

	public static ContentManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new ContentManager();
		}
		return instance;
	}

	public IabHelper getIabHelper() { return iabHelper; }
	public void setIabHelper(IabHelper helper) { iabHelper = helper; }
	public Inventory getInventory() { return null; }
	public HashMap<String, Object> getPurchaseItems() { return null; }

	@SuppressWarnings("rawtypes")
	public HashMap getBookLists() { return new HashMap(); }
	public HashMap<String, Object> getStoryLists() { return null; }
	public ArrayList<JSONObject> getNewsLists() { return new ArrayList<JSONObject>(); }
	public JSONObject getBookInfo() { return null; }
	public HashMap<Integer, DownloadItem> getDownloadQueue() { return new HashMap<Integer, DownloadItem>(); }
	public List<Book> getMyBooks() { return new ArrayList<Book>(); }
	public User getUser() { return new User(); }
	public int getGrade() { return 1; }
	public boolean userSignedIn() { return false; }
	public boolean needAutoSignIn() { return false; }
	public SharedPreferences getSharedPreferencesForCurrentUser() { return null; }
	public void clearData() { }
	public boolean isBookPurchased(String id) { return false; }
	public boolean isStoryPurchased(String id) { return false; }

	public void fetchBookLists(DataFetchListener listener) { }
	public void fetchStoryLists(DataFetchListener listener) { }
	public void fetchNews(DataFetchListener listener) { }
	public void fetchBookInfo(Context ctx, int id, DataFetchListener listener) { }
	public void fetchStoryInfo(Context ctx, int id, DataFetchListener listener) { }

	public void signInUser(String email, String password, DataFetchListener listener) { }
	public void signUpUser(String name, String email, String password, String nationality, DataFetchListener listener) { }
	public static void presentLoginViewController(BaseActivity activity) { }

	public JsonObjectRequest getMemberBook(DataFetchListener listener) { return null; }
	public JsonObjectRequest getMemberWordbank(DataFetchListener listener) { return null; }
	public JsonObjectRequest getMemberScore(DataFetchListener listener) { return null; }
	public JsonObjectRequest saveWord(String word, DataFetchListener listener) { return null; }
	public JsonObjectRequest deleteWord(JSONObject word, DataFetchListener listener) { return null; }
	public JsonObjectRequest saveScore(int score, int articleId, DataFetchListener listener) { return null; }
	public JsonObjectRequest buyBook(String id, boolean isStory, DataFetchListener listener) { return null; }
	public JsonObjectRequest subscribe(int months, int version, DataFetchListener listener) { return null; }

	public void getMemberNotes(String articleId, String noteType, JSONFetchListener listener) { }
	public void getTeacherNotes(String teacherId, String articleId, String noteType, JSONFetchListener listener) { }
	public void getNoteArticle(JSONFetchListener listener) { }
	public void deleteNotes(String id, DataFetchListener listener) { }

	public void downloadBook(JSONObject book, Context ctx) { }
	public void downloadMediaData(Book book) { }
	public void deleteBook(Context ctx, Book book) { }
	public void downloadTrialArticle(Context ctx, DataFetchListener listener) { }
}
