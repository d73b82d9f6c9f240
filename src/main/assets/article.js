// The reader page (article.html, article_iPad.html). ReaderContentFragment fills it through
// javascript: calls and handles the links it raises:
//   define://<paragraph index>/#<word entry>     a word in a paragraph was tapped
//   addtowordbank://<paragraph index>/#<word entry>
//   voc://more-&-<entry>-&-<entry>...            the related entries of the word shown
//   grammar://  quiz://  notes://  textonly://  picturebook://   (links in the page)
// A word entry is "title||field||field..." (for example "你好||nǐ hǎo||hello"). In a paragraph's
// Chinese text a word is marked as <span class="word" data-word="ENTRY">text</span>.

// The word whose popover is shown (a jQuery object): the reader reaches its add button as
// poptip.data('popover').tip().find('#add_btn').
var poptip = null;
var tappedWord = null;
var fontSizes = ['100%', '125%', '150%'];
var fontSizeIndex = 0;

function escapeHtml(s) {
	return $('<div>').text(s).html();
}

function addPhoto(path, isWideScreen) {
	$('#photo').attr('src', path).toggleClass('wide', isWideScreen === true).show();
}

function addTitle(title) {
	$('#title').text(title);
}

function addParagraph(index, contents, english, pinyin) {
	var p = $('<div class="paragraph">').attr('data-index', index);
	$('<div class="lang-zh">').html(contents).appendTo(p);
	$('<div class="lang-en">').html(english).appendTo(p);
	$('<div class="lang-pinyin">').html(pinyin).appendTo(p);
	p.appendTo('#article');
}

// lang is "en", "" (Chinese) or "pinyin".
function showLang(lang) {
	$('.lang-' + (lang || 'zh')).show();
}

function hideLang(lang) {
	$('.lang-' + (lang || 'zh')).hide();
}

function changeFontSize() {
	fontSizeIndex = (fontSizeIndex + 1) % fontSizes.length;
	$('#article').css('font-size', fontSizes[fontSizeIndex]);
}

// The reader's answer to define://: the tapped word's entry, whether it is in the word bank
// already, and the paragraph's entries with the same title joined by "-&-".
function showDefine(wordInfo, hasWord, moreData) {
	if (poptip) {
		poptip.popover('destroy');
	}
	var fields = wordInfo.split('||');
	var content = '';
	for (var i = 1; i < fields.length; i++) {
		if ($.trim(fields[i]) !== '') {
			content += '<div>' + escapeHtml(fields[i]) + '</div>';
		}
	}
	var index = tappedWord ? tappedWord.closest('.paragraph').attr('data-index') : 0;
	content += '<a id="add_btn" class="btn btn-small btn-primary" data-href="addtowordbank://'
		+ index + '/#' + escapeHtml(encodeURIComponent(wordInfo)) + '">Add to word bank</a>';
	if (moreData !== '') {
		var more = moreData.split('-&-');
		var href = 'voc://more';
		for (var j = 0; j < more.length; j++) {
			href += '-&-' + encodeURIComponent(more[j]);
		}
		content += ' <a id="more_btn" class="btn btn-small" data-href="' + escapeHtml(href) + '">More</a>';
	}
	poptip = tappedWord || $('#title');
	poptip.popover({
		html: true,
		trigger: 'manual',
		placement: 'bottom',
		container: 'body',
		animation: false,
		title: escapeHtml(fields[0]),
		content: content
	});
	poptip.popover('show');
	if (hasWord) {
		poptip.data('popover').tip().find('#add_btn').hide();
	}
}

$(document).on('click', '.word', function (e) {
	e.stopPropagation();
	tappedWord = $(this);
	var index = tappedWord.closest('.paragraph').attr('data-index');
	window.location = 'define://' + index + '/#' + encodeURIComponent(tappedWord.attr('data-word'));
});

$(document).on('click', '#add_btn', function (e) {
	e.stopPropagation();
	$(this).hide();
	window.location = $(this).attr('data-href');
});

$(document).on('click', '#more_btn', function (e) {
	e.stopPropagation();
	window.location = $(this).attr('data-href');
});

$(document).on('click', function (e) {
	if (poptip && $(e.target).closest('.popover').length === 0) {
		poptip.popover('hide');
	}
});
