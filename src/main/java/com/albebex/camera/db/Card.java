/*
 * ORMLite entity for the cards table, holding a card's restaurant and food names, remark, photos,
 * time, type and owner details.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName="cards")
public class Card implements Serializable{
	@DatabaseField
	public String restaurantName;
	@DatabaseField
	public String foodName;
	@DatabaseField
	public String remark;
	/**
	 * Stored as one serialized column, so Photo must stay Serializable and the photos can't be
	 * queried in SQL.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public ArrayList<Photo> images=new ArrayList<Photo>();
	@DatabaseField
	public Long time;
	@DatabaseField
	public Integer id;
	@DatabaseField
	public Integer type;
	
	@DatabaseField
	public String avatar;
	@DatabaseField
	public String nickname;
	
	@DatabaseField
	public Integer uid;
	@DatabaseField
	public String ownerComment;	
	
	@DatabaseField
	public String namecardImage;	
}
