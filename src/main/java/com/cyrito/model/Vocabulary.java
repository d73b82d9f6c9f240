/*
 * Sugar ORM record storing vocabulary text attached to one Book.
 */
package com.cyrito.model;

import com.orm.SugarRecord;

public class Vocabulary extends SugarRecord<Vocabulary> {
    public Book book;
    public String content;
}
