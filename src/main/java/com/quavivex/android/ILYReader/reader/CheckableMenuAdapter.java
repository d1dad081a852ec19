/*
 * Supplies menu rows to an adapter view from a shared list of MenuItem objects. Each row is
 * inflated once and keeps its icon and name views in a holder stored as the view's tag. getView
 * sets every row's view id to its position. The three update methods walk a container's children,
 * map each child back to its MenuItem through that id, and rewrite the icon and name of items with
 * a matching type in place. They then call notifyDataSetChanged so the rows rebind, which means
 * only items whose rows exist and still carry their position ids are updated.
 */
package com.quavivex.android.ILYReader.reader;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import java.util.ArrayList;

/**
 * 只有CheckableMenuHolder包含checkbox,可选状态
 * 
 */
public class CheckableMenuAdapter extends BaseAdapter
{
	/**
	 * The list is kept by reference, so the update methods change the caller's MenuItem objects
	 * directly.
	 */
	private ArrayList<MenuItem> items;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * 构造函数.
	 * @param context 上下文 
	 * @param items menu数据列表
	 */
	public CheckableMenuAdapter(Context context, ArrayList<MenuItem> items)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items != null ? items.size() : 0;
	}

	/**
	 * 获取menu item数据.
	 * @param position
	 * @return MenuItem
	 */
	public MenuItem getItemAt(int position)
	{
		// Any non-negative position at or past the end gives null; getCount returns 0 for a null
		// list.
		return position < getCount() ? items.get(position) : null;
	}

	@Override
	public Object getItem(int position)
	{
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CheckableMenuHolder holder;
		if (convertView == null)
		{
			convertView = inflateItemView();
			holder = new CheckableMenuHolder();
			holder.iconView = convertView.findViewById(R.id.menu_icon);
			holder.nameView = convertView.findViewById(R.id.menu_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (CheckableMenuHolder) convertView.getTag();
		}
		
		MenuItem item = getItemAt(position);
		holder.iconView.setBackgroundResource(item.iconRes);
		// An empty or null name hides the label, so the row shows only its icon.
		if (TextUtils.isEmpty(item.name))
		{
			holder.nameView.setVisibility(View.GONE);
		}
		else
		{
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(item.name);
		}
		// The position is stored as the view id so the update methods can find the item again; the
		// third row gets id 2.
		convertView.setId(position);
		return convertView;
	}

	private View inflateItemView()
	{
		return inflater.inflate(R.layout.menu_item_leyue, null);
	}
	
	/**
	 * 根据不同的横竖版显示,设置特定的icon图片样式.
	 * @param container
	 * @param mode 屏幕方向
	 */
	public void updateOrientationItems(ViewGroup container, int mode)
	{
		if (container == null)
		{
			return;
		}
		
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			
			int index = child.getId();
			// Children not built by getView keep View.NO_ID (-1) or another out-of-range id and
			// are skipped.
			if (index >= getCount() || index < 0)
			{
				continue;
			}
			
			MenuItem menu = getItemAt(index);
			// A null item ends the whole scan and skips the notifyDataSetChanged call below.
			if (menu == null)
			{
				return;
			}

			// 类型2为横竖屏切换菜单项
			if (2 == menu.type)
			{
				// Mode 2 gives the fit-screen icon with the portrait label; every other mode gives
				// the fit-width icon with the landscape label.
				if (mode == 2)
				{
					menu.iconRes = R.drawable.menu_icon_fit_screen;
					menu.name = context.getString(R.string.cartoon_menu_portrait);
				}
				else
				{
					menu.iconRes = R.drawable.menu_icon_fit_width;
					menu.name = context.getString(R.string.cartoon_menu_landscape);
				}
			}
		}

		// Only the model objects were changed, so the adapter view must rebind to show them.
		notifyDataSetChanged();
	}
	
	/**
	 * 显示停止自动播放的icon图片样式.
	 * @param container
	 * @param iconId icon资源id
	 */
	public void updateIconItems(ViewGroup container, int iconId)
	{
		if (container == null)
		{
			return;
		}
		
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			
			int index = child.getId();
			if (index >= getCount() || index < 0)
			{
				continue;
			}
			
			MenuItem menu = getItemAt(index);
			if (menu == null)
			{
				return;
			}
			
			// Type 12 items take the given icon resource, and their names stay as they are.
			if (12 == menu.type)
			{
				menu.iconRes = iconId;
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * 根据不同的是否适屏显示,设置特定的icon图片样式.
	 * @param container
	 * @param mode 适屏模式
	 */
	public void updateFitModeItems(ViewGroup container, int mode)
	{
		if (container == null)
		{
			return;
		}
		
		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);
			
			int index = child.getId();
			if (index >= getCount() || index < 0)
			{
				continue;
			}
			
			MenuItem menu = getItemAt(index);
			if (menu == null)
			{
				return;
			}

			// 类型7为适屏菜单项
			if (7 == menu.type)
			{
				// Only modes 1 and 2 change the item; any other mode leaves its icon and name
				// untouched.
				if (mode == 1)
				{
					menu.iconRes = R.drawable.menu_icon_fit_width;
					menu.name = context.getString(R.string.reader_menu_item_fit_width);
				}
				else if (mode == 2)
				{
					menu.iconRes = R.drawable.menu_icon_fit_screen;
					menu.name = context.getString(R.string.reader_menu_item_fit_screen);
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Caches the two child views looked up once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	private class CheckableMenuHolder
	{
		public CheckedTextView iconView;
		public TextView nameView;
	}
}
