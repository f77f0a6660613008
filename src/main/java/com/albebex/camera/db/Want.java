/*
 * Serializable id, nickname and avatar entry kept in Post's wants list.
 */
package com.albebex.camera.db;

import java.io.Serializable;

public class Want  implements Serializable{
	public Integer id;		
	public String nickname;
	public String avatar;
}
