/*
 * Direction of a floor access; selection matches it exactly.
 */
package com.dorlezo.isocraft.occlusion;

public enum FloorAccessDirection {
    UP,
    DOWN
}
