/*
 * Screen that shows sample images in a grid with a bottom banner ad, and opens the editor on a
 * tapped sample. `onCreate` reads `imageRoot` and the "samples" rows from the shared
 * `persistentJSONObject` into `ImageModelSamples` entries and sets the adapter. `onResume` loads
 * the banner and sends a screen view on each resume. The adapter draws each thumbnail and binds a
 * tap that passes the full original address, or the thumbnail's when no original is given, to the
 * editor.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.BannerView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SamplesActivity extends Activity implements BannerCallbacks {
    Tracker tracker; // Google Analytics
    String imageRoot="";
    ArrayList<ImageModelSamples> imageList;
    Utility utility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = ((PhotoWarp2Application) this.getApplication()).getDefaultTracker();

        setContentView(R.layout.samples);
        utility = new Utility(this);

        GridView listView = findViewById(R.id.listView);

        try {
            Appodeal.setBannerCallbacks(this);
            // Its result is not used, so the JSON is read whether online or not; any JSON error is
            // printed, and the adapter is then never set.
            Utility.checkOnline(this);

            imageRoot = Utility.persistentJSONObject.getString("imageRoot");
            imageList = new ArrayList<>();
            JSONArray samples = Utility.persistentJSONObject.getJSONArray("samples");
            for(int i=0; i<samples.length(); i++) { // for each row
                // Each row is an array of [thumbnail path, original path]; the original may be
                // left out.
                imageList.add(new ImageModelSamples(samples.getJSONArray(i)));
            }
            listView.setAdapter(new MyAdapter());
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume(); // Always call the superclass method first
        // The banner is requested on every resume, not once in `onCreate`.
        Utility.loadAppodeal(this, Appodeal.BANNER_BOTTOM, "samples_banner");
        tracker.setScreenName("Samples");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onClick(View v) {
        switch (v.getId()) {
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
            // A null list, left when `onCreate` failed before building it, counts as empty.
            return imageList==null?0:imageList.size();
        }
        public Object getItem(int i) {
            return imageList.get(i);
        }
        public long getItemId(int i) {
            return 0;
        }

        class ViewHolder{
            RelativeLayout container;
        }
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row view already holds its holder in its tag, so only a new view is
            // inflated.
            if(convertView==null){
                holder = new MyAdapter.ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.partial_list_item, viewGroup, false);
                holder.container = (RelativeLayout) convertView;
                convertView.setTag(holder);
            }else{
                holder = (MyAdapter.ViewHolder)convertView.getTag();
            }

            utility.loadImage(holder.container, imageRoot+imageList.get(i).getUrlThumb());
            // The listener is set on every bind because a recycled view moves to a new position,
            // and the captured `i` must match the row now shown.
            holder.container.findViewById(R.id.jpg).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = imageList.get(i).getUrlOriginal();
                    // `optString` yields an empty string for a missing second entry, so both empty
                    // and null fall back to the thumbnail path.
                    if(url==null || url.equals("")) url = imageList.get(i).getUrlThumb();
                    Intent intent = new Intent(SamplesActivity.this, EditorActivity.class);
                    intent.putExtra("CMD", EditorActivity.CHOOSE_SAMPLE_REQUEST); // show the editor
                    // The editor gets the full address, the image root joined to the chosen path.
                    intent.putExtra("URL", imageRoot+url);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    private class ImageModelSamples {
        private String urlThumb;
        private String urlOriginal;

        ImageModelSamples(JSONArray rowData) throws JSONException {
            // A row without a first entry throws here, which aborts the loop in `onCreate`.
            urlThumb=rowData.getString(0);
            urlOriginal=rowData.optString(1);
        }

        String getUrlThumb(){return urlThumb;}
        String getUrlOriginal(){return urlOriginal;}
    }

    @Override public void onBannerLoaded(int height, boolean isPrecache) {
        Log.v("loadAppodeal", "onBannerLoaded, height: " + height + ", isPrecache: " + isPrecache);
        BannerView view = findViewById(R.id.adView);
        // The ad view becomes visible only after a banner loads; the other callbacks do nothing.
        view.setVisibility(View.VISIBLE);
    }
    @Override public void onBannerFailedToLoad() {}
    @Override public void onBannerShown() {}
    @Override public void onBannerShowFailed() {}
    @Override public void onBannerClicked() {}
    @Override public void onBannerExpired() {}
}
