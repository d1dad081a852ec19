/*
 * Shows the book list of one monthly-package subject, headed by a panel with the package picture,
 * book count, price and subscription state, and pages through the list from the server.
 * prepareBundle reads the subject id and name from the launching intent before the views are
 * built. onViewInflated starts the first loadBooks call, and the adapter's load-more callback
 * calls it again for each later page. Each request uses startCount as the offset and PAGE_SIZE as
 * the count. The header is built from the first useful response and added only once. Both the
 * unsubscribe flow and outside payment results end in a "pay_complete" broadcast with result 1,
 * which closes this screen.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.BookSubjectMonthlyDetail;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import dialog.UnsubscribeDialog;

import app.util.DateUtil;
import app.util.StringUtils;
import app.util.Logger;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class BaoyueDetailActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {

    /**
     * Both come from intent extras; subjectName is the toolbar title and subjectId is the last
     * path segment of every list request.
     */
    String subjectName;
    String subjectId;
    /**
     * Stays null until the first response builds the header, so a null value is the guard that
     * adds the header exactly once.
     */
    View headView;
    /**
     * True only when subjectId equals the fixed id "100100". It shows the unsubscribe button for a
     * paid package and the extra HTML tip in the header.
     */
    private boolean isWoMusice;

    @Override
    protected void prepareBundle(Bundle bundle) {
        super.prepareBundle(bundle);
        Intent intent=getIntent();
        subjectName=intent.getStringExtra("subjectName");
        subjectId=intent.getStringExtra("subjectId");
        // Calling equals on the literal keeps a missing subjectId extra from throwing; it simply
        // gives false.
        isWoMusice= "100100".equals(subjectId);
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        // Starts with no data; rows arrive through addData in onResponse and are bound one item at
        // a time in convert.
        mAdapter=new BaseBookAdapter<BookSubjectMonthlyDetail.TBook>(R.layout.itemlayout_baoyue_detail, null) {
            @Override
            protected void convert(BaseViewHolder helper, BookSubjectMonthlyDetail.TBook item) {
                ImageView ivPic=helper.getView(R.id.iv_pic);
                TextView tvIsFinish=helper.getView(R.id.tv_is_finish);
                ImageLoader.getInstance().displayImage(mContext,item.coverPath,ivPic);
                helper.setText(R.id.tv_name,item.bookName);
                helper.setText(R.id.tv_author,item.author);
                helper.setText(R.id.tv_dessc,item.introduce);
                // serialProp 1 shows a grey finished label and 2 a green serializing label; any
                // other value leaves the label view unchanged.
                if(item.serialProp==1){
                    tvIsFinish.setText("已完结");
                    tvIsFinish.setTextColor(getResources().getColor(R.color.color_989a9c));
                }else if(item.serialProp==2){
                    tvIsFinish.setText("连载");
                    tvIsFinish.setTextColor(getResources().getColor(R.color.color_7CD355));
                }

            }
        };
        // Turns on paging with the same PAGE_SIZE the requests use; the listener registered next
        // routes load-more events to onLoadMore.
        mAdapter.openLoadMore(PAGE_SIZE,false);
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.setOnItemClickListener(this);
        return mAdapter;
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBarView=mInflater.inflate(R.layout.base_actionbar_return, null);
        TextView tvTtitle=actionBarView.findViewById(R.id.tv_title);
        tvTtitle.setText(subjectName);
        actionBarView.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionBarView;
    }

    /**
     * A null detail builds nothing and leaves headView null.
     */
    private void bindHeadView(final BookSubjectMonthlyDetail detail){
        if(detail!=null) {
            headView = mInflater.inflate(R.layout.view_baoyue_detail_head, null);
            ImageView ivPic = headView.findViewById(R.id.iv_pic);
            ImageLoader.getInstance().displayImage(this,detail.subjectPic,ivPic);
            TextView tvName=headView.findViewById(R.id.tv_name);
            tvName.setText(detail.subjectName);
            TextView tvNum=headView.findViewById(R.id.tv_nums);
            TextView tvType=headView.findViewById(R.id.tv_type);
            TextView tvOldPrice=headView.findViewById(R.id.tv_old_price);
            TextView tvPrice=headView.findViewById(R.id.tv_price);
            TextView tvTuiDing=headView.findViewById(R.id.tv_tuiding);
            TextView tvDingYue=headView.findViewById(R.id.tv_dingyue);
            TextView tvData=headView.findViewById(R.id.tv_data);
            // The count is wrapped as "(N本)", so a bookNum of 12 shows "(12本)".
            tvNum.setText("("+detail.bookNum+"本)");
            tvType.setText(detail.subjectIntro);
            tvOldPrice.setText(detail.packageType);
            tvPrice.setText(detail.packagePrice+"元");

            // An isPayment value of 2 is the paid case: the expiry date replaces the subscribe
            // button. Every other value shows only the subscribe button.
            if(detail.isPayment==2){
                if (!StringUtils.isBlank(detail.endDate)) {
                    // endDate is parsed and rewritten in a year-month-day pattern followed by 到期.
                    // A blank endDate skips this, and the label keeps its layout text.
                    tvData.setText(DateUtil.formatDate("yyyy年MM月dd日", DateUtil.parseDate(detail.endDate))+"到期");
                }
                tvDingYue.setVisibility(View.GONE);
                tvData.setVisibility(View.VISIBLE);
                if(isWoMusice){
                    tvTuiDing.setVisibility(View.VISIBLE);
                }else{
                    tvTuiDing.setVisibility(View.GONE);
                }
            }else{
                tvData.setVisibility(View.GONE);
                tvTuiDing.setVisibility(View.GONE);
                tvDingYue.setVisibility(View.VISIBLE);
            }
            // Both click listeners are attached whatever the visibility, but only the visible
            // button can be tapped. PayActivity receives the subject id, name and package price.
            tvDingYue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(BaoyueDetailActivity.this,PayActivity.class);
                    intent.putExtra("subjectId",detail.subjectId);
                    intent.putExtra("subjectName",detail.subjectName);
                    intent.putExtra("price",detail.packagePrice);
                    startActivity(intent);
                }
            });
            tvTuiDing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is given the package price. On success it sends the same
                    // "pay_complete" broadcast with result 1 that a payment sends, then closes
                    // this screen.
                    UnsubscribeDialog dialog=new UnsubscribeDialog(BaoyueDetailActivity.this,detail.packagePrice);
                    dialog.setOnSuccessListener(new UnsubscribeDialog.UnsubscribeListener() {
                        @Override
                        public void onSuccess() {

                            Intent intent1 = new Intent("pay_complete");
                            intent1.putExtra("result", 1);
                            intent1.putExtra("msg", "退订成功");
                            sendBroadcast(intent1);
                            finish();
                        }
                    });
                    dialog.show();
                }
            });
            if(isWoMusice){
                TextView tvWoMusice=headView.findViewById(R.id.wo_music_tip);
                tvWoMusice.setText(Html.fromHtml(getString(R.string.text_wo_music)));
                tvWoMusice.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        // Only the first page is gated on the network check; later pages come from onLoadMore
        // without it.
        if(checkNetwork()) {
            loadBooks();
        }
    }

    private void loadBooks(){
        // The offset is the number of books already loaded. A missing saved user id is sent as an
        // empty string rather than null.
        OkHttpUtils.get("http://i.reader.example/app/bookSubject/monthlyDetail/"+subjectId)
                .params("userId", getSavedUserId() == null ? "" : getSavedUserId())
                .params("start",startCount+"")
                .params("count",PAGE_SIZE+"")
                .execute(new JsonCallback<BookSubjectMonthlyDetail>(BookSubjectMonthlyDetail.class) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // The blocking dialog appears only for the first page; later pages rely on
                        // the adapter's load-more indicator.
                        if(startCount==0){
                            showLoadingDialog();
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // A network failure on the first page switches the screen to error state
                        // 2. Failures on later pages leave the loaded list as it is.
                        if (startCount == 0 && isNetworkException(e)) {
                            setLoadState(2);
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, BookSubjectMonthlyDetail book, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, book, call, response, e);
                        // Runs after both success and failure, so the first-page loading dialog is
                        // always dismissed.
                        dismissProgressDialogs();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, BookSubjectMonthlyDetail detail, Request request, @Nullable Response response) {
                        if (detail!=null&&detail.bookList!=null&&detail.bookList.size()>0){
                            mAdapter.addData(detail.bookList, true);
                            // The offset grows by the real page size. For example, with PAGE_SIZE
                            // 20 a full first page sets startCount to 20, and the next request
                            // asks from 20.
                            startCount+=detail.bookList.size();
                            if (headView == null) {
                                bindHeadView(detail);
                                mAdapter.addHeaderView(headView);
                            }
                            // Only a short first page adds the end footer here. For example, 7
                            // books with PAGE_SIZE 20 gives startCount 7, so the footer is added.
                            // Exactly 20 adds nothing and leaves the next, possibly empty, page to
                            // decide. Later pages push startCount past PAGE_SIZE and skip this
                            // step.
                            if (startCount <= PAGE_SIZE) {
                                if (startCount < PAGE_SIZE) {
                                    View footer = getLayoutInflater().inflate(R.layout.layoutitem_data_end, (ViewGroup) mRecycleView.getParent(), false);
                                    mAdapter.addFooterView(footer);
                                }
                            }
                        }else{
                            // An empty page after earlier data means the list is finished, so
                            // paging stops and the end footer is shown.
                            if(mAdapter.getData()!=null&&mAdapter.getData().size()>0){
                                mAdapter.setLoadMoreEnabled(false);
                                View footer = getLayoutInflater().inflate(R.layout.layoutitem_data_end, (ViewGroup) mRecycleView.getParent(), false);
                                mAdapter.addFooterView(footer);
                            }else{
                                // An empty first response still builds the header if detail
                                // exists, then shows empty state 3 and stops paging.
                                if (headView == null) {
                                    bindHeadView(detail);
                                    mAdapter.addHeaderView(headView);
                                }
                                setLoadState(3);
                                mAdapter.setLoadMoreEnabled(false);
                            }
                        }
                    }
                });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_baoyue;
    }

    @Override
    public void onLoadMore() {
        loadBooks();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The clicked row's item is read back as a TBook, and its bookId opens the book's info
        // screen.
        EbookInfoActivity.start(this,((BookSubjectMonthlyDetail.TBook) mAdapter.getItem(position)).bookId);
    }

    @Override
    protected String[] getReceiverActions() {
        // Registers for "pay_complete", which both the payment flow and this screen's own
        // unsubscribe success send.
        return new String[]{
                "pay_complete"
        };
    }

    @Override
    protected void onBroadcastReceived( String action,  Intent intent) {
        // Only a result of 1 closes the screen, so other payment results keep the user on the
        // package.
        if ("pay_complete".equals(action) && intent.getIntExtra("result",0)==1){
            Logger.d("BaoyueDetail", "payComplete");
            finish();
        }
    }



}
