/*
 * Builds the editor's menu bar as a set of stacked menu containers, of which only one is shown at
 * a time. The map from a button id, or 0 for the root, to a container id drives all switching:
 * `onClick` and `changeLayout(int)` set the static `visibleIndex`, and the private
 * `changeLayout()` hides every mapped container and shows the one for that key. Each switch also
 * re-attaches this view as click listener to every view tagged "clickable" in the window. The
 * `change*` methods only swap images or visibility to mirror a chosen option, while `onClick` also
 * records the choice in `loopType` and `speedType` and sends analytics events.
 */
package hu.zaldetra.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuLayout extends RelativeLayout implements View.OnClickListener {

    static LayoutInflater mInflater;

    /**
     * Static, so every instance shares it and it outlives a single view; -1 means not yet set,
     * otherwise it is a key of `menuLayouts`: 0 for the root menu or the id of a button that
     * opened a submenu.
     */
    public static int visibleIndex = -1;
    /**
     * Key is 0 or a button id, value is the container to show; two keys may point at the same
     * container, so `values()` can hold duplicates.
     */
    HashMap<Integer,Integer> menuLayouts = new HashMap<>();
    MenuLayout menuLayout;

    EditorActivity editorActivity;
    int loopType=0; // 0:loop, 1:boomerang
    int speedType=0; // 0:fast, 2:medium, 4:slow

    Tracker tracker;


    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MenuLayout,
                0, 0);
        // The styled attribute is read only while the shared index is still -1, so the first
        // inflated instance picks the start menu and later instances keep whatever menu is
        // current.
        if(visibleIndex==-1){ // only one time
            visibleIndex = a.getInteger(0, 0);
        }
        a.recycle();
        init(context);
    }

    public MenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MenuLayout,
                0, 0);
        if(visibleIndex==-1){ // only one time
            visibleIndex = a.getInteger(0, 0);
        }
        a.recycle();
        init(context);
    }

    /**
     * Only this constructor sets `editorActivity` and `tracker`, which `onClick` dereferences, and
     * it always resets the menu to the root.
     */
    public MenuLayout(EditorActivity context) {
        super(context);
        editorActivity = context;
        tracker = EditorActivity.tracker;
        mInflater = LayoutInflater.from(context);
        visibleIndex = 0;
        init(context);
    }

    private void init(Context context) {
        menuLayout = this;
        // Children must be inflated before `changeLayout()` runs, because it looks the containers
        // up with `findViewById`.
        LayoutInflater.from(context).inflate(R.layout.partial_menu, this, true);
        if(menuLayouts.size()==0){
            menuLayouts.put(0, R.id.menu0);
            menuLayouts.put(R.id.buttonMenuCamera, R.id.menu1);
            menuLayouts.put(R.id.buttonMenuSettings, R.id.menu2);
            menuLayouts.put(R.id.buttonMenuSmudge, R.id.menu3);
            menuLayouts.put(R.id.buttonMenuGif, R.id.menu4);
            menuLayouts.put(R.id.buttonMenuSave, R.id.menu5);
            menuLayouts.put(R.id.buttonMenuGifCreate, R.id.menu6);
            // Leaving the GIF creator shows menu4, the same container that `buttonMenuGif` opens.
            menuLayouts.put(R.id.buttonMenuGifExit, R.id.menu4); // going back to the previous menu
        }
        changeLayout();
    }

    /**
     * Every size button is reset to its plain image first and then at most one gets the selected
     * image; a type outside 1 to 3 leaves all three unselected, and any exception is printed and
     * ends the update early.
     */
    public void changeSize(int type){
        try{
            ((ImageView)findViewById(R.id.buttonMenuSettingsSize1)).setImageResource(R.drawable.menu_edit_size1);
            ((ImageView)findViewById(R.id.buttonMenuSettingsSize2)).setImageResource(R.drawable.menu_edit_size2);
            ((ImageView)findViewById(R.id.buttonMenuSettingsSize3)).setImageResource(R.drawable.menu_edit_size3);
            switch (type){
                case 1: ((ImageView)findViewById(R.id.buttonMenuSettingsSize1)).setImageResource(R.drawable.menu_edit_size1_selected); break;
                case 2: ((ImageView)findViewById(R.id.buttonMenuSettingsSize2)).setImageResource(R.drawable.menu_edit_size2_selected); break;
                case 3: ((ImageView)findViewById(R.id.buttonMenuSettingsSize3)).setImageResource(R.drawable.menu_edit_size3_selected); break;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reset-then-select scheme as `changeSize`, applied to the three hardness buttons.
     */
    public void changeHardness(int type){
        try{
            ((ImageView)findViewById(R.id.buttonMenuSettingsHardness1)).setImageResource(R.drawable.menu_edit_hardness1);
            ((ImageView)findViewById(R.id.buttonMenuSettingsHardness2)).setImageResource(R.drawable.menu_edit_hardness2);
            ((ImageView)findViewById(R.id.buttonMenuSettingsHardness3)).setImageResource(R.drawable.menu_edit_hardness3);
            switch (type){
                case 1: ((ImageView)findViewById(R.id.buttonMenuSettingsHardness1)).setImageResource(R.drawable.menu_edit_hardness1_selected); break;
                case 2: ((ImageView)findViewById(R.id.buttonMenuSettingsHardness2)).setImageResource(R.drawable.menu_edit_hardness2_selected); break;
                case 3: ((ImageView)findViewById(R.id.buttonMenuSettingsHardness3)).setImageResource(R.drawable.menu_edit_hardness3_selected); break;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all six smudge buttons, then marks the one for type 1 to 6; any other type leaves
     * none marked.
     */
    public void changeSmudge(int type){
        try {
            ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowAll)).setImageResource(R.drawable.menu_smudge_arrow_all);
            ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowWide)).setImageResource(R.drawable.menu_smudge_arrow_wide);
            ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowNarrow)).setImageResource(R.drawable.menu_smudge_arrow_narrow);
            ((ImageView)findViewById(R.id.buttonMenuSmudgeTwirlLeft)).setImageResource(R.drawable.menu_smudge_twirl_left);
            ((ImageView)findViewById(R.id.buttonMenuSmudgeTwirlRight)).setImageResource(R.drawable.menu_smudge_twirl_right);
            ((ImageView)findViewById(R.id.buttonMenuSmudgeDelete)).setImageResource(R.drawable.menu_smudge_delete);
            switch (type){
                case 1: ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowAll)).setImageResource(R.drawable.menu_smudge_arrow_all_selected); break;
                case 2: ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowWide)).setImageResource(R.drawable.menu_smudge_arrow_wide_selected); break;
                case 3: ((ImageView)findViewById(R.id.buttonMenuSmudgeArrowNarrow)).setImageResource(R.drawable.menu_smudge_arrow_narrow_selected); break;
                case 4: ((ImageView)findViewById(R.id.buttonMenuSmudgeTwirlLeft)).setImageResource(R.drawable.menu_smudge_twirl_left_selected); break;
                case 5: ((ImageView)findViewById(R.id.buttonMenuSmudgeTwirlRight)).setImageResource(R.drawable.menu_smudge_twirl_right_selected); break;
                case 6: ((ImageView)findViewById(R.id.buttonMenuSmudgeDelete)).setImageResource(R.drawable.menu_smudge_delete_selected); break;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the button for the other mode. For example, loop type 0 hides the loop button and
     * shows the boomerang button, so the next tap switches to 1.
     */
    protected void changeLoop(int type){
        try {
            findViewById(R.id.buttonMenuGifLoop).setVisibility(GONE);
            findViewById(R.id.buttonMenuGifLoopBoomerang).setVisibility(GONE);
            switch (type){
                case 0: findViewById(R.id.buttonMenuGifLoopBoomerang).setVisibility(VISIBLE); break;
                case 1: findViewById(R.id.buttonMenuGifLoop).setVisibility(VISIBLE); break;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the button that selects the next delay, so taps cycle: delay 0 shows Speed3, which
     * sets 4; 4 shows Speed2, which sets 2; 2 shows Speed1, which sets 0 again.
     */
    protected void changeSpeed(int delay){
        // 0:fast, 2:medium, 4:slow
        try {
            findViewById(R.id.buttonMenuGifSpeed1).setVisibility(GONE);
            findViewById(R.id.buttonMenuGifSpeed2).setVisibility(GONE);
            findViewById(R.id.buttonMenuGifSpeed3).setVisibility(GONE);
            switch (delay){
                case 0: findViewById(R.id.buttonMenuGifSpeed3).setVisibility(VISIBLE); break;
                case 2: findViewById(R.id.buttonMenuGifSpeed1).setVisibility(VISIBLE); break;
                case 4: findViewById(R.id.buttonMenuGifSpeed2).setVisibility(VISIBLE); break;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index is stored even when it is not a map key; then the shown menu stays as it is, but
     * later toggles in `onClick` compare against the stored value.
     */
    public void changeLayout(int index){
        visibleIndex = index;
        changeLayout();
    }

    private void changeLayout(){
        // An unknown key returns before anything is hidden, so the current menu stays on screen.
        if(!menuLayouts.containsKey(visibleIndex)) return;
        // hide all layouts
        for(int otherId:menuLayouts.values()){
            findViewById(otherId).setVisibility(GONE);
        }
        // make visible the one layout
        findViewById(menuLayouts.get(visibleIndex)).setVisibility(VISIBLE);

        // add wiretap to the new elements
        ArrayList<View> listClickable = getViewsByTag((ViewGroup) getRootView(), "clickable");
        for (View v: listClickable) {
            v.setOnClickListener(menuLayout);
        }
    }

    @Override
    public void onClick(View v){
        // Tapping the button whose menu is open goes back to the root. For example,
        // `buttonMenuCamera` opens menu1, and a second tap while menu1 is open sets the index to 0
        // and shows menu0.
        if(menuLayouts.containsKey(v.getId())){
            visibleIndex = (visibleIndex==v.getId())?0:v.getId();
            changeLayout();
        }
        switch (v.getId()) {
            // This button is also a map key, so menu4 is shown above before the web view is
            // removed, dropped and a morph is run on the editor.
            case R.id.buttonMenuGifExit:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Button").setLabel("GifBack").build());
                editorActivity.container.removeView(editorActivity.webView);
                editorActivity.webView = null;
                System.gc();
                editorActivity.m_liquifyC.Morph(1.0f, true);
                break;
            case R.id.buttonMenuGifLoop:
                loopType=0;
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Button").setLabel("GifLoop").setValue(loopType).build());
                changeLoop(loopType);
                break;
            case R.id.buttonMenuGifLoopBoomerang:
                loopType=1;
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Button").setLabel("GifLoop").setValue(loopType).build());
                changeLoop(loopType);
                break;
            case R.id.buttonMenuGifSpeed1:
                speedType=0;
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Button").setLabel("GifSpeed").setValue(speedType).build());
                changeSpeed(speedType);
                break;
            case R.id.buttonMenuGifSpeed2:
                speedType=2;
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Button").setLabel("GifSpeed").setValue(speedType).build());
                changeSpeed(speedType);
                break;
            case R.id.buttonMenuGifSpeed3:
                speedType=4;
                tracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Button").setLabel("GifSpeed").setValue(speedType).build());
                changeSpeed(speedType);
                break;
        }
    }


    /**
     * Depth-first: a group's matching descendants are added before the group itself, and a view
     * matches only when its tag equals the given string by `equals`.
     */
    private static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        ArrayList<View> views = new ArrayList<>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }
}
