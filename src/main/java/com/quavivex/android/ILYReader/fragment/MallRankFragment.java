/*
 * Static ranking menu: each of three annotated rows opens RankDetialActivity with a ranking code
 * and a title taken from string resources, and there is no data to load.
 */
package com.quavivex.android.ILYReader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.RankDetialActivity;
import com.quavivex.android.ILYReader.base.BaseRefreshFragment;
import com.quavivex.android.ILYReader.base.FieldOption;

public class MallRankFragment extends BaseRefreshFragment {


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_rank;
    }

    @Override
    protected void onViewReady(View view) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // There is nothing to reload, so a pull stops the spinner straight away.
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * Annotated as clickable; onClick tells these rows apart by id.
     */
    @FieldOption(clickable = true)
    private LinearLayout ll_rank_publish;
    @FieldOption(clickable = true)
    private LinearLayout ll_rank_man;
    @FieldOption(clickable = true)
    private LinearLayout ll_rank_girl;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // After the base handler runs, the id picks the code: ll_rank_publish passes "3",
        // ll_rank_man passes "1" and ll_rank_girl passes "2".
        switch (v.getId()) {
            case R.id.ll_rank_publish:
                RankDetialActivity.launch(mContext,"3",getString(R.string.rank_publish));
                break;
            case R.id.ll_rank_man:
                RankDetialActivity.launch(mContext,"1",getString(R.string.rank_man));
                break;
            case R.id.ll_rank_girl:
                RankDetialActivity.launch(mContext,"2",getString(R.string.rank_girl));
                break;
        }
    }
}
