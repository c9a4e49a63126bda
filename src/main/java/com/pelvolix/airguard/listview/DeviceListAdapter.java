/*
 * Builds one row view per DeviceListItem for a list and wires each row's clicks to screen
 * launches. getView inflates a fresh row on every call, fills four text views from the item, then
 * hands those views and the item to addListener. The more icon and the four text views choose by
 * the item's air text between the closed-device screen, the opened-device screen and an offline
 * toast. Every launch passes the id in its extras under "device_id".
 */
package com.pelvolix.airguard.listview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvolix.airguard.DeviceClosedActivity;
import com.pelvolix.airguard.DeviceManageActivity;
import com.pelvolix.airguard.DeviceOpenedActivity;
import com.pelvolix.airguard.DeviceRenameActivity;
import com.pelvolix.airguard.R;

import java.util.List;

public class DeviceListAdapter implements ListAdapter {
	private  Context ctx;
	private List<DeviceListItem> coll;
	/**
	 * Scratch fields overwritten by each getView call. They hold only the most recently built row
	 * and are not per-row state.
	 */
	LinearLayout layout, layout_bj;
	TextView tvId, tvText, tvAir, tvName;
	ImageView img_device_icon,img_device_more;
	LayoutInflater vi;
	DeviceListItem entity, curEntity;

	/**
	 * Keeps the caller's list by reference, so count and rows reflect its contents at the time of
	 * each call.
	 */
	public DeviceListAdapter(Context ctx, List<DeviceListItem> coll, String broadcastIp) {
		this.ctx = ctx;
		this.coll = coll;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return coll.isEmpty();
	}

	/**
	 * Observers are not stored, so this adapter never notifies the list view of changes itself.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so a row's id shifts when items are inserted or removed
		// ahead of it.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		entity = coll.get(position);
		// convertView is never reused: each call creates a new LinearLayout and inflates the row
		// into it.
		layout = new LinearLayout(ctx);
		vi = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true places the inflated row inside layout, which is the view this method
		// returns.
		vi.inflate(R.layout.device_list_item, layout, true);
		tvName = (TextView) layout.findViewById(R.id.tv_device_name);
		tvName.setText(entity.getName());
		tvId = (TextView) layout.findViewById(R.id.tv_device_id);
		tvId.setText(entity.getDeviceId());
		tvText = (TextView) layout.findViewById(R.id.tv_device_content);
		tvText.setText(entity.getFlag());
		tvAir = (TextView) layout.findViewById(R.id.tv_device_air);
		tvAir.setText(entity.getAir());
		img_device_icon = (ImageView) layout.findViewById(R.id.img_device_icon);
		img_device_more = (ImageView) layout.findViewById(R.id.img_device_more);

		// The listeners capture the item and id as finals. Each row's handlers keep that row's
		// data after the shared fields move on to later rows.
		addListener(coll.get(position).getDeviceId(), entity, img_device_icon, img_device_more, tvText, tvAir, tvName, tvId);
		return layout;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	// The icon opens the rename screen; the other views open the device screen matching its state.
	public void addListener(final String deviceId, final DeviceListItem item, ImageView img_device_icon, ImageView img_device_more, TextView tvContent, TextView tvAir, TextView tvName, TextView tvId) {
		img_device_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFrom = new Intent();
				Bundle bundle = new Bundle();
				// The rename screen receives both the id and the name. The name is read from the
				// item at click time.
				bundle.putString("device_id", deviceId);
				bundle.putString("device_name", item.getName());
				intentFrom.putExtras(bundle);
				intentFrom.setClass(ctx, DeviceRenameActivity.class);
				// overridePendingTransition must follow startActivity to apply the slide animation
				// to this launch. The cast requires ctx to be an Activity.
				ctx.startActivity(intentFrom);
				((Activity) ctx).overridePendingTransition(R.anim.slide_in,
						R.anim.slide_out);
			}
		});
		
		img_device_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFrom = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("device_id", deviceId);
				
				// Routing by air text: "未开启" opens DeviceClosedActivity, "不在线" only shows a toast
				// and starts nothing, and any other value opens DeviceOpenedActivity. A null air
				// throws on equals.
				if (item.getAir().equals("未开启")) {
					intentFrom.setClass(ctx, DeviceClosedActivity.class);
					intentFrom.putExtras(bundle);
					// The cast after this line requires ctx to be a DeviceManageActivity.
					// Otherwise a ClassCastException is thrown after the activity has already been
					// started.
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				} else if(item.getAir().equals("不在线")){
					Toast.makeText(ctx, "设备不在线", Toast.LENGTH_SHORT).show();
				}else {
					intentFrom.putExtras(bundle);
					intentFrom.setClass(ctx, DeviceOpenedActivity.class);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				}
			}
		});
		
		// tvContent, tvAir, tvName and tvId repeat the img_device_more routing exactly, so any
		// change to the rules must be made in all five handlers.
		tvContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFrom = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("device_id", deviceId);
				
				if (item.getAir().equals("未开启")) {
					intentFrom.setClass(ctx, DeviceClosedActivity.class);
					intentFrom.putExtras(bundle);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				} else if(item.getAir().equals("不在线")){
					Toast.makeText(ctx, "设备不在线", Toast.LENGTH_SHORT).show();
				}else {
					intentFrom.putExtras(bundle);
					intentFrom.setClass(ctx, DeviceOpenedActivity.class);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				}
			}
		});
		tvAir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFrom = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("device_id", deviceId);
				
				if (item.getAir().equals("未开启")) {
					intentFrom.setClass(ctx, DeviceClosedActivity.class);
					intentFrom.putExtras(bundle);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				} else if(item.getAir().equals("不在线")){
					Toast.makeText(ctx, "设备不在线", Toast.LENGTH_SHORT).show();
				}else {
					intentFrom.putExtras(bundle);
					intentFrom.setClass(ctx, DeviceOpenedActivity.class);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				}
			}
		});
		tvName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFrom = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("device_id", deviceId);
				
				if (item.getAir().equals("未开启")) {
					intentFrom.setClass(ctx, DeviceClosedActivity.class);
					intentFrom.putExtras(bundle);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				} else if(item.getAir().equals("不在线")){
					Toast.makeText(ctx, "设备不在线", Toast.LENGTH_SHORT).show();
				}else {
					intentFrom.putExtras(bundle);
					intentFrom.setClass(ctx, DeviceOpenedActivity.class);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				}
			}
		});
		tvId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFrom = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("device_id", deviceId);
				
				if (item.getAir().equals("未开启")) {
					intentFrom.setClass(ctx, DeviceClosedActivity.class);
					intentFrom.putExtras(bundle);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				} else if(item.getAir().equals("不在线")){
					Toast.makeText(ctx, "设备不在线", Toast.LENGTH_SHORT).show();
				}else {
					intentFrom.putExtras(bundle);
					intentFrom.setClass(ctx, DeviceOpenedActivity.class);
					ctx.startActivity(intentFrom);
					((DeviceManageActivity) ctx).overridePendingTransition(R.anim.slide_in,
							R.anim.slide_out);
				}
			}
		});
	}
}
