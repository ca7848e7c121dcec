package resources;

/**
 * Resource id constant.
 */
public final class StringRes
{
   /**
    * Compile-time constant, so callers inline it and must be rebuilt if it changes.
    */
   public static final int stringResId = 2131952723;

}
