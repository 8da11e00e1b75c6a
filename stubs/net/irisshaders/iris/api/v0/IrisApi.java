// Stand-in for Iris's public API, reached by reflection. No shader pack can be loaded here,
// so none is in use and no shadow pass is ever drawn.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return false;
    }

    public boolean isRenderingShadowPass() {
        return false;
    }
}
