/*
 * Keeps a signed-in user's word bank, article scores and purchases in step with a server, using
 * ContentManager to build requests and Volley queues to send them. Local edits change the
 * in-memory user object first; when their request fails, they are appended to a pending record, a
 * JSON object under the "unsync" key of an ObscuredSharedPreferences store with arrays
 * "save_my_word", "delete_my_word" and "save_my_score". syncCache replays that record and rewrites
 * it after each success. fetchUserData downloads the member's books, words and scores and then
 * folds the pending record back into the user's word and score lists. merge uploads local database
 * content and tells a listener once every request it counted in advance has succeeded.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.cyrito.model.Word;
import com.example.android.trivialdrivesample.util.Inventory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncBot {
	
	/**
	 * Returns an empty object when nothing is stored and null when the stored text can't be
	 * parsed, so a caller that reads the result has to handle both cases.
	 */
	private static JSONObject unsyncData(Context ctx) {
		
		SharedPreferences prefs = new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences(
				"CredentialPersistence", Context.MODE_PRIVATE));
		// The whole pending record is one JSON string, so every reader parses all of it and every
		// writer rewrites all of it.
		String jsonString = prefs.getString("unsync", null);
		JSONObject data;
		if (jsonString == null) {
			data = new JSONObject();
		}
		else {
			try {
				data = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				data = null;
			}
		}
		
		return data;
	}
	
	/**
	 * Replaces the stored record with the text of data; commit writes synchronously before
	 * returning.
	 */
	private static void saveUnsyncData(Context ctx, JSONObject data) {
		SharedPreferences prefs = new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences(
				"CredentialPersistence", Context.MODE_PRIVATE));
		prefs.edit().putString("unsync", data.toString()).commit();
	}
	
	/**
	 * Replays pending saves, deletes and scores with one request per entry. Each success removes
	 * its entry from an in-memory list and persists the record again, so entries whose requests
	 * never succeed stay stored for the next call.
	 */
	public static void syncCache(final Context ctx) {
		ContentManager contentManager = ContentManager.getInstance(ctx);
		if (!contentManager.userSignedIn())
			return;
		
		final JSONObject unsyncData = unsyncData(ctx);
		// "{}" is the text of an object with no keys, meaning nothing is pending.
		if (unsyncData == null || unsyncData.toString().equals("{}"))
			return;
		
		// A fresh queue per call; any failure below stops it, so entries whose requests have not
		// completed stay in the stored record.
		final RequestQueue mRequestQueue = Volley.newRequestQueue(ctx);
		
		// asList keeps only object elements, so rewriting the array from this list also drops any
		// non-object elements it held.
		final List<JSONObject> words = asList(unsyncData.optJSONArray("save_my_word"));
		for (int i = 0; i < words.size(); ++i) {
			final JSONObject w = words.get(i);
			JsonObjectRequest request = contentManager.saveWord(w.optString("contents"), 
					new ContentManager.DataFetchListener() {

						@Override
						public void onSuccess() {
							// JSONObject does not override equals, so remove matches this very
							// entry and not some other entry with equal contents.
							words.remove(w);
							try {
								// unsyncData is shared by every callback in this method, so each
								// persist also writes whatever the other loops have trimmed so
								// far.
								unsyncData.put("save_my_word", new JSONArray(words));
								saveUnsyncData(ctx, unsyncData);
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}
						}

						@Override
						public void onFailed(String message) {
							mRequestQueue.stop();
						}
				
			});
			mRequestQueue.add(request);
		}
		
		final List<JSONObject> deletewords = asList(unsyncData.optJSONArray("delete_my_word"));
		for (int i = 0; i < deletewords.size(); ++i) {
			final JSONObject w = deletewords.get(i);
			// Pending delete entries are handed to deleteWord whole, exactly as deleteWord stored
			// them.
			JsonObjectRequest request = contentManager.deleteWord(w,
					new ContentManager.DataFetchListener() {

						@Override
						public void onSuccess() {
							deletewords.remove(w);
							try {
								unsyncData.put("delete_my_word", new JSONArray(deletewords));
								saveUnsyncData(ctx, unsyncData);
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}
						}

						@Override
						public void onFailed(String message) {
							mRequestQueue.stop();
						}
				
			});
			mRequestQueue.add(request);
		}
		
		// Pending scores are grouped by book: each entry holds a "score" array of article entries,
		// and each article entry gets its own request.
		final List<JSONObject> scores = asList(unsyncData.optJSONArray("save_my_score"));
		for (int i = 0; i < scores.size(); ++i) {
			// Captured so a success can write the trimmed book entry back to the same position in
			// scores.
			final int index = i;
			final JSONObject s = scores.get(i);
			
			final List<JSONObject> articleScores = asList(s.optJSONArray("score"));
			for (int j = 0; j < articleScores.size(); ++j) {
				final JSONObject scoreEntry = articleScores.get(j);
				// saveScore stores these fields as strings, and optInt converts numeric strings,
				// so "85" is sent as 85; a missing field becomes 0.
				JsonObjectRequest request = contentManager.saveScore(scoreEntry.optInt("scores"), scoreEntry.optInt("articleId"), new ContentManager.DataFetchListener() {

					@Override
					public void onSuccess() {
						articleScores.remove(scoreEntry);
						try {
							s.put("score", new JSONArray(articleScores));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// s is the object already held at index, so this keeps the entry in place;
						// a book whose score array becomes empty stays in the record with an empty
						// array.
						scores.set(index, s);
						try {
							unsyncData.put("save_my_score", new JSONArray(scores));
							saveUnsyncData(ctx, unsyncData);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
					}

					@Override
					public void onFailed(String message) {
						mRequestQueue.stop();
					}
					
				});
				mRequestQueue.add(request);
				
			}
		}	
	}
	
	/**
	 * Queues the book, word bank and score fetches on a fresh queue. The listener's onSuccess
	 * comes only from the score fetch; a failure in any of the three stops the queue and forwards
	 * its message.
	 */
	public static void fetchUserData(final Context ctx, final ContentManager.DataFetchListener listener) {
		final ContentManager contentManager = ContentManager.getInstance(ctx);
		if (!contentManager.userSignedIn()) {
			// With no signed-in user, no request is made and the listener gets a fixed message.
			if (listener != null) 
				listener.onFailed("No Account Information.");
			return;
		}
		
		final RequestQueue mRequestQueue = Volley.newRequestQueue(ctx);
		
		JsonObjectRequest getBook = contentManager.getMemberBook(
				new ContentManager.DataFetchListener() {
					
					@Override
					public void onSuccess() {
						
					}
					
					@Override
					public void onFailed(String message) {
						mRequestQueue.stop();
						
						if (listener != null)
							listener.onFailed(message);
					}
		});

		mRequestQueue.add(getBook);
		
		JsonObjectRequest getWord = contentManager.getMemberWordbank(
				new ContentManager.DataFetchListener() {
					
					@Override
					public void onSuccess() {
						// Once the word bank arrives, pending saves and deletes are applied on top
						// of the user's words.
						loadUnsyncWord(ctx);
					}
					
					@Override
					public void onFailed(String message) {
						
						mRequestQueue.stop();
						
						if (listener != null)
							listener.onFailed(message);
					}
				});
		
		mRequestQueue.add(getWord);
		
		JsonObjectRequest getScore = contentManager.getMemberScore(
				new ContentManager.DataFetchListener() {
					
					@Override
					public void onSuccess() {
						// Pending scores are folded in before the "Reload_Database" broadcast so
						// that receivers reading the user's scores see them.
						loadUnsyncScore(ctx);
						
					    Intent intent = new Intent("Reload_Database");
					    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
					    
					    if (listener != null)
					    	listener.onSuccess();
					}
					
					@Override
					public void onFailed(String message) {
						
						mRequestQueue.stop();
						
						if (listener != null)
							listener.onFailed(message);
					}
		});
		
		mRequestQueue.add(getScore);	
		
	}
	
	/**
	 * Counts the expected requests first, then queues one per local word, scored article and
	 * purchased book. Every success increments a shared counter, and the listener succeeds when it
	 * equals the count; the first failure cancels the requests tagged "merge" and reports its
	 * message. Example: 2 words, 3 scored articles and 1 purchased book give 6, so the sixth
	 * success calls onSuccess.
	 */
	public static void merge(final Context ctx, final ContentManager.DataFetchListener listener) {
		
		final ContentManager contentManager = ContentManager.getInstance(ctx);
		if (!contentManager.userSignedIn()) {
			if (listener != null) 
				listener.onFailed("No Account Information.");
			return;
		}
		
		final RequestQueue mRequestQueue = Volley.newRequestQueue(ctx);
		
		final int requestCount = mergeRequestCount(ctx);
		// With nothing to upload, the listener succeeds at once; the loops below read the same
		// sources the count came from.
		if (requestCount == 0) {
			if (listener != null) 
				listener.onSuccess();
		}
		
		// One counter shared by the success callbacks of all three loops.
		final AtomicInteger mSequenceGenerator = new AtomicInteger();
		
		// Add local words to member
		
		List<Word> wordList = Word.listAll(Word.class);
		for (final Word word : wordList) {
			JsonObjectRequest request = contentManager.saveWord(word.data,
					new ContentManager.DataFetchListener() {
	
						@Override
						public void onSuccess() {
							int n = mSequenceGenerator.incrementAndGet();
							if (n == requestCount) {
								if (listener != null) 
									listener.onSuccess();
							}
						}
						
						@Override
						public void onFailed(String message) {
							
							// Cancels only this queue's requests tagged "merge" that have not
							// completed, then reports the failure.
							mRequestQueue.cancelAll("merge");
							
							if (listener != null)
								listener.onFailed(message);
						}
				
			});
			// The tag is what lets a failure's cancelAll("merge") reach the other requests of this
			// merge.
			request.setTag("merge");
			mRequestQueue.add(request);
		}
		
		// Add local read history books
		List<Book> books = Book.listAll(Book.class);
		for (Book book : books) {
			List<Article> articles = Article.find(Article.class, "book=?", book.getId() + "");
			for (final Article article : articles) {
				// -1.0 marks an article with no score; mergeRequestCount uses the same test so the
				// two selections match.
				if (article.score != -1.0) {
					// The cast drops the fraction, so a score of 87.9 is sent as 87.
					JsonObjectRequest request = contentManager.saveScore((int)article.score, article.article_id,
							new ContentManager.DataFetchListener() {
		
								@Override
								public void onSuccess() {
									int n = mSequenceGenerator.incrementAndGet();
									if (n == requestCount) {
										if (listener != null) 
											listener.onSuccess();
									}
								}
								
								@Override
								public void onFailed(String message) {	
									mRequestQueue.cancelAll("merge");
									
									if (listener != null)
										listener.onFailed(message);
								}
						
					});
					request.setTag("merge");
					mRequestQueue.add(request);
				}
			}
		}
		
		// Add local bought books
		for (JSONObject bookList : contentManager.rawBookLists) {
			boolean alreadyPurchased = false;
			// In a package whose name contains "googleplay", ownership comes from the store
			// Inventory; otherwise it comes from a per-user boolean preference keyed by app_id.
			if (ctx.getPackageName().contains("googleplay")) {
				Inventory inv = contentManager.getInventory();
				if (inv.getPurchase(bookList.optString("app_id")) != null) {
					alreadyPurchased = true;
				}
			}
			else {
				alreadyPurchased = contentManager.getSharedPreferencesForCurrentUser().getBoolean(bookList.optString("app_id"), false);
			}
			
			if (alreadyPurchased) {
				JsonObjectRequest request = contentManager.buyBook(bookList.optString("id"), false,
						new ContentManager.DataFetchListener() {
	
							@Override
							public void onSuccess() {
								int n = mSequenceGenerator.incrementAndGet();
								if (n == requestCount) {
									if (listener != null) 
										listener.onSuccess();
								}
							}
							
							@Override
							public void onFailed(String message) {
								mRequestQueue.cancelAll("merge");
								
								if (listener != null)
									listener.onFailed(message);
							}
					
				});
				request.setTag("merge");
				mRequestQueue.add(request);
			}
		}
		
	}
	
	/**
	 * Must select exactly the items that merge uploads, because merge compares its success counter
	 * with this number. Counting too many means the listener never hears success; counting too few
	 * makes it hear success early.
	 */
	private static int mergeRequestCount(Context ctx) {
		int requestCount = 0;
		// Add local words to member		
		List<Word> wordList = Word.listAll(Word.class);
		requestCount += wordList.size();
		
		// Add local read history books
		List<Book> books = Book.listAll(Book.class);
		for (Book book : books) {
			List<Article> articles = Article.find(Article.class, "book=?", book.getId() + "");
			for (Article article : articles) {
				if (article.score != -1.0) {
					++requestCount;
				}
			}
		}
		
		// Add local bought books
		ContentManager contentManager = ContentManager.getInstance(ctx);
		
		for (JSONObject bookList : contentManager.rawBookLists) {
			boolean alreadyPurchased = false;
			if (ctx.getPackageName().contains("googleplay")) {
				Inventory inv = contentManager.getInventory();
				if (inv.getPurchase(bookList.optString("app_id")) != null) {
					alreadyPurchased = true;
				}
			}
			else {
				alreadyPurchased = contentManager.getSharedPreferencesForCurrentUser().getBoolean(bookList.optString("app_id"), false);
			}
			
			if (alreadyPurchased) {
				++requestCount;
			}
		}
		
		return requestCount;
	}
	
	/**
	 * Removes position idx from the object-only list, so idx counts objects only. Example: for
	 * [{a}, 5, {b}], idx 1 removes {b} and the result is [{a}]. An idx outside that list throws
	 * IndexOutOfBoundsException.
	 */
	public static JSONArray remove(int idx, JSONArray from) {
		List<JSONObject> objs = asList(from);
		objs.remove(idx);
		JSONArray ja = new JSONArray();
		for (JSONObject obj : objs) {
			ja.put(obj);
		}
		
		return ja;
	}
	
	/**
	 * Returns a new, mutable list, which is empty for a null array. It skips non-object elements
	 * and holds the array's own JSONObject instances, so changing one of them also changes the
	 * array's element.
	 */
	public static List<JSONObject> asList(final JSONArray ja) {
	    final int len = ja == null ? 0 : ja.length();
	    final List<JSONObject> result;
	    
	    if (ja == null)
	    	result = new ArrayList<JSONObject>();
	    else {
	    	result = new ArrayList<JSONObject>(len);
		    for (int i = 0; i < len; i++) {
		        final JSONObject obj = ja.optJSONObject(i);
		        if (obj != null) {
		            result.add(obj);
		        }
		    }
	    }
	    
	    return result;
	}
	
	/**
	 * Puts the word at the front of the user's words at once, then queues the save. If the save
	 * fails, the same entry is appended to the pending "save_my_word" list.
	 */
	public static void saveWord(final Context ctx, String word) {
		ContentManager contentManager = ContentManager.getInstance(ctx);
		
		final JSONObject info = new JSONObject();
		try {
			// In org.json, putting a null value removes the key, so info ends up carrying only
			// "contents".
			info.put("id", null);
			info.put("contents", word);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		List<JSONObject> userWords = asList(contentManager.getUser().words);
		userWords.add(0, info);
		contentManager.getUser().words = new JSONArray(userWords);
		
		JsonObjectRequest saveRequest = contentManager.saveWord(word, new ContentManager.DataFetchListener() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailed(String message) {
				// error here, put in the unsync shared preference
				
				JSONObject unsyncData = unsyncData(ctx);
				
				JSONArray words = unsyncData.optJSONArray("save_my_word");
				if (words == null)
					words = new JSONArray();
				
				words.put(info);
				
				try {
					unsyncData.put("save_my_word", words);
					saveUnsyncData(ctx, unsyncData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		// Sent through ContentManager's own queue rather than a queue made here.
		contentManager.queue(saveRequest);
	}
	
	/**
	 * Drops every user word whose contents equal the given word's, so duplicates all go. Then
	 * queues the delete and, if it fails, appends the word to "delete_my_word".
	 */
	public static void deleteWord(final Context ctx, final JSONObject word) {
		ContentManager contentManager = ContentManager.getInstance(ctx);
		
		List<JSONObject> objs = asList(contentManager.getUser().words);
		JSONArray ja = new JSONArray();
		for (JSONObject jsonObject : objs) {
			if (!jsonObject.optString("contents").equals(word.optString("contents"))) {
				ja.put(jsonObject);
			}
		}
		contentManager.getUser().words = ja;
		
		JsonObjectRequest deleteRequest = contentManager.deleteWord(word, new ContentManager.DataFetchListener() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailed(String message) {
				// error here, put in the unsync shared preference
				
				JSONObject unsyncData = unsyncData(ctx);
				
				JSONArray words = unsyncData.optJSONArray("delete_my_word");
				if (words == null)
					words = new JSONArray();
				
				words.put(word);
				
				try {
					unsyncData.put("delete_my_word", words);
					saveUnsyncData(ctx, unsyncData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		contentManager.queue(deleteRequest);
	}
	
	/**
	 * Inserts pending saves one at a time at the front, which reverses their order: pending [x, y]
	 * over words [a] gives [y, x, a]. Any word, including one just inserted, whose contents match
	 * a pending delete is then removed.
	 */
	private static void loadUnsyncWord(final Context ctx) {
		ContentManager contentManager = ContentManager.getInstance(ctx);
		
		List<JSONObject> userWords = asList(contentManager.getUser().words);
	
		JSONObject unsyncData = unsyncData(ctx);
		
		JSONArray unSyncWords = unsyncData.optJSONArray("save_my_word");
		if (unSyncWords != null) {
			for (int i = 0; i < unSyncWords.length(); ++i) {
				userWords.add(0, unSyncWords.optJSONObject(i));
			}
		}
		
		// Pending deletions apply whether or not saves are pending.
		JSONArray unSyncDelete = unsyncData.optJSONArray("delete_my_word");
		if (unSyncDelete != null) {
			for (Iterator<JSONObject> iterator = userWords.iterator(); iterator.hasNext();) {
				JSONObject jsonObject = iterator.next();
				for (int i = 0; i < unSyncDelete.length(); ++i) {
					JSONObject w = unSyncDelete.optJSONObject(i);
					if (jsonObject.optString("contents").equals(w.optString("contents"))) {
						// Removing through the iterator keeps the traversal valid, and break stops
						// checking deletions for a word that is already gone.
						iterator.remove();
						break;
					}
				}	
			}
		}
		
		contentManager.getUser().words = new JSONArray(userWords);
	}
	
	/**
	 * Expects at least one Article row with this id, because get(0) throws on an empty result. The
	 * user's scores change only when the article has a book. The request is queued even if that
	 * article's title is already listed.
	 */
	public static void saveScore(final Context ctx, int score, int articleId) {
		ContentManager contentManager = ContentManager.getInstance(ctx);
		
		List<JSONObject> userScores = asList(contentManager.getUser().scores);

		List<Article> articles = Article.find(Article.class, "ARTICLEID=?", articleId + "");
		final Article article = articles.get(0);
		final Book book = article.book;
		if (book != null) {
			// Every value is a string here; readers such as syncCache convert the numeric fields
			// with optInt.
			final HashMap<String, String> articleScore = new HashMap<String, String>();
			articleScore.put("chinese_names", article.title_ch);
			articleScore.put("english_names", article.title_en);
			articleScore.put("scores", Integer.toString(score));
			articleScore.put("articleId", Integer.toString(articleId));
			// ReportFragment's rows are these entries and open their book's scores by books_id.
			articleScore.put("books_id", Integer.toString(book.book_id));
			
			Date date = new Date();
			// HH is the 24-hour field, as ReportFragment parses it.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			articleScore.put("create_time", sdf.format(date));
			
			Boolean isExisted = false;
			for (JSONObject jsonObject : userScores) {
				// Book entries are matched by books_id, and article entries inside a book by
				// English title; a title already present is not added again.
				if (jsonObject.optInt("books_id") == book.book_id) {
					isExisted = true;
					List<JSONObject> sArray = asList(jsonObject.optJSONArray("score"));
					Boolean hasScore = false;
					for (JSONObject scoreEntry : sArray) {
						if (scoreEntry.optString("english_names").equals(article.title_en)) {
							hasScore = true;
							break;
						}
					}
					if (!hasScore) {
						sArray.add(0, new JSONObject(articleScore));
						
						try {
							jsonObject.put("score", new JSONArray(sArray));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
						
					break;
				}
			}
			
			// A book with no entry yet gets one at the front, carrying its titles, charset and
			// published date along with a one-item score array.
			if (!isExisted) {
				JSONArray scores = new JSONArray();
				scores.put(new JSONObject(articleScore));
				JSONObject bookScore = new JSONObject();
				try {
					bookScore.put("books_id", book.book_id);
					bookScore.put("chinese_names", book.title_ch);
					bookScore.put("english_names", book.title_en);
					bookScore.put("charset", book.charset);
					bookScore.put("chukan_date", book.publishedDate);
					bookScore.put("score", scores);
					userScores.add(0, bookScore);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			contentManager.getUser().scores = new JSONArray(userScores);
			
			JsonObjectRequest scoreRequest = contentManager.saveScore(score, articleId, new ContentManager.DataFetchListener() {

				@Override
				public void onSuccess() {

				}

				@Override
				public void onFailed(String message) {
					// error here, put in the unsync shared preference
					
					JSONObject unsyncData = unsyncData(ctx);
					
					JSONArray myScores = unsyncData.optJSONArray("save_my_score");
					if (myScores == null)
						myScores = new JSONArray();
					
					// Unlike the in-memory update, the pending record adds the entry even when
					// that article is already listed for the book. It goes at the front of the
					// book's list, and a new book entry goes at the end of the record.
					Boolean isExisted = false;
					for (int i = 0; i < myScores.length(); ++i) {
						JSONObject bScore = myScores.optJSONObject(i);
						if (bScore.optInt("books_id") == book.book_id) {
							isExisted = true;
							JSONArray scores = bScore.optJSONArray("score");
							List<JSONObject> sArray = asList(scores);
							sArray.add(0, new JSONObject(articleScore));
							try {
								bScore.put("score", new JSONArray(sArray));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							break;
						}
					}
					
					if (!isExisted) {
						JSONObject bookScore = new JSONObject();
						JSONArray s = new JSONArray();
						s.put(new JSONObject(articleScore));
						try {
							bookScore.put("books_id", book.book_id);
							bookScore.put("chinese_names", book.title_ch);
							bookScore.put("english_names", book.title_en);
							bookScore.put("charset", book.charset);
							bookScore.put("chukan_date", book.publishedDate);
							bookScore.put("score", s);
							
							myScores.put(bookScore);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					try {
						unsyncData.put("save_my_score", myScores);
						saveUnsyncData(ctx, unsyncData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			});
			
			contentManager.queue(scoreRequest);

		}
	}
	
	/**
	 * Prepends each pending book's article entries one at a time to the fetched book with the same
	 * books_id, which reverses their order. A pending book with no match is prepended whole. No
	 * check for duplicate entries is made.
	 */
	private static void loadUnsyncScore(Context ctx) {
		ContentManager contentManager = ContentManager.getInstance(ctx);
		List<JSONObject> userScores = asList(contentManager.getUser().scores);
	
		JSONObject unsyncData = unsyncData(ctx);
		
		JSONArray unSyncScores = unsyncData.optJSONArray("save_my_score");
		if (unSyncScores != null) {
			for (int i = 0; i < unSyncScores.length(); ++i) {	
				JSONObject bookScore = unSyncScores.optJSONObject(i);
				
				Boolean isExisted = false;
				for (JSONObject jsonObject : userScores) {
					if (jsonObject.optInt("books_id") == bookScore.optInt("books_id")) {
						isExisted = true;
						
						JSONArray scoreArray = jsonObject.optJSONArray("score");
						List<JSONObject> sArray = asList(scoreArray);
						for (int j = 0; j < bookScore.optJSONArray("score").length(); ++j) {
							JSONObject info = bookScore.optJSONArray("score").optJSONObject(j);
							sArray.add(0, info);
						}
						try {
							jsonObject.put("score", new JSONArray(sArray));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						break;
					}
				}
				
				if (!isExisted) {
					userScores.add(0, bookScore);
				}
			}
			
			// The user's scores are reassigned only when the record has a "save_my_score" array.
			contentManager.getUser().scores = new JSONArray(userScores);
		}
	}

}
