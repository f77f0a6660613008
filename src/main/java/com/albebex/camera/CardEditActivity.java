/*
 * Builds the card form from the stored draft: a row of thumbnails for its images, the comment box,
 * the meal-type radio group and the share box. Each widget writes its change straight back to the
 * draft through Utils.saveDraft, so leaving the screen at any point loses nothing. Adding a photo
 * goes to AlbumActivity and next goes to LocationSelActivity. Both finish this screen, which is
 * rebuilt from the draft when reopened.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.androidquery.AQuery;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.Draft;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.tools.Utils;

import java.io.File;
import java.util.List;

/**
 * The card being written: the draft's photos, its comment, meal type and share flag. Every change
 * is saved to the draft; next goes on to LocationSelActivity, where the card is sent.
 */
public class CardEditActivity extends _AbstractActivity {
	private static final int[] KINDS = { R.id.rbMorning, R.id.rbLunch, R.id.rbDinner, R.id.rbNight };
	private static final int[] KIND_NAMES = { R.string.circle_morning, R.string.circle_lunch, R.string.circle_dinner, R.string.circle_after_night };
	private Draft draft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_edit);
		draft = Utils.getDraft(this);
		// The draft's time is stamped once, on the first open, and kept as is on later opens.
		if (draft.time == 0) {
			draft.time = System.currentTimeMillis();
			Utils.saveDraft(this, draft);
		}
		List<DraftImage> images = Utils.getDraftImages(this);
		LinearLayout layoutPhotos = (LinearLayout) findViewById(R.id.layoutPhotos);
		// 80 dp in pixels; for example, density 2 gives 160 px thumbnails with a 16 px right
		// margin.
		int size = (int) (80 * getResources().getDisplayMetrics().density);
		for (DraftImage image : images) {
			// photos picked several at a time ("need_edit") have no edited copy yet
			if (image.editpic == null) {
				// If the picture cannot be read or written, editpic stays null and the thumbnail
				// below is left empty.
				image.editpic = PhotoEditActivity.write(PhotoEditActivity.load(image.originpic, false));
				Utils.saveDraftImage(this, image, image.id);
			}
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = size / 10;
			// Inserted before the row's last child, so each thumbnail lands ahead of whatever view
			// sits at the end of the row.
			layoutPhotos.addView(iv, layoutPhotos.getChildCount() - 1, lp);
			if (image.editpic != null)
				new AQuery(iv).image(new File(image.editpic), size);
		}
		// The add button disappears once the draft holds 9 images.
		cQuery.id(R.id.btnAddPhoto).visibility(images.size() < 9 ? View.VISIBLE : View.GONE).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CardEditActivity.this, AlbumActivity.class).putExtra("from_card_edit", true));
				finish();
			}
		});
		// The stored comment is set before the watcher is added, so filling the box does not
		// trigger a save.
		cQuery.id(R.id.edComment).text(draft.ownercomment).getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				draft.ownercomment = s.toString();
				Utils.saveDraft(CardEditActivity.this, draft);
			}
		});
		// timetype 1-4: breakfast, lunch, dinner, late night
		RadioGroup rgKind = (RadioGroup) findViewById(R.id.rgKind);
		for (int i = 0; i < KINDS.length; i++)
			cQuery.id(KINDS[i]).text(KIND_NAMES[i]);
		// A timetype outside 1-4 leaves no button checked.
		if (draft.timetype >= 1 && draft.timetype <= 4)
			rgKind.check(KINDS[draft.timetype - 1]);
		// The listener is attached after the initial check, so restoring the saved type does not
		// save again. The loop turns the checked view id back into 1-4 by its index in KINDS.
		rgKind.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < KINDS.length; i++)
					if (KINDS[i] == checkedId)
						draft.timetype = i + 1;
				Utils.saveDraft(CardEditActivity.this, draft);
			}
		});
		cQuery.id(R.id.cbShare).checked(draft.isShare).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				draft.isShare = isChecked;
				Utils.saveDraft(CardEditActivity.this, draft);
			}
		});
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.next_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CardEditActivity.this, LocationSelActivity.class));
				finish();
			}
		});
	}
}
