package com.example.servearms;

/**
 * Метка сущностей, которые клиент сам тикает вне загруженных чанков
 * и дорисовывает на дальней дистанции (см. FarView).
 */
public interface FarTracked {}
