/*
 * ORMLite entity for the recommend_friends table, holding a user's phone, nickname, avatar and uid
 * for an owner, with a requested flag that starts false.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="recommend_friends")
public class RecommendFriend implements Serializable {
	@DatabaseField
	public String phone;
	@DatabaseField
	public String nickname;
	@DatabaseField
	public String avatar;
	@DatabaseField
	public Integer uid;
	@DatabaseField
	public Integer ownerId;
	@DatabaseField
	public Boolean requested = false;
}
