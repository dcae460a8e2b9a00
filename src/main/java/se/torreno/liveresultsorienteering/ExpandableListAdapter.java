/*
 * Shows string items grouped under string headers, looking up each group's children in a map keyed
 * by the header text. Both the child and the header rows reuse recycled views, and headers are
 * drawn in bold. getChildrenCount tolerates missing data and returns 0, while getChild, getGroup
 * and getGroupCount do not check for it. Ids are positions and are reported as not stable.
 */
package se.torreno.liveresultsorienteering;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // header titles
    /**
     * Children are keyed by header text, so each header string in the list should be a key here.
     */
    private HashMap<String, List<String>> _listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
            HashMap<String, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    /**
     * Turns the group index into its header and then into that header's list; a header with no
     * list in the map throws.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The cast holds because the map's values are lists of String.
        final String childText = (String) getChild(groupPosition, childPosition);

        // Inflates a child row only when no recycled view is offered.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_class_item, null);
        }

        TextView txtListChild = convertView
                .findViewById(R.id.lblListItem);

        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
		// Any missing link gives a count of 0: no header list, a null header, or a header with no
		// key in the map. For example, a header missing from the map shows as a group with no
		// children. An index past the end of the header list still throws from get.
		if(_listDataHeader != null) {
			String head = this._listDataHeader.get(groupPosition);
			if(head != null) {
				List<String> child = this._listDataChild.get(head);
				if(child != null) {
					return child.size();
				}
			}
		}

		return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // The header layout is inflated only when no recycled view is offered.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_class_header,
                    null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        // Bold is set on every bind, so recycled views keep it.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
