/*
 * ORMLite entity for the draft table, holding a pending entry's shop, place, time settings,
 * business card, owner comment and share flag.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="draft")
public class Draft {
	/**
	 * id is set by the caller, not generated, so saving two drafts with the same id targets one
	 * row.
	 */
	@DatabaseField(id = true)
	public int id ;
	@DatabaseField
	public String poiId;
	@DatabaseField
	public String shopname,address;
	@DatabaseField
	public String shoptel;
	@DatabaseField
	public long time;
	@DatabaseField
	public boolean isRestaurant=false;
	/**
	 * Both start at -1, as timetype does, so unset values read as -1 rather than 0.
	 */
	@DatabaseField
	public double lat=-1,lng=-1;
	@DatabaseField
	public int timetype=-1;
	@DatabaseField
	public String city=null;
	@DatabaseField
	public String cityadcode=null;
	@DatabaseField
	public String businesscard;
	@DatabaseField
	public String ownercomment = "";
	@DatabaseField
	public boolean isLocationed;
	@DatabaseField
	public boolean isShare;
}
