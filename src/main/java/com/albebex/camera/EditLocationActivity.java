/*
 * Edits an address by choosing a city and typing a street address, then geocodes the result. The
 * city comes from the city_code extra, falls back to a default code, and can be changed through
 * CityChoiceActivity. Pressing OK sends the typed address and city name to an asynchronous
 * geocoding search. On a hit, the first match becomes a Location stored in the shared
 * ResourceTaker.LOCATION, and the screen finishes with RESULT_OK. When the search finds nothing or
 * returns an error code, a one-button dialog is shown instead.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.Location;
import com.albebex.camera.taker.ResourceTaker;

public class EditLocationActivity extends _AbstractActivity {
    /**
     * Seeded from the intent when editing and overwritten by the geocode result before being
     * stored.
     */
    double lat;
    double lon;
    /**
     * City code used for the label and copied into the saved Location. It is replaced when a city
     * is picked.
     */
    String cityCode;
    String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        init();
    }

    private void init() {
        cityCode = getIntent().getStringExtra("city_code");
        // A city_code extra means an existing address is being edited. An address extra must
        // accompany it, since its length is read to place the cursor at the end.
        if (cityCode != null) {
            address = getIntent().getStringExtra("address");
            lat = getIntent().getDoubleExtra("lat", 0);
            lon = getIntent().getDoubleExtra("lon", 0);
            cQuery.id(R.id.edLocation).text(address);
            cQuery.id(R.id.edLocation).getEditText().setSelection(address.length());
        } else {
            // Default code used when no city is passed in.
            cityCode = "440100";
        }
        cQuery.id(R.id.txtCity).text(new ResourceTaker(this).getCurrentCityName(cityCode));
        cQuery.id(R.id.txtCity).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current code so the picker can show it as the located city. The
                // request code 118 is matched again in onActivityResult.
                startActivityForResult(new Intent(EditLocationActivity.this, CityChoiceActivity.class).putExtra("city_code",cityCode), 118);
            }
        });
        cQuery.id(R.id.btnOK).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadingDialog();

                // A new search object is created for each click, and the result arrives later in
                // the listener below.
                GeocodeSearch geocodeSearch = new GeocodeSearch(EditLocationActivity.this);
                geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                    @Override
                    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

                    }

                    @Override
                    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                        hideLoadingDialog();
                        // Only rCode 0 with at least one candidate counts as success, and just the
                        // first candidate is used.
                        if (rCode == 0) {
                            if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null &&
                                    geocodeResult.getGeocodeAddressList().size() > 0) {
                                GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
                                lat = address.getLatLonPoint().getLatitude();
                                lon = address.getLatLonPoint().getLongitude();
                                Intent intent = new Intent();
                                Location location = new Location();
                                location.cityCode = cityCode;
                                location.cityName = cQuery.id(R.id.txtCity).getText().toString();
                                // The stored address is the city label text followed directly by
                                // the typed text, with no separator.
                                location.address = cQuery.id(R.id.txtCity).getText().toString() + cQuery.id(R.id.edLocation).getText().toString();
                                location.lat = lat;
                                location.lon = lon;
                                // The Location travels through the static ResourceTaker.LOCATION.
                                // The result intent carries only the has_lat_lon and type flags.
                                ResourceTaker.LOCATION = location;
                                intent.putExtra("has_lat_lon", true);
                                intent.putExtra("type", "edit");
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // The dialog's only button has an empty handler, and the same
                                // message is used for no match and for an error code.
                                new CustomPopupDialog(EditLocationActivity.this).setContent("抱歉，吃货君找不到这个地方").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();
                            }
                        } else {
                            new CustomPopupDialog(EditLocationActivity.this).setContent("抱歉，吃货君找不到这个地方").setFirstButton(R.string.text_yes, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).show();
                        }
                    }
                });

                // The typed text is the query, limited to the city name shown on the label.
                GeocodeQuery query = new GeocodeQuery(cQuery.id(R.id.edLocation).getText().toString(), cQuery.id(R.id.txtCity).getText().toString());
                geocodeSearch.getFromLocationNameAsyn(query);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CityChoiceActivity returns 118 when a city is picked
        if (requestCode == 118 && resultCode == 118) {
            // Checking the result code keeps a cancelled pick (RESULT_CANCELED) from reading
            // extras here. The old address is cleared because it belonged to the previous city.
            cityCode = data.getStringExtra("sel_code");
            cQuery.id(R.id.txtCity).text(data.getStringExtra("sel_city"));
            cQuery.id(R.id.edLocation).text(null);
        }
    }
}
