/*
 * Backs a ListView of sensor entries in which each item supplies its own view. Location items are
 * told apart by type: their view's map is zoomed and centered on the item's position and given one
 * marker, while the view of any other item is returned as is.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvavel.cloudsensor.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class SensorListAdapter extends BaseAdapter {
    private static final int LOCATION_ITEM_VIEW_TYPE = 0x00;

    List<? extends SensorInfo> items;
    private Context context;

    public SensorListAdapter(Context context, List<? extends SensorInfo> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        // A null list counts as empty, so the list shows nothing instead of failing.
        return items != null ? items.size() : 0;
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        // The position itself serves as the id, so ids are not stable across changes to the list.
        return i;
    }


    @Override
    public int getItemViewType(int position) {

        // Location items get 0 and everything else, including null entries, gets -1.
        int viewType = -1;
        if (items != null && items.get(position) != null) {

            if (items.get(position) instanceof LocationItem) {
                viewType = LOCATION_ITEM_VIEW_TYPE;
            } else {
                viewType = -1;
            }
        }


        return viewType;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // convertView is ignored: each item's getView supplies the view, and a null entry yields a
        // null view.
        if (items != null && items.get(position) != null) {
            switch (getItemViewType(position)) {
                case LOCATION_ITEM_VIEW_TYPE:
                    view = items.get(position).getView();
                    MapView mapView = (MapView) view.findViewById(R.id.mapview);
                    LocationItem item = (LocationItem) items.get(position);
                    IMapController mapController = mapView.getController();
                    // The zoom is fixed at 20, and the center uses the latitude, longitude and
                    // altitude from the item's location.
                    mapController.setZoom(20);
                    final GeoPoint startPoint = new GeoPoint(item.getLocation().getLatitude(), item.getLocation().getLongitude(), item.getLocation().getAltitude());
                    mapController.setCenter(startPoint);
                    // The marker has no title or description, only the point.
                    OverlayItem markerItem = new OverlayItem(null, null, startPoint);
                    ArrayList<OverlayItem> markerItems = new ArrayList();
                    markerItems.add(markerItem);
                    ItemizedOverlayWithFocus<OverlayItem> markerOverlay = new ItemizedOverlayWithFocus(markerItems,
                            ContextCompat.getDrawable(context, R.drawable.locationmarker),
                            ContextCompat.getDrawable(context, R.drawable.locationmarker), ContextCompat.getColor(context, R.color.graph_blue), null, context);
                    markerOverlay.setFocusItemsOnTap(true);
                    markerOverlay.setMarkerTitleForegroundColor(ContextCompat.getColor(context, R.color.graph_blue));
                    markerOverlay.setMarkerDescriptionForegroundColor(ContextCompat.getColor(context, R.color.graph_blue));
                    // The overlay is added only when the map has none, so rebinding the same view
                    // does not stack markers; a map that already has overlays keeps its old
                    // marker.
                    if (mapView.getOverlays().size() == 0) {
                        mapView.getOverlays().add(markerOverlay);
                    }
                    break;
                default:
                    view = items.get(position).getView();
                    break;
            }
        }
        return view;


    }
}
