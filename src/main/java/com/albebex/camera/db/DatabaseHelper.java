/*
 * Owns the app's SQLite database through ORMLite. It creates eleven entity tables on first open,
 * and on upgrade it drops and recreates them. It also hands out DAOs. Each getter builds its DAO
 * on first use and caches it in a field, so callers share one DAO per entity for the helper's
 * lifetime. clearAll empties most tables but keeps their schema. onUpgrade also blanks a stored
 * preference before rebuilding, so local data and that preference are reset together.
 */
package com.albebex.camera.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "dishcamera.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. That drops
     * and recreates every table, so all locally stored rows are lost.
     */
    private static final int DATABASE_VERSION =88;

    /**
     * Each cache stays null until its getter's first call and then holds that DAO for as long as
     * the helper lives.
     */
    private Dao<Contact, Object> contactsDao = null;
    private Dao<Post, Object> postsDao =null;
    private Dao<Card,Object> cardsDao=null;
    private Dao<Message,Object> messagesDao=null;
    private Dao<PendingFriend,Object> pendingsDao=null;
    private Dao<RecommendFriend,Object> recommendsDao=null;
    private Dao<Friend,Object> friendsDao=null;
    private Dao<City,Object> citiesDao=null;
    private Dao<History,Object> historyDao=null;
    private Dao<DraftImage,Object>draftImageDao=null;
    
/**
 * Needed only to reach SharedPreferences during onUpgrade.
 */
private Context mContext;
	
    public DatabaseHelper(Context context) {
        // Passing null selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }
    /**
     * Deletes every row from eight tables and keeps their schema; contacts, city and
     * recommend_friends are left untouched. Tables are cleared in order, and the first
     * SQLException stops the run. Tables after the failing one keep their rows, and the method
     * returns false.
     */
    public boolean clearAll() {
		ConnectionSource connectionSource = getConnectionSource();
    	
        
        boolean result = true;
        try {
            TableUtils.clearTable(connectionSource, Post.class);
            TableUtils.clearTable(connectionSource, Friend.class);
            TableUtils.clearTable(connectionSource, Card.class);
            TableUtils.clearTable(connectionSource, Message.class);
            TableUtils.clearTable(connectionSource, PendingFriend.class);
            TableUtils.clearTable(connectionSource, Draft.class);
            TableUtils.clearTable(connectionSource, History.class);
            TableUtils.clearTable(connectionSource, DraftImage.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), " *** Can't drop databases", e);
            result = false;
        }
		
		return result;
    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, Post.class);
            TableUtils.createTable(connectionSource, Friend.class);
            TableUtils.createTable(connectionSource, Card.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, PendingFriend.class);
            
            TableUtils.createTable(connectionSource, City.class);
            TableUtils.createTable(connectionSource, RecommendFriend.class);
            TableUtils.createTable(connectionSource, Draft.class);
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, DraftImage.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), " *** Can't create database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade: ****** Upgrading database\n");

            // No migrations: drop every table, reset the imported uids and recreate everything
        	TableUtils.dropTable(connectionSource, Contact.class, true);
        	// Passing true ignores drop errors, so a table that is absent from the old schema does
        	// not abort the upgrade.
        	TableUtils.dropTable(connectionSource, Card.class, true);
        	TableUtils.dropTable(connectionSource, Post.class, true);
        	TableUtils.dropTable(connectionSource, Friend.class, true);
            TableUtils.dropTable(connectionSource, Message.class, true);
            TableUtils.dropTable(connectionSource, PendingFriend.class, true);         
            TableUtils.dropTable(connectionSource, City.class, true);
            TableUtils.dropTable(connectionSource, RecommendFriend.class, true);
            TableUtils.dropTable(connectionSource, Draft.class, true);
            TableUtils.dropTable(connectionSource, History.class, true);
            TableUtils.dropTable(connectionSource, DraftImage.class, true);
            SharedPreferences sp = mContext.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // The value becomes an empty string rather than being removed. commit writes it
            // synchronously, before the tables are rebuilt.
            edit.putString("imported_uids", "");
            edit.commit();
            // Rebuilds the schema with the same table list a fresh install uses.
            onCreate(database);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), " *** Can't drop databases", e);
            // Rethrown unchecked, so a failed upgrade makes opening the database fail instead of
            // continuing with a partly dropped schema.
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the Database Access Object (DAO) for the Contact class. It will create it or just give the cached
     * value.
     */
    public Dao<Contact, Object> getContactsDataDao() throws SQLException {
        if (contactsDao == null) {
        	contactsDao = DaoManager.createDao(getConnectionSource(), Contact.class);
        }
        return contactsDao;
    }


    /**
     * Returns the Database Access Object (DAO) for the Post class. It will create it or just give the cached
     * value.
     */
    public Dao<Post, Object> getPostsDataDao() throws SQLException {
        if (postsDao == null) {
        	postsDao = DaoManager.createDao(getConnectionSource(), Post.class);
        }
        return postsDao;
    }
    
    /**
     * Returns the Database Access Object (DAO) for the Card class. It will create it or just give the cached
     * value.
     */
    public Dao<Card, Object> getCardsDataDao() throws SQLException {
        if (cardsDao == null) {
        	cardsDao = DaoManager.createDao(getConnectionSource(), Card.class);
        }
        return cardsDao;
    }
    
    /**
     * Same lazy pattern as the getters above. The first call builds the DAO from the helper's
     * connection source, and later calls return the cached one. If creation throws SQLException,
     * the field stays null and the next call tries again.
     */
    public Dao<Message, Object> getMessagesDataDao() throws SQLException {
        if (messagesDao == null) {
        	messagesDao = DaoManager.createDao(getConnectionSource(), Message.class);
        }
        return messagesDao;
    }
    
    public Dao<PendingFriend, Object> getPendingDataDao() throws SQLException {
        if (pendingsDao == null) {
        	pendingsDao = DaoManager.createDao(getConnectionSource(), PendingFriend.class);
        }
        return pendingsDao;
    }
    
    public Dao<Friend, Object> getFriendDataDao() throws SQLException {
        if (friendsDao == null) {
        	friendsDao = DaoManager.createDao(getConnectionSource(), Friend.class);
        }
        return friendsDao;
    }
    public Dao<City, Object> getCitiesDataDao() throws SQLException {
        if (citiesDao == null) {
        	citiesDao = DaoManager.createDao(getConnectionSource(), City.class);
        }
        return citiesDao;
    }
    
    public Dao<RecommendFriend, Object> getRecommendsDataDao() throws SQLException {
        if (recommendsDao == null) {
        	recommendsDao = DaoManager.createDao(getConnectionSource(), RecommendFriend.class);
        }
        return recommendsDao;
    }
    
    public Dao<History, Object> getHistoryDataDao() throws SQLException {
        if (historyDao == null) {
        	historyDao = DaoManager.createDao(getConnectionSource(), History.class);
        }
        return historyDao;
    }
}
