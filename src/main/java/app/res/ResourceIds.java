/*
 * Holds one integer resource identifier, fixed once in a static initializer.
 */
package app.res;

public final class ResourceIds {

    public final static int dimenId;

    static {
        dimenId = 2131165280;
    }
}
