/*
 * Sticker theme browser: each subfolder of the "stickers" assets folder is a theme shown in an
 * HListView, and the selected theme's stickers appear in a child StickerBoxThemeFragment inside
 * R.id.tabcontent. onCreateView scans the themes, marks new ones from each theme's "tag" file and
 * SharedPreferences, and builds the first theme's page. onResume attaches that page and onPause
 * removes it. A theme click posts a message to mHandler, which replaces the child page and clears
 * and persists the theme's new flag. onDestroyView reports isApply to the listener.
 */
package net.fenvaro.photogrid.ui.MainController;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvaro.photogrid.R;
import net.fenvaro.photogrid.ui.HListView;
import net.fenvaro.photogrid.ui.OnHListViewItemClickedListener;

@SuppressLint("ValidFragment")
public class StickerBoxFragment extends Fragment implements OnHListViewItemClickedListener {
    // "themePath"为key,对应主题目录的路径，一个主题代表一个页面fragment
    private static final String THEME_PATH = "themePath";
    // 每个主题的展示图标相对主题目录的路径
    private static final String SUMMERY_NAME = "/summary.jpg";
    //主题目录下的标志文件，内容为1代表这是一个新的主题
    private static final String TAG_FILE_NAME = "tag";

    /**
     * The tag file's lines are joined and must equal this exactly; any other content, or a missing
     * tag file (read as empty), gives the theme no "isNew" entry.
     */
    private static final String TAG_FIRST = "1";

    private HListView listView;
    private List<Map<String, Object>> mStickerThemelist;
    private Context mContext;
    private SharedPreferences mSharedPref;

    private static final String TAG = StickerBoxFragment.class.getSimpleName();

    /**
     * Set by apply and cleared on every onResume, so onDestroyView reports true only if apply ran
     * after the last resume.
     */
    private boolean isApply = false;
    private StickerBoxThemeFragment.OnStickerAddListener listener;
    //更新对应的fragment
    private static final int WHAT_CHANG_THEME = 1;
    /**
     * Both this and fragment stay null when no theme exists; fragment is the theme page currently
     * shown.
     */
    private FragmentManager fragmentManager;
    private Fragment fragment;

