/*
 * Binds a list of string maps, one per activation step, to rows inflated from
 * item_inactive_status. Each map must hold the keys "title", "msg", "btn", "line" and "state".
 * onBindViewHolder turns those values into text, visibility and the dot drawable. A tap on a row's
 * button is passed to the listener set through setOnItemClickList, as the row's current adapter
 * position.
 */
package com.adapter.files;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornezo.driver.R;
import com.general.files.GeneralFunctions;
import com.view.MButton;
import com.view.MTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activation steps as a timeline: each row has a title, a message, a dot (done or pending),
 * the line to its neighbours ("start" has none above, "end" none below) and an optional button.
 */
public class InactiveRecycleAdapter extends RecyclerView.Adapter<InactiveRecycleAdapter.ViewHolder> {

    public interface OnItemClickList {
        void onItemClick(int position);
    }

    Context mContext;
    ArrayList<HashMap<String, String>> list;
    /**
     * Optional: while it is null, button taps do nothing.
     */
    OnItemClickList onItemClickList;

    public InactiveRecycleAdapter(Context mContext, ArrayList<HashMap<String, String>> list, GeneralFunctions generalFunc) {
        this.mContext = mContext;
        // The list is stored by reference, so the adapter shows whatever the caller later puts in
        // it, once the RecyclerView is notified.
        this.list = list;
    }

    public void setOnItemClickList(OnItemClickList onItemClickList) {
        this.onItemClickList = onItemClickList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_inactive_status, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A missing "msg", "btn", "line" or "state" key yields null here, and the equals calls
        // below then throw.
        HashMap<String, String> item = list.get(position);
        holder.titleTxt.setText(item.get("title"));
        holder.msgTxt.setText(item.get("msg"));
        // An empty message or button label uses GONE, so the hidden view takes no space in the
        // row.
        holder.msgTxt.setVisibility(item.get("msg").equals("") ? View.GONE : View.VISIBLE);
        holder.btn.setText(item.get("btn"));
        holder.btn.setVisibility(item.get("btn").equals("") ? View.GONE : View.VISIBLE);
        holder.btn.setOnClickListener(v -> {
            if (onItemClickList != null) {
                // The position is read at tap time rather than captured at bind time, so it stays
                // correct after rows move. It can be RecyclerView.NO_POSITION (-1) while the row
                // is being removed.
                onItemClickList.onItemClick(holder.getAdapterPosition());
            }
        });
        // INVISIBLE keeps each line's space in the layout, while only the first ("start") and last
        // ("end") rows lose a connector.
        holder.topLine.setVisibility(item.get("line").equals("start") ? View.INVISIBLE : View.VISIBLE);
        holder.bottomLine.setVisibility(item.get("line").equals("end") ? View.INVISIBLE : View.VISIBLE);
        // Only the exact string "true" shows status_done; any other value, "false" or "TRUE"
        // included, shows status_pending.
        holder.dot.setBackgroundResource(item.get("state").equals("true") ? R.drawable.status_done : R.drawable.status_pending);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        MTextView titleTxt;
        MTextView msgTxt;
        MButton btn;
        View topLine;
        View bottomLine;
        View dot;

        ViewHolder(View view) {
            super(view);
            titleTxt = view.findViewById(R.id.titleTxt);
            msgTxt = view.findViewById(R.id.msgTxt);
            btn = view.findViewById(R.id.btn);
            topLine = view.findViewById(R.id.topLine);
            bottomLine = view.findViewById(R.id.bottomLine);
            dot = view.findViewById(R.id.dot);
        }
    }
}
