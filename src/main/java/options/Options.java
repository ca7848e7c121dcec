/*
 * Glide Key holding per-request option values. get returns a stored value or the option's default.
 * updateDiskCacheKey feeds each stored option and its value into the digest, so requests with
 * different stored options get different disk cache keys. equals and hashCode delegate to the map,
 * so two Options with equal contents act as the same key.
 */
package options;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

/**
 * Holds option values, keyed by option.
 *
 */
public final class Options implements Key
{

   private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

   private static <T> void updateEntry(Option<T> option, Object value,
                                       MessageDigest md)
   {
      // The unchecked cast holds because set stores each value under an Option of the same type T.
      option.update((T) value, md);
   }

   @Override
   public void updateDiskCacheKey(MessageDigest digest)
   {
      // Only options that were set explicitly reach the digest; options at their defaults add
      // nothing.
      for (int index = 0; index < values.size(); index++)
      {
         updateEntry(values.keyAt(index), values.valueAt(index), digest);
      }
   }

   public <T> T get(Option<T> opt)
   {
      // containsKey, rather than a null check, means an explicitly stored null is returned instead
      // of the default.
      return (values.containsKey(opt)) ? (T) values.get(opt) : opt.getDefaultValue();
   }

   public void putAll(Options ops)
   {
      values.putAll((androidx.collection.SimpleArrayMap<Option<?>, Object>) ops.values);
   }

   public Options remove(Option<?> op)
   {
      values.remove(op);
      return this;
   }

   @Override
   public boolean equals(Object o)
   {
      if (o instanceof Options)
      {
         Options other = (Options) o;
         return values.equals(other.values);
      }
      return false;
   }

   public <T> Options set(Option<T> k, T v)
   {
      values.put(k, v);
      // Returning this lets calls be chained.
      return this;
   }

   @Override
   public int hashCode()
   {
      return values.hashCode();
   }

   @Override
   public String toString()
   {
      return "Options{" + "values=" + values + '}';
   }
}
