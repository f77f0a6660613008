// Stand-in for the WeChat SDK: a request to or from WeChat.
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
	public String transaction, openId;
}
