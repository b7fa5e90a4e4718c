/*
 * Supplies list rows for a set of playlists, each showing a fixed playlist image, the playlist
 * name and a chosen mark. The caller runs resetChosen once the playlists are known, marks rows
 * with setChosen, and lets the list draw. getView reads the flag for each position to show or hide
 * the mark.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.renbevo.player.music.R;
import net.renbevo.player.music.model.AlbumArt;

public class SongToPlaylistAdapter extends BaseAdapter {

    private Context context;
    private List<AlbumArt> playlists;
    /**
     * Null until resetChosen runs, so getView and setChosen throw before that. Reset again
     * whenever the size of playlists changes, or indexing goes out of bounds.
     */
    private boolean[] chosenFlags;

    public SongToPlaylistAdapter(Context context, List<AlbumArt> playlists) {
        this.context = context;
        this.playlists = playlists;
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return getPlaylist(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the order of playlists changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        PlaylistViewHolder holder;
        AlbumArt playlist = getPlaylist(position);

        // A new row is inflated and its views looked up once; recycled rows reuse the holder kept
        // in their tag.
        if (convertView == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_song_to_playlist, parent, false);
            holder = new PlaylistViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.iv_item_song_to_pl_avatar);
            holder.name = (TextView) view.findViewById(R.id.tv_item_song_to_pl_name);
            holder.chosenIcon = (ImageView) view.findViewById(R.id.iv_item_song_to_pl_chosen);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (PlaylistViewHolder) view.getTag();
        }

        // Set on every bind so a recycled row shows the same default playlist image.
        holder.avatar.setImageResource(R.drawable.ic_img_playlist_default);
        holder.name.setText(playlist.getName());

        if (chosenFlags[position]) {
            holder.chosenIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so names stay aligned whether or not a row is
            // chosen.
            holder.chosenIcon.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public void resetChosen() {
        // Every flag starts false, and the array length is the list size at the moment of the
        // call.
        chosenFlags = new boolean[playlists.size()];
    }

    public void setChosen(int position, boolean isChosen) {
        // Only the flag changes here; nothing tells the list to redraw, so visible rows show the
        // new state only after a notifyDataSetChanged call or their next bind.
        chosenFlags[position] = isChosen;
    }

    public AlbumArt getPlaylist(int position) {
        return playlists.get(position);
    }

    private static class PlaylistViewHolder {
        ImageView avatar;
        TextView name;
        ImageView chosenIcon;
    }
}
