/*
 * Adapts a list of competitions to a plain list view, one row per competition in list order, using
 * the position as the id. Each row shows date, organizer and name, and shows an image only when
 * the competition's date text equals today's date formatted as yyyy-MM-dd.
 */
package se.torreno.liveresultsorienteering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import se.torreno.liveresultsorienteering.dto.Competition;

public class CompetionListAdapter extends BaseAdapter
{
    private Context context;
    private List<Competition> items;
    /**
     * Taken once in the constructor from the context's layout inflater service.
     */
    private LayoutInflater inflater=null;

    public CompetionListAdapter(Context context, List<Competition> items)
    {
        this.context = context;
        this.items = items;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Inflates a new row only when the list offers no recycled view to reuse.
		if(convertView == null) {
            convertView = inflater.inflate(R.layout.item, null);
		}
        TextView tvn = convertView.findViewById(R.id.name);
        Competition c = items.get(position);
        tvn.setText( c.date + " " + c.organizer + " " + c.name );
 
		ImageView iv = convertView.findViewById(R.id.imageView1);
		// Today's date is formatted on each call, and the match below is exact string equality, so
		// c.date must be in exactly this yyyy-MM-dd text form.
		String d = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		if( c.date.equals( d ) ) {
			iv.setVisibility( android.view.View.VISIBLE );
		} else {
			// Set in both branches, because a recycled row may still have the image visible from a
			// competition held today.
			iv.setVisibility( android.view.View.INVISIBLE );
		}
        return convertView;
    }
}
