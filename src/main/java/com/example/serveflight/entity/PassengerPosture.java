/*
 * Three postures a passenger can take; no behaviour attached here.
 */
package com.example.serveflight.entity;

public enum PassengerPosture {
    SEATED,
    STANDING,
    CROUCHING
}
