/*
 * One seat of a vehicle: its offset from the vehicle origin in blocks, its orientation in radians,
 * the rider's camera offset and the posture the rider takes.
 */
package com.example.serveflight.entity.misc;

import com.example.serveflight.entity.PassengerPosture;

public record PassengerPositionDescriptor(float x, float y, float z,
                                          float yaw, float pitch, float roll,
                                          float cameraOffsetX, float cameraOffsetY, float cameraOffsetZ,
                                          PassengerPosture posture) {
}
