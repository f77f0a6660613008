/*
 * Lets the user search restaurants by keyword and keeps recent keywords, newest first, as one
 * comma-separated string under "keyword_history" in shared preferences. A keyboard search or a tap
 * on a history row moves that keyword to the front, then opens RestSearchResultActivity with
 * request code 107. onResume re-reads the string and rebuilds the list, so reordering done before
 * leaving shows on return. A 208 result for that request brings up a not-found popup.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchRestActivity extends _AbstractActivity{
	/**
	 * Scratch list that each row click clears and refills to rebuild the history order.
	 */
	private List<String> wordlist=new ArrayList<String>();
	private KeywordAdapter keywordAdapter;
	private ListView keywordList;
	/**
	 * Set in onResume and read by the adapter. Row clicks rewrite preferences but not this array,
	 * so it changes only on the next resume. With no history, the split gives one empty string, so
	 * the list shows one row.
	 */
	public String[] keywords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rest_search);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		init();
	}


	/**
	 * Hooks the keyboard search action: a non-empty query updates the history and starts the
	 * search.
	 */
	private void init(){
		
		cQuery.id(R.id.edSearch).getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Other actions return false, so default handling still runs. The search action is
				// consumed even when the box is empty; then nothing is stored or started.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (cQuery.id(R.id.edSearch).getText().length() > 0) {
						// The first keyword is stored alone with no comma; later ones go through
						// sortKeyWords.
						if (sharedPreferences.getString("keyword_history", "").equals("")) {
							sharedPreferences.edit().putString("keyword_history", cQuery.id(R.id.edSearch).getText().toString() ).commit();
						} else {
							sortKeyWords();
						}

						startActivityForResult(new Intent(SearchRestActivity.this, RestSearchResultActivity.class).putExtra("keyword",
								cQuery.id(R.id.edSearch).getText().toString()), 107);
					}

					handled = true;

				}
				return handled;
			}
		});
	}
	@Override
	protected void onResume() {
		keywords = sharedPreferences.getString("keyword_history", "").split(",");
		Log.i(getClass().getName(), "keyword size is ＝ " + keywords.length);
		Log.i(getLocalClassName(), "keywords count " + keywords.length);
		keywordAdapter = new KeywordAdapter();
		keywordList = (ListView) cQuery.id(R.id.keywordHistory_list).getView();
		keywordList.setAdapter(keywordAdapter);
		super.onResume();
	}
	
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 208 for request 107 shows the popup, and its button just closes it.
		if(requestCode==107&&resultCode==208){
			new CustomPopupDialog(this).setContent("没有找到餐厅，试试其他吧！")
			.setFirstButton(R.string.text_yes, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					}
			}).show();
			
			
			
		}
		
	}
	
	
	
	
	
	/**
	 * Puts the typed keyword at the front of the stored history and keeps at most five. Example:
	 * "a,b,c,d,e" plus new "f" keeps the first four and stores "f,a,b,c,d"; "a,b" plus "f" becomes
	 * "f,a,b".
	 */
	private void sortKeyWords() {
		String olderWords = "";
		String[] words = sharedPreferences.getString("keyword_history", "").split(",");
		boolean wordExists = false;
		int keyindex = -1;
		// There is no break, so with duplicate entries keyindex ends at the last match.
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals(cQuery.id(R.id.edSearch).getText().toString())) {
				wordExists = true;
				keyindex = i;

			}
		}
		if (!wordExists) {
			if (words.length == 5) {

				for (int i = 0; i < 4; i++) {
					if (i == 3) {
						olderWords = olderWords + words[i];
					} else {
						olderWords = olderWords + words[i] + ",";
					}

				}
				sharedPreferences.edit().putString("keyword_history", cQuery.id(R.id.edSearch).getText().toString() + "," + olderWords).commit();
			} else if (words.length < 5) {

				sharedPreferences.edit().putString("keyword_history", cQuery.id(R.id.edSearch).getText().toString() + "," + sharedPreferences.getString("keyword_history", "")).commit();
			}
		} else {
			String history = sharedPreferences.getString("keyword_history", "");
			// A keyword already at index 0 is first, so nothing is written.
			if (keyindex != -1 && keyindex != 0) {
				// The last entry has no trailing comma, so it is cut off with its leading comma instead.
				// Only the whole entry goes, so entries that contain it stay as they are.
				if (keyindex == words.length - 1) {
					history = history.substring(0, history.lastIndexOf("," + words[keyindex]));
					history = words[keyindex] + "," + history;
				} else {
					// The added leading comma lets replace match only a whole middle entry.
					// Example: "a,b,c" with "b" gives ",a,c", then "a,c", stored as "b,a,c".
					history = ("," + history).replace("," + words[keyindex] + ",", ",").substring(1);
					history = words[keyindex] + "," + history;
				}
				sharedPreferences.edit().putString("keyword_history", history).commit();
			}
		}
	}
	/**
	 * One row per entry of keywords; getItem and getItemId both return the position.
	 */
	class KeywordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return keywords.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			convertView = getLayoutInflater().inflate(R.layout.item_search_keywordlist, null, false);
			aQuery = new AQuery(convertView);
			TextView keywordText = aQuery.id(R.id.text_keyword).getTextView();
			keywordText.setText(keywords[position]);

			// The tag holds the row's keyword, which is read back from the clicked view when the
			// search starts.
			aQuery.id(R.id.layout_keyword).tag(keywords[position]).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cQuery.id(R.id.edSearch).text(keywords[position]);
					if (position != 0) {
						// move the clicked keyword to the front of the history
						wordlist.clear();
						String keyword = "";
						// Example: keywords a,b,c and a tap on row 2. wordlist becomes a,b, then c
						// is inserted at 0, and "c,a,b" is saved.
						for(int i=0; i < keywords.length;i++){
							if(i!=position){
								wordlist.add(keywords[i]);
							}
						}
						wordlist.add(0,keywords[position]);
						for (int i = 0; i < wordlist.size(); i++) {
							if (i ==  wordlist.size()-1) {
								keyword = keyword + wordlist.get(i);
							} else {
								keyword = keyword + wordlist.get(i)+",";
							}
							}
						sharedPreferences.edit().putString("keyword_history", keyword).commit();
					}
					
					startActivityForResult(new Intent(SearchRestActivity.this, RestSearchResultActivity.class).putExtra("keyword", (String) v.getTag()), 107);
				}
			});

			return convertView;
		}
	}
}
