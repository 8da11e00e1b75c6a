package com.dorlezo.isocraft.camera;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/**
 * Snapshot of the camera eye position and orientation.
 */
@Environment(EnvType.CLIENT)
public record CameraState(class_243 eyePos, float yaw, float pitch) {}
