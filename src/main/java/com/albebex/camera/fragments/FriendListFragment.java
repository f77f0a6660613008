/*
 * Shows the signed-in user's friends as one sectioned list: pending requests at the top, a
 * separator, fixed entry rows, then friends grouped under letter headers, with a search list that
 * replaces it while the search box holds text. onResume loads pending requests and friends from
 * the local database, builds the rows with parseFriendList and then asks the server for the friend
 * list, whose reply contactCallBack syncs into the Friend and Contact tables before rebuilding.
 * parseFriendList inserts header placeholders and records their positions for the side bar, and
 * FriendsAdapter maps each list position onto a pending row, fixed row or friend row using the
 * same offsets. Accept and delete actions remember their target in a field, post to the server and
 * finish in acceptCallBack or delCallBack, which update the tables and rebuild the list.
 */
package com.albebex.camera.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.UmengFragment;
import com.albebex.camera.ContactListActivity;
import com.albebex.camera.DiaryActivity;
import com.albebex.camera.PhoneBindingSimpleActivity;
import com.albebex.camera.R;
import com.albebex.camera.RecommendActivity;
import com.albebex.camera.SearchPhoneActivity;
import com.albebex.camera.db.Contact;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.db.Friend;
import com.albebex.camera.db.PendingFriend;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.ui.ListSideBar;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListFragment extends UmengFragment {
    public static final String TAG = "FriendListFragment";
    /**
     * Message codes for handler: CLOSE_IMM hides the keyboard and then queues TOGGLE_MENU, which
     * slides the menu.
     */
    private static final int CLOSE_IMM = 22;
    private static final int TOGGLE_MENU = 11;
    /**
     * Added to a header position from positions when the side bar jumps, because those header
     * positions leave out these fixed rows.
     */
    private static final int EXTRA_ITEM_NUM = 4;// binding, new friends, contacts, search
    private TextView titleview;
    /**
     * True while the search box holds text; parseFriendList then leaves side bar visibility alone,
     * and FriendsAdapter.getCount includes friend rows even when there are fewer than 8 friends.
     */
    private boolean searchModel = false;
    private EditText searchInput;
    private ListView friendList;
    private LayoutInflater inflater;
    /**
     * The owner's friends as last loaded or synced; several paths replace it, and acceptCallBack
     * appends a newly created friend to it.
     */
    private List<Friend> dbList;
    /**
     * Requests shown above the separator; its size sets the offset d in parseFriendList and delta
     * in FriendsAdapter, which must agree.
     */
    private List<PendingFriend> pendingList;
    /**
     * Side bar labels in list order, rebuilt on each parseFriendList call.
     */
    private List<String> siderText;
    private FriendsAdapter friendAdapter;
    private SearchAdapter searchAdapter;
    private ListView searchList;
    /**
     * Request whose accept call is in flight, set on click so acceptCallBack knows which one to
     * turn into a friend; a second click before the reply replaces it.
     */
    private PendingFriend accessPendingFriend;
    /**
     * Friend whose delete call is in flight, read by delCallBack to remove the row and clear the
     * contact flag.
     */
    private Friend accessFriend;
    private InputMethodManager imm;
    private DatabaseHelper databaseHelper;
    private ListSideBar sideBar;
    /**
     * Maps a header label such as "A" or "#" to its row position counting pending rows and
     * separator but not the fixed rows, which the side bar adds back.
     */
    private Map<String, Integer> positions;
    /**
     * Loaded once in init and used as the shown image while a remote avatar loads, or in its
     * place.
     */
    private Bitmap defaultAvatar;
    /**
     * Splits the menu button into two steps on the main looper: the keyboard is asked to hide
     * first, and the menu toggle follows 100 ms later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CLOSE_IMM) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                handler.sendEmptyMessageDelayed(TOGGLE_MENU, 100);
            }
            if (msg.what == TOGGLE_MENU) {
                mCallback.toggleSlidingMenu();
            }
        }
    };
    /**
     * Syncs the server's friend list into the local table for the current owner in one
     * transaction. Each returned friend is inserted or updated by (userid, ownerid), and local
     * friends the server no longer returns are deleted. The matching Contact rows get their added
     * flag set to match. The list is then rebuilt from the server's list, not from dbList. A null
     * body or a result_code other than 1 changes nothing; a sync that fails part way is rolled back.
     */
    private AjaxCallback<JSONObject> contactCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            super.callback(url, json, status);
            // Holds every friend in the response, whether created or updated, in server order; it
            // drives the delete of stale rows and becomes the shown list.
            final ArrayList<Friend> callList = new ArrayList<Friend>();
            if (json != null) {
                try {
                    JSONArray arr = null;
                    // Any result_code other than 1 leaves arr null, so the sync below is skipped
                    // and the list stays as it was.
                    if (json.getInt("result_code") == 1) {
                        arr = json.getJSONArray("friends");
                    }
                    // An empty array still runs the sync: callList stays empty, so if the owner
                    // has any local friends the delete step below removes all of them.
                    if (arr != null && arr.length() >= 0) {
                        // Turning auto commit off on this connection starts a transaction on the
                        // writable database; commit comes after all inserts, updates and deletes,
                        // and the finally block ends a transaction still open after an exception
                        // without committing it.
                        AndroidDatabaseConnection dc = new AndroidDatabaseConnection(databaseHelper.getWritableDatabase(), true);
                        dc.setAutoCommit(false);
                        final Dao<Contact, ?> contactDao = databaseHelper.getDao(Contact.class);
                        final Dao<Friend, ?> friendDao = databaseHelper.getDao(Friend.class);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject fJson = arr.getJSONObject(i);
                            Friend f = new Friend();
                            f.avatar = fJson.getString("avatar");
                            f.userid = fJson.getInt("id");
                            f.nickname = fJson.getString("nickname");
                            f.phone = fJson.getString("phone");
                            f.namepinyin = fJson.getString("pinyin");
                            // remark_name fills both note and remark; the adapters show note when
                            // it is non-empty, otherwise nickname.
                            f.note = fJson.getString("remark_name");
                            f.remark = fJson.getString("remark_name");
                            f.ownerid = ResourceTaker.userInfo.userId;
                            // A friend row is identified by the pair (userid, ownerid), so the
                            // same user can exist once per signed-in owner.
                            List<Friend> qf = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("userid", f.userid).and().eq("ownerid", f.ownerid)
                                    .query();
                            // Only a newly created friend sets added on the owner's Contact rows
                            // for that userid; an already known friend keeps its contact flags.
                            if (qf.size() <= 0) {
                                friendDao.create(f);
                                UpdateBuilder<Contact, ?> contactUpdate = contactDao.updateBuilder();
                                contactUpdate.where().eq("userid", f.userid).and().eq("ownerid", ResourceTaker.userInfo.userId);
                                contactUpdate.updateColumnValue("added", true);
                                contactDao.update(contactUpdate.prepare());
                                callList.add(f);
                            } else {
                                // Copying the stored _id makes update overwrite that existing row
                                // instead of leaving a second one.
                                f._id =qf.get(0)._id;
                                friendDao.update(f);
                                callList.add(f);
                            }
                        }
                        // Reloaded after the upserts so its size can be compared with the server's
                        // count; equal counts skip the delete step.
                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId)
                                .query();

                       // Friends no longer returned by the server are removed locally
                       if(dbList.size() > callList.size()){
                           QueryBuilder<Friend, ?> queryBuilder = friendDao.queryBuilder();
                           Where<Friend, ?> where = queryBuilder.where();
                           // Each ne is followed by and(), so the chain ends correctly in the
                           // ownerid test even when callList is empty; with server ids 7 and 9 it
                           // selects the owner's rows whose userid is neither 7 nor 9.
                           for (Friend f : callList) {
                               where.ne("userid", f.userid);
                               where.and();
                           }
                           where.eq("ownerid", ResourceTaker.userInfo.userId);
                           // Logs the prepared statement, not a nickname.
                           Log.d(TAG, "friend nickname = " + queryBuilder.prepare().toString());
                           List<Friend> frs = friendDao.query(queryBuilder.prepare());
                           // Each stale friend is deleted and the owner's Contact rows for that
                           // userid get added cleared, all inside the same transaction.
                           for (Friend f : frs) {
                               friendDao.delete(f);
                               UpdateBuilder<Contact, ?> contactUpdate = contactDao.updateBuilder();
                               contactUpdate.where().eq("userid", f.userid).and().eq("ownerid", ResourceTaker.userInfo.userId);
                               contactUpdate.updateColumnValue("added", false);
                               contactDao.update(contactUpdate.prepare());
                               Log.d(TAG, "friend nickname = " + f.nickname + " id = " + f.userid);
                           }
                       }
                        dc.commit(null);
                        Collections.sort(callList, new NicknameComparator());
                        // Rebuilt from the server's list, passed as both the rows and the origin
                        // used for the 8-friend threshold.
                        parseFriendList(callList, callList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if (databaseHelper.getWritableDatabase().inTransaction()) {
                        databaseHelper.getWritableDatabase().endTransaction();
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run here before onResume, which uses databaseHelper, aQuery and titleview that
        // init sets up.
        View rootView = inflater.inflate(R.layout.activity_friend_list, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.cQuery = new PelrinorQuery(getActivity(), rootView);
        init();
        return rootView;
    }

    /**
     * Wires views, adapters and listeners once per created view; it also resets pendingList,
     * dbList and siderText to empty lists until onResume fills them.
     */
    private void init() {
        if (defaultAvatar == null) {
            defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar1);
        }
        inflater = LayoutInflater.from(getActivity());
        aQuery = new AQuery(getActivity());
        databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        friendList = cQuery.id(R.id.friend_list).getListView();
        searchList = cQuery.id(R.id.search_friend_list).getListView();
        sideBar = (ListSideBar) cQuery.id(R.id.friend_sider_text).getView();
        friendAdapter = new FriendsAdapter();
        searchAdapter = new SearchAdapter();
        pendingList = new ArrayList<PendingFriend>();
        dbList = new ArrayList<Friend>();
        siderText = new ArrayList<String>();
        searchInput = cQuery.id(R.id.search_input).getEditText();
        // Each text change queries the database again, so typing and clearing always work on
        // current rows rather than on dbList.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text switches to search mode: the side bar and main list hide and
                // the search list shows searchFriend's results.
                if (s.length() > 0) {
                    searchModel = true;
                    sideBar.setVisibility(View.GONE);
                    friendList.setVisibility(View.GONE);
                    searchList.setVisibility(View.VISIBLE);
                    try {
                        // dbList is refreshed here as well, though the search results come from
                        // their own query.
                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                        Collections.sort(dbList, new NicknameComparator());
                        searchAdapter.setData(searchFriend(s.toString()));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Clearing the text leaves search mode and rebuilds the main list from a
                    // fresh, sorted query.
                    searchModel = false;
                    searchList.setVisibility(View.GONE);
                    friendList.setVisibility(View.VISIBLE);
                    sideBar.setVisibility(View.VISIBLE);
                    try {
                        dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                        Collections.sort(dbList, new NicknameComparator());
                        parseFriendList(dbList, dbList);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        titleview = cQuery.id(R.id.txt_frinend_title).getTextView();
        cQuery.id(R.id.btnMenu).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu button goes through handler so the keyboard hides before the menu
                // toggles.
                handler.sendEmptyMessage(CLOSE_IMM);
            }
        });
        // Positions are taken relative to delta, the row of the binding entry: delta + 1 is new
        // friends, delta + 2 contacts and delta + 3 search, matching the order
        // FriendsAdapter.getView draws them. With 2 pending requests delta is 3, so a tap on row 4
        // opens the recommend screen.
        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening the recommend screen marks recommend messages read, hides the badge and
                // clears need_recommend, so the badge is next counted from unread messages.
                if (position == friendAdapter.getDelta() + 1) {
                    startActivity(new Intent(getActivity(), RecommendActivity.class));
                    new ResourceTaker(getActivity()).updateMessageRecommendRead();
                    cQuery.id(R.id.txtRecommendNumber).visibility(View.GONE);
                    SharedPreferences.Editor share = mCallback.getSharedPreferences().edit();
                    share.putBoolean("need_recommend", false);
                    share.commit();
                } else if (position == friendAdapter.getDelta() + 3) {
                    startActivity(new Intent(getActivity(), SearchPhoneActivity.class));
                } else if (position == friendAdapter.getDelta() + 2) {
                    startActivity(new Intent(getActivity(), ContactListActivity.class).putExtra("fromNewFriend", true));
                } else {
                    // For rows up to delta + extraNum getItem returns null and the tap does
                    // nothing; header rows return a placeholder whose userid of -1 also does
                    // nothing.
                    if (position > friendAdapter.getDelta()) {
                        Friend f = (Friend) friendAdapter.getItem(position);
                        if (f != null && f.userid != -1) {
                            startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", f.userid).putExtra("user_name", f.nickname));
                        }
                    } else {
                        // Rows at or above delta are pending requests; the separator and binding
                        // rows give null from getItem and are skipped.
                        PendingFriend f = (PendingFriend) friendAdapter.getItem(position);
                        if (f != null && f.ownerId != -1) {
                            startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", f.uid).putExtra("user_name", f.nickname));
                        }
                    }
                }
            }
        });
        sideBar.setOnLetterChangedListener(new ListSideBar.OnLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Example: with 2 pending requests and a first header at i = 0, positions holds 3
                // for it, and 3 + 4 selects row 7, the first row after the fixed rows.
                friendList.setSelection(positions.get(s) + EXTRA_ITEM_NUM);
            }
        });
        // Search results come straight from the Friend table, so each row is a real friend whose
        // diary opens on tap.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Friend f = searchAdapter.getItem(i);
                if (f != null && f.userid != -1) {
                    startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", f.userid).putExtra("user_name", f.nickname));
                }
            }
        });
        friendList.setAdapter(friendAdapter);
        searchList.setAdapter(searchAdapter);
    }

    /**
     * Builds the shown rows from listedFriends by inserting a header placeholder, with userid -1
     * and the label as nickname, before each new initial, and records header positions and side
     * bar labels. origin is handed to the adapter, whose size decides the side bar, the circle row
     * and how many rows are counted.
     */
    private void parseFriendList(List<Friend> listedFriends, List<Friend> origin) {
        positions = new HashMap<String, Integer>();
        siderText = new ArrayList<String>();
        // Sorted copy, so the caller's list is not changed; fs below stays fixed while friends
        // grows with headers.
        List<Friend> friends = new ArrayList<Friend>(listedFriends);
        Collections.sort(friends, new NicknameComparator());
        Friend[] fs = friends.toArray(new Friend[friends.size()]);
        // Starts at char 0, which never equals a letter, so the first letter always gets a header.
        char lastInitial = 0;
        // Counts headers inserted so far; adding it to i gives the insertion index in the growing
        // list. Example: pinyins "3d", "alice", "bob" give "#", "3d", "A", "alice", "B", "bob",
        // with B inserted at index 2 + 2.
        int kindNum = 0;
        boolean isNumAdd = false;
        for (int i = 0; i < fs.length; i++) {
            char initial = 0;
            // charAt(0) requires a non-empty pinyin. Sorting on lowercase pinyin puts everything
            // below 'a', such as digits, first.
            if (fs[i].namepinyin.toLowerCase().charAt(0) >= 'a') {
                // Counts initial up from char 0 until the pinyin starts with it. It therefore ends as
                // the pinyin's first character when that is at most 'z', and as 'z' + 1 otherwise.
                while (!fs[i].namepinyin.toLowerCase().startsWith(initial + "") && initial <= 'z') {
                    initial++;
                }
                // A header is added only when the initial changes from the previous friend's, so
                // names sharing a letter share one header.
                if (lastInitial != initial && initial <= 'z') {
                    lastInitial = initial;
                    Friend f = new Friend();
                    String t = (lastInitial + "").toUpperCase();
                    f.userid = -1;
                    f.nickname = t;
                    siderText.add(t);
                    int d = 0;
                    // d skips the pending rows plus the separator, the same offset FriendsAdapter
                    // keeps as delta.
                    if (pendingList.size() > 0) {
                        d = pendingList.size() + 1;
                    }
                    positions.put(t, d + i + kindNum);
                    friends.add(i + kindNum, f);
                    kindNum++;
                } else if (initial > 'z' && i <= fs.length - 1) {
                    Friend f = new Friend();
                    f.userid = -1;
                    f.nickname = "#";
                    siderText.add("#");
                    int d = 0;
                    if (pendingList.size() > 0) {
                        d = pendingList.size() + 1;
                    }
                    positions.put("#", d + i + kindNum);
                    friends.add(i + kindNum, f);
                    break;
                }
            } else {
                // Only the first pinyin starting below 'a' adds a "#" header; isNumAdd keeps later
                // ones under it.
                if (!isNumAdd) {
                    Friend f = new Friend();
                    f.userid = -1;
                    f.nickname = "#";
                    siderText.add("#");
                    int d = 0;
                    if (pendingList.size() > 0) {
                        d = pendingList.size() + 1;
                    }
                    positions.put("#", d + i + kindNum);
                    friends.add(i + kindNum, f);
                    kindNum++;
                    isNumAdd = true;
                }
            }
        }
        // Labels are set on every rebuild, even while the side bar is hidden.
        sideBar.setSideTexts(siderText.toArray(new String[siderText.size()]));
        // Fewer than 8 friends in origin hides the side bar outside search mode; in search mode
        // its visibility is left as the text watcher set it.
        if (origin.size() < 8 && !searchModel) {
            sideBar.setVisibility(View.GONE);
        } else if (!searchModel) {
            sideBar.setVisibility(View.VISIBLE);
        }
        // pendingList is passed by reference, so later removals from pendingList also change the
        // adapter's list until the next setData.
        friendAdapter.setData(pendingList, friends, origin);
    }

    /**
     * Empty or null text returns an empty list without querying. Phone numbers match as a prefix,
     * while pinyin, nickname and note match as a substring, among the current owner's friends;
     * results are ordered by pinyin.
     * Example: "138" matches phone "13800" but not "01380".
     */
    private List<Friend> searchFriend(String searchText) {
        List<Friend> filter = new ArrayList<Friend>();
        if (searchText == null || searchText.equals("")) {
            return filter;
        }
        try {
            // Any % or _ in the typed text also acts as a LIKE wildcard.
            String q = "%" + searchText + "%";
            // SelectArg binds the owner id as a statement argument; on SQLException the empty
            // filter list is returned.
            filter =
                    databaseHelper.getDao(Friend.class).queryBuilder().orderBy("namepinyin", true).where().like("phone", searchText + "%").or()
                            .like("namepinyin", q).or().like("nickname", q).or().like("note", q).and().eq("ownerid", new SelectArg(ResourceTaker.userInfo.userId)).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return filter;
    }

    /**
     * Removes a pending request locally only: the stored request by uid, then the in-memory entry,
     * after which the rebuild shrinks delta by one row, or by two when it was the last request.
     */
    private void delPendingFriend(PendingFriend f) {
        new ResourceTaker(getActivity()).removePendingFriendByUID(f.uid);
        pendingList.remove(f);
        try {
            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
            Collections.sort(dbList, new NicknameComparator());
            parseFriendList(dbList, dbList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog and sends the delete request; delCallBack reads accessFriend when
     * the reply arrives and hides the dialog.
     */
    private void delFriend(Friend f) {
        mCallback.showLoadingDialog();
        accessFriend = f;
        Log.d(TAG, "friend call start to del  = " + f.userid + " name = " + f.nickname);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("auth_token", ResourceTaker.userInfo.authToken);
        params.put("delete_user_id", f.userid);
        aQuery.ajax(ResourceTaker.getPostDelFriendURL(), params, JSONObject.class, delCallBack);
    }

    /**
     * Finishes an accept started from a pending row. On result_code 1 the request is removed, a
     * friend built from it is inserted or updated by (userid, ownerid), it leaves the recommend
     * list and matching contacts get added set. Any other code still drops the request and shows
     * the server's error_msg.
     */
    private AjaxCallback<JSONObject> acceptCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            super.callback(url, json, status);
            // Hidden before any branch, so every reply, including a null body, closes the loading
            // dialog.
            mCallback.hideLoadingDialog();
            if (json != null) {
                try {
                    if (json.getInt("result_code") == 1) {
                        ResourceTaker.removePendingFriend(getActivity(), accessPendingFriend.reqId);
                        pendingList.remove(accessPendingFriend);
                        Friend f = new Friend();
                        f.avatar = accessPendingFriend.avatar;
                        f.userid = accessPendingFriend.uid;
                        f.nickname = accessPendingFriend.nickname;
                        f.phone = accessPendingFriend.phone;
                        f.namepinyin = accessPendingFriend.pinyin;
                        f.ownerid = ResourceTaker.userInfo.userId;
                        List<Friend> qf = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("userid", f.userid).and().eq("ownerid", f.ownerid)
                                .query();
                        if (qf.size() <= 0) {
                            databaseHelper.getDao(Friend.class).create(f);
                            // Only a newly created friend is appended to dbList; an existing one
                            // is updated in the table alone.
                            dbList.add(f);
                        } else {
                            f._id = qf.get(0)._id;
                            databaseHelper.getDao(Friend.class).update(f);
                        }
                        new ResourceTaker(getActivity()).removeRecommendFriend(f.userid);
                        // Unlike the sync, this flag update also requires the contact's phone to
                        // equal the request's phone.
                        UpdateBuilder<Contact, ?> update = databaseHelper.getDao(Contact.class).updateBuilder();
                        update.where().eq("ownerid", ResourceTaker.userInfo.userId).and().eq("userid", f.userid).and()
                                .eq("phone", f.phone);
                        update.updateColumnValue("added", true);
                        databaseHelper.getDao(Contact.class).update(update.prepare());
                        Collections.sort(dbList, new NicknameComparator());
                        parseFriendList(dbList, dbList);
                        new CustomPopupNoButton(getActivity()).setContent(getString(R.string.accept_friend_success)).setIcon(R.drawable.tick).show(1500);
                    } else {
                        // A refused accept drops the request locally, so it leaves the list either
                        // way.
                        ResourceTaker.removePendingFriend(getActivity(), accessPendingFriend.reqId);
                        pendingList.remove(accessPendingFriend);
                        parseFriendList(dbList, dbList);
                        new CustomPopupNoButton(getActivity()).setContent(json.getString("error_msg")) .setIcon(R.drawable.warning).show(1500);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // A null body keeps the request and reports a network problem.
                new CustomPopupNoButton(getActivity()).setContent(getString(R.string.failed_with_network_problem)) .setIcon(R.drawable.warning).show(1500);
            }
        }
    };
    /**
     * Finishes delFriend. On result_code 1 the friend row is deleted, the list rebuilt from a
     * fresh query and contacts matching owner, phone and userid get added cleared, followed by a
     * success popup. Any other code or an SQL failure shows the failure popup; a null body or a
     * JSON error shows nothing.
     */
    private AjaxCallback<JSONObject> delCallBack = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            super.callback(url, json, status);
            mCallback.hideLoadingDialog();
            if (json != null) {
                try {
                    if (json.getInt("result_code") == 1) {
                        try {
                            databaseHelper.getDao(Friend.class).delete(accessFriend);
                            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
                            Collections.sort(dbList, new NicknameComparator());
                            parseFriendList(dbList, dbList);
                            UpdateBuilder<Contact, ?> update = databaseHelper.getDao(Contact.class).updateBuilder();
                            update.where().eq("ownerid", ResourceTaker.userInfo.userId).and().eq("phone", accessFriend.phone).and()
                                    .eq("userid", accessFriend.userid);
                            update.updateColumnValue("added", false);
                            databaseHelper.getDao(Contact.class).update(update.prepare());
                            new CustomPopupNoButton(getActivity()).setContent(R.string.del_friend_success).setIcon(R.drawable.tick).show(1500);
                            // The return skips the failure popup below, which is reached both when
                            // result_code is not 1 and when an SQL step throws.
                            return;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    new CustomPopupNoButton(getActivity()).setContent(R.string.del_friend_failed) .setIcon(R.drawable.warning).show(1500);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Reloads from the database on every resume, shows that at once and then starts the server
     * sync, whose reply rebuilds the list a second time.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            pendingList = databaseHelper.getDao(PendingFriend.class).queryBuilder().where().eq("ownerId", new SelectArg(ResourceTaker.userInfo.userId)).query();
            dbList = databaseHelper.getDao(Friend.class).queryBuilder().where().eq("ownerid", ResourceTaker.userInfo.userId).query();
            // Stored requests from users already in the owner's friend table are removed through
            // ResourceTaker.
            for (int i = 0; i < dbList.size(); i++) {
                Friend f = dbList.get(i);
                new ResourceTaker(getActivity()).removePendingFriendByUID(f.userid);
            }
            Collections.sort(dbList, new NicknameComparator());
            parseFriendList(dbList, dbList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The auth token is formatted into the contact URL; contactCallBack handles the reply.
        aQuery.ajax(String.format(ResourceTaker.getGetContactURL(), ResourceTaker.userInfo.authToken), JSONObject.class, contactCallBack);
        // Focus moves to the title so the search box loses it, and the keyboard is hidden if a
        // view holds focus.
        titleview.requestFocus();
        if (getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Orders by lowercased pinyin, so names starting below 'a', such as digits, come first. It
     * throws on a null namepinyin.
     */
    private class NicknameComparator implements Comparator<Friend> {
        @Override
        public int compare(Friend lhs, Friend rhs) {
            return lhs.namepinyin.toLowerCase().compareTo(rhs.namepinyin.toLowerCase());
        }
    }

    /**
     * Shows searchFriend's results; getView inflates a new row each call instead of reusing one.
     */
    private class SearchAdapter extends BaseAdapter {
        private List<Friend> mFriends = new ArrayList<Friend>();

        public SearchAdapter() {
            super();
        }

        public void setData(List<Friend> friends) {
            mFriends = friends;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFriends.size();
        }

        @Override
        public Friend getItem(int position) {
            return mFriends.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Friend f = mFriends.get(position);
            View convertView = null;
            // Rows with a userid above 0 are friend cards; any other row is drawn as a header with
            // its nickname.
            if (f.userid > 0) {
                convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                assert convertView != null;
                AQuery cQuery = new AQuery(convertView);
                String url = f.avatar;
                // Avatar URLs ending in "/0" get that 0 replaced with 132, others get "!132"
                // appended: ".../a/0" becomes ".../a/132" and ".../a.jpg" becomes ".../a.jpg!132".
                if (url.endsWith("/0")) {
                    url = url.substring(0, url.length() - 1) + "132";
                } else {
                    url = url + "!132";
                }
                ImageOptions options = new ImageOptions();
                // The default avatar is preset, so it shows while the remote image loads.
                options.round = 66;
                options.preset = defaultAvatar;
                options.animation = AQuery.FADE_IN_NETWORK;
                if (url == null) {
                    cQuery.id(R.id.friend_card_avatar).image(defaultAvatar);
                } else {
                    cQuery.id(R.id.friend_card_avatar).image(url, options);
                }
                if (f.note != null && !f.note.equals("")) {
                    cQuery.id(R.id.friend_card_text).text(f.note);
                } else {
                    cQuery.id(R.id.friend_card_text).text(f.nickname);
                }
                // The row position is stored as the tag so the click handler looks up the friend
                // at tap time.
                cQuery.id(R.id.friend_del_btn).tag(position);
                cQuery.id(R.id.friend_del_btn).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Friend f = SearchAdapter.this.getItem((Integer) view.getTag());
                        delFriend(f);
                    }
                });

            } else {
                // Header rows show their label as plain text.
                convertView = inflater.inflate(R.layout.item_friend_kind, null, false);
                AQuery cQuery = new AQuery(convertView);
                cQuery.text(f.nickname);
            }
            return convertView;
        }
    }

    /**
     * Maps list positions onto rows: pending cards, a separator, the binding row at delta, three
     * entry rows, a friends circle row when origin has fewer than 8 entries, then mAccept with
     * headers. With 2 pending and 10 friends: rows 0 and 1 pending, 2 separator, 3 binding, 4 to 6
     * entries, friends from row 7.
     */
    private class FriendsAdapter extends BaseAdapter {
        /**
         * Friend list without headers; its size sets the 8-friend threshold and it feeds the
         * circle row avatars.
         */
        private List<Friend> mOrigin = new ArrayList<Friend>();
        /**
         * Row of the binding entry: pending count plus one for the separator, or 0 with no pending
         * requests.
         */
        private int delta = 0;
        /**
         * Pending requests drawn from row 0.
         */
        private List<PendingFriend> mWait = new ArrayList<PendingFriend>();
        /**
         * Friends with header placeholders, as built by parseFriendList.
         */
        private List<Friend> mAccept = new ArrayList<Friend>();

        public FriendsAdapter() {
            super();
        }

        public int getDelta() {
            return delta;
        }

        public void setData(List<PendingFriend> pendings, List<Friend> friends, List<Friend> origin) {
            mOrigin = origin;
            mWait = pendings;
            mAccept = friends;
            // Example: 3 pending requests give delta 4; none give 0.
            delta = mWait.size() > 0 ? mWait.size() + 1 : 0;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With 8 or more friends: pending rows, separator, the four fixed rows and every
            // mAccept row. Example: 2 pending and 12 entries in mAccept give 2 + 1 + 4 + 12 = 19.
            if (mOrigin.size() >= 8) {
                return mWait.size() > 0 ? (mWait.size() + 1 + EXTRA_ITEM_NUM + mAccept.size()) : (mAccept.size() + EXTRA_ITEM_NUM);
            } else {
                if (searchModel) {
                    return mWait.size() > 0 ? (mWait.size() + EXTRA_ITEM_NUM + 2 + mAccept.size()) : (mAccept.size() + EXTRA_ITEM_NUM + 1);
                } else {
                    // Outside search mode with fewer than 8 friends no mAccept rows are counted,
                    // so friends appear only in the circle row: 3 friends and no pending give 4 +
                    // 1 = 5 rows.
                    return mWait.size() > 0 ? (mWait.size() + EXTRA_ITEM_NUM + 2) : (EXTRA_ITEM_NUM + 1);
                }

            }
        }

        @Override
        public Object getItem(int position) {
            // One more fixed row, the friends circle, is present when origin has fewer than 8
            // entries.
            int extraNum = mOrigin.size() < 8 ? EXTRA_ITEM_NUM + 1 : EXTRA_ITEM_NUM;
            if (position < mWait.size()) {
                return mWait.get(position);
            } else if ((position < mWait.size() || position > delta) && position > delta + extraNum) {
                return mAccept.get(position - delta - extraNum);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Picks the row kind from position using the same offsets as getItem and the click
         * listener; convertView is ignored and a new view is built for every row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Pending request card with accept and delete buttons, both tagged with the row
            // position.
            if (mWait.size() > 0 && position < mWait.size()) {
                PendingFriend f = mWait.get(position);
                convertView = inflater.inflate(R.layout.item_friend_wait_card, null, false);
                final AQuery cQuery = new AQuery(convertView);
                convertView.setTag(true);
                String url = f.avatar;
                if (url.endsWith("/0")) {
                    url = url.substring(0, url.length() - 1) + "132";
                } else {
                    url = url + "!132";
                }
                ImageOptions options = new ImageOptions();
                options.round = 66;
                options.preset = defaultAvatar;
                options.animation = AQuery.FADE_IN_NETWORK;
                if (url == null) {
                    cQuery.id(R.id.friend_card_avatar).image(defaultAvatar);
                } else {
                    cQuery.id(R.id.friend_card_avatar).image(url, options);
                }
                cQuery.id(R.id.friend_card_text).text(mWait.get(position).nickname);
                cQuery.id(R.id.friend_accept_btn).tag(position);
                cQuery.id(R.id.friend_accept_btn).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The request is looked up at tap time, remembered for acceptCallBack, and
                        // posted with its req_id and requester id.
                        final PendingFriend p = mWait.get((Integer) view.getTag());
                        mCallback.showLoadingDialog();
                        accessPendingFriend = p;
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                        params.put("req_id", p.reqId);
                        params.put("request_user_id", p.uid);
                        cQuery.ajax(ResourceTaker.getPostAcceptFriendURL(), params, JSONObject.class, acceptCallBack);
                    }
                });
                cQuery.id(R.id.friend_del_btn).tag(position);
                cQuery.id(R.id.friend_del_btn).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getItem returns the pending request for any position below mWait.size(),
                        // so this cast holds for these rows.
                        PendingFriend f = (PendingFriend) getItem((Integer) view.getTag());
                        delPendingFriend(f);
                    }
                });
            } else if (mWait.size() > 0 && (position == mWait.size())) {
                // Separator between pending requests and the fixed rows, drawn as a header with
                // empty text.
                convertView = inflater.inflate(R.layout.item_friend_kind, null, false);
                AQuery cQuery = new AQuery(convertView);
                cQuery.text("");
            } else if ((mWait.size() > 0 && (position == mWait.size() + 1)) || (mWait.size() == 0 && position == delta)) {
                // A user with a phone gets an empty View here, so the row still exists and later
                // positions do not shift.
                if (ResourceTaker.userInfo.phone != null && !ResourceTaker.userInfo.phone.equals("")) {
                    convertView = new View(getActivity());
                } else {
                    convertView = inflater.inflate(R.layout.item_friend_binding, null, false);
                    AQuery cQuery = new AQuery(convertView);
                    cQuery.id(R.id.btnbinding).clicked(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            startActivity(new Intent(getActivity(), PhoneBindingSimpleActivity.class).putExtra("fromSetting", true));
                        }
                    });
                }

            } else if ((mWait.size() > 0 && position == mWait.size() + 2) || (mWait.size() == 0 && position == delta + 1)) {
                convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                AQuery cQuery = new AQuery(convertView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.new_friend);
                cQuery.id(R.id.friend_card_text).text(R.string.friend_list_new_friend);
                // The badge counts all stored recommended friends while need_recommend is set;
                // otherwise it sums the "recommend" arrays of unread messages. Two unread messages
                // with 2 and 3 entries show 5; a message whose JSON fails to parse adds nothing.
                final SharedPreferences share = mCallback.getSharedPreferences();
                int recommendnum = 0;
                if (share.getBoolean("need_recommend", false)) {
                    recommendnum = (new ResourceTaker(getActivity())).getRecommendFriends().size();
                } else {
                    List<com.albebex.camera.db.Message> ms = new ResourceTaker(getActivity()).getMessage();
                    JSONObject j;
                    for (com.albebex.camera.db.Message m : ms) {
                        try {
                            j = new JSONObject(m.json);
                            if (!m.isRecommendRead)
                                recommendnum = recommendnum + j.getJSONArray("recommend").length();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The badge is only made visible here; a count of 0 leaves it as the layout has
                // it.
                if (recommendnum > 0) {
                    cQuery.id(R.id.txtRecommendNumber).visibility(View.VISIBLE).text(recommendnum + "");
                }
            } else if ((mWait.size() > 0 && position == mWait.size() + 3) || (mWait.size() == 0 && position == delta + 2)) {
                // Contacts entry, opened by a tap at delta + 2.
                convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                AQuery cQuery = new AQuery(convertView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.phone);
                cQuery.id(R.id.friend_card_text).text(R.string.friend_list_contact_friend);
            } else if ((mWait.size() > 0 && position == mWait.size() + 4) || (mWait.size() == 0 && position == delta + 3)) {
                // Search entry, opened by a tap at delta + 3.
                convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                AQuery cQuery = new AQuery(convertView);
                cQuery.id(R.id.friend_card_avatar).image(R.drawable.contact);
                cQuery.id(R.id.friend_card_text).text(R.string.friend_list_search_friend);
            } else if (((mWait.size() > 0 && position == mWait.size() + EXTRA_ITEM_NUM + 1) || (mWait.size() == 0 && position == delta + EXTRA_ITEM_NUM))
                    && mOrigin.size() < 8) {
                // Friends circle, drawn only while there are fewer than 8 friends; each child of
                // friends_layout gets the same click handler.
                convertView = inflater.inflate(R.layout.item_circle_friends, null, false);
                convertView.setFocusable(true);
                ViewGroup friendscircle = (ViewGroup) convertView.findViewById(R.id.friends_layout);
                for (int i = 0; i < friendscircle.getChildCount(); i++) {
                    AQuery fQuery = new AQuery(friendscircle.getChildAt(i)).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A child whose tag is null opens the contact list; children given a
                            // userid below open that friend's diary.
                            if (view.getTag() == null) {
                                startActivity(new Intent(getActivity(), ContactListActivity.class).putExtra("fromNewFriend", true));
                            } else {
                                int userId = (Integer) view.getTag();
                                startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id", userId).putExtra("user_name", ""));
                            }

                        }
                    });
                    // Only the first mOrigin.size() children receive an avatar and a userid tag;
                    // with 3 friends, children 0 to 2 open diaries.
                    if (i < mOrigin.size()) {
                        ImageOptions options = new ImageOptions();
                        options.round = 66;
                        options.preset = defaultAvatar;
                        options.animation = AQuery.FADE_IN_NETWORK;
                        String url = mOrigin.get(i).avatar;
                        if (url.endsWith("/0")) {
                            url = url.substring(0, url.length() - 1) + "132";
                        } else {
                            url = url + "!132";
                        }
                        if (url != null && !url.trim().equals("")) {
                            fQuery.image(url, options);
                        } else {
                            fQuery.image(defaultAvatar);
                        }
                        friendscircle.getChildAt(i).setTag(Integer.valueOf(mOrigin.get(i).userid));
                    }
                }
            } else {
                // Friend and header rows start at delta + extraNum. Example: no pending and 10
                // friends give extraNum 4, so position 4 shows mAccept[0].
                int extraNum = mOrigin.size() < 8 ? EXTRA_ITEM_NUM + 1 : EXTRA_ITEM_NUM;
                Friend f = mAccept.get(position - delta - extraNum);
                // Real friends have a userid above 0; header placeholders carry -1 and get a
                // header row.
                if (f.userid > 0) {
                    convertView = inflater.inflate(R.layout.item_friend_card, null, false);
                    assert convertView != null;
                    convertView.setTag(true);
                    AQuery cQuery = new AQuery(convertView);
                    String url = f.avatar;
                    if (url.endsWith("/0")) {
                        url = url.substring(0, url.length() - 1) + "132";
                    } else {
                        url = url + "!132";
                    }
                    ImageOptions options = new ImageOptions();
                    options.round = 66;
                    options.preset = defaultAvatar;
                    options.animation = AQuery.FADE_IN_NETWORK;
                    if (url == null) {
                        cQuery.id(R.id.friend_card_avatar).image(defaultAvatar);
                    } else {
                        cQuery.id(R.id.friend_card_avatar).image(url, options);
                    }
                    if (f.note != null && !f.note.equals("")) {
                        cQuery.id(R.id.friend_card_text).text(f.note);
                    } else {
                        cQuery.id(R.id.friend_card_text).text(f.nickname);
                    }
                    // parseFriendList always puts a header at mAccept[0], so every card row lies
                    // past delta + extraNum, where getItem on this tag returns the same friend.
                    cQuery.id(R.id.friend_del_btn).tag(position);
                    cQuery.id(R.id.friend_del_btn).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Friend f = (Friend) getItem((Integer) view.getTag());
                            delFriend(f);
                        }
                    });
                } else {
                    // Header row showing the placeholder's label, a letter or "#".
                    convertView = inflater.inflate(R.layout.item_friend_kind, null, false);
                    AQuery cQuery = new AQuery(convertView);
                    cQuery.text(f.nickname);
                }
            }
            return convertView;
        }
    }
}
