/*
 * ORMLite entity for the contacts table, holding a contact's phone, names, avatar and owner, with
 * four status flags that start false.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="contacts")
public class Contact implements Serializable {
	@DatabaseField
	public String phone;
	@DatabaseField
	public String nickname;
	@DatabaseField
	public String avatar;
	
	@DatabaseField
	public Integer userid;

	@DatabaseField
	public String contact_name;

	@DatabaseField
	public Integer ownerid;
	
	@DatabaseField
	public Boolean uploaded=false;
	
	@DatabaseField
	public Boolean added=false;
	
	@DatabaseField
	public Boolean requested = false;
	
	/**
	 * uid is the generated primary key, filled in by ORMLite on create; userid is a separate plain
	 * column.
	 */
	@DatabaseField(generatedId = true)
	public Integer uid;
	
	@DatabaseField
	public Boolean invited =false;
	
}
