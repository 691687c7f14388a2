/*
 * Adapts a list of MessageList entries for an ExpandableListView, one group per entry showing its
 * date, time and padded text. Longer entries also get one child row. Tapping a group or child row
 * opens the same fixed web page through an ACTION_VIEW intent. The adapter keeps the caller's list
 * by reference, so the caller changes that list and then calls notifyDataSetChanged.
 */
package com.lanbevel.es;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	/**
	 * The constructor replaces this initial list with its argument, so the adapter reads the same
	 * list the caller keeps changing.
	 */
	ArrayList<MessageList> messagelist = new ArrayList<MessageList>();

	public ExpandableListAdapter(Context context,
			ArrayList<MessageList> messageList) {
		this._context = context;
		this.messagelist = messageList;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they shift when the list is refilled.
		return false;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) this._context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every call inflates a new row and ignores convertView. The text comes from the group's
		// entry, since a group has at most one child.
		convertView = inflater.inflate(R.layout.message_item_row, null);
		TextView messageText = (TextView) convertView
				.findViewById(R.id.txtmessage);
		messageText.setText(messagelist.get(groupPosition).getMessage());

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://portal.example/main.php")));
			}
		});

		return convertView;

	}

	// Long messages get one expandable child row showing the full text
	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		// For example, a 51-character message gives 1 child and a 50-character one gives 0, so
		// short groups have nothing to expand.
		if (messagelist.get(groupPosition).getMessage().length() > 50) {
			count = 1;
		}

		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return messagelist.get(groupPosition).getMessage();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Unlike getGroup, which returns only the text, this returns the whole entry.
		return messagelist.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return messagelist.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Group rows are recycled, so a row is inflated only when no old view is offered, and
		// every field below is reset.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.message_list_item,
					null);
		}

		TextView date = (TextView) convertView.findViewById(R.id.txtdate);

		TextView time = (TextView) convertView.findViewById(R.id.txttime);
		TextView messageText = (TextView) convertView
				.findViewById(R.id.txtmessage);
		date.setText(messagelist.get(groupPosition).getDate());
		time.setText(messagelist.get(groupPosition).getTime() + ": ");

		String spaces = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		// Html.fromHtml turns the entity run into non-breaking spaces, and the string
		// concatenation flattens it to plain text that indents the message.
		messageText.setText(Html.fromHtml(spaces)
				+ " "
				+ messagelist.get(groupPosition).getMessage());

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://portal.example/main.php")));
			}
		});
		return convertView;
	}
}
