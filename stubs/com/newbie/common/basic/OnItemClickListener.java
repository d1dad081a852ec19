// Stand-in for the outside list-click callback: the view tapped and its position.
package com.newbie.common.basic;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
