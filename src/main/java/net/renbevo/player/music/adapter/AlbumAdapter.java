/*
 * Binds a RecyclerView of albums mixed with native ad views. getItemViewType asks MusicUtils for
 * each position's type. onCreateViewHolder inflates the ad container for type 1 and the album row
 * for any other value, and onBindViewHolder repeats the same switch to cast both the holder and
 * the item. The list is stored as given, so the caller changes items and then notifies the
 * adapter.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.model.AlbumEntry;
import net.renbevo.player.music.ui.MusicUtils;

/**
 * Items mix AlbumEntry and NativeExpressAdView objects, and the type from MusicUtils.getItemType
 * must match the object at that position.
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private Context context;
	private List<Object> items;
	
    protected static class AlbumViewHolder extends RecyclerView.ViewHolder
    {
        ImageView art;
        TextView name;
        TextView info;

        public AlbumViewHolder(View view) {
            super(view);
            art = (ImageView) view.findViewById(R.id.iv_item_album_art);
            name = (TextView) view.findViewById(R.id.tv_item_album_name);
            info = (TextView) view.findViewById(R.id.tv_item_album_info);
        }
    }
    
    /**
     * Holds only the inflated ad container; the ad view itself is attached at bind time.
     */
    protected static class AdViewHolder extends RecyclerView.ViewHolder
    {
    	public AdViewHolder(View view) {
    		super(view);
    	}
    }
	
	public AlbumAdapter(Context context, List<Object> items) {
		this.items = items;
		this.context = context;
	}
	
	@Override
	public long getItemId(int pos) {
		// Ids are plain positions, so an item's id changes when items before it are inserted or
		// removed.
		return pos;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return MusicUtils.getItemType(items, position);
	}
	
	@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        
        // Type 1 gets the ad container layout; every other type, including any unknown one, is
        // treated as an album row.
        switch(viewType) {
        case 1:
        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout_2, parent, false);
        	holder = new AdViewHolder(view);
        	break;
    	default:
    		View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
    		holder = new AlbumViewHolder(view2);
        	break;
        }
        return holder;
    }
	
	 @Override
     public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		 switch(getItemViewType(position)) {
		 case 1:
			 ViewGroup adViewContainer = (ViewGroup)((AdViewHolder)holder).itemView;
			 // A recycled holder may still hold the ad from an earlier position, so the container
			 // is emptied first.
			 adViewContainer.removeAllViews();
			 NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
			 // A view can have only one parent, so the ad is detached from wherever it was shown
			 // before addView; otherwise Android throws IllegalStateException.
			 if (adView.getParent() != null) {
				 ((ViewGroup)adView.getParent()).removeView(adView);
			 }
			 adViewContainer.addView(adView);
			 break;
		 default:
			 AlbumViewHolder albumHolder = (AlbumViewHolder)holder;
			 final AlbumEntry album = (AlbumEntry)items.get(position);
			 Glide.with(context).load(album.getUri()).placeholder(R.drawable.ic_img_album_default)
				.error(R.drawable.ic_img_album_default).into(albumHolder.art);
			 albumHolder.name.setText(album.getName());
			 albumHolder.info.setText(album.getArtist());	
			 break;
		 }
	 }
}
