/*
 * ORMLite entity for the messages table, holding a raw JSON payload with its time and three
 * separate read flags, each starting false, under a generated id.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="messages")
public class Message implements Serializable {
	@DatabaseField(generatedId = true)
	public Integer id;
	@DatabaseField
	public Long time;
	@DatabaseField
	public String json;
	@DatabaseField
	public Boolean isFriendRead = false;
	@DatabaseField
	public Boolean isRecommendRead = false;
	@DatabaseField
	public Boolean isMessageBoxRead = false;
}
