/*
 * ORMLite entity for the history table. Each row is one event tied to a card, with actor, time,
 * image, comment, type, parent and post details, and rows sort by time.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="history")
public class History implements Serializable,Comparable<History>{
	@DatabaseField(generatedId = true)
	public Integer id;
	@DatabaseField
	public Integer uid;
	@DatabaseField
	public String nickname;
	@DatabaseField
	public String avatar;
	@DatabaseField
	public Long time;
	@DatabaseField
	public Integer cardId;
	@DatabaseField
	public String image;
	@DatabaseField
	public String comment;
	@DatabaseField
	public Integer type;
	@DatabaseField
	public String parentNickname;
	@DatabaseField
	public Integer parentId;
	@DatabaseField
	public Long postTime;
	@DatabaseField
	public Long sourcePostTime;
	@DatabaseField
	public Integer postUserId =0;
	
	// newest first
	public int compareTo(History other) { 
		// Comparing other before this puts larger times first, so with times 5 and 9 the 9 entry
		// sorts ahead. A null time on either side throws NullPointerException on unboxing.
		return Long.compare(other.time, this.time); 
	}

}
