/*
 * A process-wide singleton that caches the catalogue and the signed-in user: book lists, story
 * lists, news, and the details of the last book opened. Each server call becomes a Volley request
 * on one lazily created queue. Results reach DataFetchListener or JSONFetchListener on the main
 * thread, and member calls carry the session token in the query string. Book downloads run on a
 * plain thread that saves every media file first, then posts the database writes to the main
 * thread and broadcasts progress and results locally. Prices and purchases come from Google Play
 * billing or the Amazon purchasing service, chosen by the package name.
 */
package com.cyrito.kindle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.cyrito.model.Paragraph;
import com.cyrito.model.Vocabulary;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the catalogue, the signed-in user and the downloads, and talks to the content server whose
 * address is the "content_server" meta-data of the application.
 */
public class ContentManager {

	/**
	 * Set by the constructor to the images and audios folders under the app's files directory;
	 * both stay null until getInstance has run once.
	 */
	public static String IMAGE_DIR;
	public static String AUDIO_DIR;

	/**
	 * Used whenever no server message can be read: for connection errors, for answers that are not
	 * JSON, and for failed trial downloads.
	 */
	private static final String CONNECTION_FAILED = "Please check your internet state and try again later.";

	public interface DataFetchListener {
		public void onSuccess();
		public void onFailed(String message);
	}

	public interface JSONFetchListener {
		public void onSuccess(JSONObject jsonObject);
		public void onFailed(String message);
	}

	/**
	 * One book's download. progress is a percentage from 0 to 100, written only on the main thread
	 * by progress().
	 */
	public static class DownloadItem {
		private int progress;

		public int getProgress() {
			return progress;
		}
	}

	/**
	 * Created by the first getInstance from the application context.
	 */
	private static ContentManager instance;

	private Context mContext;
	private RequestQueue mRequestQueue;
	/**
	 * Posts background results to the main thread, where the database is written and the
	 * broadcasts are sent.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The session token from the last sign-in, null after signOutUser. memberUrl then sends an
	 * empty token.
	 */
	private String token;
	// Answers (word bank, scores) to build before the changes queued offline are replayed.
	private int answersBeforeReplay;
	private User user = new User();

	/**
	 * Maps a charset ("tradition" or "simple") to list keys ("free", "new", "old") and then to
	 * book objects; rebuilt whole by fetchBookLists.
	 */
	private HashMap<String, HashMap<String, ArrayList<JSONObject>>> bookLists = new HashMap<String, HashMap<String, ArrayList<JSONObject>>>();
	/**
	 * Every book of bookLists in one list; fetchStoreItems reads their app_id values as SKUs.
	 */
	public ArrayList<JSONObject> rawBookLists = new ArrayList<JSONObject>();
	/**
	 * Null until fetchStoryLists succeeds, and again after clearData; fetchStoreItems skips the
	 * stories while it is null.
	 */
	private HashMap<String, Object> storyLists;
	private ArrayList<JSONObject> newsLists = new ArrayList<JSONObject>();
	/**
	 * The details of the book or story last answered in fetchInfo. The Amazon purchase handler and
	 * downloadTrialArticle both act on this object.
	 */
	private JSONObject bookInfo;
	/**
	 * Maps the server book_id to that book's current or last download; deleteBook removes the
	 * entry.
	 */
	private HashMap<Integer, DownloadItem> downloadQueue = new HashMap<Integer, DownloadItem>();
	/**
	 * The product the Amazon subscribe flow is buying, with productId, month and version held as
	 * strings.
	 */
	public HashMap<String, String> subscribeInfo;

	// Purchases
	private IabHelper iabHelper;
	/**
	 * True only once setup of the current iabHelper has succeeded; Play inventory queries wait for
	 * it.
	 */
	private boolean iabSetUp;
	private Inventory inventory;
	/**
	 * Maps an SKU to its Amazon product data; replaced on each product-data answer.
	 */
	private HashMap<String, Object> purchaseItems;

	public IabHelper getIabHelper() { return iabHelper; }
	public Inventory getInventory() { return inventory; }
	public HashMap<String, Object> getPurchaseItems() { return purchaseItems; }

