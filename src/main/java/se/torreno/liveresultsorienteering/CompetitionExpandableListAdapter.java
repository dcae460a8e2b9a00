/*
 * Shows competitions in groups, where each group is a header string and its children are the
 * competitions the map stores under that header. Child lookups go through the header text, so each
 * header must be a key of the map with a non-null list; otherwise getChild and getChildrenCount
 * throw. Child rows show date, organizer and name with an image marking today's competitions, and
 * group rows show the header in bold. Ids are plain positions, and hasStableIds reports that they
 * are not stable.
 */
package se.torreno.liveresultsorienteering;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import se.torreno.liveresultsorienteering.dto.Competition;

public class CompetitionExpandableListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "CompetitionExpandableListAdapter";

    /**
     * Used only to get the layout inflater when a row must be inflated.
     */
    private Context _context;
    private List<String> _listDataHeader; // header titles
    /**
     * The adapter keeps the caller's header list and map as given, so they must stay consistent
     * with each other.
     */
    private HashMap<String, List<Competition>> _listDataChild;

    public CompetitionExpandableListAdapter(Context context, List<String> listDataHeader,
                                            HashMap<String, List<Competition>> listDataChild) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
    }

    /**
     * Turns the group index into its header text and then into that header's list; an index out of
     * range, or a header with no list, throws.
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

        // The cast holds because the map's values are lists of Competition.
        final Competition c = (Competition) getChild(groupPosition, childPosition);

        // Inflates a row only when there is no recycled view to reuse.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item, null);
        }

        TextView tvn = convertView.findViewById(R.id.name);
        Log.d(TAG, "set text date:" + c.date + " organizer:" + c.organizer + " name:" + c.name);
        tvn.setText( c.date + " " + c.organizer + " " + c.name );

        ImageView iv = convertView.findViewById(R.id.imageView1);
        // Exact text match against today in yyyy-MM-dd form, so competition dates must use that
        // same form to be marked.
        String d = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if( c.date.equals( d ) ) {
            iv.setVisibility( android.view.View.VISIBLE );
        } else {
            // Reset on every call, because a recycled row may still show the image from an earlier
            // competition.
            iv.setVisibility( android.view.View.INVISIBLE );
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if the header has no list in the map, unlike the guarded count in the plain
        // string adapter.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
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
        // The header layout is inflated only when no recycled header view is offered.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_comp_header,
                    null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        // Bold is applied on every bind, so recycled header views stay bold.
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
