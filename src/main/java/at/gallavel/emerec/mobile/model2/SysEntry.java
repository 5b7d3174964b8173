/*
 * Pairs a string key with a FormattedText value. OperationItem keeps a list of these in att.
 */
package at.gallavel.emerec.mobile.model2;

import lombok.Getter;
import lombok.Setter;

public class SysEntry {

    @Getter @Setter private String key;
    @Getter @Setter private FormattedText value;

}
