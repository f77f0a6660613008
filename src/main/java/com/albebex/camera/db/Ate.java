/*
 * Serializable id, nickname and avatar entry kept in Post's ates list.
 */
package com.albebex.camera.db;

import java.io.Serializable;

public class Ate implements Serializable{
	public Integer id;		
	public String nickname;
	public String avatar;
}
