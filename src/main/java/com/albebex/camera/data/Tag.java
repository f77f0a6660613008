/*
 * Serializable pair of a card id and a text description.
 */
package com.albebex.camera.data;

import java.io.Serializable;

public class Tag implements Serializable{
	public int cardId;
	public String desc;
}
