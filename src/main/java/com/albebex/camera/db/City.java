/*
 * ORMLite entity for the city table, holding each city's name, code, pinyin and an int type.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="city")
public class City {
	@DatabaseField
	public String city_name;
	
	@DatabaseField
	public String city_code;
	@DatabaseField
	public String city_pinyin;
	
	@DatabaseField
	public int type;
}
