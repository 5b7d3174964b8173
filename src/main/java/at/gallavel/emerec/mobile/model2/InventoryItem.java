/*
 * Mutable holder of three numbers, o, ty and t, filled either through the no-argument constructor
 * followed by setters or through the three-argument constructor.
 */
package at.gallavel.emerec.mobile.model2;

public class InventoryItem {
    private long o;
    private int ty;
    private long t;

    public InventoryItem() {

    }

    public long getO() {
        return o;
    }

    public long getT() {
        return t;
    }

    public int getTy() {
        return ty;
    }

    public void setO(long objectId) {
        this.o = objectId;
    }

    public void setT(long timestamp) {
        this.t = timestamp;
    }

    public void setTy(int type) {
        this.ty = type;
    }

    /**
     * Arguments arrive as objectId, type, timestamp and are stored in o, ty and t respectively.
     */
    public InventoryItem(long objectId, int type, long timestamp) {
        this.o = objectId;
        this.ty = type;
        this.t = timestamp;
    }
}
