/*
 * Feeds a list of Speaker entries to an Android list view, reusing item views through a holder
 * kept in each view's tag. Each row shows the entry's name and picks a background: normal, chosen
 * when the entry is selected, or the add image when its type is "add". selectSpeaker and
 * setSpeakers change the backing list and then call notifyDataSetChanged so the view redraws.
 */
package app.speech;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import java.util.ArrayList;

public class SpeakerAdapter extends BaseAdapter{

	Context context;
	ArrayList<Speaker> speakers;
	
	public SpeakerAdapter(Context pContext, ArrayList<Speaker> pSpeakers){
		context = pContext;
		speakers = pSpeakers;
	}
	
	@Override
	public int getCount() {
		return speakers.size()>0 ? speakers.size() :0;
	}
	public Speaker getSpeaker(int position){
		// A position at or past the count yields null instead of throwing, and selectSpeaker
		// relies on that.
		return position<getCount() ? speakers.get(position) :null;
	}

	@Override
	public Object getItem(int position) {
		return getSpeaker(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpeakerViewHolder holder;
		
		if(convertView == null){
			// On first use the row is inflated and its child views are cached in the tag, so
			// recycled rows skip findViewById.
			convertView = LayoutInflater.from(context).inflate(R.layout.speak_list_item, null);
			holder = new SpeakerViewHolder();
			holder.nameView = convertView.findViewById(R.id.speaker_name_tv);
			holder.backgroundView = convertView.findViewById(R.id.speaker_bg_iv);
			convertView.setTag(holder);
		}else{
			holder = (SpeakerViewHolder)convertView.getTag();
		}
		
		Speaker spker = getSpeaker(position);
		holder.nameView.setText(spker.name);
		// 设置背景图片
		holder.backgroundView.setBackgroundResource(R.drawable.btn_voice_normal);// 默认背景
		if(spker.selected){
			holder.backgroundView.setBackgroundResource(R.drawable.btn_voice_choose);
		}
		// 添加按钮
		if(spker.type.equals("add")){
			holder.backgroundView.setBackgroundResource(R.drawable.btn_speaker_add);
		}
		return convertView;
	}
	
	public void setSpeakers(ArrayList<Speaker> pSpeakers){
		if(pSpeakers != null){
			speakers = null;
			speakers = pSpeakers;
			notifyDataSetChanged();
		}
	}
	public void selectSpeaker(int position){
		if(speakers != null && speakers.size()>0){
			Speaker selected = getSpeaker(position);
			// Entries are compared by identity, so only the entry at position ends up selected. An
			// out-of-range position gives null, which clears every selection.
			for(Speaker it : speakers){
				it.selected = false;
				if(selected == it){
					it.selected = true;
				}
			}
			notifyDataSetChanged();
		}
	}

	private static class SpeakerViewHolder{
		TextView nameView;
		ImageView backgroundView;
	}
	
}
