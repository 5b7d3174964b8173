/*
 * Declares no members; CameraState's constructor takes one as its parameter.
 */
package at.gallavel.emerec.mobile.navigation;

public interface CameraHost {
}
