/*
 * Sugar ORM record for one Article paragraph: its text, English and pinyin versions, and media
 * file names.
 */
package com.cyrito.model;

import com.orm.SugarRecord;

public class Paragraph extends SugarRecord<Paragraph> {

    public String more;

    public String contents;
    public String eng_contents;
    public String pinyin_contents;
    public String audio_name;
    public String image_name;

    public Article article;

    public Paragraph(){

    }
}
