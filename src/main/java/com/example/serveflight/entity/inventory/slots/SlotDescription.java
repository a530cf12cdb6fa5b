/*
 * One slot of a vehicle inventory: its slot type key and its index in the vehicle's container.
 */
package com.example.serveflight.entity.inventory.slots;

public record SlotDescription(String type, int index) {
}
