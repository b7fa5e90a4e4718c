/*
 * Supplies a ViewPager with one page per drawable in backgrounds, each page an inflated
 * item_background layout showing that image; the page view itself serves as the page key.
 */
package net.renbevo.player.music.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.renbevo.player.music.R;

public class BackgroundPagerAdapter extends PagerAdapter {
  Context context;
  LayoutInflater inflater;

  /**
   * Page order and count come from this array: position n shows entry n.
   */
  public static final int[] backgrounds = new int[]{
      R.drawable.bg1,
      R.drawable.bg2,
      R.drawable.bg3,
      R.drawable.bg4,
      R.drawable.bg5,
      R.drawable.bg6,
      R.drawable.bg7,
      R.drawable.bg8,
      R.drawable.bg9,
  };

  public BackgroundPagerAdapter(Context context) {
    this.context = context;
    inflater = (LayoutInflater) this.context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View itemView = inflater.inflate(R.layout.item_background,
        container, false);

    ImageView imgView = (ImageView) itemView.findViewById(R.id.iv_background);
    imgView.setImageResource(backgrounds[position]);

    // The pager expects instantiateItem to add the page to the container itself; the returned view
    // is the key that isViewFromObject compares by identity.
    container.addView(itemView);

    return itemView;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The cast needs the root of item_background to be a RelativeLayout.
    container.removeView((RelativeLayout) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object obj) {
    return view == obj;
  }

  @Override
  public int getCount() {
    return this.backgrounds.length;
  }

}
