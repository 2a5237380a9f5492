/*
 * Runs the bottom tool strip of the photo grid editor: a horizontal list whose clicks are posted
 * to a main-looper handler, which calls the matching action on the EditerController and then
 * reports the current edit status to it. The IMainController show methods build option panels
 * (two-level decks, text, sticker, draw and single-photo controllers). Each panel is placed in the
 * container given to init through a back-stack entry, which the next panel or a return to idle
 * pops first. mEditStatus records which panel is open, so a second click on the same tool closes
 * it. Text, sticker and draw panels also start an action mode; when that mode ends, the editor
 * returns to idle unless showFragment ended it to switch panels.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fenvaro.photogrid.EditerActivity;
import net.fenvaro.photogrid.EditerController;
import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.ColorPicker;
import net.fenvaro.photogrid.ui.EditerView;
import net.fenvaro.photogrid.ui.HListView;
import net.fenvaro.photogrid.ui.OnHListViewItemClickedListener;
import net.fenvaro.photogrid.utils.PhotoGridUtil;
import net.fenvaro.photogrid.utils.PhotoGridUtil.EditMode;
import net.fenvaro.photogrid.utils.PhotoGridUtil.EditStatus;

public class MainController extends HListView implements IMainController,
        OnHListViewItemClickedListener, SingleControllerFragment.OnSingleControllerBack,
        FragmentManager.OnBackStackChangedListener {

    private static final String TAG = MainController.class.getCanonicalName();

    private EditerController mController;

    /**
     * Entries of the tool strip; onItemClick reads each entry's "key" value to decide which tool
     * was tapped.
     */
    private List<? extends Map<String, Object>> mControlTypes;

    private Resources mResources;
    private LayoutInflater mInflater;
    private FragmentManager mFragmentManager;
    /**
     * Set only by showFragment to the panel most recently placed in the container.
     */
    private Fragment mFragment;

    /**
     * Which panel is open. It starts at IDLE and is set by each show method and by statusToIdle.
     */
    private EditStatus mEditStatus = EditStatus.IDLE;

    /**
     * Message codes for MainHandler. Codes 1 to 7 stand for tool clicks. Code 9 fills borderLaces
     * instead of calling a controller action.
     */
    private static final int HANDLER_WHAT_ACTION_LAYOUT = 1;
    private static final int HANDLER_WHAT_ACTION_BACKGROUND = 2;
    private static final int HANDLER_WHAT_ACTION_BORDER = 3;
    private static final int HANDLER_WHAT_ACTION_RATIO = 4;
    private static final int HANDLER_WHAT_ACTION_DRAW = 5;
    private static final int HANDLER_WHAT_ACTION_TEXT = 6;
    private static final int HANDLER_WHAT_ACTION_STICKER = 7;
    private static final int HANDLER_WHAT_DO_FOR_BORDER = 9;

    private Handler mHandler;

    /**
     * Keys of each borderLaces entry, holding the top, middle and bottom lace resource ids of one
     * border.
     */
    private static final String LACE_TOP = "top";
    private static final String LACE_MID = "mid";
    private static final String LACE_BOTTOM = "bottom";

    /**
     * Id of the container view that showFragment replaces with each panel.
     */
    private int mChildPlaceId;

    private EditerActivity mContext;

    private DoubleDeckFragment mDeckFragment;

    private SharedPreferences mSPref;

    private TextControllerFragment mTextControllerFragment;
    private DrawControllerFragment mDrawControllerFragment;
    private SingleControllerFragment mSingleControllerFragment;
    private StickerBoxFragment mStickerBoxFragment;
    // The listeners the cached panels were built with.
    private TextControllerFragment.OnTextDrawableAddListener mTextAddListener;
    private StickerBoxThemeFragment.OnStickerAddListener mStickerAddListener;
    private SingleControllerFragment.OnSingleControlListener mSingleControlListener;
    /**
     * Background deck list, built once by showBackgroundDeck. It starts with the fixed None and
     * Color entries, followed by the themes.
     */
    private List<Map<String, Object>> mBackgroundThemeSummerys = null;
    /**
     * The action mode currently shown. It is null when none is running, because every destroy
     * callback clears it.
     */
    private ActionMode mActionMode;
    /**
     * Read by the destroy callbacks. True means that ending the action mode returns the editor to
     * idle. showFragment sets it to false just before finishing a mode so it can switch panels,
     * and the callback resets it to true.
     */
    private boolean isActionModeToIdle = true;

    /**
     * Filled lazily by the HANDLER_WHAT_DO_FOR_BORDER message, one entry per border. Entry i pairs
     * with border deck position i + 1.
     */
    private List<Map<String, Object>> borderLaces = new ArrayList<Map<String, Object>>();

    /**
     * Toggled by the "None" tool. It tracks whether free mode draws item borders and which icon
     * that strip item shows.
     */
    private boolean mInFreeModeHasItemBorder = true;
    /**
     * Toggled by the "Horizon" tool to track the filmstrip orientation and the icon shown for it.
     */
    private boolean mIsFilmstripVertical = true;

    /**
     * Kept so the draw action mode, when it is created, can pass its undo and redo buttons to the
     * same listener.
     */
    private DrawControllerFragment.OnDrawControllerChangedListener mDrawHistoryStateListener;

    /**
     * Direction a panel slides in from. showFragment sets no custom animation for NONE or TOP.
     */
    private enum AnimFrom {
        NONE, LEFT, RIGHT, TOP, BOTTOM
    }

    public MainController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The handler is bound to the main looper, so the controller actions it runs execute on
        // the UI thread and after the click callback returns.
        mHandler = new MainHandler();
        mResources = context.getResources();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the hosting activity, fragment manager, panel container and preferences that the show
     * methods use. It then rebinds the strip to mControlTypes, which holds whatever the
     * two-argument setAdapter stored and is null before that call.
     */
    public void init(EditerActivity context, FragmentManager fragmentManager,
            int childPlaceId, SharedPreferences sPref) {
        mFragmentManager = fragmentManager;
        mChildPlaceId = childPlaceId;
        mContext = context;
        mSPref = sPref;

        setAdapter(mControlTypes, R.layout.editer_main_controller_item, this);

        // Registered only so onBackStackChanged can log the entry count.
        mFragmentManager.addOnBackStackChangedListener(this);
    }

    /**
     * Stores the strip data and the controller that receives tool actions, then binds the data
     * with this class as the click listener.
     */
    public void setAdapter(List<? extends Map<String, Object>> data,
            EditerController controller) {
        mControlTypes = data;
        mController = controller;

        setAdapter(data, R.layout.editer_main_controller_item, this);
    }

    /**
     * Passes a font choice on to the text panel. It does nothing while no text panel has been
     * created.
     */
    public void onTextFontChanged(Typeface typeface, String path) {
        if (mTextControllerFragment != null) {
            mTextControllerFragment.onTextFontChanged(typeface, path);
        }
    }

    @Override
    public void statusToIdle() {
        Log.d(TAG, "statusToIdle");
        removeCurrentFragment();
        mEditStatus = EditStatus.IDLE;
        mController.editStatusChanged(mEditStatus);
        setSelected(-1);
    }

    public EditStatus getCurrentStatus() {
        return mEditStatus;
    }

    /**
     * Dispatches a strip tap by its "key". Layout, ratio, background and border act as toggles:
     * tapping the tool whose panel is open returns to idle, otherwise a message is posted. Draw,
     * text and sticker always post a message. None and Horizon act at once, without the handler.
     */
    @Override
    public void onItemClick(View v, int position) {
        setSelected(position);
        String key = (String) mControlTypes.get(position).get("key");

        // Layout and ratio are matched against EditStatus state strings, while the other tools are
        // matched against literal keys.
        if (EditStatus.LAYOUT.getState().equals(key)) {
            if (mEditStatus == EditStatus.LAYOUT) {
                statusToIdle();
            } else {
                mHandler.sendEmptyMessage(HANDLER_WHAT_ACTION_LAYOUT);
            }
            return;
        }

        if (EditStatus.RATIO.getState().equals(key)) {
            if (mEditStatus == EditStatus.RATIO) {
                statusToIdle();
            } else {
                mHandler.sendEmptyMessage(HANDLER_WHAT_ACTION_RATIO);
            }
            return;
        }

        if ("Background".equals(key)) {
            if (mEditStatus == EditStatus.BACKGROUND) {
                statusToIdle();
            } else {
                mHandler.sendEmptyMessage(HANDLER_WHAT_ACTION_BACKGROUND);
            }
            return;
        }

        if ("Border".equals(key)) {
            if (mEditStatus == EditStatus.BORDER) {
                statusToIdle();
            } else {
                mHandler.sendEmptyMessage(HANDLER_WHAT_ACTION_BORDER);
            }
            return;
        }

        if ("Draw".equals(key)) {
            mHandler.sendEmptyMessage(HANDLER_WHAT_ACTION_DRAW);
            return;
        }

        if ("Text".equals(key)) {
            mHandler.sendEmptyMessage(HANDLER_WHAT_ACTION_TEXT);
            return;
        }

        if ("Sticker".equals(key)) {
            mHandler.sendEmptyMessage(HANDLER_WHAT_ACTION_STICKER);
            return;
        }

        // Flipping to no item border puts a border icon and title on this strip item. Flipping
        // back calls setDataMustChanged with -1 and null instead of a replacement map. The
        // controller is told the new flag either way.
        if ("None".equals(key)) {
            statusToIdle();
            Log.d(TAG, "onItemClick  TAG_NONE");
            if (mInFreeModeHasItemBorder) {
                mInFreeModeHasItemBorder = false;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("icon",
                        R.drawable.scrapbook_botton_button_border_icon);
                map.put("title", mResources.getString(R.string.tools_box_border));
                setDataMustChanged(position, map);
            } else {
                mInFreeModeHasItemBorder = true;
                setDataMustChanged(-1, null);
            }
            mController.actionItemBorder(mInFreeModeHasItemBorder);
            // None and Horizon are one-shot actions, so the item is not left selected.
            setSelected(-1);
            return;
        }

        // Works like None: the first tap switches to horizontal and shows the vertical icon and
        // title. The next tap passes -1 and null back. actionHorizon runs on every tap.
        if ("Horizon".equals(key)) {
            statusToIdle();
            if (mIsFilmstripVertical) {
                mIsFilmstripVertical = false;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("icon", R.drawable.tool_horizon_icon_horizon);
                map.put("title", mResources.getString(R.string.tools_box_vertical));
                setDataMustChanged(position, map);
            } else {
                mIsFilmstripVertical = true;
                setDataMustChanged(-1, null);
            }
            mController.actionHorizon();
            setSelected(-1);
            return;
        }
    }

    @Override
    public void showLayoutDeck(int photoCount, final EditerView view,
            final List<net.fenvaro.photogrid.xml.LayoutParams> layoutParams) {

        // The two fixed items must stay at indexes 0 and 1, because the click handler subtracts 2
        // to reach the layout list.
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        Map<String, Object> itemRatio = new HashMap<String, Object>();
        itemRatio.put("icon", R.drawable.tool_ratio_icon_ratio);
        itemRatio.put("title", mResources.getString(R.string.tools_box_ratio));
        data.add(itemRatio);

        Map<String, Object> itemRandom = new HashMap<String, Object>();
        itemRandom.put("icon", R.drawable.tool_layout_icon_random);
        itemRandom.put("title", mResources.getString(R.string.tools_box_random));
        data.add(itemRandom);

        data.addAll(PhotoGridUtil.getLayoutData(mResources, photoCount));

        OnHListViewItemClickedListener deckLayoutListener = new OnHListViewItemClickedListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position == 0) {
                    // The ratio item opens a second deck row. Ratio position p is passed to
                    // PhotoGridUtil.getRatio, and its first and second values become the view's
                    // ratio.
                    mDeckFragment.showDeckTwo(PhotoGridUtil.getRatioData(mResources),
                            new OnHListViewItemClickedListener() {
                                @Override
                                public void onItemClick(View v, int position) {
                                    int[] ratio = PhotoGridUtil.getRatio(position);
                                    view.setRatio(ratio[0], ratio[1]);
                                }
                            });
                } else if (position == 1) {
                    Random random = new Random();
                    // Random index is drawn from 0 to size - 1; with 4 layouts, ran is 4 and
                    // nextInt returns 0, 1, 2 or 3. With no layouts nothing changes.
                    int ran = layoutParams.size();
                    if (ran > 0) {
                        ran = random.nextInt(ran);
                        view.setChildrenLayoutParams(layoutParams
                                .get(ran));
                    }
                } else {
                    view.setChildrenLayoutParams(layoutParams
                            .get(position - 2));
                }
            }
        };
        // A new deck fragment is built on every call, and the status is set after showFragment so
        // a tap on layout again closes it.
        mDeckFragment = new DoubleDeckFragment(data, deckLayoutListener);
        showFragment(mDeckFragment, AnimFrom.RIGHT);
        mEditStatus = EditStatus.LAYOUT;
    }

    @Override
    public void showRatioDeck(final EditerView view) {
        mDeckFragment = new DoubleDeckFragment(PhotoGridUtil.getRatioData(mResources),
                new OnHListViewItemClickedListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        int[] ratio = PhotoGridUtil.getRatio(position);
                        view.setRatio(ratio[0], ratio[1]);
                    }
                });
        showFragment(mDeckFragment, AnimFrom.RIGHT);
        mEditStatus = EditStatus.RATIO;
    }

    @Override
    public void showBackgroundDeck(final EditerView view) {
        if (mBackgroundThemeSummerys == null) {
            // The list returned here is kept and changed in place by the two inserts that follow.
            mBackgroundThemeSummerys = PhotoGridUtil.getBackgroundThemes(mContext);
            Map<String, Object> none = new HashMap<String, Object>();
            none.put("icon", R.drawable.sola_none_bg_icon);
            none.put("title", mResources.getString(R.string.tools_box_none));

            mBackgroundThemeSummerys.add(0, none);

            Map<String, Object> color = new HashMap<String, Object>();
            color.put("icon", R.drawable.sola_color_icon);
            color.put("title", mResources.getString(R.string.tools_box_color));

            mBackgroundThemeSummerys.add(1, color);
        }

        OnHListViewItemClickedListener listener = new OnHListViewItemClickedListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position == 0) {
                    view.setThemeBackground(null);
                } else if (position == 1) {
                    ColorPicker.RGBListener colorListener = new ColorPicker.RGBListener() {
                        @Override
                        public void setColor(int colorInt) {
                            view.setThemeBackground(new ColorDrawable(colorInt));
                        }
                    };
                    mDeckFragment.showColorPanel(colorListener);
                } else {
                    // Only theme entries are read for "path". getBackgroundIcons returns an
                    // "icons" list for the second row and a "pictures" list of asset paths,
                    // matched by index.
                    String dir = (String) mBackgroundThemeSummerys
                            .get(position).get("path");
                    Map<String, Object> map = PhotoGridUtil.getBackgroundIcons(
                            mContext, dir);
                    final List<Map<String, Object>> icons = (List<Map<String, Object>>) map
                            .get("icons");
                    final List<String> pathOfPictures = (List<String>) map
                            .get("pictures");
                    mDeckFragment.showDeckTwo(icons,
                            new OnHListViewItemClickedListener() {
                                @Override
                                public void onItemClick(View v, int position) {
                                    String path = pathOfPictures
                                            .get(position);
                                    Log.d(TAG, " path " + path);
                                    try {
                                        // The chosen asset is decoded into a drawable that repeats
                                        // in both directions to tile the background. If the asset
                                        // cannot be read, the stack trace is printed and the
                                        // background stays as it was.
                                        InputStream in = mContext.getAssets().open(path);
                                        BitmapDrawable drawable = new BitmapDrawable(
                                                mResources, in);
                                        in.close();
                                        drawable.setTileModeXY(
                                                Shader.TileMode.REPEAT,
                                                Shader.TileMode.REPEAT);
                                        view.setThemeBackground(drawable);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                }

            }
        };

        mDeckFragment = new DoubleDeckFragment(mBackgroundThemeSummerys, listener);
        showFragment(mDeckFragment, AnimFrom.RIGHT);
        mEditStatus = EditStatus.BACKGROUND;
    }

    @Override
    public void showFrameDeck(final EditerView view) {
        final List<Map<String, Object>> borderIcons = new ArrayList<Map<String, Object>>();
        Map<String, Object> itemNoneBorder = new HashMap<String, Object>();
        itemNoneBorder.put("icon", R.drawable.no_border_icon);
        itemNoneBorder.put("title", mResources.getString(R.string.tools_box_none));
        borderIcons.add(itemNoneBorder);

        // Icon entries use the "icon_only" key, with no title, one per item in the border icon
        // array.
        TypedArray ta = this.getResources().obtainTypedArray(
                R.array.editer_tools_box_border_icons);
        for (int i = 0; i < ta.length(); ++i) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("icon_only", ta.getResourceId(i, 0));
            borderIcons.add(item);
        }
        ta.recycle();

        // The lace table is only queued here. When this runs on the main thread, the handler fills
        // it after this method returns, so it is ready before any tap on the deck. Because
        // mEditStatus is BORDER by then, that status is the one reported.
        mHandler.sendEmptyMessage(HANDLER_WHAT_DO_FOR_BORDER);

        OnHListViewItemClickedListener borderIconsListener = new OnHListViewItemClickedListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position == 0) {
                    view.setFrameLace(false, 0, 0, 0);
                } else {
                    --position;
                    Map<String, Object> lace = borderLaces.get(position);
                    int top = (int) lace.get(LACE_TOP);
                    int mid = (int) lace.get(LACE_MID);
                    int bottom = (int) lace.get(LACE_BOTTOM);
                    view.setFrameLace(true, top, mid, bottom);
                }
            }
        };

        mDeckFragment = new DoubleDeckFragment(borderIcons, borderIconsListener);
        showFragment(mDeckFragment, AnimFrom.RIGHT);
        mEditStatus = EditStatus.BORDER;
    }

    /**
     * Add mode reuses one fragment while the listener stays the same; another listener (a new
     * view after a mode switch) gets a new fragment. The action mode restarts on every call, but
     * the status change is only reported when entering TEXT.
     */
    @Override
    public void showTextControlPanel(TextControllerFragment.OnTextDrawableAddListener listener) {
        if (mTextControllerFragment == null || mTextAddListener != listener) {
            mTextControllerFragment = new TextControllerFragment(mContext, listener, mSPref);
            mTextAddListener = listener;
        }
        mTextControllerFragment.setMode(TextControllerFragment.TEXT_EDITING_MODE.ADD);
        showFragment(mTextControllerFragment, AnimFrom.NONE);
        mActionMode = mContext.startSupportActionMode(mTextActionCallback);
        if (mEditStatus != EditStatus.TEXT) {
            mEditStatus = EditStatus.TEXT;
            mController.editStatusChanged(mEditStatus);
        }
    }

    @Override
    public void showTextControlPanel(
            TextControllerFragment.OnTextControlerChangedListener listener) {
        if (mTextControllerFragment == null) {
            // Created without an add listener when modify mode is the first text use.
            mTextControllerFragment = new TextControllerFragment(mContext, null, mSPref);
        }

        mTextControllerFragment.setListener(listener);
        mTextControllerFragment.setMode(TextControllerFragment.TEXT_EDITING_MODE.MODIFY);
        if (mEditStatus != EditStatus.TEXT) {
            showFragment(mTextControllerFragment, AnimFrom.BOTTOM);
            mActionMode = mContext.startSupportActionMode(mTextActionCallback);
            mEditStatus = EditStatus.TEXT;
            mController.editStatusChanged(mEditStatus);
        }

    }

    @Override
    public void showStickerBox(StickerBoxThemeFragment.OnStickerAddListener listener) {
        if (mStickerBoxFragment == null || mStickerAddListener != listener) {
            mStickerBoxFragment = new StickerBoxFragment(listener);
            mStickerAddListener = listener;
        }
        showFragment(mStickerBoxFragment, AnimFrom.BOTTOM);
        mActionMode = mContext.startSupportActionMode(mStickerBoxActionCallback);
        mEditStatus = EditStatus.STICKER;
    }

    @Override
    public void showSingleController(SingleControllerFragment.OnSingleControlListener listener,
            EditMode mode) {
        if (mEditStatus == EditStatus.SINGLE) {
            Log.d(TAG, "showSingleController mEditStatus == EditStatus.SINGLE");
        } else {
            if (mSingleControllerFragment == null || mSingleControlListener != listener) {
                mSingleControllerFragment = new SingleControllerFragment(listener, this);
                mSingleControlListener = listener;
            }
            mSingleControllerFragment.setMode(mode);
            showFragment(mSingleControllerFragment, AnimFrom.BOTTOM);
            mEditStatus = EditStatus.SINGLE;
            mController.editStatusChanged(mEditStatus);
            // The assignment is repeated after the controller call, so mEditStatus ends as SINGLE
            // whatever editStatusChanged did to it.
            mEditStatus = EditStatus.SINGLE;
        }

    }

    @Override
    public void showDrawControlBar(DrawControllerFragment.OnDrawControllerChangedListener listener) {
        mDrawHistoryStateListener = listener;
        mDrawControllerFragment = new DrawControllerFragment(listener, mSPref);
        showFragment(mDrawControllerFragment, AnimFrom.BOTTOM);
        mActionMode = mContext
                .startSupportActionMode(mDrawActionCallback);
        mEditStatus = EditStatus.DRAW;
    }

    /**
     * Finishing the action mode first means its destroy callback sees isActionModeToIdle still
     * true and also calls statusToIdle. The back-stack pop then removes the panel entry.
     */
    private void removeCurrentFragment() {
        Log.d(TAG, "removeCurrentFragment");
        if (mActionMode != null) {
            mActionMode.finish();
        }
        mFragmentManager.popBackStack();
    }

    /**
     * The previous entry is popped before the new one is added, so panels replace each other
     * rather than stacking. The flag is cleared before finishing the old action mode so its
     * destroy callback does not send the editor to idle during the switch.
     */
    private void showFragment(Fragment fragment, AnimFrom from) {
        mFragmentManager.popBackStack();
        if (mActionMode != null) {
            isActionModeToIdle = false;
            mActionMode.finish();
        }
        mFragment = fragment;
        FragmentTransaction transaction = mFragmentManager
                .beginTransaction();

        if (from == AnimFrom.BOTTOM) {
            transaction.setCustomAnimations(R.anim.slide_in_bottom,
                    R.anim.slide_out_bottom);
        } else if (from == AnimFrom.RIGHT) {
            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_right);
        } else if (from == AnimFrom.LEFT) {
            transaction.setCustomAnimations(R.anim.slide_in_left,
                    R.anim.slide_out_left);
        }

        // The replace is added to the back stack so a later popBackStack removes it again.
        transaction.replace(mChildPlaceId, mFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onSwapChanged() {
        if (mSingleControllerFragment != null) {
            mSingleControllerFragment.hideSwapHint();
        }
    }

    @Override
    public void onSingleControllerBack() {
        Log.d("TAG", "onSingleControllerBack");
        statusToIdle();
    }

    /**
     * Runs the deferred tool actions. Nothing happens, not even the status report, until
     * setAdapter has supplied a controller.
     */
    private class MainHandler extends Handler {

        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mController != null) {
                switch (msg.what) {
                    case HANDLER_WHAT_ACTION_LAYOUT:
                        mController.actionChangeLayout();
                        break;
                    case HANDLER_WHAT_ACTION_BACKGROUND:
                        mController.actionChangeBackground();
                        break;
                    case HANDLER_WHAT_ACTION_BORDER:
                        mController.actionChangeBorder();
                        break;
                    case HANDLER_WHAT_ACTION_RATIO:
                        mController.actionChangeRatio();
                        break;
                    case HANDLER_WHAT_ACTION_DRAW:
                        mController.actionDraw();
                        break;
                    case HANDLER_WHAT_ACTION_TEXT:
                        mController.actionText(TextControllerFragment.TEXT_EDITING_MODE.ADD);
                        break;
                    case HANDLER_WHAT_ACTION_STICKER:
                        mController.actionSticker();
                        break;
                    // The three lace arrays are read by the same index, bounded by the top array's
                    // length, and the table is built only while it is empty, so repeated border
                    // decks reuse it.
                    case HANDLER_WHAT_DO_FOR_BORDER:
                        // initiate border layer
                        if (borderLaces.isEmpty()) {
                            TypedArray topArray = getResources()
                                    .obtainTypedArray(
                                            R.array.editer_tools_box_border_lace_top);
                            TypedArray midArray = getResources()
                                    .obtainTypedArray(
                                            R.array.editer_tools_box_border_lace_mid);
                            TypedArray bottomArray = getResources()
                                    .obtainTypedArray(
                                            R.array.editer_tools_box_border_lace_bottom);
                            for (int i = 0; i < topArray.length(); ++i) {
                                Map<String, Object> item = new HashMap<String, Object>();
                                item.put(LACE_TOP, topArray.getResourceId(i, 0));
                                item.put(LACE_MID, midArray.getResourceId(i, 0));
                                item.put(LACE_BOTTOM,
                                        bottomArray.getResourceId(i, 0));
                                borderLaces.add(item);
                            }
                            topArray.recycle();
                            midArray.recycle();
                            bottomArray.recycle();
                        }
                        break;
                    default:
                        break;
                }
                // Sent after every handled message, with whatever status holds once the
                // controller's action returns.
                mController.editStatusChanged(mEditStatus);
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        Log.d("TAG", "onBackStackChanged count " + mFragmentManager.getBackStackEntryCount());
    }

    /**
     * Sticker action mode with a title and no actions. Ending it returns to idle unless
     * showFragment is switching panels.
     */
    private ActionMode.Callback mStickerBoxActionCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            if (isActionModeToIdle) {
                statusToIdle();
            } else {
                isActionModeToIdle = true;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(mResources.getString(R.string.tools_action_mode_sticker));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }
    };

    private ActionMode.Callback mDrawActionCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            if (isActionModeToIdle) {
                statusToIdle();
            } else {
                isActionModeToIdle = true;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Undo and redo start disabled and are passed to mDrawHistoryStateListener so it can
            // set their state. Their clicks go to whichever draw panel is current.
            View actionBarView = mInflater.inflate(R.layout.editer_draw_controller_action_bar,null);
            ImageButton undo = (ImageButton) actionBarView.findViewById(R.id.editer_draw_undo);
            ImageButton redo = (ImageButton) actionBarView.findViewById(R.id.editer_draw_redo);
            undo.setEnabled(false);
            redo.setEnabled(false);
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawControllerFragment != null) {
                        mDrawControllerFragment.undo();
                    }
                }
            });
            redo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawControllerFragment != null) {
                        mDrawControllerFragment.redo();
                    }
                }
            });
            mode.setCustomView(actionBarView);
            if (mDrawHistoryStateListener != null) {
                mDrawHistoryStateListener.setDrawUndoRedoButtons(undo,redo);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Apply commits the drawing and then finishes the mode. With the flag true, the
            // destroy callback sends the editor to idle.
            if (R.id.action_apply == item.getItemId()) {
                if (mDrawControllerFragment != null) {
                    mDrawControllerFragment.apply();
                    mActionMode.finish();
                }
            }
            return true;
        }
    };

    /**
     * Text action mode. Its destroy handling matches the sticker and draw callbacks.
     */
    private ActionMode.Callback mTextActionCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            if (isActionModeToIdle) {
                statusToIdle();
            } else {
                isActionModeToIdle = true;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(mResources.getString(R.string.tools_action_mode_text));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (R.id.action_apply == item.getItemId()) {

            }
            return false;
        }
    };

}
