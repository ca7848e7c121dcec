package resources;

/**
 * Resource id constant.
 */
public final class LayoutRes
{
   /**
    * Compile-time constant, so callers inline it and must be rebuilt if it changes.
    */
   public static final int layoutResId = 2130968914;

}
