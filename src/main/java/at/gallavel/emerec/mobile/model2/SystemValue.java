package at.gallavel.emerec.mobile.model2;

import lombok.Getter;
import lombok.Setter;

/**
 * A system value of an object, such as its "ADDRESS"; OperationItem looks them up by key.
 */
public class SystemValue {

    @Getter @Setter private String key;
    @Getter @Setter private Object value;

}
