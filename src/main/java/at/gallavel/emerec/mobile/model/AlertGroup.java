package at.gallavel.emerec.mobile.model;

import lombok.Getter;

/**
 * An alert group of the organisation, as data/AlertGroups lists it.
 */
public class AlertGroup {

    @Getter private long id;
    @Getter private String name;

}
