/*
 * ORMLite entity for the draftimage table: one image with its edited and original pictures, page
 * and icon. Rows get generated ids and start selected.
 */
package com.albebex.camera.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="draftimage")
public class DraftImage {
	@DatabaseField(generatedId = true)
	public int id ;
	@DatabaseField
	public int icon;
	@DatabaseField
	public int page;
	@DatabaseField
	public String url;
	@DatabaseField
	public String name= "";
	@DatabaseField
	public String editpic;
	@DatabaseField
	public String originpic;
	@DatabaseField
	public boolean isSel=true;
}
