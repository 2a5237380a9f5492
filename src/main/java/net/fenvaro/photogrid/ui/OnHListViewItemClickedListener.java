/*
 * Callback that receives the clicked item's view and its position index.
 */
package net.fenvaro.photogrid.ui;

import android.view.View;

public interface OnHListViewItemClickedListener {
  void onItemClick(View v, int index);
}
