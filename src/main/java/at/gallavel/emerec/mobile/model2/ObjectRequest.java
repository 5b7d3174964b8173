package at.gallavel.emerec.mobile.model2;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of data/object: which object's details the device asks for.
 */
public class ObjectRequest {

    @Getter @Setter private long objectId;
    @Getter @Setter private int type;
    @Getter @Setter private String deviceId;

}
