/*
 * ORMLite entity for the friends table, linking an owner id to a user id with pinyin name, phone,
 * nickname, remark, note and avatar.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// 本地 Database 存储列表

@DatabaseTable(tableName="friends")
public class Friend {
	/**
	 * Generated on insert, so rows are told apart by _id rather than by ownerid or userid.
	 */
	@DatabaseField(generatedId = true)
	public int _id;
	@DatabaseField
	public  int ownerid;

	@DatabaseField
	public  int userid;

	@DatabaseField
	public String namepinyin;

	@DatabaseField
	public String phone;

	@DatabaseField
	public String nickname;

	@DatabaseField
	public String remark;

	@DatabaseField
	public String note;

	@DatabaseField
	public String avatar;

}
