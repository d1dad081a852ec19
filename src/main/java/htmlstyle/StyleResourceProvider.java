package htmlstyle;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 样式支持 向外提供的方法接口
 * 
 */
public interface StyleResourceProvider {
	/**
	 * 得到数据流 以便得到字符串数据
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public InputStream openStream(String url) throws IOException;

	/**
	 * 得到图片样式
	 * 
	 * @param url
	 * @return
	 */
	public Drawable getDrawable(String url, DrawableCallback drawableCallback);

	/**
	 * 标签体需要获取数据流，判断文件是否存在
	 * 
	 * @return
	 */
	public boolean exists(String url);

	/**
	 * 获取上下文
	 * 
	 * @return
	 */
	public Context getContext();

	/**
	 * Passed to getDrawable. It has one callback that receives a Drawable and one that reports
	 * isCancelled.
	 */
	public interface DrawableCallback {
		public void onDrawable(Drawable drawable);

		public boolean isCancelled();
	}
}
