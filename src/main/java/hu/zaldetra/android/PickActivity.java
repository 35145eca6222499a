/*
 * Screen that lists curated images in a grid under a highlight header, with a bottom banner ad.
 * `onCreate` adds the header, starts the banner and, only when `Utility.checkOnline` reports
 * online, fills the header and builds `imageList` from the shared `persistentJSONObject`. The
 * inner adapter reads that list and loads each image from `imageRoot` plus its path, and the
 * banner callback reveals the ad view once a banner loads.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.BannerView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import org.json.JSONArray;

public class PickActivity extends Activity implements BannerCallbacks {
    Tracker tracker; // Google Analytics
    /**
     * Prefix joined to every image path from the JSON; it stays empty until the online branch of
     * `onCreate` reads it.
     */
    String imageRoot="";
    ArrayList<String> imageList;
    Utility utility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ((PhotoWarp2Application) this.getApplication()).getDefaultTracker();

        setContentView(R.layout.picks);

        GridViewWithHeaderAndFooter gridView = findViewById(R.id.listView);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the grid for layout parameters but not attached, because
        // `addHeaderView` attaches it.
        View headerView = inflater.inflate(R.layout.partial_picks_header, gridView, false);
        gridView.addHeaderView(headerView);
        utility = new Utility(this);

        try {
            Appodeal.setBannerCallbacks(this);
            Utility.loadAppodeal(this, Appodeal.BANNER_BOTTOM, "warppicks_banner");
            // When offline no adapter is set, so the grid shows only the header; any JSON error is
            // printed and stops filling midway, with no adapter set either.
            if(Utility.checkOnline(this)) {
                ((TextView)headerView.findViewById(R.id.date)).setText(Utility.persistentJSONObject.getString("highlightDate"));
                imageRoot = Utility.persistentJSONObject.getString("imageRoot");
                utility.loadImage(headerView.findViewById(R.id.convertView), imageRoot+ Utility.persistentJSONObject.getString("highlightImage"));

                imageList = new ArrayList<>();
                JSONArray warpPicks = Utility.persistentJSONObject.getJSONArray("warpPicks");
                for(int i=0; i<warpPicks.length(); i++) { // for each row
                    imageList.add(warpPicks.getString(i));
                }
                gridView.setAdapter(new MyAdapter());
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume(); // Always call the superclass method first
        Appodeal.onResume(this, Appodeal.BANNER);
        tracker.setScreenName("Pick");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Start opens the editor with the picture-selection command, and back closes this screen.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonStartNow:
                Intent intent = new Intent(this, EditorActivity.class);
                intent.putExtra("CMD", EditorActivity.SELECT_PICTURE); // show the editor
                startActivity(intent);
                break;
            case R.id.menuBack:
                finish();
                break;
        }
    }


    public void onDestroy() {
        super.onDestroy();
    }

    private class MyAdapter extends BaseAdapter {
        public int getCount() {
            // A null list, which happens when `onCreate` never reached the online branch, counts
            // as empty.
            return imageList==null?0:imageList.size();
        }
        public Object getItem(int i) {
            return imageList.get(i);
        }
        public long getItemId(int i) {
            // All rows share id 0.
            return 0;
        }

        class ViewHolder{
            RelativeLayout container;
        }
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row view already carries its holder in its tag, so only a new view is
            // inflated and tagged.
            if(convertView==null){
                holder = new MyAdapter.ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.partial_list_item, viewGroup, false);
                holder.container = (RelativeLayout) convertView;
                convertView.setTag(holder);
            }else{
                holder = (MyAdapter.ViewHolder)convertView.getTag();
            }

            // The image is reloaded on every bind, since a recycled view may have shown another
            // row.
            utility.loadImage(holder.container, imageRoot+imageList.get(i));

            return convertView;
        }
    }

    @Override public void onBannerLoaded(int height, boolean isPrecache) {
        Log.v("loadAppodeal", "onBannerLoaded, height: " + height + ", isPrecache: " + isPrecache);
        // The ad view becomes visible only after a banner loads; the other callbacks do nothing.
        BannerView view = findViewById(R.id.adView);
        view.setVisibility(View.VISIBLE);
    }
    @Override public void onBannerFailedToLoad() {}
    @Override public void onBannerShown() {}
    @Override public void onBannerShowFailed() {}
    @Override public void onBannerClicked() {}
    @Override public void onBannerExpired() {}
}
