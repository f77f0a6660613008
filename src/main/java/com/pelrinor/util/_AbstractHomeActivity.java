package com.pelrinor.util;

/**
 * Base of the screens that lead back home (ShareWechatActivity): the same preferences, analytics,
 * user restore and cQuery as _AbstractActivity.
 */
public class _AbstractHomeActivity extends _AbstractActivity {
}
