// Stand-in for Minecraft's Camera (the game can't be had here): its pitch, -90 looking straight up.
package net.minecraft.client;

public class Camera {
    private float xRot;

    public float xRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }
}
