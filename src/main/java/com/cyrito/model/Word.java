/*
 * Sugar ORM record with a single free-form string field, data.
 */
package com.cyrito.model;

import com.orm.SugarRecord;

public class Word extends SugarRecord<Word> {

    public String data;

}
