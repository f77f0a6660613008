/*
 * A fragment base that creates an AQuery on the hosting activity in onCreate. It reports page
 * start and end to MobclickAgent in onResume and onPause. The page is keyed by the runtime class
 * name, so each subclass is reported on its own.
 */
package com.pelrinor.util;

import android.os.Bundle;

import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the main fragments: BaseFragment's shared state with an aQuery on the activity, and
 * page start and end reported to analytics as _AbstractActivity does.
 */
public class UmengFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs after the fragment is attached, so getActivity is set here; the inherited
		// aQuery is replaced on each creation.
		aQuery = new AQuery(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
}
