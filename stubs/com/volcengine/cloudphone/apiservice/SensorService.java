// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
package com.volcengine.cloudphone.apiservice;

public class SensorService {
    public boolean accelerometer;
    public boolean gyro;
    public boolean gravity;
    public boolean orientation;
    public boolean magnetic;

    public void setAccelerometerSensorState(boolean enable) {
        accelerometer = enable;
    }

    public void setGyroSensorState(boolean enable) {
        gyro = enable;
    }

    public void setGravitySensorState(boolean enable) {
        gravity = enable;
    }

    public void setOrientationSensorState(boolean enable) {
        orientation = enable;
    }

    public void setMagneticSensorState(boolean enable) {
        magnetic = enable;
    }
}
