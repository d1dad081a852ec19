/*
 * Fills bookshelf rows from bookmarks and manages a download overlay for each row. convert sets
 * the selection marks, text and cover image, then asks the DownloadManager for the task at the
 * item's file path to decide whether the overlay shows. updateDownloadState is called separately
 * with a task's latest info and switches the overlay's views by state number.
 */
package app.mall;

import android.widget.ImageView;

import com.android.http.okhttp.okhttpserver.download.DownloadInfo;
import com.android.http.okhttp.okhttpserver.download.DownloadManager;
import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.reader.ReaderUtils;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;
import app.util.StringUtils;

public class BookShelfAdapter extends BaseBookAdapter<BookMark> {
    public BookShelfAdapter() {
        super(R.layout.itemlayout_bookshelf, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, BookMark item) {
        helper.setVisible(R.id.rl_select_cover, item.isSelected);
        helper.setVisible(R.id.iv_book_select, item.isSelected);

        helper.setItem(item);
        helper.setText(R.id.tv_book_name, item.getContentName());
        helper.setText(R.id.tv_book_author, item.getAuthor());
        ImageLoader.getInstance().displayImage(context, item.getLogoUrl(), (ImageView) helper.getView(R.id.iv_bookcover));

        // The overlay is hidden by default, and only the branch below can show it.
        helper.setVisible(R.id.rl_download_cover, false);
        if (StringUtils.isBlank(item.getOutBookId()) && item.getIsOrder()) {
            // Concatenating with "" compares the fee as text whatever its type, so only a fee that
            // prints as "0" stops here.
            if (!"0".equals("" + item.getIsFee())) {
                if ("0".equals(item.feeType)) {
                    DownloadManager downloadManager = DownloadManager.getInstance(context);

                    DownloadInfo mDownloadInfo = downloadManager.getTaskByUrl(item.getFilePath());
                    //特殊处理 当前章节已经下载状态是4的时候要隐藏
                    if (mDownloadInfo != null && ReaderUtils.bookFileExists(String.valueOf(item.getContentID())) && mDownloadInfo.getState() == 4) {
                        helper.setVisible(R.id.rl_download_cover, false);
                        helper.setVisible(R.id.ll_download_progress, false);
                    } else {
                        helper.setVisible(R.id.rl_download_cover, true);
                        helper.setVisible(R.id.ll_download_progress, false);
                        helper.setVisible(R.id.ll_have_buy_book, true);
                    }

                }
            }
        }
    }

    public void updateDownloadState(BaseViewHolder holder, DownloadInfo mDownloadInfo) {
        // Requires a non-null info. States 0, 5 and 4 hide every overlay view; states not listed
        // here leave the views as they were.
        if (mDownloadInfo.getState() == 0 || mDownloadInfo.getState() == 5 || mDownloadInfo.getState() == 4) {

            holder.setVisible(R.id.rl_download_cover, false);
            holder.setVisible(R.id.ll_download_progress, false);
            holder.setVisible(R.id.tv_load_progress, false);
            holder.setVisible(R.id.pb_load, false);
            holder.setVisible(R.id.ll_have_buy_book, false);
        } else if (mDownloadInfo.getState() == 2) {//下载中

            holder.setVisible(R.id.rl_download_cover, true);
            holder.setVisible(R.id.ll_download_progress, true);
            holder.setVisible(R.id.tv_load_progress, true);
            holder.setVisible(R.id.pb_load, true);
            holder.setVisible(R.id.ll_have_buy_book, false);

            // getProgress is scaled by 100 and rounded, so 0.456 becomes 45.6, then 46, and shows
            // as "46%".
            int progress = Math.round(mDownloadInfo.getProgress() * 100);
            holder.setProgress(R.id.pb_load, progress);
            holder.setText(R.id.tv_load_progress, progress + "%");

        } else if (mDownloadInfo.getState() == 3) {
            // State 3 shows the same views as state 2 but leaves the bar and text at their last
            // values.
            holder.setVisible(R.id.rl_download_cover, true);
            holder.setVisible(R.id.ll_download_progress, true);
            holder.setVisible(R.id.tv_load_progress, true);
            holder.setVisible(R.id.pb_load, true);
            holder.setVisible(R.id.ll_have_buy_book, false);
        }
    }
}
