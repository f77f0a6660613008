/*
 * ORMLite entity for the pending_friends table, holding a user's phone, nickname, avatar and
 * pinyin tied to an owner and a request id.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="pending_friends")
public class PendingFriend implements Serializable {
	@DatabaseField
	public String phone;
	@DatabaseField
	public String nickname;
	@DatabaseField
	public String avatar;
	@DatabaseField
	public Integer uid;
	/**
	 * The primary key is set by the caller, not generated, and is separate from uid and reqId.
	 */
	@DatabaseField(id=true)
	public Integer id;
	@DatabaseField
	public String pinyin;
	@DatabaseField
	public Integer ownerId;
	@DatabaseField
	public Integer reqId;
}
