/*
 * Lists the target kinds: person or vehicle.
 */
package at.gallavel.emerec.mobile.model;

public enum TargetType {
    PERSON,
    VEHICLE
}
