/*
 * Lets the user pick photos from a grid built from the image list passed in the intent, with a
 * limit that depends on why the picker was opened. Business-photo and user-info modes allow one
 * photo. Otherwise the limit is nine minus the drafts already saved. The adapter's map holds the
 * selected paths, and the Done button routes on how many are picked. One photo goes to
 * PhotoEditActivity with the mode flag carried over. Several photos are stored as draft images in
 * selection order before CardEditActivity opens. Both back paths return to AlbumActivity with the
 * same flags.
 */
package com.albebex.camera;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.album.ImageGridAdapter;
import com.albebex.camera.album.ImageItem;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.tools.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PhotoSelActivity extends _AbstractActivity {
    private ImageGridAdapter adapter;
    private List<ImageItem> dataList;
    private Button doneBtn;
    private boolean selBusiness;
    private boolean selUserinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);
        dataList = getIntent().getParcelableArrayListExtra("bundle_images");
        selBusiness = getIntent().getBooleanExtra("sel_business_photo", false);
        selUserinfo = getIntent().getBooleanExtra("sel_userinfo_photo", false);
        initView();

        doneBtn = (Button) findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With exactly one selection the single-photo editor is used in every mode. Zero
                // or several selections take the else branch. With zero it saves no drafts but
                // still opens CardEditActivity.
                if (adapter.map.size() == 1) {
                    String originPath = "";
                    // The map holds just one key here, so the loop simply takes that sole path.
                    for (String path : adapter.map.keySet())
                        originPath = path;
                    if (selBusiness) {
                        Intent intent = new Intent(PhotoSelActivity.this, PhotoEditActivity.class);
                        intent.putExtra("origin_pic", originPath);
                        intent.putExtra("sel_business_photo", true);
                        startActivity(intent);
                        finish();
                    } else if (selUserinfo) {
                        Intent intent = new Intent(PhotoSelActivity.this, PhotoEditActivity.class);
                        intent.putExtra("origin_pic", originPath);
                        intent.putExtra("sel_userinfo_photo", true);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(PhotoSelActivity.this, PhotoEditActivity.class);
                        intent.putExtra("origin_pic", originPath);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // The selections are copied out of the map and sorted by id, because the map's
                    // own iteration order need not match the order in which the photos were
                    // picked.
                    ImageGridAdapter.SelPath sps[] = adapter.map.values().toArray(new ImageGridAdapter.SelPath[adapter.map.values().size()]);
                    Arrays.sort(sps, new SelComp());
                    // Each draft is saved in sorted order, so the saved drafts follow the
                    // selection ids.
                    for (ImageGridAdapter.SelPath sp : sps) {
                        DraftImage draftImage = new DraftImage();
                        draftImage.originpic = sp.path;
                        draftImage.page = -1;
                        Utils.saveDraftImage(PhotoSelActivity.this, draftImage, -1);
                    }
                    Intent intent = new Intent(PhotoSelActivity.this, CardEditActivity.class);
                    intent.putExtra("need_edit", true);
                    startActivity(intent);
                    finish();
                }
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This repeats onBackPressed, so the toolbar back button and the system back key
                // both reopen AlbumActivity with the same mode flags.
                Intent intent = new Intent(PhotoSelActivity.this, AlbumActivity.class);
                if (selBusiness) {
                    intent.putExtra("sel_business_photo", true);
                }
                if (selUserinfo) {
                    intent.putExtra("sel_userinfo_photo", true);
                }
                if (getIntent().getBooleanExtra("from_card_edit", false))
                    intent.putExtra("from_card_edit", true);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * 选中图片的comparator，保证图片选择顺序不变
     */
    private class SelComp implements Comparator<ImageGridAdapter.SelPath> {
        @Override
        public int compare(ImageGridAdapter.SelPath lhs, ImageGridAdapter.SelPath rhs) {
            // Ascending id order: ids 3, 1, 2 sort to 1, 2, 3.
            return Integer.valueOf(lhs.id).compareTo(rhs.id);
        }
    }

    /**
     * 初始化view视图
     */
    private void initView() {
        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        if (selBusiness) {
            // Both single-photo modes pass a limit of 1 to the adapter.
            adapter = new ImageGridAdapter(PhotoSelActivity.this, dataList, 1);
        } else if (selUserinfo) {
            adapter = new ImageGridAdapter(PhotoSelActivity.this, dataList, 1);
        } else
            adapter = new ImageGridAdapter(PhotoSelActivity.this, dataList,
                    9 - Utils.getDraftImages(this).size());
        gridView.setAdapter(adapter);
        adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
            public void onListen(int count) {
                // A count of -1 means the limit was exceeded, and the dialog shows
                // adapter.getSelectTotal() in its message. Zero hides Done, and any positive count
                // shows Done with that count.
                if (count == -1) {
                    new CustomPopupDialog(PhotoSelActivity.this).setContent(getString(R.string.photo_sel_warning, adapter.getSelectTotal())).setFirstButton(R.string.ok, null).show();
                } else if (count == 0) {
                    doneBtn.setVisibility(View.GONE);
                } else {
                    doneBtn.setVisibility(View.VISIBLE);
                    doneBtn.setText(getString(R.string.photo_sel_count_text, count));
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicks only redraw the grid through notifyDataSetChanged.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(PhotoSelActivity.this, AlbumActivity.class);
        if (selBusiness)
            intent.putExtra("sel_business_photo", true);
        if (selUserinfo)
            intent.putExtra("sel_userinfo_photo", true);
        if (getIntent().getBooleanExtra("from_card_edit", false))
            intent.putExtra("from_card_edit", true);
        startActivity(intent);
        finish();
    }
}
