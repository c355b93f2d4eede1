/*
 * Feeds a list with one PageItemView per LicenseOption and marks the option being touched as
 * pressed. getView builds a view for the option at each position and registers the adapter as its
 * touch listener; onTouch sets pressed during down and move and clears it on other actions.
 * selectItem walks the option list in the SDK's configuration rather than the adapter's own items,
 * so setSdk must be called before any touch arrives. It then asks the hosting activity's menu
 * adapter to redraw on the UI thread.
 */
package com.welritro.mtrussliband.wid;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welritro.mtrussliband.core.MTrussSDK;
import com.welritro.mtrussliband.core.MTrussSDKHandler;
import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;
import com.welritro.mtrussliband.core.MainActivity;

import java.util.ArrayList;

public class PageListAdapter extends BaseAdapter
                             implements View.OnTouchListener {

    private Activity activity;
    private MTrussSDK sdk;
    private ArrayList<LicenseOption> items;

    public PageListAdapter(Activity activity, ArrayList<LicenseOption> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Each entry not equal to the given option is cleared, so pressing one row drops the pressed
     * state of the rest.
     */
    private void selectItem(LicenseOption option, boolean pressed) {

        for (int i = 0; i < sdk.mtConfig.menuItems.size(); i++) {
            LicenseOption current = sdk.mtConfig.menuItems.get(i);
            if (current.equals(option)) {
                current.pressed = pressed;
            } else {
                current.pressed = false;
            }
        }

        // The redraw goes through the activity's own SDK configuration, found by checking its
        // type; an activity of none of the three types gets no redraw.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof MTrussSDKHandler) {
                    ((MTrussSDKHandler)activity).sdk.mtConfig.menuAdapter.notifyDataSetChanged();
                } else if (activity instanceof MainActivity) {
                    ((MainActivity)activity).sdk.mtConfig.menuAdapter.notifyDataSetChanged();
                } else if (activity instanceof MTrussSDKHandlerGalN) {
                    ((MTrussSDKHandlerGalN)activity).sdk.mtConfig.menuAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void setSdk(MTrussSDK sdk) {
        this.sdk = sdk;
    }

    public void setItems(ArrayList<LicenseOption> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call creates a new view bound to the option at that
        // position.
        PageItemView view = new PageItemView(activity, items.get(position));
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row whose option has enabled false is reported to the list as not enabled.
        return items.get(position).enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        final PageItemView itemView = (PageItemView)view;

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                selectItem(itemView.option, true);
                break;

            // ACTION_UP, ACTION_CANCEL and any other action reach this branch and release the
            // press.
            case MotionEvent.ACTION_UP:
            default:
                selectItem(itemView.option, false);
                break;
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
