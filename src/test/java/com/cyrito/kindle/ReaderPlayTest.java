package com.cyrito.kindle;

import static com.cyrito.kindle.ReaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.cyrito.model.Paragraph;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The beginner build (grade 4): one article a page, and picture-book pages per paragraph. */
@Config(shadows = ShadowRecordingWebView.class)
public class ReaderPlayTest extends ServerTest {

	private ReaderActivity reader;

	/** Opens the first article of book 101 and switches its page to the picture book. */
	private void openPictureBook() throws Exception {
		reader = openFromList(ContentManagerTest.downloaded(101), 0);
		assertEquals(1, reader.mPagerAdapter.getCount());
		WebView page = page(reader);
		assertTrue(finishLoading(page).contains("javascript:addParagraph(1,'小鳥在唱歌。'"));
		follow(page, "picturebook://");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String showPage(int index) {
		reader.mViewPager.setCurrentItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		return finishLoading(page(reader));
	}

	@Test
	public void pictureBookHasAPagePerParagraph() throws Exception {
		openPictureBook();
		assertEquals(2, reader.mPagerAdapter.getCount());
		// the first paragraph has no picture of its own: the article's is shown
		String first = showPage(0);
		assertTrue(first, first.contains("javascript:addPhoto('" + ContentManager.IMAGE_DIR + "/a1011.png',true)"));
		assertTrue(first, first.contains("javascript:addParagraph(0,'春天來了，花開了。'"));
		String second = showPage(1);
		assertTrue(second, second.contains("javascript:addPhoto('" + ContentManager.IMAGE_DIR + "/p1011_1.png',true)"));
		assertTrue(second, second.contains("javascript:addParagraph(0,'小鳥在唱歌。'"));
		assertFalse(second, second.contains("春天來了"));

		// the page sends its one paragraph as 0; the related entries are the shown paragraph's
		WebView page = page(reader);
		follow(page, "define://0/#" + encode("小鳥||xiǎoniǎo||little bird"));
		assertEquals("javascript:showDefine('小鳥||xiǎoniǎo||little bird',false,'小鳥||xiǎoniǎo||little bird')", shadowOf(page).getLastLoadedUrl());

		follow(page, "textonly://");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, reader.mPagerAdapter.getCount());
		// the picture book's second page is gone with its page
		assertNull(reader.mPagerAdapter.getFragment(1));
	}

	@Test
	public void thePlayerOpensBeforeThePageHasLoadedAndTheReaderComesBackToThePage() throws Exception {
		openPictureBook();
		reader.mViewPager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		reader.togglePlayer(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(reader).playerIsShown);
		leaveAndReturn(reader);
		assertEquals(1, reader.mViewPager.getCurrentItem());
	}

	@Test
	public void aPageWithoutPictureShowsTheNearestEarlierParagraphsPicture() throws Exception {
		openPictureBook();
		// move the picture from the second paragraph to the first
		List<Paragraph> paragraphs = Lists.reverse(Paragraph.find(Paragraph.class, "article=?", current(reader).getArguments().getLong("article_id") + ""));
		paragraphs.get(0).image_name = paragraphs.get(1).image_name;
		paragraphs.get(0).save();
		paragraphs.get(1).image_name = "";
		paragraphs.get(1).save();
		assertTrue(showPage(1).contains("javascript:addPhoto('" + ContentManager.IMAGE_DIR + "/p1011_1.png',true)"));
	}
}
