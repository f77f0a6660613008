/*
 * Saves a post with one photo and one comment through the helper's post DAO, reads every post back
 * and checks that the restaurant name, the nested photo URL, the comment text and the comment's
 * user id all survive the round trip. It then checks that clearAll leaves the same DAO with no
 * rows. Robolectric supplies the application context the helper is built with.
 */
package com.albebex.camera.db;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.dao.Dao;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void postWithImagesAndCommentsRoundTrips() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Dao<Post, Object> dao = helper.getPostsDataDao();
		Post post = new Post();
		post.id = 7;
		post.restaurantName = "小馆";
		Photo photo = new Photo();
		photo.url = "http://127.0.0.1/files/a.jpg";
		post.images.add(photo);
		Comment comment = new Comment();
		comment.comment = "好吃";
		comment.userId = 3;
		post.comments.add(comment);
		dao.create(post);

		List<Post> all = dao.queryForAll();
		// Exactly one row is expected, so the check holds only while the database starts the test
		// with no posts.
		assertEquals(1, all.size());
		Post back = all.get(0);
		assertEquals("小馆", back.restaurantName);
		assertEquals("http://127.0.0.1/files/a.jpg", back.images.get(0).url);
		assertEquals("好吃", back.comments.get(0).comment);
		assertEquals(Integer.valueOf(3), back.comments.get(0).userId);

		// The emptiness check reuses the DAO obtained before clearing, so it reads the same table
		// that clearAll emptied.
		helper.clearAll();
		assertEquals(0, dao.queryForAll().size());
		helper.close();
	}
}
