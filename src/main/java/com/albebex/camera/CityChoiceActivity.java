/*
 * Lets the user pick a city and returns its name and code to the caller. The list is built from
 * the local database into one flat list of typed rows. Type 4 rows are section headers, type 3
 * rows are letter headers, type 2 is the located city and other types are ordinary cities.
 * parseCityList also records the list index of each section in positions, which the side bar uses
 * for jumping. Typing in the search box swaps the list for searchCities results and hides the side
 * bar, and clearing the box rebuilds the full list.
 */
package com.albebex.camera;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.City;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.ui.ListSideBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityChoiceActivity extends _AbstractActivity {
    public static final String TAG = "CityChoiceActivity";
    /**
     * Shared by the search box, the side bar and the click handler, so all of them read the same
     * current data.
     */
    private CityAdapter adapter;
    private View cancelBtn;
    private EditText editText;
    private ListView cityListView;
    private ListSideBar listSideBar;
    private LayoutInflater inflater;
    private List<City> cityList = new ArrayList<>();
    /**
     * Maps each side-bar label to the list index of its header row. It is replaced together with
     * sideTexts on every rebuild.
     */
    private Map<String, Integer> positions = new HashMap<>();
    private List<String> sideTexts = new ArrayList<>();
    /**
     * Obtained when the activity is constructed and released in onDestroy, so each getHelper call
     * is balanced by one releaseHelper.
     */
    private DatabaseHelper helper = OpenHelperManager.getHelper(this,
            DatabaseHelper.class);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_choice);
        adapter = new CityAdapter();
        inflater = LayoutInflater.from(this);
        editText = (EditText) findViewById(R.id.search_input);
        cancelBtn = findViewById(R.id.search_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        listSideBar = (ListSideBar) findViewById(R.id.city_sider_text);
        cityListView = (ListView) findViewById(R.id.city_list);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any text switches to search mode. Deleting the last character leads back to the
                // full list, which parseCityList rebuilds by querying the database again.
                if (charSequence.length() > 0) {
                    listSideBar.setVisibility(View.GONE);
                    cancelBtn.setVisibility(View.VISIBLE);
                    adapter.setData(searchCities(charSequence.toString()));
                } else {
                    listSideBar.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.GONE);
                    parseCityList();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        cityListView.setAdapter(adapter);
        //右侧ListView字母点击
        listSideBar.setOnLetterChangedListener(new ListSideBar.OnLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Each label the side bar offers comes from sideTexts, and parseCityList gives
                // each of them an index in positions. The list scrolls so that header becomes the
                // first row.
                cityListView.setSelection(positions.get(s));
            }
        });
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //分类标题、字母标题和定位中项不可选
                if (adapter.getItem(i).type == 3 || adapter.getItem(i).type == 4 || adapter.getItem(i).city_name.equals("定位中")) {
                    return;
                }
                // The chosen name and code return with result code 118, which EditLocationActivity
                // checks as both request and result code. The back button returns RESULT_CANCELED
                // instead.
                Intent intent = new Intent();
                intent.putExtra("sel_city", adapter.getItem(i).city_name);
                intent.putExtra("sel_code", adapter.getItem(i).city_code);
                setResult(118, intent);
                finish();
            }
        });
        parseCityList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the getHelper call made when the helper field was initialised.
        OpenHelperManager.releaseHelper();
    }

    /**
     * Rebuilds cityList, sideTexts and positions from scratch and hands them to the adapter and
     * side bar. It reads the required city_code extra and queries the City table once per hot city
     * and once per letter.
     */
    private void parseCityList() {
        cityList = new ArrayList<>();
        sideTexts = new ArrayList<>();
        positions = new HashMap<>();
        try {
            int pos = 0;
            City current = new City();
            current.type = 4;
            current.city_name = getString(R.string.city_choice_current_city);

            City loc = new City();
            // When the marker value is passed, it becomes both the name and the code of the type 2
            // row. The click handler refuses that row by matching the name.
            if (getIntent().getStringExtra("city_code").equals("定位中")) {
                loc.city_name = getIntent().getStringExtra("city_code");
                loc.city_code = getIntent().getStringExtra("city_code");
                loc.type = 2;
            } else {
                // Otherwise the display name is looked up from the code.
                loc.city_name = new ResourceTaker(this).getCurrentCityName(getIntent().getStringExtra("city_code"));
                loc.city_code = getIntent().getStringExtra("city_code");
                loc.type = 2;
            }
            //全部城市
            City all = new City();
            all.type = 4;
            all.city_name = getString(R.string.city_choice_all_city);

            String[] hotCities = getResources().getStringArray(R.array.hot_cities);

            City hot = new City();
            hot.type = 4;
            hot.city_name = getString(R.string.city_choice_hot_city);

            // Fixed rows come first: the current-city header at index 0, the located city at 1 and
            // the hot-cities header at 2. The hot cities follow, then the all-cities header.
            cityList.add(current);
            cityList.add(loc);
            cityList.add(hot);
            for (String hc : hotCities) {
                // Each hot-city name is matched exactly on city_name, and every matching row is
                // appended.
                List<City> cityPart = helper.getDao(City.class).queryBuilder()
                        .where().eq("city_name", hc).query();
                cityList.addAll(cityPart);
            }
            cityList.add(all);
            // The first two side-bar labels jump to index 0 (current city) and index 2 (hot
            // cities).
            positions.put(getString(R.string.hot_city_lactiontag), 0);
            sideTexts.add(getString(R.string.hot_city_lactiontag));
            positions.put(getString(R.string.hot_city_tag), 2);
            sideTexts.add(getString(R.string.hot_city_tag));
            // The next index is the four fixed rows plus one per hot-city name. With 10 names, the
            // first letter header lands at index 14.
            pos = pos + 4 + hotCities.length;
            // Letters with no matching pinyin get no header and no side-bar label. For example, if
            // A has 5 cities starting at 14, "A" maps to 14 and the next letter starts at 20.
            for (char i = 'a'; i <= 'z'; i++) {
                List<City> temp = new ArrayList<>();
                String liker = Character.toString(i) + "%";
                List<City> cityPart = helper.getDao(City.class).queryBuilder()
                        .orderBy("city_pinyin", true).where().like("city_pinyin", liker).query();
                if (cityPart.size() > 0) {
                    // Subtracting 32 turns an ASCII lowercase letter into its uppercase form, so
                    // 'a' (97) becomes 'A' (65).
                    String tag = Character.toString((char) (i - 32));
                    positions.put(tag, pos);
                    sideTexts.add(tag);
                    City cs = new City();
                    cs.city_name = tag;
                    cs.type = 3;
                    temp.add(cs);
                    pos++;
                    temp.addAll(cityPart);
                    pos = pos + cityPart.size();
                    cityList.addAll(temp);
                }
            }
            adapter.setData(cityList);
            listSideBar.setSideTexts(sideTexts.toArray(new String[sideTexts.size()]));
        } catch (SQLException e) {
            // On a database error the list built so far is never passed to the adapter, so the
            // previous data stays on screen.
            e.printStackTrace();
        }
    }

    /**
     * Returns type-0 database cities that fuzzily match the query, ordered by pinyin. A null or
     * empty query returns an empty list, and so does a database error before any results are read.
     */
    public List<City> searchCities(String cityName) {
        List<City> cities = new ArrayList<>();
        if (cityName == null || cityName.equals("")) {
            return cities;
        }
        try {
            String liker = "";
            for (int i = 0; i < cityName.length(); i++) {
                // A wildcard follows every character, so "bj" becomes "b%j%". That matches values
                // starting with b that contain a j somewhere later.
                liker += cityName.charAt(i) + "%";
            }
            int ch = cityName.charAt(0);
            // An ASCII letter in the first character (97–122 or 65–90) selects a search on the
            // pinyin column. Anything else, such as a Chinese character, searches city_name.
            boolean isLetter = (ch <= 122 & ch >= 97) | (ch >= 65 & ch <= 90);
            if (isLetter) {
                cities = helper.getDao(City.class).queryBuilder().orderBy("city_pinyin", true)
                        .where().like("city_pinyin", liker).and().eq("type", 0).query();
            } else {
                cities = helper.getDao(City.class).queryBuilder().orderBy("city_pinyin", true)
                        .where().like("city_name", liker).and().eq("type", 0).query();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cities;
    }

    /**
     * Renders the flat typed list built by parseCityList or searchCities.
     */
    private class CityAdapter extends BaseAdapter {
        private List<City> mData = new ArrayList<>();

        public void setData(List<City> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public City getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is simply the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            //分类
            if (mData.get(i).type == 4) {
                view = inflater.inflate(R.layout.item_friend_kind, null, false);
                AQuery cQuery = new AQuery(view);
                cQuery.background(R.color.city_split_tag_bg);
                cQuery.textColor(Color.parseColor("#ffffff"));
                cQuery.text(mData.get(i).city_name);
            } else if (mData.get(i).type == 3) {//字母
                view = inflater.inflate(R.layout.item_friend_kind, null, false);
                AQuery cQuery = new AQuery(view);

                cQuery.background(R.color.city_tag_bg);
                cQuery.textColor(Color.parseColor("#4e4946"));
                cQuery.text(mData.get(i).city_name);
            } else if (mData.get(i).type == 2) {
                view = inflater.inflate(R.layout.item_sp_city, null, false);
                AQuery cQuery = new AQuery(view);
                cQuery.id(R.id.city_text).text(mData.get(i).city_name);
            } else {
                view = inflater.inflate(R.layout.item_city, null, false);
                AQuery cQuery = new AQuery(view);
                cQuery.id(R.id.city_text).text(mData.get(i).city_name);
            }
            return view;
        }
    }
}
