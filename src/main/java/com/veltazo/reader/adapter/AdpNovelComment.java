/*
 * Shows comments with the user's avatar, a time string and the nickname followed by the comment
 * text. Rows are recycled through a ViewCache in the view tag. Each bind first shows the default
 * avatar, tags the avatar view with the comment's URL, and then asks the shared Volley ImageLoader
 * for the image. Both listener callbacks compare that tag with their own URL before changing the
 * view, so a response that arrives after the row is reused for another comment is ignored. Loaded
 * avatars are drawn with rounded corners.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.veltazo.reader.bean.CommentItem;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.ImageHelper;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.List;

public class AdpNovelComment extends AdapterBase{
	public AdpNovelComment(Context context, List list) {
        super(context, list);
    }
	
	public AdpNovelComment(Context context, ArrayList<CommentItem> allCommentList, boolean isBestComment) {
		this(context, allCommentList);
	}
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewCache viewCache = null;
        if( null==convertView ){
        	
            convertView = getLayoutInflater().inflate(R.layout.novel_comment_item, null);

            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);;
        }else{
            viewCache = (ViewCache) convertView.getTag();;
        }

        final CommentItem t = (CommentItem) getList().get(position);
	        final View view = convertView;
	        // Records which URL this row now wants; both callbacks check it before changing the
	        // image.
	        viewCache.getAvatar().setTag(t.avatar);
	        // Placeholder, so a recycled row doesn't show the previous user's avatar while the new
	        // one loads.
	        viewCache.getAvatar().setImageResource(R.drawable.user_defaut);
	        
	        // Volley calls onResponse at once, with the cached bitmap or with a null bitmap if it
	        // must fetch the image, and calls it again when a network load finishes.
	        ImageCacheManager.getInstance().getImageLoader().get(t.avatar, new ImageLoader.ImageListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The lookup goes through the captured row view, which is the same view the
                    // cache belongs to.
                    ImageView photo = (ImageView)view.findViewById(R.id.user_avatar);
                    if(!TextUtils.equals(t.avatar, (String) photo.getTag())) return;
                    photo.setImageResource(R.drawable.user_defaut);
                }
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    ImageView logo = (ImageView)view.findViewById(R.id.user_avatar);
                    if(!TextUtils.equals(t.avatar, (String) logo.getTag())) return;
                    // A null container or bitmap, as in the immediate callback for an image that
                    // isn't cached yet, falls back to the default avatar.
                    if(null!=response){
                        Bitmap bitmap = response.getBitmap();
                        if(null!=bitmap){
                                Bitmap tempBitMap = ImageHelper.getRoundedCornerBitmap(bitmap, 90);
                                logo.setImageBitmap(tempBitMap);
                        }else{
                            logo.setImageResource(R.drawable.user_defaut);
                        }
                    }else{
                        logo.setImageResource(R.drawable.user_defaut);
                    }
                }
            });
	        String string = Tools.compareTime(EasouUtil.formatter,t.date);
	        viewCache.getTime().setText(string);
	        // Nickname and content are HTML-escaped before Html.fromHtml, so markup typed by users
	        // shows as plain text and only the font tag around the nickname takes effect.
	        // String.valueOf turns a null field into the text "null".
	        viewCache.getContent().setText(Html.fromHtml("<font color=\"#a29086\">"+TextUtils.htmlEncode(String.valueOf(t.nickname))+":</font>"+TextUtils.htmlEncode(String.valueOf(t.content))));
        return convertView;
    }
	/**
	 * Finds each child view once per row and keeps it, so rebinding a recycled row avoids repeated
	 * findViewById calls.
	 */
	class ViewCache{
		private View baseView;
		public ViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		private TextView commentTimeText;
		public TextView getTime(){
	        if(null==commentTimeText){
	            commentTimeText = (TextView) baseView.findViewById(R.id.comment_time);
	        }

	        return commentTimeText;
	    }
		private TextView contentText;
		public TextView getContent(){
	        if(null==contentText){
	            contentText = (TextView) baseView.findViewById(R.id.user_content);
	        }

	        return contentText;
	    }
		private ImageView userAvatar;
		public ImageView getAvatar(){
	        if(null==userAvatar){
	            userAvatar = (ImageView) baseView.findViewById(R.id.user_avatar);
	        }

	        return userAvatar;
	    }
		private View diveder;
        public View getDiveder() {
            if(null==diveder){
                diveder = (View) baseView.findViewById(R.id.diveder_1);
            }
            return diveder;
        }
		
		
	}
}
