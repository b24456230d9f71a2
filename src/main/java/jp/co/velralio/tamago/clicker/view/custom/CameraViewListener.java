package jp.co.velralio.tamago.clicker.view.custom;

/**
 * Receives the zoom range of the opened camera from CameraHelper (its zoomBar field).
 */
public interface CameraViewListener {

    /**
     * @param maxLevel ten times the camera's maximum digital zoom
     */
    void setZoomLevel(int maxLevel);
}
