/*
 * Supplies a shot's owner UUID, country string and weapon string.
 */
package com.example.servearms.proj;

import java.util.UUID;

/**
 * Источник выстрела: стрелок, страна и оружие.
 */
public interface ShotSource {
  UUID shotOwner();
  String shotCountry();
  String shotWeapon();
}
