/*
 * Adapts an OperationItem for the maps clustering library by exposing its location, title and
 * description through ClusterItem.
 */
package at.gallavel.emerec.mobile.model2;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapItem extends OperationItem implements ClusterItem {

    @Override
    public LatLng getPosition() {
        // LatLng takes latitude first, so y goes before x. getL must not be null here.
        return new LatLng(getL().getY(), getL().getX());
    }

    @Override
    public String getTitle() {
        return getTi();
    }

    @Override
    public String getSnippet() {
        return getD();
    }

    /**
     * Returns null, so no explicit z-index is supplied.
     */
    @Override
    public Float getZIndex() {
        return null;
    }

}
