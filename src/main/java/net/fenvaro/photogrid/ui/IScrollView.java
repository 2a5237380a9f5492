package net.fenvaro.photogrid.ui;

public interface IScrollView {

    void setOnScrollViewListener(OnScrollViewListener listener);

    /**
     * @param couldScroll whether scroll view can scroll or not
     */
    void setCanScroll(boolean couldScroll, boolean isDrawMode);


    public interface OnScrollViewListener {
        void onScrollYChanged(int y);

        void onScrollXChanged(int x);
    }
}
