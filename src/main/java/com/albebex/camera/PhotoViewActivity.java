/*
 * Shows images full screen in a swipeable pager with a row of dot indicators. The intent picks the
 * source. fromDiary uses a Card's images, isNameCard and isAvatar each use a single URL, and
 * anything else uses a Post's images. init builds the dots, selects the one at the pos extra, then
 * attaches the adapter and jumps to that page. The page listener keeps the selected dot in step
 * with the page, and the adapter reads the same intent flags to decide between one page and one
 * page per photo.
 */
package com.albebex.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.pelrinor.util.HackyViewPager;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.Card;
import com.albebex.camera.db.Photo;
import com.albebex.camera.db.Post;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends _AbstractActivity {
    /**
     * currentDot is the only dot kept in the selected state. It stays null if pos matches no dot.
     */
    List<Photo> photos = new ArrayList<>();
    String singleUrl;
    int defaultPos = 0;
    ImageView[] dots;
    ImageView currentDot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        init();
    }

    private void init() {
        if (getIntent().getBooleanExtra("fromDiary", false)) {
            photos = ((Card) getIntent().getSerializableExtra("post")).images;
        } else if (getIntent().getBooleanExtra("isNameCard", false)) {
            singleUrl = getIntent().getStringExtra("namecard");
        } else if (getIntent().getBooleanExtra("isAvatar", false)) {
            singleUrl = getIntent().getStringExtra("avatar");
        } else {
            photos = ((Post) getIntent().getSerializableExtra("post")).images;
        }
        defaultPos = getIntent().getIntExtra("pos", 0);
        // List mode builds one dot per photo. The single-URL modes always build exactly one dot.
        if (!getIntent().getBooleanExtra("isNameCard", false) && !getIntent().getBooleanExtra("isAvatar", false)) {
            dots = new ImageView[photos.size()];
            for (int i = 0; i < photos.size(); i++) {
                ImageView dot = new ImageView(this);
                // Dots are 20 by 20 pixels with a 10-pixel right margin that spaces them in the
                // horizontal layout.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
                params.setMargins(0, 0, 10, 0);
                dot.setLayoutParams(params);
                dot.setImageResource(R.drawable.dot);
                ((LinearLayout) cQuery.id(R.id.layoutDots).getView()).addView(dot);
                dots[i] = dot;
                // Only the dot whose index equals pos starts selected. With pos 2 and five photos,
                // the third dot is lit.
                if (i == defaultPos) {
                    dot.setSelected(true);
                    currentDot = dot;
                }
            }
        } else {
            dots = new ImageView[1];
            ImageView dot = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.setMargins(0, 0, 10, 0);
            dot.setLayoutParams(params);
            dot.setImageResource(R.drawable.dot);
            ((LinearLayout) cQuery.id(R.id.layoutDots).getView()).addView(dot);
            dots[0] = dot;
            // In single-URL mode the lone dot is lit only if pos is 0, the only valid page.
            if (defaultPos == 0) {
                dot.setSelected(true);
                currentDot = dot;
            }
        }
        HackyViewPager mViewPager = (HackyViewPager) findViewById(R.id.vpPhoto);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moving the highlight relies on currentDot having been set in init, which happens
                // only when pos matched a dot index.
                currentDot.setSelected(false);
                currentDot = dots[position];
                currentDot.setSelected(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The adapter is set before setCurrentItem, so the pager already knows its page count when
        // it jumps to defaultPos.
        mViewPager.setAdapter(new PhotoViewAdapter());
        mViewPager.setCurrentItem(defaultPos);
    }

    class PhotoViewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // This checks the same flags as init, so the page count matches the number of dots
            // built there: 1 in the single-URL modes and photos.size() otherwise.
            if (getIntent().getBooleanExtra("isNameCard", false) || getIntent().getBooleanExtra("isAvatar", false))
                return 1;
            else
                return photos.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The page is inflated with no parent. It gets MATCH_PARENT sizing only when it is
            // added to the container below.
            final View v = getLayoutInflater().inflate(R.layout.item_photo_view, null, false);
            AQuery aQuery = new AQuery(v);
            ((PhotoView) aQuery.id(R.id.pvPhoto).getView()).setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // A tap anywhere on the photo closes the viewer.
                    finish();
                }
            });
            String url;
            if (getIntent().getBooleanExtra("isNameCard", false) || getIntent().getBooleanExtra("isAvatar", false))
                url = singleUrl;
            else
                url = photos.get(position).url;
            // AQuery loads the image with memory and file caching, no target width and no fallback
            // image, and shows pbPhoto while loading. The callback puts the bitmap straight into
            // the view.
            aQuery.id(R.id.pvPhoto).image(url, true, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    iv.setImageBitmap(bm);
                }
            }).progress(R.id.pbPhoto);
            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // The object returned by instantiateItem is the page view itself, so it can be removed
            // directly. The same identity is what isViewFromObject checks.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
