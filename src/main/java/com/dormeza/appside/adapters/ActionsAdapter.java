/*
 * Binds a list of ActionData to RecyclerView rows inflated from item_action, writing each action's
 * name into the row's action_name text view.
 */
package com.dormeza.appside.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appnext.actionssdk.ActionData;
import com.dormeza.appside.R;

import java.util.ArrayList;

/**
 * One row per action, in the order given, showing the action's name.
 */
public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so changes the caller makes to this list appear once the
     * adapter is notified.
     */
    private final ArrayList<ActionData> actions;
    private final LayoutInflater inflater;

    public ActionsAdapter(ArrayList<ActionData> actions, Context context) {
        this.actions = actions;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are built against it.
        return new ViewHolder(inflater.inflate(R.layout.item_action, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(actions.get(position).getActionName());
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size, so an empty list gives no rows.
        return actions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.action_name);
        }
    }
}
