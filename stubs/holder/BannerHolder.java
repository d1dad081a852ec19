// Stand-in for the banner library's page holder: makes one page view and fills it with its item.
package holder;

import android.content.Context;
import android.view.View;

public interface BannerHolder<T> {

    View createView(Context context);

    void bindData(Context context, int position, T data);
}
