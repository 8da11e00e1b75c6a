// Stand-in for Iris's public API, reached by reflection: whether the player has a shader pack on, and whether the
// frame's shadow pass (drawn only with a pack on) is being rendered.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private boolean packInUse;
    private boolean shadowPass;

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return this.packInUse;
    }

    public boolean isRenderingShadowPass() {
        return this.shadowPass;
    }

    /** Stand-in only: the player turns the shader pack on or off. */
    public void setShaderPackInUse(boolean inUse) {
        this.packInUse = inUse;
    }

    /** Stand-in only: with a pack on, the frame's shadow pass; the drawing runs while it is being rendered. */
    public void renderShadowPass(Runnable draw) {
        if (!this.packInUse) return;
        this.shadowPass = true;
        try {
            draw.run();
        } finally {
            this.shadowPass = false;
        }
    }
}