    //接受切换主题的消息,然后更新Fragment内容
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 is the clicked theme index. The old page is removed in one transaction and the
            // new one added in a second. The new page's data is null when the theme's icon and
            // picture counts differ.
            if(msg.what == WHAT_CHANG_THEME){
                int position = msg.arg1;
                Map<String, Object> themeData = mStickerThemelist.get(position);
                String dir = (String)themeData.get(THEME_PATH);
                Map<String, Object> stickerIcons = getStickerIcons(dir);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                transaction = fragmentManager.beginTransaction();
                fragment = new StickerBoxThemeFragment(mContext,stickerIcons,listener);
                // A newly begun transaction has no operations yet, so this check passes and the
                // page is added.
                if(transaction.isEmpty()){
                    transaction.add(R.id.tabcontent, fragment);
                }
                transaction.addToBackStack(null);
                transaction.commit();
                // Only themes flagged by their tag carry "isNew". Clearing it stores false under
                // the theme directory path, so later scans read it as already seen.
                Object isNewObj = themeData.get("isNew");
                if (isNewObj != null && (boolean)isNewObj){
                    SharedPreferences.Editor editor = mSharedPref.edit();
                    editor.putBoolean(dir,false);
                    editor.commit();
                    themeData.put("isNew", false);
                    listView.notifyDataSetChanged();
                }
            }
        }
    };

    public StickerBoxFragment() {
    }

    public StickerBoxFragment(StickerBoxThemeFragment.OnStickerAddListener listener) {
        this.listener = listener;
    }

    public void apply(boolean apply) {
        isApply = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is made and all setup, including mContext, is skipped.
        View v = (container == null) ? null : inflater.inflate(R.layout.editer_sticker_box, container, false);
        if (v == null) {
            return null;
        }
        mContext = v.getContext();
        // Keys in this file are theme directory paths; a missing key reads as true, meaning the
        // theme has not been viewed.
        mSharedPref = mContext.getSharedPreferences("StickersTag", Context.MODE_PRIVATE);
        listView = (HListView) v.findViewById(R.id.theme_list);
        //获取主题列表
        mStickerThemelist = getStickerThemes();
        listView.setAdapter(mStickerThemelist, R.layout.editer_sticker_box_theme_item, this);
        // fragmentManager and fragment are set only when at least one theme exists. Without them
        // onResume and onPause leave the theme page alone.
        if (!mStickerThemelist.isEmpty()){
            //获取第一个主题数据
            String dir = (String)mStickerThemelist.get(0).get(THEME_PATH);
            Map<String, Object> stickerIcons = getStickerIcons(dir);
            fragmentManager = getChildFragmentManager();
            fragment = new StickerBoxThemeFragment(mContext,stickerIcons,listener);
            // Marks the first theme in the strip; its page is attached in onResume.
            listView.setSelected(0);
        }
        return v;
    }

    /**
     * Each map holds THEME_PATH, the "icon_only" summary image path and, for tagged themes,
     * "isNew". If listing the folder throws, the empty list is returned.
     */
    private List<Map<String, Object>> getStickerThemes() {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        try {
            //主题的目录
            String[] stickerThemes = mContext.getAssets().list("stickers");
            if (stickerThemes != null) {
                for (String theme : stickerThemes) {
                    Log.d(TAG, "stickers theme = " + theme);
                    // For example, theme "animals" gives "stickers/animals", summary
                    // "stickers/animals/summary.jpg" and tag file "stickers/animals/tag".
                    String dir = "stickers/" + theme;
                    Map<String, Object> map = new HashMap<String, Object>();
                    //主题目录的路径
                    map.put(THEME_PATH, dir);
                    //主题摘要图放在summary.jpg
                    map.put("icon_only", dir + SUMMERY_NAME);
                    //读取主题的tag
                    String tag = readTagFromAssetsFileDir(mContext.getAssets(), dir + "/" + TAG_FILE_NAME);
                    if (TAG_FIRST.equals(tag)) {
                    	//判断是否是第一次查看该主题
                    	boolean isFirst=mSharedPref.getBoolean(dir,true);
                        // 如果是第一次查看，则显示新星标
                        if (isFirst) {
                            map.put("isNew", true);
                        } else {
                            map.put("isNew", false);
                        }
                    }
                    data.add(map);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error: getAssets of background failed");
        }
        //返回主题集合对象
        return data;
    }


    /**
     * Joins every line with no separator, so a file holding "1" and a newline reads as "1".
     * Returns the empty string when the file cannot be opened or read.
     */
    private String readTagFromAssetsFileDir(AssetManager asset, String tagFilePath) {
        String content = "";
        try {
            InputStream is = asset.open(tagFilePath);
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    content += line;
                }
                is.close();
            }
        } catch (IOException e) {
        }
        return content;
    }

    /**
     * Files starting "icon" become icon maps and files starting "picture" become picture paths,
     * both in listing order; others, such as summary.jpg and tag, are skipped. Icons and pictures
     * pair by index. Unequal counts return null, so 9 icons and 8 pictures give null. An empty
     * theme gives two empty lists, which StickerBoxPageAdapter rejects with
     * IllegalArgumentException.
     */
    private Map<String, Object> getStickerIcons(String themeDir) {

        List<String> pictures = new ArrayList<String>();
        List<Map<String, Object>> icons = new ArrayList<Map<String, Object>>();
        try {
	    	/*
	    	 * navigate all icons of a theme
	    	 * 
	    	 */
            String[] iconsFileName = mContext.getAssets().list(themeDir);
            if (iconsFileName != null) {
                for (String name : iconsFileName) {
                    String path = themeDir + "/" + name;
                    if (name.startsWith("icon")) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("icon_only", path);
                        icons.add(map);
                    } else if (name.startsWith("picture") ) {
                        pictures.add(path);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Map<String, Object> data = new HashMap<String, Object>();
        if (pictures.size() == icons.size()) {
            data.put("icons", icons);
            data.put("pictures", pictures);
        } else {
            data = null;
        }
        return data;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        isApply = false;
        // With no themes fragmentManager is null as well, so this early return avoids using it.
        if (fragment == null) return;
        // Re-adds the current page on each resume, matching the removal in onPause.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(transaction.isEmpty()){
            transaction.add(R.id.tabcontent, fragment);
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the page so the next onResume can add it again.
        if (fragment == null) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }

    @Override
    public void onDestroyView() {
        // Reports on every view teardown, not only at final destroy.
        super.onDestroyView();
        if (listener != null) {
            listener.onStickerApply(isApply);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // Selection updates at once, but the page swap runs later from mHandler's queue, with the
        // position carried in arg1.
        if (mStickerThemelist != null){
            //接受到HLIstView的点击事件
        	//通知HLISTView重新选择
            listView.setSelected(position);
            //通过Handler更新Fragment界面
            Message msg = Message.obtain();
            msg.what = WHAT_CHANG_THEME;
            msg.arg1 = position;
            mHandler.sendMessage(msg);
        }
    }
}
