/*
 * Sugar ORM record for one article: its owning Book, Chinese and English titles, media file names,
 * grammar and quiz text.
 */
package com.cyrito.model;

import com.orm.SugarRecord;

public class Article extends SugarRecord<Article> {
    public Book book;

    public String grammar, quiz;

    public float score;
    public int article_id;
    public String audio_name;
    public String image_name;
    public String title_ch;
    public String title_en;
    public String grammar_pic;
    public String grammar_sentence;

    public Article(){

    }
}
