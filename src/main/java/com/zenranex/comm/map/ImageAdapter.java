/*
 * Backs a grid with one list of LbsPlayer. Each cell shows the player's downloaded avatar, else
 * the picture named by its icon, else the app icon. A tap on a cell passes the player's id to the
 * OnItemClick given to the constructor.
 */
package com.zenranex.comm.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenranex.ymz.simple.cht.R;

import java.util.List;

/**
 * The faces of one group of players in the popup grid; tapping a face hands its player's id on.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<LbsPlayer> players;
	private GoogleMapManager.OnItemClick onItemClick;

	public ImageAdapter(Context context, List<LbsPlayer> players, GoogleMapManager.OnItemClick onItemClick) {
		this.context = context;
		this.players = players;
		this.onItemClick = onItemClick;
	}

	@Override
	public int getCount() {
		return players.size();
	}

	@Override
	public Object getItem(int position) {
		return players.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The player's id serves as the row id, the same value a tap reports.
		return players.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.pop_grid_item, null);
		}
		final LbsPlayer player = players.get(position);
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		// The first request for an id only starts the download and returns null, so the cell shows
		// a fallback picture until getView runs again after the avatar has arrived.
		Bitmap bitmap = BitMapDownloader.getInstance().getBitmapByID(player.facebookid);
		if (bitmap == null) {
			bitmap = GoogleMapManager.getInstance().getbitmapfromStr(player.icon);
		}
		if (bitmap != null) {
			img.setImageBitmap(bitmap);
		} else {
			img.setImageResource(R.drawable.icon);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick.onItemClick(player.id);
			}
		});
		return convertView;
	}
}
