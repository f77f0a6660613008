/*
 * ORMLite entity for the posts table, holding a post's restaurant, food, comments, photos,
 * reactions, score, place and owner. Each list field is saved as one serialized column. The post
 * keeps both a plain id column and a generated local key.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName="posts")
public class Post implements Serializable{
	@DatabaseField
	public String phone;		
	@DatabaseField
	public String nickname;
	@DatabaseField
	public String restaurantName;
	@DatabaseField
	public String citycode;
	@DatabaseField
	public String foodName;
	@DatabaseField
	public String ownerComment;	
	
	@DatabaseField
	public String remark;
	
	/**
	 * Each of these five lists is written as a single serialized blob. Photo, Want, Ate, Social
	 * and Comment must stay Serializable, and the list contents can't be queried in SQL.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public ArrayList<Photo> images=new ArrayList<Photo>();
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public ArrayList<Want> wants=new ArrayList<Want>();
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public ArrayList<Ate> ates=new ArrayList<Ate>();
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public ArrayList<Social> socials=new ArrayList<Social>();
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public ArrayList<Comment> comments=new ArrayList<Comment>();
	
	
	@DatabaseField
	public Integer createdUserId;
	@DatabaseField
	public String createdUserAvatar;
	
	@DatabaseField
	public Long time;
	
	@DatabaseField
	public Float score;
	
	@DatabaseField
	public Integer scoreCount;
	
	@DatabaseField
	public String address;
	@DatabaseField
	public String businesscard;
	
	/**
	 * A plain column that may be null; the row's key is localId, which is generated on insert.
	 */
	@DatabaseField
	public Integer id;
	
	@DatabaseField(generatedId = true)
	public Integer localId;	// 本地 Post ID
	
	
	
	@DatabaseField
	public Integer circleId;
	
	@DatabaseField
	public String avatar;
	
	@DatabaseField
	public Integer uid;
	
	@DatabaseField
	public String namecardImage;
	
	@DatabaseField
	public Double lng;
	
	@DatabaseField
	public Double lat;
	
	@DatabaseField
	public Integer type;
	
	@DatabaseField
	public String poiId;
	
	/**
	 * With these defaults, a freshly built instance reads as not locally created and already
	 * uploaded unless the fields are set.
	 */
	@DatabaseField
	public Boolean isLocalCreated = false;
	
	@DatabaseField
	public Boolean uploaded = true;
	
	@DatabaseField
	public Boolean wanted = false;
	
	@DatabaseField
	public Boolean ate = false;
	
	/**
	 * Counts start at 0 rather than null, so they can be unboxed without a check.
	 */
	@DatabaseField
	public Integer wantCount = 0;
	
	@DatabaseField
	public Integer ateCount = 0;
	
	@DatabaseField
	public Integer postId = null;
	
	@DatabaseField
	public Integer item_id = null;
	
	@DatabaseField
	public String shareId = null;
}
