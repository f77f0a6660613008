/*
 * Serializable user entry with a remark, kept in Post's socials list.
 */
package com.albebex.camera.db;

import java.io.Serializable;

public class Social  implements Serializable{
	public Integer id;		
	public String nickname;
	public String avatar;
	public String remark;
}
