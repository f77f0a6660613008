// Stand-in for the WeChat SDK: a response from WeChat; its type tells what it answers
// (1 = sign-in, 2 = message sent).
package com.tencent.mm.sdk.modelbase;

/**
 * Unlike the WeChat SDK's BaseResp, this has no errCode or errStr.
 */
public abstract class BaseResp {
	public abstract int getType();
}
