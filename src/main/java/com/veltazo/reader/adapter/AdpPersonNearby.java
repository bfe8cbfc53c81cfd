/*
 * Binds each PersonNearby in the list to a recycled person_nearby_item row, showing an avatar
 * drawable picked by position, the distance, the book count, the book name and the nickname. Child
 * views are found once per inflated row and kept in a ViewHolder stored as the row's tag, so
 * reused rows skip the findViewById calls.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.reader.bean.PersonNearby;
import com.pelretor.book.R;

import java.util.List;

public class AdpPersonNearby extends AdapterBase {
	
	/**
	 * Holds the row's child views, looked up once when the row is inflated and then reached again
	 * through the view's tag.
	 */
	static class ViewHolder{
		TextView tv_book_name,tv_book_num,tv_distance,tv_nickname;
		ImageView iv_avatar;
	}
	
	public AdpPersonNearby(Context context, List<PersonNearby> list) {
		super(context, list);
	}
	/**
	 * Avatars cycle by position over these five drawables, so position 7 gets index 7 % 5 = 2,
	 * which is user_4.
	 */
	private int[] ids = {R.drawable.user_2,R.drawable.user_3,R.drawable.user_4,R.drawable.user_5,R.drawable.user_6};
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		PersonNearby persontNearby = (PersonNearby) getList().get(position);
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.person_nearby_item, null);
			vh = new ViewHolder();
			vh.tv_book_name = (TextView)convertView.findViewById(R.id.tv_book_name);
			vh.tv_book_num = (TextView)convertView.findViewById(R.id.tv_book_num);
			vh.tv_distance = (TextView)convertView.findViewById(R.id.tv_distance);
			vh.tv_nickname = (TextView)convertView.findViewById(R.id.tv_nickname);
			vh.iv_avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
			
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		//TODO 设置用户头像
		vh.iv_avatar.setImageResource(ids[position%ids.length]);
		
		// The cast drops the fraction, so 3.7 shows as "3". Appending "" turns the number into
		// text, because setText(int) would read it as a string resource id.
		vh.tv_distance.setText((int) persontNearby.distance+"");
		vh.tv_book_num.setText(persontNearby.book_num + "");
		// The explicit empty string clears the book name left over from the item this recycled row
		// showed before.
		if(!TextUtils.isEmpty(persontNearby.bookname)){
			vh.tv_book_name.setText(persontNearby.bookname);
		}else{
			vh.tv_book_name.setText("");
		}
		// A null or empty nickname falls back to a fixed anonymous label.
		if(TextUtils.isEmpty(persontNearby.nickname)){
			vh.tv_nickname.setText("匿名用户");
		}else{
			vh.tv_nickname.setText(persontNearby.nickname);
		}
		return convertView;
	}

}