	/**
	 * Play build: keeps the billing helper and sets it up; once set up, the inventory is asked for.
	 */
	public void setIabHelper(final IabHelper helper) {
		iabHelper = helper;
		// Reset before setup starts, so while setup is pending or after it fails no inventory
		// query is made.
		iabSetUp = false;
		if (helper == null)
			return;
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// A later setIabHelper may have replaced this helper before its setup finished, so
				// a stale result is dropped.
				if (helper != iabHelper)
					return;
				if (result.isFailure()) {
					Log.d("chinesestory", "billing setup failed: " + result);
					return;
				}
				iabSetUp = true;
				fetchStoreItems();
			}
		});
	}

	/**
	 * Asks the store about every listed book and story: the Play inventory (prices and purchases),
	 * or Amazon's product data (prices). The screens reload when it answers.
	 */
	private void fetchStoreItems() {
		// Each item's SKU is its app_id. Because both catalogue fetches call this method, each
		// query asks about everything fetched so far.
		ArrayList<String> skus = new ArrayList<String>();
		for (JSONObject book : rawBookLists)
			skus.add(book.optString("app_id"));
		if (storyLists != null) {
			for (Object list : storyLists.values()) {
				for (Object story : (ArrayList<?>) list)
					skus.add(String.valueOf(((HashMap<?, ?>) story).get("app_id")));
			}
		}
		if (mContext.getPackageName().contains("googleplay")) {
			// Play queries wait for setup, and setIabHelper calls this method again once setup has
			// succeeded.
			if (!iabSetUp)
				return;
			iabHelper.queryInventoryAsync(skus, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isFailure()) {
						Log.d("chinesestory", "inventory query failed: " + result);
						return;
					}
					inventory = inv;
					// Screens listening for Reload_Database redraw with the new prices and
					// purchases.
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Reload_Database"));
				}
			});
		} else {
			// The listener is registered again before each product-data request.
			PurchasingService.registerListener(mContext, purchasingListener);
			PurchasingService.getProductData(new HashSet<String>(skus));
		}
	}

	/**
	 * Amazon build: prices arrive as product data. A paid purchase is kept as app_id -> true for the
	 * user, then recorded on the server: the subscription in subscribeInfo, or else the book of
	 * getBookInfo(), which is then downloaded.
	 */
	private PurchasingListener purchasingListener = new PurchasingListener() {
		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			// A fresh map is built from the product data, so later answers replace it whole.
			purchaseItems = new HashMap<String, Object>(response.getProductData());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Reload_Database"));
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			// Any status other than SUCCESSFUL only shows a toast; nothing is recorded.
			if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
				Toast.makeText(mContext, "purchase failed", Toast.LENGTH_SHORT).show();
				return;
			}
			String sku = response.getSku();
			// Recorded in the preferences file of the signed-in member, keyed by SKU, before the
			// server is told.
			getSharedPreferencesForCurrentUser().edit().putBoolean(sku, true).commit();
			if (subscribeInfo != null && sku.equals(subscribeInfo.get("productId"))) {
				// month and version come from subscribeInfo as strings; parseInt throws if either
				// one is missing or is not a number.
				queue(subscribe(Integer.parseInt(subscribeInfo.get("month")), Integer.parseInt(subscribeInfo.get("version")), new DataFetchListener() {
					@Override
					public void onSuccess() {
						SyncBot.fetchUserData(mContext, new DataFetchListener() {
							@Override
							public void onSuccess() {
								Toast.makeText(mContext, "Subscribe Success", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onFailed(String message) {
								Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void onFailed(String message) {
						Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					}
				}));
			} else {
				// bookInfo is captured now, so a later fetchInfo cannot change which book is
				// downloaded once the server confirms.
				final JSONObject book = bookInfo;
				queue(buyBook(book.optString("id"), book.optBoolean("isStory", false), new DataFetchListener() {
					@Override
					public void onSuccess() {
						downloadBook(book, mContext);
					}

					@Override
					public void onFailed(String message) {
						Toast.makeText(mContext, "purchase failed", Toast.LENGTH_SHORT).show();
					}
				}));
			}
		}
	};
	// End of purchases

	private ContentManager(Context ctx) {
		mContext = ctx;
		// The static folders are set here; getInstance runs this constructor only once per
		// process.
		IMAGE_DIR = new File(ctx.getFilesDir(), "images").getPath();
		AUDIO_DIR = new File(ctx.getFilesDir(), "audios").getPath();
		// Both folders are made up front, because saveMedia writes into them without creating
		// them.
		new File(IMAGE_DIR).mkdirs();
		new File(AUDIO_DIR).mkdirs();
	}

	public static ContentManager getInstance(Context ctx) {
		if (instance == null) {
			// Later calls ignore their context and return the same instance.
			instance = new ContentManager(ctx.getApplicationContext());
		}
		return instance;
	}

	@SuppressWarnings("rawtypes")
	public HashMap getBookLists() { return bookLists; }
	public HashMap<String, Object> getStoryLists() { return storyLists; }
	public ArrayList<JSONObject> getNewsLists() { return newsLists; }
	public JSONObject getBookInfo() { return bookInfo; }
	public HashMap<Integer, DownloadItem> getDownloadQueue() { return downloadQueue; }
	public List<Book> getMyBooks() { return Book.listAll(Book.class); }
	public User getUser() { return user; }

	/**
	 * 2 for the intermediate build, 4 for the beginner build, 1 (elementary) otherwise, tested in the
	 * same order as MainActivity picks its key.
	 */
	public int getGrade() {
		// Example: a package name that holds both words gives 2, because intermediate is tested
		// first.
		String packageName = mContext.getPackageName();
		if (packageName.contains("intermediate"))
			return 2;
		if (packageName.contains("beginner"))
			return 4;
		return 1;
	}

	/**
	 * A sign-in answer without member_id stores -1, which counts as signed out here.
	 */
	public boolean userSignedIn() { return user.memberId != -1; }

	/**
	 * True when no one is signed in but credentials were kept by an earlier sign-in. They are loaded
	 * into getUser() for the caller to sign in with.
	 */
	public boolean needAutoSignIn() {
		if (userSignedIn())
			return false;
		// The credentials are kept in obscured preferences that belong to the device, not to a
		// member, and are cleared by signOutUser.
		SharedPreferences prefs = credentials();
		String email = prefs.getString("email", null);
		String password = prefs.getString("password", null);
		if (email == null || password == null)
			return false;
		user.email = email;
		user.password = password;
		return true;
	}

	/**
	 * Per-user preferences (purchase flags keyed by app_id); one file per member id, -1 when signed
	 * out.
	 */
	public SharedPreferences getSharedPreferencesForCurrentUser() {
		// Example: member 42 reads the file User_42.
		return mContext.getSharedPreferences("User_" + user.memberId, Context.MODE_PRIVATE);
	}

	/**
	 * Drops the cached catalogue so that the next screen fetches it again. The user stays signed in.
	 */
	public void clearData() {
		// The user, the download state and the store data are kept.
		bookLists.clear();
		rawBookLists.clear();
		storyLists = null;
		newsLists.clear();
		bookInfo = null;
	}

	/**
	 * Signs the user out: forgets the member and the credentials kept for auto sign-in.
	 */
	public void signOutUser() {
		token = null;
		// A fresh User also drops the books, words and scores fetched for the previous member.
		user = new User();
		// The purchase flags in the per-user preferences stay on disk.
		credentials().edit().remove("email").remove("password").commit();
	}

	public boolean isBookPurchased(String id) { return hasId(user.books, id); }
	public boolean isStoryPurchased(String id) { return hasId(user.stories, id); }

	/**
	 * Ids are compared as strings. buyBook stores int ids, which optString turns into decimal
	 * text, so 7 and "7" match.
	 */
	private static boolean hasId(JSONArray items, String id) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null && item.optString("id").equals(id))
				return true;
		}
		return false;
	}

	// Catalogue

	public void fetchBookLists(final DataFetchListener listener) {
		queue(get("/books", new JSONFetchListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// The caches are cleared only once an answer has arrived, so a failed fetch keeps
				// the old lists.
				bookLists.clear();
				rawBookLists.clear();
				// Each charset always gets all three keys, even when the answer lacks that
				// charset.
				for (String charset : new String[] {"tradition", "simple"}) {
					HashMap<String, ArrayList<JSONObject>> lists = new HashMap<String, ArrayList<JSONObject>>();
					JSONObject src = json.optJSONObject(charset);
					for (String key : new String[] {"free", "new", "old"}) {
						ArrayList<JSONObject> books = new ArrayList<JSONObject>(SyncBot.asList(src == null ? null : src.optJSONArray(key)));
						lists.put(key, books);
						rawBookLists.addAll(books);
					}
					bookLists.put(charset, lists);
				}
				// Asks the store again now that new SKUs are known.
				fetchStoreItems();
				succeed(listener);
			}

			@Override
			public void onFailed(String message) {
				fail(listener, message);
			}
		}));
	}

	/**
	 * Stories grouped by script, "Traditional" and "Simplified", each a list of story maps.
	 */
	public void fetchStoryLists(final DataFetchListener listener) {
		queue(get("/stories", new JSONFetchListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// Both groups exist even when empty, and a story whose charset is neither of them
				// is skipped.
				HashMap<String, Object> lists = new HashMap<String, Object>();
				lists.put("Traditional", new ArrayList<HashMap<String, Object>>());
				lists.put("Simplified", new ArrayList<HashMap<String, Object>>());
				for (JSONObject story : SyncBot.asList(json.optJSONArray("stories"))) {
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) lists.get(story.optString("charset"));
					if (list == null)
						continue;
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Each JSON field is copied into a map; fetchStoreItems reads app_id from
					// these maps.
					for (Iterator<String> keys = story.keys(); keys.hasNext();) {
						String key = keys.next();
						map.put(key, story.opt(key));
					}
					list.add(map);
				}
				storyLists = lists;
				fetchStoreItems();
				succeed(listener);
			}

			@Override
			public void onFailed(String message) {
				fail(listener, message);
			}
		}));
	}

	public void fetchNews(final DataFetchListener listener) {
		queue(get("/news", new JSONFetchListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// The list is replaced, not cleared, so a list handed out earlier by getNewsLists
				// keeps the old items.
				newsLists = new ArrayList<JSONObject>(SyncBot.asList(json.optJSONArray("news")));
				succeed(listener);
			}

			@Override
			public void onFailed(String message) {
				fail(listener, message);
			}
		}));
	}

	public void fetchBookInfo(Context ctx, int id, DataFetchListener listener) {
		// ctx is not used; books and stories differ only in their path.
		fetchInfo("/books/" + id, listener);
	}

	public void fetchStoryInfo(Context ctx, int id, DataFetchListener listener) {
		fetchInfo("/stories/" + id, listener);
	}

	private void fetchInfo(String path, final DataFetchListener listener) {
		queue(get(path, new JSONFetchListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// The previous details are overwritten; the purchase handler and the trial
				// download use whichever answer arrived last.
				bookInfo = json;
				succeed(listener);
			}

			@Override
			public void onFailed(String message) {
				fail(listener, message);
			}
		}));
	}

	// Account

	public void signInUser(final String email, final String password, final DataFetchListener listener) {
		JSONObject body = new JSONObject();
		try {
			body.put("email", email);
			body.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The credentials are stored only after the server has accepted them, in signedIn.
		queue(post("/signin", body, signedIn(email, password, listener)));
	}

	public void signUpUser(String name, final String email, final String password, String nationality, final DataFetchListener listener) {
		JSONObject body = new JSONObject();
		try {
			body.put("name", name);
			body.put("email", email);
			body.put("password", password);
			body.put("nationality", nationality);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		queue(post("/signup", body, signedIn(email, password, listener)));
	}

	/**
	 * Fills the user from the server's answer, keeps the credentials for the next start and has the
	 * changes queued while offline replayed once the word bank and scores fetched next are built, so
	 * that no queued change is both fetched and still queued.
	 */
	private JSONFetchListener signedIn(final String email, final String password, final DataFetchListener listener) {
		return new JSONFetchListener() {
			@Override
			public void onSuccess(JSONObject json) {
				token = json.optString("token");
				// optInt falls back to -1, which userSignedIn reads as signed out.
				user.memberId = json.optInt("member_id", -1);
				user.userName = json.optString("name");
				user.email = email;
				user.password = password;
				updateUser(json);
				// Stored so that needAutoSignIn can offer them on the next start.
				credentials().edit().putString("email", email).putString("password", password).commit();
				// Two answers are counted down through Fetched: those of getMemberWordbank and
				// getMemberScore. The second one replays the queued changes.
				answersBeforeReplay = 2;
				succeed(listener);
			}

			@Override
			public void onFailed(String message) {
				fail(listener, message);
			}
		};
	}

	private void updateUser(JSONObject json) {
		// When a field is missing, these defaults apply: type 1, model "-1", not expired, and no
		// view setting.
		user.type = json.optInt("type", 1);
		user.model = json.optString("model", "-1");
		user.expired = json.optBoolean("expired");
		user.viewSetting = json.optJSONObject("view_setting");
	}

	private SharedPreferences credentials() {
		return new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences("CredentialPersistence", Context.MODE_PRIVATE));
	}

	/**
	 * Opens the login screen: a modal on tablets, LoginActivity on phones.
	 */
	public static void presentLoginViewController(BaseActivity activity) {
		// R.bool.isTablet chooses the form from resources.
		if (activity.getResources().getBoolean(R.bool.isTablet)) {
			activity.presentModalFragment(NavigationFragment.newInstance(new LoginFragment()));
		} else {
			activity.startActivity(new Intent(activity, LoginActivity.class));
		}
	}

	/**
	 * Enters a school code; the server changes the user's type and model. A wrong or empty code
	 * fails with the server's message.
	 */
	public void useCode(String code, final DataFetchListener listener) {
		queue(memberPost("/code", body("code", code), new JSONFetchListener() {
			@Override
			public void onSuccess(JSONObject json) {
				// The answer carries the new type and model, and updateUser applies them before
				// the listener runs.
				updateUser(json);
				succeed(listener);
			}

			@Override
			public void onFailed(String message) {
				fail(listener, message);
			}
		}));
	}

	// Member data; each request is returned for the caller to queue.

	public JsonObjectRequest getMemberBook(final DataFetchListener listener) {
		// Uses Done, not Fetched, so the book list does not count toward the replay after sign-in.
		return memberGet("/books", "", new Done(listener) {
			@Override
			void apply(JSONObject json) {
				// array() turns a missing list into an empty one, so hasId can loop over it
				// without a null check.
				user.books = array(json, "books");
				user.stories = array(json, "stories");
			}
		});
	}

	public JsonObjectRequest getMemberWordbank(DataFetchListener listener) {
		return memberGet("/words", "", new Fetched(listener) {
			@Override
			void apply(JSONObject json) {
				user.words = array(json, "words");
			}
		});
	}

	public JsonObjectRequest getMemberScore(DataFetchListener listener) {
		return memberGet("/scores", "", new Fetched(listener) {
			@Override
			void apply(JSONObject json) {
				user.scores = array(json, "scores");
			}
		});
	}

	public JsonObjectRequest saveWord(String word, DataFetchListener listener) {
		// Only the server is told; the user's words array is not changed here.
		return memberPost("/words", body("contents", word), new Done(listener));
	}

	/**
	 * The server deletes by "id" when the word has one (words fetched from it), else by "contents"
	 * (words saved on this device).
	 */
	public JsonObjectRequest deleteWord(JSONObject word, DataFetchListener listener) {
		// The word object is sent as it is, so whatever fields it carries reach the server.
		return memberPost("/words/delete", word, new Done(listener));
	}

	public JsonObjectRequest saveScore(int score, int articleId, DataFetchListener listener) {
		// Starts the body with article_id and then adds score to it.
		JSONObject body = body("article_id", articleId);
		try {
			body.put("score", score);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return memberPost("/scores", body, new Done(listener));
	}

	public JsonObjectRequest buyBook(final String id, final boolean isStory, DataFetchListener listener) {
		JSONObject body = body("id", id);
		try {
			body.put("is_story", isStory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On success the bought item's id is stored in the user, as described below.
		return memberPost("/buy", body, new Done(listener) {
			@Override
			void apply(JSONObject json) {
				(isStory ? user.stories : user.books).put(body("id", json.optInt("bought")));
			}
		});
	}

	public JsonObjectRequest subscribe(int months, int version, DataFetchListener listener) {
		JSONObject body = body("months", months);
		try {
			body.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return memberPost("/subscribe", body, new Done(listener) {
			@Override
			void apply(JSONObject json) {
				// The answer's type, model and expiry replace the user's; the Amazon flow also
				// fetches the full user data afterwards.
				updateUser(json);
			}
		});
	}

	// Notes

	public void getMemberNotes(String articleId, String noteType, JSONFetchListener listener) {
		// The query starts with & because memberUrl already ends in ?token=.
		queue(memberGet("/notes", "&article_id=" + Uri.encode(articleId) + "&note_type=" + Uri.encode(noteType), listener));
	}

	public void getTeacherNotes(String teacherId, String articleId, String noteType, JSONFetchListener listener) {
		// A public request: no token is sent, and each value is URL-encoded.
		queue(get("/teacher/notes?teacher_id=" + Uri.encode(teacherId) + "&article_id=" + Uri.encode(articleId)
				+ "&note_type=" + Uri.encode(noteType), listener));
	}

	public void getNoteArticle(JSONFetchListener listener) {
		queue(memberGet("/note_articles", "", listener));
	}

	public void deleteNotes(String id, DataFetchListener listener) {
		// The id travels in the POST body, not in the URL.
		queue(memberPost("/notes/delete", body("id", id), new Done(listener)));
	}

	public void addNote(String articleId, String noteType, String noteText, String noteExplain, String colorCode, DataFetchListener listener) {
		JSONObject body = body("article_id", articleId);
		try {
			body.put("note_type", noteType);
			body.put("note_text", noteText);
			body.put("note_explain", noteExplain);
			body.put("color_code", colorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// All five fields go in one body; a null colorCode leaves the color_code key out of the
		// body.
		queue(memberPost("/notes", body, new Done(listener)));
	}

	// Content

	/**
	 * Adds the book to My Books and downloads its contents (downloadMediaData saves it in state 0).
	 */
	public void downloadBook(JSONObject book, Context ctx) {
		Book b = new Book();
		// The server's id becomes book_id and keys downloadQueue. The database row id is separate
		// and is assigned on save.
		b.book_id = book.optInt("id");
		b.isStory = book.optBoolean("isStory", false);
		b.charset = book.optString("charset");
		b.title_ch = book.optString("chinese_names");
		b.title_en = book.optString("english_names");
		b.introduction = book.optString("introductions");
		b.publishedDate = book.optString("chukan_date");
		downloadMediaData(b);
	}

	/**
	 * Downloads a My Books entry's articles, paragraphs, vocabularies and media (again, after a
	 * failure). Progress is broadcast as "Downlod_Progress_Updated"; the end as "Fetch_Book_Content"
	 * with the book in state 2, or state 1 when anything failed. A book saved in state 2 is also
	 * broadcast as "Reload_Database", for the shelves that show the database.
	 */
	public void downloadMediaData(final Book book) {
		final DownloadItem item = new DownloadItem();
		// Replaces any earlier item for this book, so a retry starts again from 0.
		downloadQueue.put(book.book_id, item);
		book.book_state = 0;
		// Saved in state 0 before the thread starts, so the book is in the database while it
		// downloads.
		book.save();
		// Built on the calling thread; the books or stories path follows isStory.
		final String contentUrl = serverUrl() + (book.isStory ? "/stories/" : "/books/") + book.book_id + "/content";
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject content = new JSONObject(new String(fetch(contentUrl), "UTF-8"));
					final JSONArray articles = content.optJSONArray("articles");
					ArrayList<String> images = new ArrayList<String>();
					ArrayList<String> audios = new ArrayList<String>();
					images.add(content.optString("image_name"));
					for (JSONObject a : SyncBot.asList(articles))
						addMedia(a, images, audios);
					// One step for the content JSON plus one per file. Example: a cover, 3 more
					// images and 4 audios give a total of 9, so the JSON step shows 11% and the
					// last file 100%.
					int total = images.size() + audios.size() + 1;
					int done = 1;
					progress(book.book_id, item, done * 100 / total);
					for (String name : images) {
						saveMedia(name, IMAGE_DIR);
						progress(book.book_id, item, ++done * 100 / total);
					}
					for (String name : audios) {
						saveMedia(name, AUDIO_DIR);
						progress(book.book_id, item, ++done * 100 / total);
					}
					// The database writes and the final broadcasts run on the main thread, and
					// only after every file was saved; one failed file skips them all.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							for (JSONObject a : SyncBot.asList(articles))
								storeArticle(a, book);
							for (JSONObject v : SyncBot.asList(content.optJSONArray("vocabularies"))) {
								Vocabulary vocabulary = new Vocabulary();
								vocabulary.book = book;
								vocabulary.content = v.optString("content");
								vocabulary.save();
							}
							book.imageName = content.optString("image_name");
							book.audioDuration = content.optInt("audio_duration");
							book.book_state = 2;
							book.save();
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("Reload_Database"));
							broadcastResult(book.book_id, true);
						}
					});
				} catch (Exception e) {
					// Any failure (network, JSON or file) marks the book as failed; files already
					// saved stay on disk.
					Log.d("chinesestory", "download of book " + book.book_id + " failed: " + e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// State 1 marks the book as failed; downloadMediaData can be called
							// again for it.
							book.book_state = 1;
							book.save();
							broadcastResult(book.book_id, false);
						}
					});
				}
			}
		}).start();
	}

	private void progress(final int bookId, final DownloadItem item, final int percent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Written on the main thread, where the screens read getDownloadQueue.
				item.progress = percent;
				Intent intent = new Intent("Downlod_Progress_Updated");
				intent.putExtra("bookId", bookId);
				intent.putExtra("success", true);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		});
	}

	private void broadcastResult(int bookId, boolean success) {
		if (!success) {
			// A failure also goes out as a progress update with success false, for screens that
			// listen only to progress.
			Intent intent = new Intent("Downlod_Progress_Updated");
			intent.putExtra("bookId", bookId);
			intent.putExtra("success", false);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
		Intent intent = new Intent("Fetch_Book_Content");
		intent.putExtra("bookId", bookId);
		intent.putExtra("success", success);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public void deleteBook(Context ctx, Book book) {
		// Articles and paragraphs are found by the database row id of the book or article, not by
		// the server's ids.
		for (Article a : Article.find(Article.class, "book=?", book.getId() + "")) {
			for (Paragraph p : Paragraph.find(Paragraph.class, "article=?", a.getId() + "")) {
				deleteFile(IMAGE_DIR, p.image_name);
				deleteFile(AUDIO_DIR, p.audio_name);
				p.delete();
			}
			deleteFile(IMAGE_DIR, a.image_name);
			deleteFile(IMAGE_DIR, a.grammar_pic);
			deleteFile(AUDIO_DIR, a.audio_name);
			a.delete();
		}
		Vocabulary.deleteAll(Vocabulary.class, "book=?", book.getId() + "");
		deleteFile(IMAGE_DIR, book.imageName);
		book.delete();
		// downloadQueue is keyed by the server's book_id.
		downloadQueue.remove(book.book_id);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("Reload_Database"));
	}

	private static void deleteFile(String dir, String name) {
		// Null or empty names, as stored for items without a picture or audio, are skipped.
		if (name != null && name.length() > 0)
			new File(dir, name).delete();
	}

	/**
	 * Stores the free article of getBookInfo() with its paragraphs and media, without a book, so the
	 * reader finds it by ARTICLEID.
	 */
	public void downloadTrialArticle(Context ctx, final DataFetchListener listener) {
		JSONObject trial = null;
		// The first article with freeing equal to 1 is the trial; if no book was fetched, the list
		// is empty.
		for (JSONObject a : SyncBot.asList(bookInfo == null ? null : bookInfo.optJSONArray("articles"))) {
			if (a.optInt("freeing") == 1) {
				trial = a;
				break;
			}
		}
		if (trial == null) {
			// Fails at once, on the calling thread, without starting a download.
			fail(listener, "This book has no free article.");
			return;
		}
		final String articleUrl = serverUrl() + "/articles/" + trial.optInt("id");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject article = new JSONObject(new String(fetch(articleUrl), "UTF-8"));
					ArrayList<String> images = new ArrayList<String>();
					ArrayList<String> audios = new ArrayList<String>();
					addMedia(article, images, audios);
					for (String name : images)
						saveMedia(name, IMAGE_DIR);
					for (String name : audios)
						saveMedia(name, AUDIO_DIR);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							storeArticle(article, null);
							succeed(listener);
						}
					});
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Every failure, including a parse error, is reported as the
							// connection message.
							fail(listener, CONNECTION_FAILED);
						}
					});
				}
			}
		}).start();
	}

	private static void addMedia(JSONObject article, List<String> images, List<String> audios) {
		// Together with the lines below, collects the article's picture, grammar picture and
		// audio, then one picture and one audio per paragraph.
		images.add(article.optString("image_name"));
		images.add(article.optString("grammar_pic"));
		audios.add(article.optString("audio_name"));
		for (JSONObject p : SyncBot.asList(article.optJSONArray("paragraphs"))) {
			images.add(p.optString("image_name"));
			audios.add(p.optString("audio_name"));
		}
		// Not every article and paragraph has a picture.
		while (images.remove(""));
		while (audios.remove(""));
	}

	/**
	 * Paragraphs are stored in the order received (last first), as the screens read them reversed.
	 */
	private void storeArticle(JSONObject json, Book book) {
		Article article = new Article();
		article.book = book;
		article.article_id = json.optInt("id");
		// -1 marks an article that has no score yet.
		article.score = -1;
		article.title_ch = json.optString("chinese_names");
		article.title_en = json.optString("english_names");
		article.image_name = json.optString("image_name");
		article.audio_name = json.optString("audio_name");
		article.grammar = json.optString("grammar");
		article.grammar_pic = json.optString("grammar_pic");
		article.grammar_sentence = json.optString("grammar_sentence");
		article.quiz = json.optString("quiz");
		article.save();
		for (JSONObject p : SyncBot.asList(json.optJSONArray("paragraphs"))) {
			Paragraph paragraph = new Paragraph();
			paragraph.article = article;
			paragraph.contents = p.optString("contents");
			paragraph.eng_contents = p.optString("eng_contents");
			paragraph.pinyin_contents = p.optString("pinyin_contents");
			paragraph.more = p.optString("more");
			paragraph.image_name = p.optString("image_name");
			paragraph.audio_name = p.optString("audio_name");
			paragraph.save();
		}
	}

	private void saveMedia(String name, String dir) throws IOException {
		byte[] bytes = fetch(serverUrl() + "/media/" + Uri.encode(name));
		File file = new File(dir, name);
		// The bytes go to a .part file that is then renamed, so a download cut off midway never
		// leaves a file under the real name.
		File part = new File(dir, name + ".part");
		FileOutputStream out = new FileOutputStream(part);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		// A failed rename throws, which fails the whole download in the caller.
		if (!part.renameTo(file))
			throw new IOException("cannot write " + file);
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Allows ten seconds for connecting and ten for each read.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			// Any status other than 200 throws, and the caller then marks its whole download as
			// failed.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(url + " answered " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole answer is buffered in memory before it is returned or written.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	// Requests

	private String serverUrl() {
		Bundle metaData = mContext.getApplicationInfo().metaData;
		// Read from the application's meta-data on every call.
		return metaData == null ? null : metaData.getString("content_server");
	}

	void queue(Request<?> request) {
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(mContext);
		mRequestQueue.add(request);
	}

	private JsonObjectRequest get(String path, JSONFetchListener listener) {
		return request(Request.Method.GET, serverUrl() + path, null, listener);
	}

	private JsonObjectRequest post(String path, JSONObject body, JSONFetchListener listener) {
		return request(Request.Method.POST, serverUrl() + path, body, listener);
	}

	private JsonObjectRequest memberGet(String path, String query, JSONFetchListener listener) {
		return request(Request.Method.GET, memberUrl(path) + query, null, listener);
	}

	private JsonObjectRequest memberPost(String path, JSONObject body, JSONFetchListener listener) {
		return request(Request.Method.POST, memberUrl(path), body, listener);
	}

	private String memberUrl(String path) {
		// The token is URL-encoded into the query string; when signed out it is empty.
		return serverUrl() + "/member" + path + "?token=" + Uri.encode(token == null ? "" : token);
	}

	private JsonObjectRequest request(int method, String url, JSONObject body, final JSONFetchListener listener) {
		JsonObjectRequest request = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listener.onSuccess(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onFailed(errorMessage(error));
			}
		});
		// Answers are never cached, so each fetch reaches the server.
		request.setShouldCache(false);
		return request;
	}

	/**
	 * The server's own message ({"error": ...}) when it answered, else the connection message.
	 */
	private static String errorMessage(VolleyError error) {
		if (error.networkResponse != null && error.networkResponse.data != null) {
			try {
				// Example: an answer body of {"error":"Invalid code"} gives Invalid code, while a
				// body that is not JSON falls through to the connection message.
				String message = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("error");
				if (message.length() > 0)
					return message;
			} catch (Exception e) {
				// not a JSON answer
			}
		}
		return CONNECTION_FAILED;
	}

	/**
	 * Adapts a DataFetchListener (may be null) to a JSON answer, after apply() stored what it needs.
	 */
	private static class Done implements JSONFetchListener {
		/**
		 * May be null; succeed and fail then do nothing.
		 */
		private DataFetchListener listener;

		Done(DataFetchListener listener) {
			this.listener = listener;
		}

		/**
		 * Stores nothing by default; subclasses override this to copy fields into the user.
		 */
		void apply(JSONObject json) {
		}

		@Override
		public void onSuccess(JSONObject json) {
			// apply runs first, so the user is already updated when the listener is called.
			apply(json);
			succeed(listener);
		}

		@Override
		public void onFailed(String message) {
			fail(listener, message);
		}
	}

	/**
	 * The word bank's or the scores' answer: once both are built after a sign-in, the changes queued
	 * offline are replayed.
	 */
	private abstract class Fetched extends Done {
		Fetched(DataFetchListener listener) {
			super(listener);
		}

		@Override
		public void onSuccess(JSONObject json) {
			super.onSuccess(json);
			// Only successful answers count down. The count is set to 2 at sign-in; when it hits 0
			// SyncBot.syncCache runs once, and answers that come with the count at 0 never replay.
			if (answersBeforeReplay > 0 && --answersBeforeReplay == 0)
				SyncBot.syncCache(mContext);
		}
	}

	private static void succeed(DataFetchListener listener) {
		if (listener != null)
			listener.onSuccess();
	}

	private static void fail(DataFetchListener listener, String message) {
		if (listener != null)
			listener.onFailed(message);
	}

	private static JSONArray array(JSONObject json, String key) {
		JSONArray array = json.optJSONArray(key);
		// A missing array becomes an empty one, so the loops over it need no null check.
		return array == null ? new JSONArray() : array;
	}

	private static JSONObject body(String key, Object value) {
		JSONObject body = new JSONObject();
		try {
			// JSONObject.put throws only for invalid values such as NaN; the exception is logged,
			// and the key is left out.
			body.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}
}
