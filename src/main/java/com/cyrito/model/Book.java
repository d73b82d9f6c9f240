/*
 * Sugar ORM record holding one book's metadata; Article and Vocabulary records point to it through
 * their book field.
 */
package com.cyrito.model;

import com.orm.SugarRecord;

public class Book extends SugarRecord<Book> {
    //book state
    public int book_id;
    public int book_state;

    public boolean isStory;

    public float score;
    public String charset;
    public int audioDuration;
    public String title_ch;
    public String title_en;
    public String imageName;
    public String introduction;
    public String publishedDate;
}
